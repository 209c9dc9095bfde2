/*
 * Gathers the app's top-level Android helpers: intents for settings, store pages and sharing;
 * notifications; byte-size formatting and volume measurement; walks of a DocumentFile tree; and
 * the start of the file transfer service. refreshMediaPath deletes through the document tree by
 * calling resolveDocumentFile, which may create folders, falls back to findDocumentFile, and then
 * triggers a media scan. startFileTransferService checks isServiceRunning, passes the selected
 * files through the shared AppConfig.selectedFiles list, and falls back to showRestartNotification
 * when starting fails. Other shared state is read from AppConfig (screen size, notification hour)
 * and from AppPref preferences (sdcardPath, REMOVE_ADS_KEY).
 */
package com.cyvelia.computerfilemanager.utils.dialogs

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentActivity
import app.media.album.Album
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.FileManagerActivity
import com.cyvelia.computerfilemanager.activities.SplashActivity
import com.cyvelia.computerfilemanager.application.BaseApplication
import com.cyvelia.computerfilemanager.service.FileListenerService
import com.cyvelia.computerfilemanager.utils.logging.Logger
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.StringCharacterIterator
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.pow

/**
 * Built once when the file loads and returned by getLocationComparator, so every caller sorts with
 * the same instance; the ordering itself comes from compareByLocation.
 */
private val locationComparator = Comparator<Album> { o1, o2 -> compareByLocation(o1, o2) }

/**
 * Opens this app's system details screen through a package: URI. A requestCode above zero launches
 * it for a result delivered to this activity; zero or a negative code starts it without one.
 */
fun Activity.openAppSettings(requestCode: Int) {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    val uri = Uri.fromParts("package", packageName, null)
    intent.setData(uri)
    if (requestCode > 0) {
        startActivityForResult(intent, requestCode)
    } else {
        startActivity(intent)
    }
}

/**
 * Opens this app's listing through the market: scheme first; if no installed app handles that
 * scheme, the ActivityNotFoundException sends the user to the web listing instead.
 */
fun Context.rateApp() {
    val uri = Uri.parse("market://details?id=$packageName")
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older devices get the same flags
    // without it; NO_HISTORY keeps the store screen off the back stack once the user leaves it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
    }
}

/**
 * Deletes the document at path through the tree rooted at rootDocument, then asks the media
 * scanner to rescan path. Resolving the parent may create folders on the way.
 */
