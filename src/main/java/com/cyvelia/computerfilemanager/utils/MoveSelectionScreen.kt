/*
 * Lets the user browse to a destination folder for copying or moving a set of files, hands the job
 * to FileListenerService and shows its progress until the screen closes. init reads the copy/move
 * flag and the file list, builds the list and the storage controls, and registers a local
 * broadcast receiver. Browsing through onItemClick, onDirectoryUpdated, navigateBack and
 * switchStorage all change the shared currentDirectory and call startStorageDataFetch, and the
 * listing comes back through onFileListUpdated. The select button calls startTransfer.
 * TransferReceiver then sends service broadcasts to the progress dialog, to the result handler
 * that finishes with RESULT_OK, or to the storage error handler.
 */
package com.cyvelia.computerfilemanager.utils

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.BaseFileListingActivity
import com.cyvelia.computerfilemanager.activities.FileManagerActivity
import com.cyvelia.computerfilemanager.service.FileListenerService
import com.cyvelia.computerfilemanager.utils.dialogs.AdsHelper
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.isServiceRunning
import com.cyvelia.computerfilemanager.utils.dialogs.showBackupInfoDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showCreateDirectoryDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showStorageChooserDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showStorageDropDown
import com.cyvelia.computerfilemanager.utils.dialogs.startFileTransferService
import app.adapter.FilePickerAdapter2
import com.app.base.interfaces.ActivityCallback
import com.app.base.interfaces.DirectoryUpdateListener
import com.app.base.interfaces.StorageChangeListener
import java.io.File

