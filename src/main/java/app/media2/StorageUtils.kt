/*
 * Finds storage roots and media metadata for the explorer. Volume paths come from environment
 * variables, app files dirs and known mount points; the SD card path comes from a chain of
 * fallbacks; .nomedia folders and modified times come from MediaStore; and visible folders are
 * read from disk. getSdcardPath tries the saved preference, the external-path list, a folder
 * beside the primary storage, and finally findExternalStoragePath, which filters
 * getStorageVolumePaths. The MediaStore helpers wrap each query in try blocks and return what they
 * collected, which is empty on failure, instead of throwing.
 */
package app.media2

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import app.gallery.mediafetch.getInternalStoragePath
import app.gallery.mediafetch.getPrimaryStoragePath
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.utils.dialogs.getExternalStoragePaths
import java.io.File
import java.util.Objects
import java.util.regex.Pattern

fun getEmulatedRoot(): String = getPrimaryStoragePath()

// Paths below the internal storage root are reported as not existing
fun Context.isExistingPath(path: String, internalStoragePath: String?): Boolean {
    // A null base falls back to the internal storage root, while an empty one turns the prefix
    // test off.
    val basePath = internalStoragePath ?: getInternalStoragePath()
    // The test is a plain string prefix with no "/" boundary, and a path that matches it never
    // reaches File.exists().
    return if (basePath.isNotEmpty() && path.startsWith(basePath)) {
        false
    }else {
        File(path).exists()
    }
}

/**
 * Returns the modified time in milliseconds of each direct child of folder that MediaStore knows,
 * keyed by "folder/displayName". Children without a MIME type or with a zero date are left out,
 * and a failed query gives an empty map.
 */
fun Context.getFileModifiedTimes(folder: String): HashMap<String, Long> {
    val modifiedTimes = HashMap<String, Long>()
    val projection = arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATE_MODIFIED)
    val uri = MediaStore.Files.getContentUri("external")
    val selection =
        "${MediaStore.Files.FileColumns.DATA} LIKE ? AND ${MediaStore.Files.FileColumns.DATA} NOT LIKE ? AND ${MediaStore.Files.FileColumns.MIME_TYPE} IS NOT NULL"
    // The first pattern matches everything under the folder and the second excludes anything one
    // level deeper, so only direct children are kept. For "/DCIM", "/DCIM/a.jpg" stays and
    // "/DCIM/x/a.jpg" is dropped.
    val selectionArgs = arrayOf("$folder/%", "$folder/%/%")
    try {
        val cursor = contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor?.use {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        // DATE_MODIFIED is in seconds, so it is scaled to milliseconds; 1700000000
                        // becomes 1700000000000. A row that throws is skipped, and the rest are
                        // still read.
                        val modified = cursor.getLongColumn(MediaStore.Files.FileColumns.DATE_MODIFIED) * 1000

                        // A zero timestamp means no date is known, so no entry is added for that
                        // file.
                        if (modified != 0L) {
                            val name = cursor.getCursorString(MediaStore.Files.FileColumns.DISPLAY_NAME)
                            modifiedTimes["$folder/$name"] = modified
                        }
                    } catch (e: Exception) {
                    }
                } while (cursor.moveToNext())
            }
        }
    } catch (e: Exception) {
    }

    return modifiedTimes
}

/**
 * Reads a long by column name, so the key must be in the projection.
 */
fun Cursor.getLongColumn(key: String) = getLong(getColumnIndex(key))

/**
 * Asks MediaStore for non-media files whose title contains ".nomedia". It keeps those that exist
 * and are named exactly ".nomedia", and returns their parent folders. A failed query returns the
 * folders gathered so far.
 */
fun Context.findNoMediaFolders(): ArrayList<String> {
    val folders = ArrayList<String>()
    val uri = MediaStore.Files.getContentUri("external")
    val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
    val selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? AND ${MediaStore.Files.FileColumns.TITLE} LIKE ?"
    val selectionArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE.toString(), "%.nomedia%")
    try {
        // Newest first, so the returned folders follow the order of their .nomedia modification
        // times.
        val cursor = contentResolver.query(uri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC")
        cursor?.use {
            if (cursor.moveToFirst()) {
                do {
                    val path = cursor.getCursorString(MediaStore.Files.FileColumns.DATA)
                    if (path == null) {
                        continue
                    }
                    val file = File(path)
                    val absolutePath = file.absolutePath
                    // Passing "" instead of null makes the base path empty, so the
                    // internal-storage exclusion is skipped and only File.exists() decides.
                    if (isExistingPath(absolutePath, "")) {
                        // The LIKE pattern also matches names like ".nomedia.bak", so only an
                        // exact ".nomedia" name counts.
                        if (file.name == ".nomedia") {
                            val folder = file.parent
                            // The parent is the folder that holds the file, so "/DCIM/x/.nomedia"
                            // adds "/DCIM/x".
                            folders += folder!!
                        }
                    }
                } while (cursor.moveToNext())
            }
        }
    } catch (e: Exception) {
    }
    return folders
}