fun refreshMediaPath(mContext: Context?, rootDocument: DocumentFile?, path: String) {
    try {
        if (TextUtils.isEmpty(path)) {
            return
        }
        if (rootDocument != null) {
            val fileOutput = File(path)
            val appPref = AppPref.getInstance()
            val prefs = appPref.sharedPreferences
            // The stored sdcardPath is the prefix that resolveDocumentFile strips from the parent
            // path, so that the rest names folders below rootDocument.
            val sdCardPath = prefs.getString("sdcardPath", "")
            var parentDocument = resolveDocumentFile(fileOutput, rootDocument, sdCardPath)

            // The filename is the last slash-separated segment:
            // "/storage/1234-5678/Music/song.mp3" gives "song.mp3".
            val array: Array<String?> = path.split("/".toRegex()).toTypedArray()
            val lstAll: MutableList<String?> = ArrayList(listOf(*array))
            val filename = lstAll[lstAll.size - 1]
            if (parentDocument == null) {
                // path.removeSuffix(filename) leaves the parent folder with a trailing slash, which
                // findDocumentFile accepts.
                parentDocument = findDocumentFile(path.removeSuffix(filename!!), rootDocument)
            }
            if (parentDocument != null) {
                val target = parentDocument.findFile(filename!!)
                if (target != null) {
                    // When delete reports failure, the parent is looked up again with
                    // findDocumentFile, which only finds folders and never creates them, and the
                    // delete is tried once more; that second result is not checked.
                    if (target.delete()) {
                        // The scan callback is empty; the call only prompts the media index to
                        // refresh its entry for path.
                        MediaScannerConnection.scanFile(mContext, arrayOf(path), null) { path, uri -> }
                    } else {
                        val retryParent = findDocumentFile(path.removeSuffix(filename), rootDocument)
                        val target: DocumentFile? = retryParent?.findFile(filename)
                        if (target != null) {
                            target.delete()
                            MediaScannerConnection.scanFile(mContext, arrayOf(path), null) { path, uri -> }
                        }
                    }
                } else if (fileOutput.parent == sdCardPath) {
                    // Only an item at the card's root is looked up in the root itself.
                    val rootChild: DocumentFile? = rootDocument.findFile(filename)
                    if (rootChild != null) {
                        rootChild.delete()
                        MediaScannerConnection.scanFile(mContext, arrayOf(path), null) { path, uri -> }
                    }
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // This scan runs for every non-empty path, even when rootDocument is null or an exception
    // was caught, so index entries are refreshed for deletions done elsewhere too.
    MediaScannerConnection.scanFile(mContext, arrayOf(path), null) { path, uri -> }
}

/**
 * Records the default display's size in pixels in the shared AppConfig.screenWidth and
 * screenHeight, overwriting earlier values; readers of those fields see whatever the last call
 * stored.
 */
@TargetApi(13)
fun Context.storeScreenSize() {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val size = Point()

    display.getSize(size)

    AppConfig.screenWidth = size.x
    AppConfig.screenHeight = size.y
}

/**
 * Sends shareText through the system chooser with this app's web store link appended after a blank
 * line.
 */
fun Context.shareText(shareText: String) {
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.putExtra(Intent.EXTRA_TEXT, "$shareText\n\nhttps://play.google.com/store/apps/details?id=$packageName")
    intent.type = "text/plain"
    startActivity(Intent.createChooser(intent, "Share"))
}

/**
 * Shares the paths as audio through shareFiles; both arguments must be non-null, since the !!
 * throws otherwise.
 */
fun shareAudio(activity: FileManagerActivity?, list: List<String?>?) {
    shareFiles(activity!!, list!!, "audio/*")
}

/**
 * Builds one share intent. With more than one path it switches to ACTION_SEND_MULTIPLE and adds a
 * content URI for each non-empty path; with exactly one path it sends a single EXTRA_STREAM; with
 * an empty list the chooser opens with neither a stream nor a type. mimeType is the wildcard
 * chosen by the wrapper.
 */
private fun shareFiles(activity: FileManagerActivity, list: List<String?>, mimeType: String) {
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
    val uris: ArrayList<Uri> = arrayListOf()
    if (list.size > 1) {
        intent.action = Intent.ACTION_SEND_MULTIPLE
        val iterator: Iterator<String?> = list.iterator()
        while (iterator.hasNext()) {
            val path: String? = iterator.next()
            if (!TextUtils.isEmpty(path)) {
                val uri: Uri = FileUtils.getFileUri(path!!, activity)!!
                uris.add(uri)
                // The list is put again after each add, so after the loop the extra holds every
                // URI collected.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                intent.type = mimeType
            }
        }
    } else if (list.isNotEmpty()) {
        val uri: Uri = FileUtils.getFileUri(list[0] as String, activity)!!
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = mimeType
    }
    // A failure to launch the chooser is printed and otherwise ignored.
    try {
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.txt_share)))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Same as shareAudio but with the image wildcard; both arguments must be non-null.
 */
fun shareImages(activity: FileManagerActivity?, list: List<String?>?) {
    shareFiles(activity!!, list!!, "image/*")
}

/**
 * Unlike shareFiles, this always uses ACTION_SEND_MULTIPLE, even for a single file, and derives
 * the MIME type from the files themselves.
 */
fun shareMultipleFiles(context: FileManagerActivity, lstFiles: List<String?>) {
    val shareIntent = Intent()
    // This ACTION_SEND is replaced two lines below, so only ACTION_SEND_MULTIPLE takes effect.
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    shareIntent.action = Intent.ACTION_SEND_MULTIPLE
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))

    val list: ArrayList<Uri> = arrayListOf()
    var mimeType: String? = ""
    for (s in lstFiles) {
        if (!TextUtils.isEmpty(s)) {
            val uri: Uri = FileUtils.getFileUri(s!!, context)!!
            list.add(uri)
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list)

            // The first non-empty path with a known type seeds mimeType; while getMimeType returns
            // null it stays unset and the next path seeds it.
            if (!TextUtils.isEmpty(mimeType)) {
                val type: String = FileUtils.getMimeType(s) ?: "*/*"
                if (type != mimeType) {
                    // Types that differ share their common top level, e.g. "image/*", or else "*/*".
                    val top = type.substringBefore('/')
                    mimeType = if (top == mimeType!!.substringBefore('/')) "$top/*" else "*/*"
                }
            } else {
                mimeType = FileUtils.getMimeType(s)
            }
        }
    }
    shareIntent.type = mimeType
    try {
        // context is Activity
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.txt_share)))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Same as shareAudio but with the video wildcard; both arguments must be non-null.
 */
fun shareVideos(activity: FileManagerActivity?, list: List<String?>?) {
    shareFiles(activity!!, list!!, "video/*")
}

/**
 * Flips the soft keyboard for viewReplyEditText's window, showing it if hidden and hiding it if
 * shown. mActivity must be non-null, because the cast to InputMethodManager throws on null.
 */
