/*
 * A foreground service that copies or moves a queued set of files to a destination folder on a
 * background AsyncTask and reports the result by local broadcast. onCreate records the static
 * instance and promotes the service to the foreground. Each start, through onStartCommand or
 * startTransfer, runs handleIntent to take the intent extras and AppConfig.selectedFiles. It then
 * launches a TransferTask when files are queued and fromScreen is "notAutoTransfer". The task
 * snapshots the files and calls transferFiles on a worker thread. Back on the main thread it
 * broadcasts a success, storage-not-available or error action and clears its notification. The
 * task reads destinationPath, transferToType, transferTask and broadcastManager from the service
 * when it runs, so a later start can change what a running task sees.
 */
package com.cyvelia.computerfilemanager.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.util.Pair
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.SplashActivity
import com.cyvelia.computerfilemanager.application.BaseApplication
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.getAvailableSpace
import com.cyvelia.computerfilemanager.utils.dialogs.getExternalStoragePaths
import com.cyvelia.computerfilemanager.utils.dialogs.isLegacyStorageVersion
import com.cyvelia.computerfilemanager.utils.dialogs.showNotificationWithChannel
import java.io.File

class FileListenerService : Service() {

    /**
     * Assigned in onStartCommand; handleIntent and the legacy-storage branch of transferFiles
     * dereference it with !!, so they rely on onStartCommand having run at least once.
     */
    private var appPref: AppPref? = null

    /**
     * Compared ignoring case; only "notAutoTransfer" lets a start launch a TransferTask, and a
     * null value compares as not equal.
     */
    private var fromScreen: String? = null

    /**
     * Filled in by showForegroundNotification during onCreate; transferFiles uses it to cancel
     * notification 1, the foreground notification, when it stops for lack of space.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * The task started most recently; onPreExecute stores it and executeOnExecutor's return value
     * stores it again. transferFiles passes it on to FileTransferUtils.transferDirectory.
     */
    private var transferTask: AsyncTask<*, *, *>? = null
    /**
     * Fetched again on every start; the task's onPostExecute and onCancelled send their result
     * actions through it.
     */
    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Mirror of queuedFiles that each new TransferTask copies when it is constructed.
     */
    private val transferFiles: ArrayList<File> = ArrayList()
    /**
     * Holds the selection taken out of AppConfig.selectedFiles on the latest start.
     */
    private val queuedFiles: ArrayList<File> = ArrayList()
    /**
     * Read from the "transferToType" extra, default 1. A value of 1 selects the SD-card free-space
     * lookup in transferFiles. Any other value uses primary external storage, and 0 combined with
     * fromAutoBackup also enables the doubled-size check.
     */
    private var transferToType = 1
    /**
     * From the "destination_file_path" extra; when it is null, doInBackground skips the transfer
     * and reports Pair(false, false).
     */
    private var destinationPath: String? = null

    /**
     * Reads the transfer parameters and the queued files from the intent.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.run {
            // The TREEURI preference is overwritten on every start with this extra; transferFiles
            // reads it back for each file when isLegacyStorageVersion() holds.
            appPref!!.setValue("TREEURI", getStringExtra("TREEURI"))
            fromScreen = getStringExtra("fromScreen")
            // The shared selection moves into this service and the global list is emptied, so the
            // same selection is not picked up again by a later start.
            queuedFiles.clear()
            queuedFiles.addAll(AppConfig.selectedFiles)
            AppConfig.selectedFiles.clear()
            // Must run after queuedFiles is refilled, because it copies that list.
            setTransferFiles()
            transferToType = getIntExtra("transferToType", 1)
            destinationPath = getStringExtra("destination_file_path")
        }
    }

    /**
     * Fresh transfer ke liye selected files list ko pura reset karein.
     */
    private fun setTransferFiles() {
        // transferFiles is rebuilt from queuedFiles on every start. A running task keeps the copy
        // it took when it was created, so a later start does not change its files.
        transferFiles.clear()
        queuedFiles.forEach {
            transferFiles.add(it)
        }
    }