class MoveSelectionScreen : BaseFileListingActivity(), ActivityCallback, View.OnClickListener,
    FilePickerAdapter2.OnItemClickListener, DirectoryUpdateListener {

    /**
     * Set from the "isCopy" extra, where false means move. It picks the toolbar title, the storage
     * prompt and the dialog title, and it is passed to the service.
     */
    private var isCopy = false


    private var adapter: FilePickerAdapter2? = null

    /**
     * While true, startTransfer does nothing and the storage chooser asks for a source or
     * destination storage instead of a copy or move target.
     */
    private var isAutoTransfer: Boolean = false

    /**
     * Files to transfer, taken once from AppConfig.cachedFiles in readSelectionExtras and passed
     * to the service by startTransfer.
     */
    private val selectedFiles = ArrayList<File>()

    /**
     * Separate snapshot of selectedFiles, refilled by copySelectedFiles.
     */
    private val pendingFiles = ArrayList<File>()
    /**
     * The dialog and its views stay null until showProgressDialog runs, so broadcast updates that
     * arrive earlier fall through the safe calls without effect.
     */
    private var progressDialog: Dialog?=null
    private var progressBar: ProgressBar?=null
    private var fileCountText: AppCompatTextView?=null
    private var titleText: AppCompatTextView?=null
    private var fileNameText: AppCompatTextView?=null

   /**
    * Reports true to the base listing, so hidden folders are also offered as destinations.
    */
   override fun isShowHiddenFiles(): Boolean {
      return true
    }

    /**
     * Registered at the end of init and unregistered in onDestroy.
     */
    private var receiver: TransferReceiver? = null


    /**
     * ActivityCallback completion reloads both ad placements.
     */
    override fun onComplete() {
        loadAds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }


    /**
     * Dismissing here keeps the non-cancelable dialog from outliving the window. The receiver is
     * removed from the same LocalBroadcastManager singleton it was registered on, even though the
     * context differs. Failures are swallowed so super.onDestroy always runs.
     */
    override fun onDestroy() {
        try {
            progressDialog?.dismiss()
            receiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }

        } catch (e: Exception) {
            // ignored
        }
        super.onDestroy()
    }

    /**
     * Hands this activity to the base class as the target of its ActivityCallback events.
     */
    override val callback: ActivityCallback
        get() = this


    /**
     * readSelectionExtras must run before the title choice and setupStorageSelection, because both
     * read isCopy and subtitle. setupRecyclerView comes before setupStorageSelection so the
     * adapter exists when the first fetch reports back.
     */
    override fun init() {
        super.init()
        loadAds()
        showToolbarViews()
        readSelectionExtras()
        if (isCopy) {
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.setText(R.string.copy_file)
        } else {
            findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.setText(R.string.move_file)
        }
        // The header row normally used for a folder is repurposed as a "create new folder" entry,
        // and its detail line is hidden.
        findViewById<AppCompatImageView>(R.id.ivFolderImage)
            .setImageResource(R.drawable.ic_new_folder)
        findViewById<AppCompatTextView>(R.id.tvFolderFileName).setText(R.string.create_new_folder)
        findViewById<LinearLayout>(R.id.llFileDetail).visibility = View.GONE
        setupToolbarClicks()
        setupRecyclerView()
        setupClickListeners()
        setupStorageSelection()
        registerTransferReceiver()
    }

    private fun showToolbarViews() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
    }

    private fun setupToolbarClicks() {
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnSelectPath)?.setOnClickListener(this)

    }

    /**
     * AppConfig.cachedFiles is a static handoff from the calling screen. It is cleared right after
     * copying, so a later opening of this screen does not pick up the same files again. With no
     * intent, nothing is read and selectedFiles stays empty.
     */
    private fun readSelectionExtras() {
        intent?.apply {
            if (hasExtra("isCopy")) {
                isCopy = getBooleanExtra("isCopy", false)
            }
            if (!AppConfig.cachedFiles.isNullOrEmpty()) {
                selectedFiles.addAll(AppConfig.cachedFiles)
            }
            AppConfig.cachedFiles.clear()
            // Kept for setupStorageSelection, which checks it for "TYPE_FROM".
            subtitle = getStringExtra("selectionPathType")
            copySelectedFiles()
        }
    }

    /**
     * Clearing first means repeated calls replace the snapshot instead of appending duplicates.
     */
    private fun copySelectedFiles() {
        pendingFiles.clear()
        for (file in selectedFiles) {
            pendingFiles.add(file)
        }
    }

    /**
     * The adapter shares the base class's fileItems list. llEmptyViewMain is shown in place of the
     * list when it has no rows.
     */
    private fun setupRecyclerView() {
        adapter = FilePickerAdapter2(this, fileItems, this)
        findViewById<CustomRecyclerView>(R.id.rvPathSelection).setEmptyView(findViewById(R.id.llEmptyViewMain))
        findViewById<CustomRecyclerView>(R.id.rvPathSelection).adapter = adapter
    }

    /**
     * Toolbar and body controls all route to onClick. Setting a listener again on the same view
     * simply replaces it.
     */
    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnSelectPath).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rlCreateNew).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llStorageDropDownView).setOnClickListener(this)

    }

    /**
     * Taps on views without a matching id, or with a null view, are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                navigateBack()
            }
            R.id.btnSelectPath -> {
                startTransfer()
            }
            R.id.llStorageDropDownView -> {
                showStorageDropDown()
            }
            // Passes the current folder, storage type and treeUri to the dialog. Passing this as
            // the DirectoryUpdateListener brings the result back through onDirectoryUpdated.
            R.id.rlCreateNew -> showCreateDirectoryDialog(
                getString(R.string.new_directory),
                getString(R.string.new_folder),
                currentDirectory.absolutePath,
                fileManagerType,
                treeUri,
                this,
                currentDirectory
            )
        }
    }

    /**
     * A destination must be a folder, so tapping a file only shows an error and currentDirectory
     * is left unchanged. A null path is ignored.
     */
    override fun onItemClick(path: String?) {
        path?.let {
            val file = File(path)
            if (file.isDirectory) {
                currentDirectory = file
                startStorageDataFetch(currentDirectory)
            } else {
                FileManagerActivity.showMessage(this, getString(R.string.destination_slection_error), true)
            }

        }
    }

    /**
     * A null path reloads whatever path tvSubTitle currently shows. Any path that is not an
     * existing directory is still stored in currentDirectory, but the listing is not fetched.
     */
    override fun onDirectoryUpdated(path: String?) {
        if (path == null) {
            currentDirectory = File(findViewById<AppCompatTextView>(R.id.tvSubTitle).text.toString())
        } else {
            currentDirectory = File(path)
        }
        if (currentDirectory.isDirectory) {
            startStorageDataFetch(currentDirectory)
        } else {
            FileManagerActivity.showMessage(this, getString(R.string.destination_slection_error), true)
        }
    }

    /**
     * Refreshes only the one row the base class reports as changed.
     */
    override fun onItemUpdated(position: Int) {
        adapter?.notifyItemChanged(position)
    }

    /**
     * recycledViewPool is cleared before updateFiles, so no cached holders are reused for the new
     * listing. The empty text is set only when fileItems is null or empty.
     */
    override fun onFileListUpdated() {
        if (fileItems.isNullOrEmpty())
            findViewById<CustomRecyclerView>(R.id.rvPathSelection).setEmptyData(
                getString(R.string.directory_is_empty), false
            )
        updateTitle()
        adapter?.let {
            findViewById<CustomRecyclerView>(R.id.rvPathSelection).recycledViewPool.clear()
            it.updateFiles(fileItems)
        }
    }

    /**
     * The drop-down reports the chosen storage index, which goes through the same switchStorage
     * path as the chooser dialog.
     */
    private fun showStorageDropDown() {
        showStorageDropDown(
            findViewById<AppCompatImageView>(R.id.ivDropDown),
            findViewById<LinearLayout>(R.id.llStorageDropDownView),
            false,
            StorageChangeListener { storageType: Int ->
                onStorageSelected(
                    storageType
                )
            })
    }

    private fun onStorageSelected(storageType: Int) {
        switchStorage(storageType)

    }

    /**
     * Stores fileManagerType under "copyOrMoveTransferType" first. If no service is running, it
     * starts one with the file list and destination. Otherwise the same data goes to the live
     * instance through startTransfer. Any exception is printed, and the progress dialog may then
     * not appear.
     */
    private fun startTransfer() {
        try {
            if (!isAutoTransfer) {
                saveTransferType()
                val isRunning = isServiceRunning(
                    FileListenerService::class.java
                )
                // Start the service when it isn't running, otherwise hand the transfer to the running instance
                if (!isRunning) {
                    val uriTreeData =
                        AppPref.getInstance().sharedPreferences.getString("TREEURI", "")
                    startFileTransferService(
                        this,
                        uriTreeData,
                        "notAutoTransfer",
                        selectedFiles,
                        fileManagerType,
                        currentDirectory.absolutePath,
                        isCopy
                    )
                } else {
                    if (FileListenerService.getService() != null) {
                        val startIntent = Intent()
                        startIntent.putExtra("fromScreen", "notAutoTransfer")
                        // The running service takes the file list from this static list, not from
                        // intent extras. It is cleared first so only this selection is sent.
                        AppConfig.selectedFiles.clear()
                        AppConfig.selectedFiles.addAll(selectedFiles)
                        startIntent.putExtra("transferToType", fileManagerType)
                        startIntent.putExtra(
                            "destination_file_path",
                            currentDirectory.absolutePath
                        )
                        val uriTreeData =
                            AppPref.getInstance().sharedPreferences.getString("TREEURI", "")
                        startIntent.putExtra("TREEURI", uriTreeData)
                        startIntent.putExtra("isCopy", isCopy)
                        FileListenerService.getService()!!.startTransfer(startIntent)
                    }
                }

                // Shown after dispatching in both cases. It cannot be cancelled, so the screen
                // waits for a result or storage broadcast to close it.
                showProgressDialog()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a new dialog on each call and keeps its views in fields, so showProgressMessage can
     * update them from broadcasts. The transparent window background lets the layout's own shape
     * show.
     */
    private fun showProgressDialog() {
        progressDialog = Dialog(this)
        progressDialog!!.setContentView(R.layout.dialog_progress_bar)
        progressDialog!!.setCancelable(false)
        titleText = progressDialog!!.findViewById(R.id.tvDialogTitle)
        progressBar = progressDialog!!.findViewById(R.id.pbRestoreImage)
        fileCountText = progressDialog!!.findViewById(R.id.tvProgressCount)
        fileNameText = progressDialog!!.findViewById(R.id.tvFolderFileName)
        if (this.isCopy) {
            titleText?.setText(R.string.copying_data)
        } else {
            titleText?.setText(R.string.moving_data)
        }
        progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog!!.show()
    }

    private fun saveTransferType() {
        AppPref.getInstance().setValue(
            "copyOrMoveTransferType",
            fileManagerType
        )
    }

    /**
     * Without auto transfer, the prompt is "copy files to" or "move files to". A non-empty
     * "sdcardPath" preference is taken as a present SD card. Example: with no SD card and
     * isAutoTransfer false, the storage row is hidden, no chooser appears, and internal storage
     * stays loaded.
     */
    private fun setupStorageSelection() {

        val title = if (isAutoTransfer) {
            if (subtitle?.contains("TYPE_FROM") == true)
                this.getString(R.string.select_source_storage) else
                this.getString(R.string.select_destination_storage)
        } else if (this.isCopy) {
            this.getString(R.string.copy_files_to)
        } else {
            this.getString(R.string.move_files_to)
        }
        // Loads internal storage first, so a listing is shown even if the chooser is dismissed.
        switchStorage(0)
        val path = AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
        val isSdcard = !TextUtils.isEmpty(path)
        if (isSdcard) {
            findViewById<LinearLayout>(R.id.llStorage).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llStorage).visibility = View.GONE
        }
        if (isAutoTransfer || isSdcard) {
            showStorageChooserDialog(
                this,
                isSdcard,
                title,
                { onInternalStorageClick() },
                { onSdCardClick() })
        }
    }

    private fun onInternalStorageClick() {
        switchStorage(0)
    }

    private fun onSdCardClick() {
        switchStorage(1)
    }

    /**
     * Index 0 is internal storage and 1 is the SD card. The label, icon and fileManagerType change
     * only when the type actually changes. The path update and fetch always run, so choosing the
     * current storage or an unknown index reloads the current storage.
     */
    private fun switchStorage(storageType: Int) {
        when (storageType) {
            0 -> {
                if (this.fileManagerType != 0) {
                    findViewById<AppCompatTextView>(R.id.tvTitleStorage).setText(R.string.internal_storage)
                    findViewById<AppCompatImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_internal_storage)
                    this.fileManagerType = 0
                }
            }
            1 -> {
                if (this.fileManagerType != 1) {
                    findViewById<AppCompatTextView>(R.id.tvTitleStorage).setText(R.string.sd_card_storage)
                    findViewById<AppCompatImageView>(R.id.ivIcon).setImageResource(R.drawable.ic_sd_card_green)
                    this.fileManagerType = 1
                }
            }
        }
        updateCurrentPath()
        startStorageDataFetch(currentDirectory)
    }

    /**
     * The root is the external storage directory for type 0. For other types it is the
     * "sdcardPath" preference, or external storage when that is empty. Below the root, back moves
     * up one folder. At the root, back leaves the screen. Example: with root /storage/emulated/0
     * and current folder /storage/emulated/0/Download, one back loads the root and the next one
     * exits.
     */
    private fun navigateBack() {
        val rootPath: String?
        if (this.fileManagerType == 0) {

            rootPath = Environment.getExternalStorageDirectory().absolutePath
        } else {
            rootPath = if (!TextUtils.isEmpty(
                    AppPref.getInstance().sharedPreferences.getString(
                        "sdcardPath",
                        ""
                    )
                )
            ) {
                AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
            } else {
                Environment.getExternalStorageDirectory().absolutePath
            }
        }

        // The comparison ignores case, so a root string that differs only in letter case still
        // counts as the root.
        if (!currentDirectory.absolutePath.equals(rootPath!!, ignoreCase = true)) {
            // Stops any listing still in progress before a new fetch starts or the screen closes.
            cancelJob()
            // The check is on the current folder itself. If it no longer exists, or it has no
            // parent, back does nothing.
            val parent = File(currentDirectory.absolutePath)

            if (parent.exists() && parent.parentFile != null) {
                currentDirectory = parent.parentFile!!
                startStorageDataFetch(currentDirectory)
            }
        } else {
            cancelJob()
            super.onBackPressed()
        }

    }

    /**
     * Listens for the six service actions that TransferReceiver handles.
     */
    private fun registerTransferReceiver() {
        receiver = TransferReceiver()
        val filter = IntentFilter()
        filter.addAction("com.cyvelia.computerfilemanager_storage_not_available")
        filter.addAction("com.cyvelia.computerfilemanager_copying_files")
        filter.addAction("com.cyvelia.computerfilemanager_backing_up_files")
        filter.addAction("com.cyvelia.computerfilemanager_moving_files")
        filter.addAction("com.cyvelia.computerfilemanager_error_while_moving")
        filter.addAction("com.cyvelia.computerfilemanager_transferred_success")
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver!!, filter)
    }

    /**
     * The three progress actions share one handler and differ only in the title they show. Success
     * and error both end in onTransferResult. A broadcast without an action is dropped.
     */
    private inner class TransferReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: return
            when (action) {
                "com.cyvelia.computerfilemanager_moving_files" -> showProgressMessage(intent, R.string.move_text)
                "com.cyvelia.computerfilemanager_copying_files" -> showProgressMessage(
                    intent,
                    R.string.copying_data
                )
                "com.cyvelia.computerfilemanager_backing_up_files" -> showProgressMessage(
                    intent,
                    R.string.backing_up_files
                )
                "com.cyvelia.computerfilemanager_transferred_success" -> onTransferResult(
                    true
                )
                "com.cyvelia.computerfilemanager_error_while_moving" -> onTransferResult(
                    false
                )
                "com.cyvelia.computerfilemanager_storage_not_available" -> onStorageUnavailable(
                    intent
                )
            }
        }
    }

    /**
     * Progress is shown on a 0–100 bar. "extra_files_text" is a zero-based index, so 1 is added
     * for display. Example: index 2 with "extra_files_total" 5 shows "3/5", and without a total it
     * shows "3/1". Broadcasts that arrive while finishing are ignored.
     */
    private fun showProgressMessage(intent: Intent, message: Int) {
        if (this@MoveSelectionScreen.isFinishing) {
            return
        }
        this@MoveSelectionScreen.runOnUiThread {
            try {
                titleText?.setText(message)
                if (intent.hasExtra("current_file_progress")) {
                    progressBar?.max = 100
                    progressBar?.progress = intent.getIntExtra("current_file_progress", 0)
                }
                val extraFileTotal =
                    if (intent.hasExtra("extra_files_total")) intent.getIntExtra(
                        "extra_files_total",
                        1
                    ) else 1
                if (intent.hasExtra("fileName")) {
                    val fileName = intent.getStringExtra("fileName")
                    try {
                        if (!fileName.isNullOrEmpty()) {
                            if (!TextUtils.isEmpty(fileName)) {
                                fileNameText?.text = fileName
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (intent.hasExtra("extra_files_text")) {
                    fileCountText?.text =
                        (intent.getIntExtra(
                            "extra_files_text",
                            0
                        ) + 1).toString() + "/" + extraFileTotal
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Shows the copy, move or error message, then stops the service if it is running. It returns
     * RESULT_OK and finishes whether or not the transfer succeeded. The dialog is dismissed here
     * only if finish throws, and otherwise in onDestroy.
     */
    private fun onTransferResult(isSuccess: Boolean) {
        if (this@MoveSelectionScreen.isFinishing) {
            return
        }
        if (isSuccess) {
            if (isCopy) {
                FileManagerActivity.showMessage(
                    this,
                    this.getString(R.string.copy_success),
                    true
                )
            } else {
                FileManagerActivity.showMessage(
                    this,
                    this.getString(R.string.moved_success),
                    true
                )
            }
        } else {
            FileManagerActivity.showMessage(
                this,
                this.getString(R.string.transfer_error),
                true
            )
        }

        // Reloads the folder shown in tvSubTitle when it differs from currentPath, ignoring case.
        if (!currentPath.equals(findViewById<AppCompatTextView>(R.id.tvSubTitle).text.toString(), ignoreCase = true)) {
            currentDirectory = File(findViewById<AppCompatTextView>(R.id.tvSubTitle).text.toString())
            startStorageDataFetch(currentDirectory)
        }
        val isServiceRunning = isServiceRunning(FileListenerService::class.java)
        if (isServiceRunning) {
            FileListenerService.getService()?.stopTransferService()
        }


        try {
            val result = Intent()
            setResult(RESULT_OK, result)
            finish()
        } catch (e: Exception) {
            if (progressDialog != null) {
                try {
                    progressDialog!!.dismiss()
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }

            }
        }

    }

    /**
     * The progress dialog is closed first so the error can be seen. Both branches end with
     * RESULT_OK and finish: in the backup case when the info dialog's button is tapped, and
     * otherwise after a 1000 ms delay.
     */
    private fun onStorageUnavailable(intent: Intent) {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        if (intent.hasExtra("extraForBackup") && intent.getBooleanExtra(
                "extraForBackup",
                false
            )
        ) {
            showBackupInfoDialog(
                { _: View? ->
                    val intent = Intent()
                    setResult(RESULT_OK, intent)
                    finish()
                },
                getString(R.string.not_enough_storage),
                getString(R.string.storage_error_when_backup_on)
            )

        } else {
            FileManagerActivity.showMessage(
                this,
                this.getString(R.string.storage_error),
                true
            )
            // The result is set and the screen closes one second later, without blocking the main
            // thread.
            Handler(Looper.getMainLooper()).postDelayed({
                val result = Intent()
                setResult(RESULT_OK, result)
                finish()
            }, 1000)
        }

    }

    /**
     * Loads a banner into rlAds and prepares an interstitial. It runs from init and again from
     * onComplete.
     */
    private fun loadAds() {
        AdsHelper.loadBannerAd(this, findViewById(R.id.rlAds))
        AdsHelper.loadInterstitialAd(this)
    }

}