fun toggleKeyboard(mActivity: FragmentActivity?, viewReplyEditText: View?) {
    val imm: InputMethodManager? = mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm!!.toggleSoftInputFromWindow(viewReplyEditText?.windowToken, InputMethodManager.SHOW_FORCED, 0)
}

/**
 * Posts an auto-cancelling notification on channelId that opens intent when tapped. On Android 8
 * and later it first creates the channel, named and described with the scheduled_notification
 * string; creating a channel whose id already exists does not fail, so this runs on every call.
 */
fun Context.showNotification(channelId: String, notificationId: Int, title: String, message: String, intent: Intent) {
    val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val pendingIntent: PendingIntent?
    pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    } else {
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
    }
    val notificationSoundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val color = ContextCompat.getColor(this, R.color.colorPrimary)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val mChannel = NotificationChannel(channelId, getString(R.string.scheduled_notification),
            NotificationManager.IMPORTANCE_DEFAULT)
        mChannel.description = getString(R.string.scheduled_notification)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.BLUE
        mChannel.enableVibration(true)
        mChannel.setShowBadge(true)
        mNotificationManager.createNotificationChannel(mChannel)
    }
    var notificationCompat: NotificationCompat.Builder? = null
    notificationCompat = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.mipmap.ic_launcher_round)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(NotificationCompat.BigTextStyle().bigText(message))
        .setAutoCancel(true)
        .setSound(notificationSoundUri)
        .setDefaults(Notification.DEFAULT_ALL)
        .setColor(color)
        .setContentIntent(pendingIntent)
    // Posting again with the same notificationId replaces the earlier notification instead of
    // adding another.
    mNotificationManager.notify(notificationId /* ID of notification */, notificationCompat.build())
}

/**
 * Called only when startFileTransferService fails to start the service; tapping the notification
 * launches SplashActivity in a fresh task with launchedFromNotifKey set, the same intent that
 * createSplashIntent builds.
 */
private fun showRestartNotification(mContext: Context) {
    // The channel id is the package name with ANDROID appended, and the notification id comes from
    // BaseApplication.
    val appPackageName = mContext.packageName + "ANDROID"

    val intent = Intent(mContext.applicationContext, SplashActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.putExtra(AppConfig.launchedFromNotifKey, true)

    val mTitle = mContext.getString(R.string.restart_service)
    val mMessage = mContext.getString(R.string.restart_notification_msg)
    val mChannelId: String = appPackageName
    val mNotificationId = BaseApplication.getInstance().getNotificationId()
    val mNotificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val pendingIntent: PendingIntent?
    pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    } else {
        // Before Android 12 this uses FLAG_UPDATE_CURRENT, so an existing matching PendingIntent
        // takes on this intent's extras.
        PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }
    val notificationSoundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val color = ContextCompat.getColor(mContext, R.color.colorPrimary)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val mChannel = NotificationChannel(mChannelId, mContext.getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT)
        mChannel.description = mContext.getString(R.string.app_name)
        mChannel.enableLights(true)
        mChannel.enableVibration(true)
        mChannel.setShowBadge(true)
        mNotificationManager.createNotificationChannel(mChannel)
    }
    var notificationCompat: NotificationCompat.Builder? = null
    notificationCompat = NotificationCompat.Builder(mContext, mChannelId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(mTitle)
        .setContentText(mMessage)
        .setStyle(NotificationCompat.BigTextStyle().bigText(mMessage))
        .setAutoCancel(true)
        .setSound(notificationSoundUri)
        .setDefaults(Notification.DEFAULT_ALL)
        .setContentIntent(pendingIntent)
    mNotificationManager.notify(mNotificationId /* ID of notification */, notificationCompat.build())
}

/**
 * General form of the two notification helpers above: the caller names the channel and sets
 * ongoing and auto-cancel, and no sound URI or color is set. mChannelId must be non-null for the
 * builder's !!.
 */
fun showNotificationWithChannel(context: Context, mChannelId: String?, mChannelName: String?, mNotificationId: Int,
                                mTitle: String?, mMessage: String?, intent: Intent?, isOngoing: Boolean, isAutoCancelable: Boolean) {
    val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    var pendingIntent: PendingIntent? = null
    pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    } else {
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
    }
    // On Android 8 and later the channel's settings, with vibration off here, control the alert;
    // setDefaults below takes effect only on earlier versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val mChannel = NotificationChannel(mChannelId, mChannelName,
            NotificationManager.IMPORTANCE_DEFAULT)
        mChannel.description = mChannelName
        mChannel.enableLights(true)
        mChannel.enableVibration(false)
        mChannel.setShowBadge(true)
        mNotificationManager.createNotificationChannel(mChannel)
    }
    var notificationCompat: NotificationCompat.Builder? = null
    notificationCompat = NotificationCompat.Builder(context, mChannelId!!)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(mTitle)
        .setContentText(mMessage)
        .setStyle(NotificationCompat.BigTextStyle().bigText(mMessage))
        .setAutoCancel(isAutoCancelable)
        .setOngoing(isOngoing)
        .setDefaults(Notification.DEFAULT_ALL)
        .setContentIntent(pendingIntent)
    mNotificationManager.notify(mNotificationId /* ID of notification */, notificationCompat.build())
}