/**
 * The order is the saved preference, then the first AppUtils volume under /storage, then a sibling
 * folder, then a volume scan. The result is "" unless the chosen path exists.
 */
fun getSdcardPath(context: Context, appPref: AppPref): String = context.run {
    var path = ""
    // The saved "sdcardPath" is used only while that folder still exists; a removed card falls
    // through to detection.
    val savedPath = appPref.sharedPreferences.getString("sdcardPath", "")
    if (!TextUtils.isEmpty(savedPath) && File(appPref.sharedPreferences.getString("sdcardPath", "")!!).exists()) {
        path = appPref.sharedPreferences.getString("sdcardPath", "")!!
    } else if (getExternalStoragePaths(this).size != 0 &&
        File("/storage/" + getExternalStoragePaths(this)[0]).exists()) {
        path = try {
            "/storage/" + getExternalStoragePaths(this)[0]
        } catch (e: Exception) {
            ""
        }
    } else if (!findSiblingFolder(this, Environment.getExternalStorageDirectory().path).equals("", ignoreCase = true)) {
        path = findSiblingFolder(this, Environment.getExternalStorageDirectory().path)
    }
    if (path.isEmpty()) {
        path = findExternalStoragePath()
    }
    // A final exists() check, so a stale path from any step still gives "".
    if (path.isNotEmpty() && File(path).exists()) path else ""
}

/**
 * Picks a removable volume from getStorageVolumePaths. It tries, in order, a name shaped like a
 * card label, a path not in knownSdcardPaths, /storage/sdcard1 or the first candidate, and finally
 * a scan of /storage. The result has no trailing "/" and is "" when nothing is found.
 */
fun Context.findExternalStoragePath(): String {
    val volumes = getStorageVolumePaths()
    // The primary storage is never a candidate, whether it is reported by Environment or as
    // "/storage/emulated/0" in any case.
    val candidates = volumes.filter {
        !(it == getPrimaryStoragePath() || it.equals("/storage/emulated/0", ignoreCase = true) ||
                ("".isNotEmpty() && it.endsWith("")))
    }

    //prefer a volume named like a removable card label, then one that isn't a known legacy SD card mount point
    val storageVolumePattern = "^/storage/[A-Za-z0-9]{4}-[A-Za-z0-9]{4}$".toPattern()
    // For the candidates "/storage/sdcard1" and "/storage/1A2B-3C4D", the second wins at once.
    // Without a label match, the first candidate that is not in knownSdcardPaths (compared in
    // lower case) is taken.
    var path = candidates.firstOrNull { storageVolumePattern.matcher(it).matches() }
        ?: candidates.firstOrNull { !knownSdcardPaths.contains(it.lowercase()) } ?: ""

    //if we still have nothing, use /storage/sdcard1 when present, else the first remaining volume
    if (path.trimEnd('/').isEmpty()) {
        val file = File("/storage/sdcard1")
        if (file.exists()) {
            return file.absolutePath
        }
        path = candidates.firstOrNull() ?: ""
    }

    // Only reached with no usable candidate, since otherwise the block above took the first one.
    if (path.isEmpty()) {
        //regex for typical removable card volume labels such as CA5F-3817
        val volumePattern = "^[A-Za-z0-9]{4}-[A-Za-z0-9]{4}$".toPattern()
        try {
            // Each match overwrites path, so the last matching entry listed is the one kept.
            File("/storage").listFiles()?.forEach { file ->
                if (volumePattern.matcher(file.name).matches()) {
                    path = "/storage/${file.name}"
                }
            }
        } catch (e: Exception) {
        }
    }

    return path.trimEnd('/')
}

/**
 * Reads the saved card path without checking that it exists. It needs AppPref.init to have run and
 * gives "" when the key is unset.
 */
fun Context.getSdcardPathPref(): String {
    return AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")!!
}

/**
 * Collects candidate volume roots into a set, so repeated entries collapse. Without
 * EMULATED_STORAGE_TARGET, the roots come from the app files dirs on API 23 and up, else from
 * EXTERNAL_STORAGE, else from the known SD paths. With that variable set, the root is the target
 * plus the user id. SECONDARY_STORAGE entries are added whenever that variable is set.
 */