    /**
     * File Transfer ka output SD Card par ya Phone Memory par jayega,
     * user ki mangi hui location ke benchmark par.
     * @return first: Status of Success(true)/Failure(false) of the process,
     * second: true when the transfer stopped for lack of storage
     */
    private fun transferFiles(
        context: Context,
        isMoveTransfer: Boolean,
        destinationPath: String,
        fromAutoBackup: Boolean,
        transferTask: AsyncTask<*, *, *>?,
        transferType: Int,
        transferFiles: List<File>,
    ): Pair<Boolean, Boolean> {
        // One FileTransferUtils instance serves every file of this run.
        val fileUtils = FileTransferUtils()
        // Free space on primary external storage; only the auto-backup-to-internal check below
        // uses it.
        val storageSpaces =  Environment.getExternalStorageDirectory().absolutePath
        val currentStorageAvailableSpace = getAvailableSpace(storageSpaces)
        // The destination's free space is measured once, before the loop, and not reduced as files
        // are written. With type 1, the saved sdcardPath wins, then the first detected storage
        // under /storage/. Failing both the value is 0, so the first file, even an empty one,
        // fails the length >= space test and the run stops with a storage error.
        val destinationStorageAvailableSpace =
            if (transferToType == 1) {
                val sdCardStorages = getExternalStoragePaths(applicationContext)
                val sdcardPath = AppPref.getInstance().getValue("sdcardPath", "")
                if (!TextUtils.isEmpty(sdcardPath)) {
                    getAvailableSpace(sdcardPath)
                } else if (sdCardStorages.isNotEmpty()) {
                    getAvailableSpace("/storage/${sdCardStorages[0]}")
                } else {
                    0L
                }
            } else {
                getAvailableSpace(Environment.getExternalStorageDirectory().absolutePath)
            }

        // Starts true and turns false once any transferDirectory call fails; it never goes back to
        // true, and the loop carries on with the remaining files after a failure.
        var status = true

        for (i in 0 until transferFiles.size) {

            // Tree document of the granted storage access, when that access is needed
            val treeDocument: DocumentFile? = if (isLegacyStorageVersion()) {
                val treeUri = Uri.parse(appPref!!.getValue("TREEURI", ""))
                try {
                    DocumentFile.fromTreeUri(context.applicationContext, treeUri)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }

            // transferFiles here is the task's own copy, which a later start does not change.
            if (i < transferFiles.size) {
                val file = transferFiles[i]
                file?.run {

                    // Only auto-backup to type 0 needs twice the file's size free on primary
                    // storage. Example: a 300 MB file with 500 MB free gives 600 < 500, false, so
                    // the storage error path is taken.
                    val isBackupIsOnInternalStorage =
                        fromAutoBackup && transferToType == 0
                    val hasFreeSpace: Boolean = if (isBackupIsOnInternalStorage) {
                        ((file.length() * 2) < currentStorageAvailableSpace)
                    } else {
                        (file.length() < destinationStorageAvailableSpace)
                    }

                    // Tested first and for every file, backup or not, against the destination
                    // space from before the loop.
                    val willFileAffectStorageUsage =
                        (file.length() >= destinationStorageAvailableSpace)

                    // Both storage branches cancel the foreground notification, post the storage
                    // error, and return Pair(false, true) at once; files already handled stay
                    // handled and later files are not attempted.
                    when {
                        willFileAffectStorageUsage -> {
                            notificationManager!!.cancel(1)
                            showStorageErrorNotification(fromAutoBackup)
                            return Pair(false, true)
                        }

                        !hasFreeSpace -> {
                            notificationManager!!.cancel(1)
                            showStorageErrorNotification(fromAutoBackup)
                            return Pair(false, true)
                        }

                        else -> {
                            // The index and total are passed alongside each file, and the result
                            // only ever lowers status.
                            status = if (!fileUtils.transferDirectory(
                                    file,
                                    File(destinationPath),
                                    transferTask,
                                    transferType,
                                    broadcastManager,
                                    fromAutoBackup,
                                    "ManualTransferType",
                                    context,
                                    i,
                                    transferFiles.size,
                                    isMoveTransfer,
                                    treeDocument,
                                    file.absolutePath,
                                    destinationPath,
                                    false
                                )
                            ) false else status
                        }
                    }
                }
            }
        }
        // The second value false means the run was not stopped by a storage check, whatever status
        // holds.
        return Pair(status, false)
    }

    /**
     * Error notification show karein agar no space available hai
     */
    private fun showStorageErrorNotification(fromAutoBackup: Boolean) {
        // The same channel id string as the foreground channel created in
        // showForegroundNotification.
        val channelId =
            packageName + "ANDROID"
        val channelName =
            packageName + "Storage Not Available Notification"
        // Opens SplashActivity in a fresh task and marks the launch as coming from a notification.
        val intent =
            Intent(applicationContext, SplashActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                putExtra(AppConfig.launchedFromNotifKey, true)
            }

        val notificationContentTitle: String =
            getString(R.string.not_enough_storage)

        var notificationMessageBody = getString(R.string.storage_error)

        if (fromAutoBackup) {
            notificationMessageBody = getString(R.string.storage_error_when_backup_on)
        }

        // The id comes from BaseApplication rather than the fixed 1 or 192 used elsewhere in this
        // service, so this notification is not removed by those cancel calls.
        showNotificationWithChannel(applicationContext,
            mChannelId = channelId,
            mChannelName = channelName,
            mNotificationId = BaseApplication.getInstance().getNotificationId(),
            mTitle = notificationContentTitle,
            mMessage = notificationMessageBody,
            intent = intent,
            isOngoing = false,
            isAutoCancelable = true
        )
    }

    /**
     * Foreground service ke liye notification jo status( Transferred Files) ko dikhayega
     */
    private fun showForegroundNotification(context: Context) {

        // Kept in the field so transferFiles can later cancel notification 1.
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannelId =
            context.packageName + "ANDROID"

        // Channels exist only from Android O; this one is low importance, silent, unbadged and
        // private on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {

                val notificationChannel =
                    NotificationChannel(
                        notificationChannelId,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW
                    )

                notificationChannel.apply {
                    enableVibration(false)
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }

                notificationManager?.createNotificationChannel(notificationChannel)
            }
        }

        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, notificationChannelId).apply {

                setOngoing(true)
                setSmallIcon(R.mipmap.ic_launcher)
                color = Color.WHITE
                setVibrate(longArrayOf(0))
                setCategory(Notification.CATEGORY_SERVICE)
                setAutoCancel(true)
                setOnlyAlertOnce(true)
                priority = NotificationCompat.PRIORITY_LOW
            }

        val notificationIntent =
            Intent(this, SplashActivity::class.java)

        // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there and FLAG_UPDATE_CURRENT on older versions.
        val pendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        notificationBuilder.setShowWhen(false)
        notificationBuilder.setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(getString(R.string.auto_transfer))
        )
        notificationBuilder.setContentIntent(pendingIntent)

        // Id 1 is the id that transferFiles cancels when it stops for lack of storage.
        startForeground(
            1,
            notificationBuilder.build()
        )
    }

    /**
     * Starts the service in the foreground.
     */
    private fun setupForegroundNotification() {
        showForegroundNotification(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        // Makes getService() return this instance until stopTransferService or onDestroy clears
        // it.
        sInstance = this
        // The service is promoted to the foreground at creation, before any start command is
        // handled.
        setupForegroundNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Set before handleIntent, which writes through it with !!.
        appPref = AppPref.getInstance()
        // With START_STICKY the system may restart the service with a null intent; then nothing is
        // read and no task starts.
        intent?.run {
            handleIntent(this)
            broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
            if (transferFiles.isNotEmpty() && fromScreen.equals("notAutoTransfer", true)) {
                // The transfer type comes from the "copyOrMoveTransferType" preference, default 0.
                // isCopy defaults to false, so a start without that extra becomes a move. On the
                // thread pool executor a second start while a task runs launches another task in
                // parallel.
                transferTask =
                    TransferTask(
                        AppPref.getInstance().getValue(
                            "copyOrMoveTransferType", 0
                        )
                    ).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            getBooleanExtra("isCopy", false)
                        )
                }
            }

        return START_STICKY
    }

    /**
     * Binding is not supported; callers reach the service through getService() instead.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Async background job jo currently file transfer ko handle karega
     */
    private inner class TransferTask(var transferType: Int) :
        AsyncTask<Boolean, Void, Pair<Boolean, Boolean>>() {

        /**
         * Every TransferTask uses this fixed id, so tasks running at the same time share one
         * progress notification and the first to finish removes it.
         */
        private val notificationId = 192

        /** The files of this start, copied on the main thread when the task is created. */
        private val files = ArrayList(transferFiles)

        /**
         * Cancels the manual transfer progress notification.
         * @param context
         */
        private fun cancelNotification(context: Context) {
            // Looks up the manager from the given context instead of using the service's field.
            val notificationManager =
                context.getSystemService(
                    Context.NOTIFICATION_SERVICE
                ) as NotificationManager
            notificationManager.cancel(notificationId)
        }

        /**
         * Shows the ongoing manual transfer notification.
         */
        private fun showProgressNotification() {
            // The outer service's context is taken explicitly because this runs inside the task.
            val applicationContext = this@FileListenerService.applicationContext
            val notificationChannelKey =
                applicationContext.packageName + "MANUAL_TRANSFER"
            val notificationIntent =
                Intent(applicationContext, SplashActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }

            val notificationChannelName = "MANUAL_TRANSFER"

            val notificationContentTitle =
                applicationContext.getString(R.string.auto_transfer)
            val notificationMessageBody =
                applicationContext.getString(R.string.manual_transfer_noti_msg)

            // Ongoing and not auto-cancelable, so it stays until cancelNotification runs in
            // onPostExecute or onCancelled.
            showNotificationWithChannel(applicationContext,
                mChannelId = notificationChannelKey,
                mChannelName = notificationChannelName,
                mNotificationId = notificationId,
                mTitle = notificationContentTitle,
                mMessage = notificationMessageBody,
                intent = notificationIntent,
                isOngoing = true,
                isAutoCancelable = false,
            )
        }

        /**
         * Runs on a worker thread and never returns null, which onPostExecute relies on with its
         * !! checks.
         */
        override fun doInBackground(vararg isCopy: Boolean?): Pair<Boolean, Boolean>? {

            // The destination is read from the service when the task runs, not when it is created,
            // so a later start can change it first.
            val destinationPath = getDestinationPath(this@FileListenerService)
            var status: Pair<Boolean, Boolean>? = null

            destinationPath?.let {
                // isCopy true gives isMoveTransfer false. fromAutoBackup is always false here, so
                // the doubled-size check never applies to this task.
                val destinationPathTransfer = runTransfer(this@FileListenerService,applicationContext, !isCopy[0]!!, destinationPath, false,
                    getTransferTask(
                        this@FileListenerService
                    ), transferType, files)
                // Both flags from runTransfer are kept, so a transfer stopped for lack of space
                // makes onPostExecute send the storage_not_available action.
                status = destinationPathTransfer
            }

            // Only reached when destinationPath was null; onPostExecute then sends the generic
            // error action.
            if (status == null) {
                status = Pair(false, false)
            }

            return status!!
        }

        /**
         * Runs on the main thread inside executeOnExecutor, before any work is queued.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            transferTask = this // set before doInBackground reads it, not after execute returns
            showProgressNotification()
        }

        /**
         * Runs on the main thread after doInBackground returns, unless the task was cancelled.
         */
        override fun onPostExecute(result: Pair<Boolean, Boolean>?) {
            super.onPostExecute(result)
            if (!result!!.first!!) {
                val intent = Intent()
                // The second flag selects the storage-not-available action over the generic error.
                // extraForBackup stays false: this task is a manual transfer, never a backup.
                if (result.second!!) {
                    intent.action = "com.cyvelia.computerfilemanager_storage_not_available"
                } else
                    intent.action = "com.cyvelia.computerfilemanager_error_while_moving"

                // The flag is added on the failure path only; the success broadcast carries no
                // extras.
                intent.putExtra("extraForBackup", false)
                getBroadcastManager(this@FileListenerService)!!.sendBroadcast(intent)
            } else {
                val intent = Intent()
                intent.action = "com.cyvelia.computerfilemanager_transferred_success"
                getBroadcastManager(this@FileListenerService)!!.sendBroadcast(intent)
            }

            // Cleared on both success and failure.
            cancelNotification(applicationContext)
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled; it sends the generic error
         * action without the backup flag and clears the notification.
         */
        override fun onCancelled() {
            super.onCancelled()
            val intent = Intent()
            intent.action = "com.cyvelia.computerfilemanager_error_while_moving"
            getBroadcastManager(this@FileListenerService)!!.sendBroadcast(intent)
            cancelNotification(applicationContext)
        }
    }

    /**
     * Same flow as onStartCommand for callers holding the instance from getService(); it does not
     * assign appPref, so it depends on an earlier onStartCommand.
     */
    fun startTransfer(intent: Intent) {
        intent.run {
            handleIntent(this)
            broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
            if (transferFiles.isNotEmpty() && fromScreen.equals("notAutoTransfer", true)) {
                transferTask =
                    TransferTask(
                        AppPref.getInstance().getValue(
                            "copyOrMoveTransferType", 0
                        )
                    ).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        getBooleanExtra("isCopy", false)
                    )

            }
        }
    }

    /**
     * stopForeground(true) also removes the foreground notification before the service stops
     * itself.
     */
    fun stopTransferService() {
        stopForeground(true)
        stopSelf()
        if (sInstance != null) {
            sInstance = null
        }
    }

    override fun onDestroy() {
        // Cleared here too so getService() returns null once the service is destroyed.
        if (sInstance != null) {
            sInstance = null
        }
        super.onDestroy()
    }

    companion object {
        /**
         * A static reference to the live service; it is set in onCreate and cleared on stop or
         * destroy.
         */
        private var sInstance: FileListenerService? = null

        /**
         * Returns the running service instance, if any.
         */
        fun getService(): FileListenerService? {
            return getInstance()
        }

        /**
         * Forwards to the instance's transferFiles, which reads the service field transferToType
         * rather than a parameter, so the space check follows the latest start's value.
         */
        private fun runTransfer(
            fileListener: FileListenerService,
            context: Context,
            isMoveTransfer: Boolean,
            destinationPath: String,
            fromAutoBackup: Boolean,
            transferTask: AsyncTask<*, *, *>?,
            transferType: Int,
            transferFiles: List<File>,
        ): Pair<Boolean, Boolean> {
            return fileListener.transferFiles(
                context,
                isMoveTransfer,
                destinationPath,
                fromAutoBackup,
                transferTask,
                transferType,
                transferFiles
            )
        }

        private fun getInstance(): FileListenerService? {
            return sInstance
        }

        private fun getDestinationPath(fileListenerService: FileListenerService): String? {
            return fileListenerService.destinationPath
        }

        private fun getTransferTask(fileListenerService: FileListenerService): AsyncTask<*, *, *>? {
            return fileListenerService.transferTask
        }

        private fun getBroadcastManager(fileListenerService: FileListenerService): LocalBroadcastManager? {
            return fileListenerService.broadcastManager
        }
    }
}