/**
 * Picks the largest unit whose value is above 1, with each later tier overwriting the earlier
 * string. Values use Locale.US with one decimal, and a trailing .0 is dropped: 1536 gives "1.5
 * KB", 2097152 gives "2 MB", and 1024 gives "1024 Byte" because the test is strictly greater than
 * 1.
 */
fun formatFileSize(sizeInByte: Double): String? {
    val format = NumberFormat.getNumberInstance(Locale.US)
    val decimalFormat = format as DecimalFormat
    decimalFormat.applyPattern("0.0")
    val sizeInKB = sizeInByte / 1024
    val sizeInMB = sizeInByte / (1024 * 1024)
    val sizeInGB = sizeInByte / (1024 * 1024 * 1024)
    var size: String? = ""
    if (sizeInKB > 1) {
        size = decimalFormat.format(sizeInKB)
        try {
            if (size!!.endsWith(".0")) size = size.replace(".0", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        size += " KB"
    } else {
        size = decimalFormat.format(sizeInByte)
        try {
            if (size!!.endsWith(".0")) size = size.replace(".0", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        size += " Byte"
    }
    if (sizeInMB > 1) {
        size = decimalFormat.format(sizeInMB)
        try {
            if (size.endsWith(".0")) size = size.replace(".0", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        size += " MB"
    }
    if (sizeInGB > 1) {
        size = decimalFormat.format(sizeInGB)
        try {
            if (size.endsWith(".0")) size = size.replace(".0", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        size += " GB"
    }
    return size
}

fun getLocationComparator(): Comparator<Album> {
    return locationComparator
}

/**
 * Albums with a null title sort after titled ones, and the storage root's album ("internal")
 * before the others. Titled albums otherwise compare by lowercase title in reverse order, so "b"
 * comes before "a".
 */
private fun compareByLocation(o1: Album, o2: Album): Int {
    var lhsLocation = ""
    var rhsLocation = ""
    var result = 0
    if (o2.title == null && o1.title == null) {
        result = 0
    } else if (o2.title == null) {
        result = -1
    } else if (o1.title == null) {
        result = 1
    } else if (o1.path.equals("internal") || o2.path.equals("internal")) {
        // Boolean compareTo puts false before true: if only o1 is internal this is
        // false.compareTo(true) = -1, so o1 sorts first; if both are, the result is 0.
        result = o2.path.equals("internal").compareTo(o1.path.equals("internal"))
    } else {
        // Titles are lowercased with the device locale, so case alone never decides the order.
        lhsLocation = o1.title!!.lowercase(Locale.getDefault())
        rhsLocation = o2.title!!.lowercase(Locale.getDefault())
        try {
            result = rhsLocation.compareTo(lhsLocation)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return result
}

fun getFileProviderUri(mContext: Context?, path: String?): Uri? {
    var uri: Uri? = null
    if (path == null) {
        uri = null
    } else {
        try {
            uri = FileProvider.getUriForFile(
                mContext!!,
                "com.cyvelia.computerfilemanager.provider",
                File(path)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            uri = Uri.fromFile(File(path))
        }
    }
    return uri
}

/**
 * Starts FileListenerService only if it isn't already running; when it is, the call does nothing
 * and AppConfig.selectedFiles keeps its old contents. The files travel through that shared list
 * rather than the intent, so it is filled before the service starts; the other settings go in as
 * extras.
 */
fun startFileTransferService(context: Context, treeUri: String?, fromScreen: String?, lstSelectFile: ArrayList<File>,
                             transferToType: Int, destinationPath: String?, isCopy: Boolean) {

    val mClass: Class<*> = FileListenerService::class.java
    if (!context.isServiceRunning(mClass)) {
        val service_intent = Intent(context, FileListenerService::class.java)
        service_intent.putExtra("fromScreen", fromScreen)
        AppConfig.selectedFiles.clear()
        AppConfig.selectedFiles.addAll(lstSelectFile)
        service_intent.putExtra("transferToType", transferToType)
        service_intent.putExtra("destination_file_path", destinationPath)
        service_intent.putExtra("TREEURI", treeUri)
        service_intent.putExtra("isCopy", isCopy)
        try {
            // On Android 8 and later a failed startForegroundService is retried once after 500 ms
            // on the main thread. If the retry also throws, or the pre-8 startService throws, the
            // user gets the restart notification instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(service_intent)
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        try {
                            startForegroundServiceSafely(context, service_intent)
                        } catch (e: Exception) {
                            showRestartNotification(context)
                        }
                    }, 500)
                }
            } else {
                context.startService(service_intent)
            }
        } catch (e: Exception) {
            showRestartNotification(context)
        }
    }
}

/**
 * Returns true when the installer name reported for this app contains any listed string as a
 * substring, so a short entry matches any installer whose name includes it. A null package manager
 * or installer name gives false.
 */
fun Context.isInstalledFromTrustedStore(): Boolean {
    val trustedInstallers = listOf(
        "com.android.vending",             // Google Play Store
        "com.google.android.feedback",     // Google Play alternate
        "com.sec.android.app.samsungapps", // Samsung Galaxy Store
        "com.realmestore.app",             // Realme Store
        "com.amazon.venezia",              // Amazon Appstore
        "vivo",                            // Vivo App Store
        "xiaomi",                          // Xiaomi GetApps
        "com.heytap.market"                // OPPO App Market
    )

    val installerPackageName = packageManager?.getInstallerPackageName(packageName)

    // Check if the installer package contains any of the trusted store identifiers
    return trustedInstallers.any { installerPackageName?.contains(it) == true }
}

@RequiresApi(Build.VERSION_CODES.O)
private fun startForegroundServiceSafely(context: Context, intent: Intent) {
    context.startForegroundService(intent)
}


/**
 * Writes each byte as two lowercase hex digits: 0xFF and the byte turns signed -1 into 255, giving
 * "ff", and 10 gives "a", which is padded to "0a".
 */
private fun bytesToHex(bytes: ByteArray): String? {
    val hexString = StringBuilder()
    for (aByte in bytes) {
        val str = Integer.toHexString(0xFF and aByte.toInt())
        if (str.length == 1) hexString.append("0")
        hexString.append(str)
    }
    return hexString.toString()
}

/**
 * Builds the same SplashActivity intent as showRestartNotification: NEW_TASK with CLEAR_TASK
 * starts the splash in a fresh task, flagged as launched from a notification.
 */
fun Context.createSplashIntent(): Intent {
    val intent = Intent(this, SplashActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.putExtra(AppConfig.launchedFromNotifKey, true)
    return intent
}

/**
 * Reads REMOVE_ADS_KEY, false when absent, and only when it is true deletes this install's
 * Firebase Cloud Messaging token.
 */
fun deleteTokenIfAdsRemoved() {
    val appPref = AppPref.getInstance()
    val prefs = appPref.sharedPreferences
    val isAdsRemoved = prefs.getBoolean("REMOVE_ADS_KEY", false)
    if (isAdsRemoved) {
        FirebaseMessaging.getInstance().deleteToken()
    }
}

/**
 * Streams the file in 16 KB chunks into an MD5 digest and returns it as 32 lowercase hex
 * characters; any failure, such as a missing or unreadable file, returns an empty string instead.
 */
fun computeMd5(file: File): String {
    return try {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file.absolutePath).use { inputStream ->
            val buffer = ByteArray(16384)
            var read: Int
            // The loop ends when read returns -1 at end of file, and use closes the stream even if
            // update throws.
            while (inputStream.read(buffer).also { read = it } > 0) {
                digest.update(buffer, 0, read)
            }
        }
        bytesToHex(digest.digest())!!
    } catch (e: Exception) {
        ""
    }
}

/**
 * Returns whole minutes from now until the nearer upcoming of two moments:
 * AppConfig.notificationHour:00 and twelve hours after it.
 */
fun getMinutesToScheduledTime(): Long {
    val calCurrent = Calendar.getInstance()
    val selectedDate = Calendar.getInstance()
    val upperLimit = Calendar.getInstance()
    // Targets today at hour AppConfig.notificationHour:00. Calendar is lenient by default, so
    // hour + 12 past 23 rolls into the next day. With hour 9, 08:00 gives 60 minutes and 10:30
    // gives 630 minutes, counted to 21:00. Partial minutes are truncated.
    selectedDate[Calendar.HOUR_OF_DAY] = AppConfig.notificationHour
    selectedDate[Calendar.MINUTE] = 0
    selectedDate[Calendar.SECOND] = 0
    upperLimit[Calendar.HOUR_OF_DAY] = AppConfig.notificationHour + 12
    upperLimit[Calendar.MINUTE] = 0
    upperLimit[Calendar.SECOND] = 0
    // Past the evening hour the target is the next day's: 22:00 gives 660 minutes, to 09:00.
    if (!upperLimit.after(calCurrent)) selectedDate.add(Calendar.DAY_OF_MONTH, 1)
    var currentDate: Date = calCurrent.time
    var startingDate: Date = selectedDate.time
    var endingDate: Date = upperLimit.time
    val diff = startingDate.time - currentDate.time
    // afterEnding holds only when now is at or past today's target but before upperLimit, because
    // otherwise selectedDate has already been moved to tomorrow.
    val afterEnding = diff <= 0
    val diffMinutes = if (afterEnding) {
        endingDate.time - currentDate.time
    } else {
        diff
    }
    val minutes: Long = TimeUnit.MILLISECONDS.toMinutes(diffMinutes)
    return minutes
}

/**
 * Runs the mount command, keeps lines that match the filesystem pattern and don't mention asec,
 * and returns the last path segment of every word on them that starts with a slash and doesn't
 * mention vold. It returns names, not full paths: a word /mnt/media_rw/1234-5678 adds 1234-5678.
 * If the command fails, the output and the list stay empty.
 */
fun getExternalStoragePaths(context: Context): ArrayList<String> {
    val paths = ArrayList<String>()
    // (?i) makes the match case-insensitive, and matches() needs the whole line to fit, so vold,
    // one listed filesystem and rw must appear in that order.
    val vold_fat = Pattern.compile("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")
    val mount = "mount"
    var output = ""
    try {
        val process = ProcessBuilder()
            .command(mount)
            .redirectErrorStream(true)
            .start()
        // The exit is awaited before any output is read; the loop then gathers stdout, with stderr
        // merged into it by redirectErrorStream.
        process.waitFor()
        val `is` = process.inputStream
        val piece = ByteArray(1024)
        var read = -1
        while (`is`.read(piece).also { read = it } != -1) {
            output = output + String(piece, 0, read, Charsets.UTF_8)
        }
        `is`.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    val lines = output.split("\n".toRegex()).toTypedArray()
    for (line in lines) {
        if (!line.lowercase(Locale.US).contains("asec") && vold_fat.matcher(line).matches()) {
            val words: Array<String?> = line.split(" ".toRegex()).toTypedArray()
            for (word in words) {
                if (word!!.startsWith("/")
                    && !word.lowercase(Locale.US).contains("vold")
                ) {
                    var words_temp: Array<String?> = word.split("/".toRegex()).toTypedArray()
                    paths.add(words_temp[words_temp.size - 1]!!)
                }
            }
        }
    }
    return paths
}

/**
 * Sums File.length over a breadth-first walk of f, adding each entry's own length, directories
 * included, and queuing subfolders. A null or missing f gives 0, a plain file gives its own
 * length, and folders that listFiles cannot read add nothing.
 */
fun getFolderSize(f: File?): Long {
    var size: Long = 0
    if (f != null && f.exists()) {
        if (!f.isDirectory) {
            // If it's a file, return its size directly
            return f.length()
        }

        // Breadth-first traversal using a queue
        val directories = LinkedList<File>()
        directories.add(f)

        while (!directories.isEmpty()) {
            val currentDirectory = directories.removeAt(0)
            // An entry can vanish between being queued and being visited; it is skipped instead of
            // failing the walk.
            if (!currentDirectory.exists()) continue

            val files = currentDirectory.listFiles()
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    size += file.length()
                    if (file.isDirectory) {
                        directories.add(file)
                    }
                }
            }
        }
    }
    return size
}

/**
 * Format bytes with thousands grouping and one decimal place.
 * @param mBytes bytes in Long Type
 * @return String of formatted bytes
 */
fun formatBytes(mBytes: Long): String? {
    // Zero and negative sizes both print as "0", with no unit.
    if (mBytes <= 0) {
        return "0"
    }
    val mUnits = arrayOf("B", "KB", "MB", "GB", "TB")
    // x is floor(log base 1024 of mBytes), the unit index: 1023 gives x = 0, printed as "1,023 B";
    // 1536 gives x = 1, "1.5 KB"; 1572864 gives x = 2, "1.5 MB". Grouping and decimal symbols
    // follow the default locale.
    val x = Math.floor(Math.log10(mBytes.toDouble()) / Math.log10(1024.0)).toInt()
    val df = DecimalFormat("#,##0.#")
    var result = df.format(mBytes / 1024.0.pow(x.toDouble()))
    result = "$result ${mUnits.get(x)}"

    return result
}

/**
 * Free bytes available to apps on the volume holding storagePath, as available blocks times block
 * size; a missing path or any StatFs failure gives 0.
 */
fun getAvailableSpace(storagePath: String): Long {
    try {
        if (!File(storagePath).exists())
            return 0L
        val mStats = StatFs(storagePath)

        return mStats.availableBlocksLong * mStats.blockSizeLong
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return 0
}

/**
 * Walks down from rootDocument along the folders of an absolute path, ignoring its first three
 * slash-split pieces. Example: "/storage/1234-5678/Music/Rock/" splits into six pieces; Music is
 * looked up in the root, then Rock inside it, and the trailing empty piece is skipped. Exactly
 * three pieces, as in "/storage/1234-5678", returns the root; "/storage/1234-5678/" has four with
 * nothing after index 2, so it returns null.
 */
fun findDocumentFile(dirPath: String, rootDocument: DocumentFile?): DocumentFile? {
    if (TextUtils.isEmpty(dirPath))
        return rootDocument

    var currentDocument: DocumentFile? = null
    val segments: List<String?> = dirPath.split("/".toRegex())
    if (segments.size != 3) {
        var setFirst = false
        for (i in segments.indices) {
            if (i > 2 && segments[i] != "") {
                if (!setFirst) {
                    if (rootDocument != null) {
                        currentDocument = rootDocument.findFile(segments[i]!!)
                        setFirst = true
                    }
                } else {
                    // A later folder that can't be found leaves currentDocument at the deepest
                    // match, so the result can be an ancestor; a first folder missing from the
                    // root leaves it null, and it stays null.
                    if (currentDocument != null && currentDocument.findFile(segments[i]!!) != null)
                        currentDocument = currentDocument.findFile(segments[i]!!)
                }
            }
        }
    } else
        return rootDocument
    return currentDocument
}

/**
 * Returns the folder document for fileOutput's parent, walking from rootDocument and creating each
 * missing folder. sdCardPath is removed from the parent path first: with "/storage/1234-5678", the
 * file "/storage/1234-5678/DCIM/Cam/x.jpg" leaves "/DCIM/Cam", so DCIM and then Cam are found or
 * created.
 */
fun resolveDocumentFile(fileOutput: File, rootDocument: DocumentFile?, sdCardPath: String?): DocumentFile? {
    if (rootDocument == null)
        // With a null root, findDocumentFile returns null on every branch, so this yields null.
        return findDocumentFile(fileOutput.absolutePath, rootDocument)

    var currentDocument: DocumentFile? = rootDocument
    try {
        if (fileOutput.parentFile == null)
            return findDocumentFile(fileOutput.absolutePath, rootDocument)
        var newFilePath: String = fileOutput.parentFile!!.absolutePath
        // A null sdCardPath throws here, and the catch then returns rootDocument unchanged.
        newFilePath = newFilePath.replace(sdCardPath!!, "")

        // For a file directly in the stripped root nothing is left, and the file's own path goes
        // to findDocumentFile instead.
        if (TextUtils.isEmpty(newFilePath))
            return findDocumentFile(fileOutput.absolutePath, rootDocument)

        val stringList: List<String> = newFilePath.split("/".toRegex())
        for (string in stringList) {
            if (string.isEmpty())
                continue
            if (currentDocument != null) {
                val tmpDoc = currentDocument.findFile(string)
                // A failed createDirectory returns null, which skips the remaining segments and
                // makes the result null.
                currentDocument = tmpDoc ?: currentDocument.createDirectory(string)
            }
        }
    } catch (e: Exception) {
        // After an exception, the deepest folder reached so far is returned.
        e.printStackTrace()
    }
    return currentDocument
}

/**
 * Total size in bytes of the volume holding storagePath, or 0.0 when the path doesn't exist.
 * Unlike getAvailableSpace it catches nothing, so a StatFs failure reaches the caller.
 */
@Throws(IllegalArgumentException::class)
fun getTotalSpace(storagePath: String): Double {
    if (!File(storagePath).exists())
        return 0.0
    val mStats = StatFs(storagePath)
    return mStats.blockCountLong.toDouble() * mStats.blockSizeLong
}
/**
 * Round Byte Size to its Nearest to Its Round Bucket Avoiding Large Decimal values.
 * @param initialValue byte Value to be Rounded
 * @return Round Values to its Nearest Bucket
 */
fun roundToStorageBucket(initialValue:Double) : Double {
    // The quotient of initialValue / 1024 is compared with mbToBytes bounds. Below mbToBytes(2)
    // the result is mbToBytes(2); a quotient strictly between two neighbouring bounds returns the
    // upper one; a quotient equal to a bound or above mbToBytes(1024) is returned as is. Example:
    // 3221225472 / 1024 = 3145728 lies between 2097152 and 4194304, so 4194304 is returned.
    val initialInKB = initialValue/1024
    if (initialInKB < mbToBytes(2)) {
        return mbToBytes(2)
    } else if (initialInKB > mbToBytes(2) && initialInKB < mbToBytes(4)) {
        return mbToBytes(4)
    } else if (initialInKB > mbToBytes(4) && initialInKB < mbToBytes(8)) {
        return mbToBytes(8)
    } else if (initialInKB > mbToBytes(8) && initialInKB < mbToBytes(16)) {
        return mbToBytes(16)
    } else if (initialInKB > mbToBytes(16) && initialInKB < mbToBytes(32)) {
        return mbToBytes(32)
    } else if (initialInKB > mbToBytes(32) && initialInKB < mbToBytes(64)) {
        return mbToBytes(64)
    } else if (initialInKB > mbToBytes(64) && initialInKB < mbToBytes(128)) {
        return mbToBytes(128)
    } else if (initialInKB > mbToBytes(128) && initialInKB < mbToBytes(256)) {
        return mbToBytes(256)
    } else if (initialInKB > mbToBytes(256) && initialInKB < mbToBytes(512)) {
        return mbToBytes(512)
    } else if (initialInKB > mbToBytes(512) && initialInKB < mbToBytes(1024)) {
        return mbToBytes(1024)
    }
    return initialInKB
}
/**
 * The product is computed in Int before conversion; for the largest argument used, 1024, it is
 * 1073741824, which still fits.
 */
private fun mbToBytes(i: Int) = (i * 1024 * 1024).toDouble()

/**
 * Hides the soft keyboard for viewReplyEditText's window. A null mActivity makes the cast throw,
 * and that, like any failure here, is logged under KeyBoardUtil instead of propagating.
 */
fun hideKeyboard(mActivity: FragmentActivity?, viewReplyEditText: View?) {
    try {
        val imm: InputMethodManager? = mActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm!!.hideSoftInputFromWindow(viewReplyEditText?.windowToken, 0)
    } catch (e: Exception) {
        Logger.log("KeyBoardUtil", e.toString())
    }
}

fun humanReadableSize(bytes: Long): String {
    // Long.MIN_VALUE has no positive counterpart, so Math.abs would return it unchanged; it is
    // mapped to MAX_VALUE instead.
    val absB = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE else Math.abs(bytes)
    // Below 1024 the signed count prints as is, so -500 gives "-500 B".
    if (absB < 1024) {
        return "$bytes B"
    }
    var value = absB
    val ci = StringCharacterIterator("KMGTPE")
    var i = 40
    // Each pass divides value by 1024 with shr 10 and moves ci one letter along KMGTPE, for at
    // most five passes as i steps through 40, 30, 20, 10 and 0.
    while (i >= 0 && absB > 0xfffccccccccccccL shr i) {
        value = value shr 10
        ci.next()
        i -= 10
    }
    value *= java.lang.Long.signum(bytes).toLong()
    // The final division by 1024.0 is the step named by ci.current(), so the printed number
    // carries the letter reached, with two decimals in the default locale and the sign restored
    // through signum.
    return String.format("%.2f %cB", value / 1024.0, ci.current())
}

/**
 * attachToRoot is false, so viewGroup only supplies layout parameters and the caller must add the
 * returned view itself.
 */
fun inflateView(context: Activity, res: Int, viewGroup: ViewGroup?): View = context.layoutInflater.inflate(res, viewGroup, false)

/**
 * True on API 20 through 29; isOutsideLegacyRange below is its exact complement.
 */
fun isLegacyStorageVersion() = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R

fun isOutsideLegacyRange() = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/**
 * Gets ConnectivityManager from the application context, falling back to this context; with
 * neither, or on any later exception, the answer is false. From API 21 the active network counts
 * when it is connected or still connecting; before that the loop needs a network that is fully
 * CONNECTED and logs the first one it finds.
 */
fun Context.isNetworkConnected(): Boolean {
    var connectivityManager: ConnectivityManager? = null
    try {
        connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    var connected = false
    try {
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val nwInfo = connectivityManager.activeNetworkInfo
                connected = nwInfo != null && nwInfo.isConnectedOrConnecting
            } else {
                val nwInfo = connectivityManager.allNetworkInfo
                val length = nwInfo.size
                var i = 0
                while (!connected) {
                    if (i >= length) break
                    if (nwInfo[i].state == NetworkInfo.State.CONNECTED) {
                        Logger.log("Utils", "isConnectingToInternet: NETWORKNAME=" + nwInfo[i].typeName)
                        connected = true
                    }
                    i++
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return connected
}

/**
 * Matches running services by fully qualified class name and stops at the first hit.
 */
fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    var result = false
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            result = true
            break
        }
    }
    return result
}

/**
 * From Android 11 only the all-files access grant decides, and the array is ignored; earlier
 * versions check the given permissions through PermissionUtils.hasPermissions.
 */
fun Context.hasStoragePermission(stringPermissionArray: Array<String>) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager() else PermissionUtils.hasPermissions(
    this, stringPermissionArray)