fun Context.getStorageVolumePaths(): Array<String> {
    val paths: MutableSet<String> = HashSet()

    val externalStorage = System.getenv("EXTERNAL_STORAGE")
    val secondaryStorage = System.getenv("SECONDARY_STORAGE")
    val emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET")

    if (TextUtils.isEmpty(emulatedStorageTarget)) {
        if (isAtLeastMarshmallow()) {
            for (file in getExternalFilesDirs(null).mapNotNull { it?.absolutePath }) {
                // This cuts an app files dir back to its volume root.
                // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0/", and
                // the trailing slash is removed at the end. An unmounted volume's null entry is
                // skipped.
                val rawPath = file.substring(0, file.indexOf("Android/data"))
                paths += rawPath
            }
        } else if (TextUtils.isEmpty(externalStorage)) {
            // With neither variable set on older releases, every known legacy mount point is
            // offered, whether it exists or not.
            paths.addAll(knownSdcardPaths)
        } else {
            paths += externalStorage!!
        }
    } else {
        val path = Environment.getExternalStorageDirectory().absolutePath
        // The user id comes from the last path segment. "/storage/emulated/0" gives "0", so the
        // added path is the target plus "/0". A non-numeric segment adds the target alone.
        val folders = Pattern.compile("/").split(path)
        val lastFolder = folders[folders.size - 1]
        var isDigit = false
        try {
            lastFolder.toInt()
            isDigit = true
        } catch (e: NumberFormatException) {
        }
        val rawUserId = if (isDigit) lastFolder else ""
        if (TextUtils.isEmpty(rawUserId)) {
            paths += emulatedStorageTarget!!
        } else {
            paths += emulatedStorageTarget!! + File.separator + rawUserId
        }
    }

    // SECONDARY_STORAGE holds several paths joined by the path separator. Empty trailing pieces
    // from a trailing separator are dropped.
    if (!TextUtils.isEmpty(secondaryStorage)) paths.addAll(secondaryStorage!!.split(File.pathSeparator.toRegex()).dropLastWhile { it.isEmpty() })
    return paths.map { it.trimEnd('/') }.toTypedArray()
}

fun isAtLeastMarshmallow() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

/**
 * Lists the subfolders of file, leaving out any whose path contains "emulated", "self", "sdcard0"
 * or "Private", and sorts them by name. It returns an empty list for null, a missing path, a plain
 * file or a folder that cannot be listed.
 */
fun Context.listVisibleFolders(file: File?): List<File> {
    val finalList: MutableList<File> = ArrayList()
    if (file != null && file.exists() && file.isDirectory && file.listFiles() != null) {
        val listFiles = Objects.requireNonNull(file.listFiles())
        val folders: MutableList<File> = ArrayList()
        for (child in listFiles) {
            if (child.isDirectory) {
                val absolutePath = child.absolutePath
                // These are substring matches anywhere in the absolute path, and they are
                // case-sensitive.
                if (!absolutePath.contains("emulated") && !absolutePath.contains("self") && !absolutePath.contains("sdcard0") && !absolutePath.contains("Private")) {
                    folders.add(child)
                }
            }
        }

        // directories first, then by name
        folders.sortWith { lhs: File, rhs: File ->
            if (lhs.isDirectory && !rhs.isDirectory) {
                return@sortWith -1
            }
            if (lhs.isDirectory || !rhs.isDirectory) lhs.name.compareTo(rhs.name) else 1
        }
        finalList.addAll(folders)
    }
    return finalList
}

/**
 * Gives "" when path is null, does not exist or has no parent.
 */
private fun findSiblingFolder(context: Context, path: String?): String {
    var folderPath = ""
    if (path != null) {
        val f = File(path)
        if (f.exists() && f.parentFile != null) {
            val parentFile = f.parentFile
            // This goes up two levels, so "/storage/emulated/0" lists "/storage" and takes the
            // first visible folder by name. It returns "" when there is none.
            if (context.listVisibleFolders(parentFile.parentFile).isNotEmpty()) {
                folderPath = context.listVisibleFolders(parentFile.parentFile)[0].absolutePath
            }
        }
    }
    return folderPath
}

/**
 * Runs callback once per row with the cursor moved to that row, then closes the cursor through
 * use. An exception thrown by callback is caught like a query failure, so the rows after it are
 * not visited.
 */
fun Context.queryEachRow(
    uri: Uri,
    projection: Array<String>,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    sortOrder: String? = null,
    showErrors: Boolean = false,
    callback: (Cursor) -> Unit
) {
    try {
        contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    callback(cursor)
                } while (cursor.moveToNext())
            }
        }
    } catch (e: Exception) {
        // Query failures are swallowed unless showErrors is set, and the callback then sees no
        // rows.
        if (showErrors) {
            showError( e )
        }
    }
}

/**
 * Serves two roles: it is the fallback volume list of getStorageVolumePaths, and it holds the
 * paths that findExternalStoragePath passes over when choosing a card.
 */
private val knownSdcardPaths = arrayListOf(
    "/storage/sdcard1", "/storage/extsdcard", "/storage/sdcard0/external_sdcard", "/mnt/extsdcard",
    "/mnt/sdcard/external_sd", "/mnt/external_sd", "/mnt/media_rw/sdcard1", "/removable/microsd",
    "/mnt/emmc", "/storage/external_SD", "/storage/ext_sd", "/storage/removable/sdcard1",
    "/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext4", "/sdcard1", "/sdcard2",
    "/storage/usbdisk0", "/storage/usbdisk1", "/storage/usbdisk2"
)
