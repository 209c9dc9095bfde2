/*
 * Copies or moves files and folders, writing through plain java.io streams or, for SD card
 * destinations, through DocumentFile documents, and sends progress by local broadcasts and rescans
 * changed paths. transferDirectory is the entry point: it recurses through folders and creates
 * each destination folder. It hands each file to transferFile with a new FileInputStream and a
 * destination name that is not yet taken. transferFile picks how to write from transferState,
 * copies with copyStream, then calls finishTransfer. On a move, finishTransfer either sends an
 * error broadcast or has refreshAfterMove compare MD5s and delete the source or the bad copy
 * through refreshMediaStore. The SD card branches share the "sdcardPath" preference and a tree
 * DocumentFile; the companion also opens the folder picker, starts the move-selection screen and
 * picks icons by extension.
 */
package com.cyvelia.computerfilemanager.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.widget.AppCompatImageView
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.media.album.Album
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.computeMd5
import com.cyvelia.computerfilemanager.utils.dialogs.findDocumentFile
import com.cyvelia.computerfilemanager.utils.dialogs.getFileProviderUri
import com.cyvelia.computerfilemanager.utils.dialogs.isLegacyStorageVersion
import com.cyvelia.computerfilemanager.utils.dialogs.isOutsideLegacyRange
import com.cyvelia.computerfilemanager.utils.dialogs.refreshMediaPath
import com.cyvelia.computerfilemanager.utils.dialogs.resolveDocumentFile
import com.cyvelia.computerfilemanager.utils.dialogs.showSdCardPathDialog
import com.cyvelia.computerfilemanager.utils.dialogs.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class FileTransferUtils {

    //region Transfer Functions
    private fun ensureDirectory(file: File) {
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    /**
     * Returns a free path for name inside the folder. On each clash it rebuilds the name as the
     * name without extension, then the millisecond clock, then the extension as FileUtils returns
     * it. A second clash builds from the already changed name, so the suffixes pile up.
     */
    private fun findAvailableFile(file: File, name: String): File {
        var dest = File(file.absolutePath + File.separator + name)
        while (dest.exists()) {
            val targetExt = FileUtils.getFileExtension(dest)
            val targetName = FileUtils.getFileNameWithoutExtension(dest)
            dest = File(dest.parent, targetName + System.currentTimeMillis() + targetExt)
        }
        return dest
    }


    /**
     * Asks the media scanner to scan this single path through the application context. With a null
     * MIME type the scanner works the type out from the path. The completion callback does
     * nothing.
     */
    private fun scanMediaFile(context: Context, file: File) {
        val realPath = file.absolutePath
        MediaScannerConnection.scanFile(
            context.applicationContext,
            arrayOf(realPath),
            null,
            MediaScannerConnection.OnScanCompletedListener { path, uri -> onMediaScanDone(path, uri) })
    }

    private fun onMediaScanDone(path: String?, uri: Uri?) {

    }

    /**
     * Copies the input into output in 1 KB chunks and closes both streams whether it succeeds or
     * fails. It returns false only when an exception is thrown. A null output still reads the
     * whole input, writes nothing and returns true. Progress is sent only for "ManualTransferType"
     * when a manager is given.
     */
    private fun copyStream(
        output: OutputStream?, inputStream: InputStream, fileName: String, totalSize: Long,
        broadcastManager: LocalBroadcastManager?, isBackup: Boolean, autoTransferType: String, fileIndex: Int, fileCount: Int, isCopy: Boolean
    ): Boolean {
        try {
            val buf = ByteArray(1024)
            var len: Int
            var totalWritten: Long = 0
            var mLastUpdate: Long = 0
            // With totalSize 0 the loop is skipped, so nothing is read or written and the
            // destination is left empty, but the done broadcast below still reports 100.
            if (totalSize > 0) {
                while (inputStream.read(buf).also { len = it } != -1) {
                    totalWritten += len
                    if (autoTransferType.equals("ManualTransferType", ignoreCase = true) && broadcastManager != null) {
                        // Progress is reported at most once per second
                        if (mLastUpdate == 0L || System.currentTimeMillis() - mLastUpdate >= 1000L) {
                            mLastUpdate = System.currentTimeMillis()
                            val intent = Intent()
                            // Backup wins the action choice, but the send below is skipped for
                            // backups, so only copy and move progress ever goes out.
                            intent.action = if (isBackup) {
                                "com.cyvelia.computerfilemanager_backing_up_files"
                            } else if (isCopy) {
                                "com.cyvelia.computerfilemanager_copying_files"
                            } else {
                                "com.cyvelia.computerfilemanager_moving_files"
                            }
                            // Multiplying before dividing keeps whole percents, and Long avoids
                            // overflow on large files. For example, 512 KB written of 2048 KB
                            // gives 512*100/2048 = 25.
                            val percentage = (totalWritten * 100 / totalSize).toInt()
                            intent.putExtra("current_file_progress", percentage)
                            // The caller's file position and count are passed through unchanged.
                            // The directory recursion gives every file in a folder the same pair.
                            intent.putExtra("extra_files_text", fileIndex)
                            intent.putExtra("extra_files_total", fileCount)
                            intent.putExtra("fileName", fileName)
                            if (!isBackup) {
                                try {
                                    broadcastManager.sendBroadcast(intent)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    // The chunk is written after the progress check, so a reported percent already
                    // counts bytes that are not yet written.
                    output?.write(buf, 0, len)
                }
            }
            inputStream.close()
            output?.flush()
            output?.close()
            // The done broadcast has no backup action, because backups never send it. For copies
            // and moves it always says 100, even when nothing was copied.
            val doneIntent = Intent()
            doneIntent.putExtra("current_file_progress", 100)
            doneIntent.putExtra("extra_files_text", fileIndex)
            doneIntent.putExtra("extra_files_total", fileCount)
            doneIntent.putExtra("fileName", fileName)
            if (!isBackup && autoTransferType.equals("ManualTransferType", ignoreCase = true) && broadcastManager != null) {
                doneIntent.action = if (isCopy) "com.cyvelia.computerfilemanager_copying_files" else "com.cyvelia.computerfilemanager_moving_files"
                broadcastManager.sendBroadcast(doneIntent)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                inputStream.close()
                output?.close()
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
            return false
        }
    }

    /**
     * Writes one source to its destination. transferState 0, or isOutsideLegacyRange true, writes
     * through a FileOutputStream. State 1 creates a document in the SD card tree. Any other state
     * writes nothing and reports true. finishTransfer then runs whatever the result was. A
     * FileNotFoundException returns false without calling finishTransfer; any other exception
     * passes up to transferDirectory.
     */
    fun transferFile(
        inputFile: File, `in`: InputStream, outputFile: File, transferState: Int,
        destinationFileName: String, broadcastManager: LocalBroadcastManager?, isBackup: Boolean, transferType: String, context: Context,
        fileIndex: Int, fileCount: Int, isMove: Boolean, treeDocumentFile: DocumentFile?
    ): Boolean {
        try {
            // The length is read before the existence check. File.length gives 0 for a missing
            // file, so this is harmless.
            val sourceLength = inputFile.length()
            // A missing source returns true with no destination created. An empty one is copied
            // like any other.
            if (!inputFile.exists()) {
                `in`.close()
                return true
            }
            // destDocFile stays null on the plain-file path, so finishTransfer then judges the
            // move by outputFile's length alone.
            var destDocFile: DocumentFile? = null
            var result = true
            // FileOutputStream throws FileNotFoundException when the parent folder is missing or
            // cannot be written. That is caught at the end of this method and returns false.
            if (transferState == 0 || isOutsideLegacyRange()) {
                val fos = FileOutputStream(outputFile)
                // copyStream takes the opposite flag, so a move is broadcast as "moving" and a
                // copy as "copying".
                result = copyStream(
                    fos, `in`, destinationFileName, sourceLength, broadcastManager,
                    isBackup, transferType, fileIndex, fileCount, !isMove
                )
                // On N and later the scan broadcast carries a content Uri from getFileProviderUri,
                // and earlier a file Uri. scanMediaFile then requests a direct scan as well.
                if (!isBackup) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val uri = getFileProviderUri(context, outputFile.path)
                        val mediaScanIntent = Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            uri
                        )
                        context.sendBroadcast(mediaScanIntent)
                    } else {
                        val resourceUri = Uri.fromFile(outputFile)
                        val intentResource = Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            resourceUri
                        )
                        context.sendBroadcast(intentResource)
                    }
                    scanMediaFile(context, outputFile)
                }
            } else if (transferState == 1) {
                // The document folder is looked up in this order: resolveDocumentFile by path,
                // then the tree root itself, then findDocumentFile. Because the second step takes
                // any non-null tree, the third lookup only runs when treeDocumentFile is null, and
                // it is given that null tree.
                val sdCardPath =
                    AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
                var destinationDocumentFile: DocumentFile? = null
                // parentFile is null only for a path with no parent. In that case resolution goes
                // straight to the tree.
                if (outputFile.parentFile != null) {
                    destinationDocumentFile = resolveDocumentFile(outputFile, treeDocumentFile, sdCardPath)
                }
                if (destinationDocumentFile == null) destinationDocumentFile = treeDocumentFile
                if (destinationDocumentFile == null)
                    destinationDocumentFile =
                        findDocumentFile(outputFile.absolutePath, treeDocumentFile)

                // With no reachable document folder nothing is written, and the result is false.
                if (destinationDocumentFile == null) {
                    result = false
                } else {
                    try {
                        // The extension is turned into a MIME type after dropping a leading dot
                        // and lowercasing. For example ".JPG" becomes "jpg", which gives
                        // "image/jpeg". An unknown extension falls back to
                        // "application/octet-stream".
                        var extension = FileUtils.getFileExtension(inputFile)
                        if (extension == null)
                            extension = ""
                        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.removePrefix(".").lowercase()) ?: "application/octet-stream"
                        destDocFile = destinationDocumentFile.createFile(mimeType, destinationFileName)
                        // If createFile fails in the resolved folder, it is tried once more in the
                        // folder findDocumentFile returns for the full output path. Exceptions
                        // here are only logged, leaving destDocFile null and the result false.
                        if (destDocFile == null) {
                            val parentDoc = findDocumentFile(outputFile.absolutePath, treeDocumentFile)
                            if (parentDoc != null) {
                                destDocFile = parentDoc.createFile(mimeType, destinationFileName)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (destDocFile != null && destDocFile.exists()) {
                        try {
                            // openOutputStream can return null. copyStream then drains the source
                            // without writing anything and still reports success.
                            result = copyStream(
                                context.contentResolver.openOutputStream(destDocFile.uri),
                                `in`, destinationFileName, sourceLength, broadcastManager,
                                isBackup, transferType, fileIndex, fileCount, !isMove
                            )
                            // The scan requests use the plain outputFile path, although the bytes
                            // went through the document Uri. Errors while scanning are logged and
                            // do not change the result.
                            if (!isBackup) {
                                try {
                                    scanMediaFile(context, outputFile)
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        val uri = getFileProviderUri(context, outputFile.path)
                                        val mediaScanIntent = Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            uri
                                        )
                                        context.sendBroadcast(mediaScanIntent)
                                    } else {
                                        val resourceUri = Uri.fromFile(outputFile)
                                        val intentResource = Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            resourceUri
                                        )
                                        context.sendBroadcast(intentResource)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        } catch (e: Exception) {
                            // A failure to open the document stream makes the result false. The
                            // source stream is still closed below.
                            result = false
                        }
                    } else {
                        result = false
                    }
                }
            } else {
                // An unknown state writes nothing. On a move, finishTransfer then sees an empty
                // destination: a non-empty source sends the error broadcast and is kept.
                result = true
            }
            // copyStream has closed the stream if it ran; the branches that write nothing close it here.
            `in`.close()
            // This runs even when result is false, because finishTransfer makes its own length
            // checks before deleting anything. The same context is passed in both context
            // parameters.
            finishTransfer(
                context, inputFile, outputFile, destDocFile, isMove,
                treeDocumentFile, context, broadcastManager
            )
            return result
        } catch (fileNotFoundException: FileNotFoundException) {
            fileNotFoundException.printStackTrace()
        }

        // Reached only after a FileNotFoundException.
        return false
    }


    /**
     * The source is removed only for a move (isMove). If the source has bytes and neither
     * the plain file nor the document has any, an error broadcast goes out and the source is kept.
     * The destination scan broadcast is sent in every case.
     */
    fun finishTransfer(
        context1: Context, inputFile: File, destinationFile: File,
        destDocFile: DocumentFile?, isMove: Boolean, treeDocumentFile: DocumentFile?,
        context: Context, broadcastManager: LocalBroadcastManager?
    ) {
        // A move counts as failed only when the source has bytes and every form of the destination
        // is missing or empty. For example, a 10-byte source with a 0-byte destinationFile and no
        // destDocFile sends the error and keeps the source. An empty source always goes on to
        // refreshAfterMove.
        if (isMove) {
            if (inputFile.length() > 0 && destinationFile.length() <= 0 && (destDocFile == null || !destDocFile.exists() || destDocFile.length() <= 0)) {
                if (broadcastManager != null) {
                    val intent = Intent()
                    intent.action = "com.cyvelia.computerfilemanager_error_while_moving"
                    broadcastManager.sendBroadcast(intent)
                }
            } else {
                refreshAfterMove(context, inputFile, destinationFile, treeDocumentFile)
            }
        }
        val levelFinishedIntent =
            Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destinationFile))
        context.sendBroadcast(levelFinishedIntent)
    }

    /**
     * Moves or copies one entry and returns false if it or any entry below it failed. It returns
     * false at once when there is no task or the source is missing; the task is only checked for
     * null. A folder is recreated under outputFile and its children recurse into it. A file goes
     * to transferFile. isTopLevel is passed down unchanged.
     */
    fun transferDirectory(
        inputFile: File, outputFile: File, mUtilityTask: AsyncTask<*, *, *>?,
        transferState: Int, broadcastManager: LocalBroadcastManager?, isBackup: Boolean, transferType: String,
        context: Context, fileIndex: Int, fileCount: Int, isMove: Boolean,
        treeDocumentFile: DocumentFile?, autoLibraryTransferType: String?, currentAppName: String?, isTopLevel: Boolean
    ): Boolean {
        if (mUtilityTask == null || !inputFile.exists()) {
            return false
        }
        return try {
            if (inputFile.exists() && inputFile.isDirectory) {
                // Never copy a folder into itself or a folder inside it
                if (outputFile.absolutePath == inputFile.absolutePath || outputFile.absolutePath.startsWith(inputFile.absolutePath + File.separator)) return true
                val dir = File(outputFile.absolutePath + File.separator + inputFile.name)
                var created = false
                // For legacy SD card transfers, the tree root is used when dir's parent is the
                // card root (ignoring case); otherwise resolveDocumentFile is given dir itself.
                if (transferState == 1 && isLegacyStorageVersion()) {
                    val sdCardPath = AppPref.getInstance().sharedPreferences
                        .getString("sdcardPath", "")
                    val parent = dir.parentFile
                    val destinationDocument: DocumentFile?
                    destinationDocument = if (parent != null && parent.exists() && parent.absolutePath.equals(sdCardPath, ignoreCase = true)) {
                        treeDocumentFile
                    } else {
                        resolveDocumentFile(dir, treeDocumentFile, sdCardPath)
                    }
                    // created records that a folder creation was tried. The result of
                    // createDirectory is not checked, neither here nor in the fallback below.
                    if (destinationDocument == null) {
                        val parentDoc = findDocumentFile(outputFile.absolutePath, treeDocumentFile)
                        if (parentDoc != null && !dir.exists()) {
                            parentDoc.createDirectory(dir.name)
                            created = true
                        }
                    } else {
                        if (!dir.exists()) {
                            if (destinationDocument.createDirectory(dir.name) == null) {
                                val parentDoc = findDocumentFile(outputFile.absolutePath, treeDocumentFile)
                                parentDoc?.createDirectory(dir.name)
                            }
                            created = true
                        }
                    }
                } else {
                    // All other cases use mkdirs. A folder that already exists is merged into, and
                    // files that clash are renamed by findAvailableFile.
                    if (!dir.exists()) {
                        dir.mkdirs()
                        created = true
                    }
                }

                // A failing child does not stop the loop: allSuccess is the AND of every child's
                // result. If listFiles returns null, no children are handled and the folder counts
                // as a success.
                var allSuccess = true
                val lstFiles: Array<out File>? = inputFile.listFiles()
                if (lstFiles != null) {
                    for (file in lstFiles) {
                        val childSuccess = transferDirectory(
                            file, dir, mUtilityTask, transferState, broadcastManager, isBackup,
                            transferType, context, fileIndex, fileCount, isMove, treeDocumentFile,
                            autoLibraryTransferType, currentAppName, isTopLevel
                        )
                        if (!childSuccess) allSuccess = false
                    }
                }
                // Automatic library transfers keep the source folder
                if ((transferType.equals("AutoTransferType", ignoreCase = true) || transferType.equals("AllAutoTransferType", ignoreCase = true) && created)
                    && !(autoLibraryTransferType == null || TextUtils.isEmpty(autoLibraryTransferType))
                ) {
                    return allSuccess
                }
                // The source is listed again after the children are handled. It is removed only
                // when nothing is left in it, so one child that failed to move keeps the whole
                // folder. Internal storage, or anything outside the legacy range, is deleted with
                // java.io; other paths go through refreshMediaPath with the tree.
                if (isMove && !transferType.equals("AllAutoTransferType", ignoreCase = true)) {
                    val childFiles: Array<out File>? = inputFile.listFiles()
                    if (childFiles == null || childFiles.isEmpty()) {
                        try {
                            val path = inputFile.absolutePath
                            if (path.startsWith("/storage/emulated") || isOutsideLegacyRange()) {
                                inputFile.delete()
                            } else {
                                refreshMediaPath(
                                    context,
                                    treeDocumentFile,
                                    inputFile.absolutePath
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The scan runs whenever the folder was found empty, whether or not the
                        // delete worked.
                        MediaScannerConnection.scanFile(
                            context,
                            arrayOf(inputFile.absolutePath),
                            null,
                            MediaScannerConnection.OnScanCompletedListener { path, uri -> onMediaScanned(path, uri) })
                    }
                }


                allSuccess
            } else {
                if (inputFile.exists()) {
                    // The stream opened here is handed to transferFile, which closes it on its
                    // normal paths through copyStream or its own close.
                    val source = FileInputStream(inputFile)
                    // Only the plain-file path makes sure the destination folder exists. The SD
                    // card path writes into document folders instead.
                    if (transferState == 0 || isOutsideLegacyRange()) {
                        ensureDirectory(outputFile)
                    }
                    val name = inputFile.name
                    // Whether a name is free is checked with java.io even for SD card
                    // destinations. The chosen name becomes the display name passed to createFile.
                    val destination = findAvailableFile(outputFile, name)
                    return transferFile(
                        inputFile,
                        source,
                        destination,
                        transferState,
                        destination.name,
                        broadcastManager,
                        isBackup,
                        transferType,
                        context,
                        fileIndex,
                        fileCount,
                        isMove,
                        treeDocumentFile
                    )
                }
                // A source that vanished between the checks counts as a success.
                true
            }
        } catch (e: Exception) {
            // Any exception for this entry, including one that transferFile lets through, makes
            // the result false for this entry only. Parent folders still carry on with their other
            // children.
            e.printStackTrace()
            false
        }

    }

    private fun onMediaScanned(path: String?, uri: Uri?) {}
    //endregion

    companion object {
        //region Transfer and refresh
        // Deletes the file, through the SD card document tree where needed, and rescans its path
        fun refreshMediaStore(context: Context?, file: File?, treeDocumentFile: DocumentFile?) {
            // A null file does nothing.
            if (file == null) {
                return
            }
            // Legacy storage deletes outside internal storage through the tree: the parent
            // document first, then a retry by path if delete fails, then, for a file at the card's
            // root only, the tree root. With no tree nothing is deleted.
            if (isLegacyStorageVersion()) {
                try {
                    val path = file.absolutePath
                    // name is the last path segment, and path.removeSuffix(name) leaves the parent
                    // with its trailing slash. For example, "/storage/card/x/a.txt" gives "a.txt"
                    // and "/storage/card/x/".
                    val arrName = path.split("/")
                    val name = arrName[arrName.size - 1]
                    // Paths in internal storage, or anything outside the legacy range, are deleted
                    // with java.io, rescanned, and the method returns early.
                    if (path.startsWith("/storage/emulated") || isOutsideLegacyRange()) {
                        file.delete()
                        MediaScannerConnection.scanFile(
                            context,
                            arrayOf(file.absolutePath),
                            null,
                            MediaScannerConnection.OnScanCompletedListener { _, _ -> })
                        return
                    } else if (treeDocumentFile != null) {
                        val sdCardPath = AppPref.getInstance().sharedPreferences
                            .getString("sdcardPath", "")
                        var parentDoc = resolveDocumentFile(file, treeDocumentFile, sdCardPath)
                        if (parentDoc == null) {
                            parentDoc = findDocumentFile(path.removeSuffix(name), treeDocumentFile)
                        }
                        if (parentDoc != null) {
                            // Once a document with this name is found, the method returns after
                            // one delete and at most one retry by path. If the retry also finds
                            // nothing, nothing is deleted or scanned.
                            val docFile = parentDoc.findFile(name)
                            if (docFile != null) {
                                if (docFile.delete()) {
                                    MediaScannerConnection.scanFile(
                                            context,
                                            arrayOf<String>(path),
                                            null,
                                            MediaScannerConnection.OnScanCompletedListener { _, _ -> })
                                } else {
                                    val retryFile = findDocumentFile(path.removeSuffix(name), treeDocumentFile)?.findFile(name)
                                    if (retryFile != null) {
                                        retryFile.delete()
                                        MediaScannerConnection.scanFile(
                                                context,
                                                arrayOf<String>(path),
                                                null,
                                                MediaScannerConnection.OnScanCompletedListener { _, _ -> })
                                    }
                                }
                                return
                            }
                            // The tree root is searched only for a file whose parent equals the
                            // saved card path, ignoring case.
                            val rootChild = if (file.parent.equals(sdCardPath, ignoreCase = true)) treeDocumentFile.findFile(name) else null
                            if (rootChild != null) {
                                rootChild.delete()
                                MediaScannerConnection.scanFile(
                                        context,
                                        arrayOf<String>(path),
                                        null,
                                        MediaScannerConnection.OnScanCompletedListener { _, _ -> })
                                return
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures are only logged. The caller cannot tell whether anything was
                    // deleted.
                    e.printStackTrace()
                }
            } else {
                // On non-legacy storage the file is deleted directly and the result is ignored. A
                // scan is requested either way.
                file.delete()
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(file.absolutePath),
                    null,
                    MediaScannerConnection.OnScanCompletedListener { _, _ -> })
            }
        }

        fun setupActivity(activity: Activity?) {

        }

        /**
         * A null activity does nothing. Otherwise the dialog's callback opens the folder picker.
         */
        fun requestSdcardAccess(activity: Activity?) {
            if (activity != null) {
                showSdCardPathDialog(activity) { v -> requestAccess(activity, v) }
            }
        }

        /**
         * Opens the system folder picker with request code 700. The activity's onActivityResult
         * must look for that same code to receive the chosen tree. The view argument is not used.
         */
        private fun requestAccess(activity: Activity, v: View) {
            val sdcardPath = AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")

            try {
                val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                // The picker starts at the saved card location only when a path is stored.
                if (!sdcardPath.isNullOrEmpty()) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, FileUtils.getFileUri(sdcardPath, activity))
                }
                // The inner catch only logs a failure to start the picker. The outer catch below
                // handles failures while building the intent, such as from getFileUri.
                try {
                    activity.startActivityForResult(intent, 700)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // The initial location that failed above is left out; the picker opens at its default.
                val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                intent.type = "*/*"
                activity.startActivityForResult(intent, 700)
            }

        }

        /**
         * Decides which copy to delete after a move. With no destination, the source is deleted.
         * When both MD5s exist and match (ignoring case), the source is deleted. When they differ,
         * or either cannot be computed, the destination is deleted and the source kept.
         */
        fun refreshAfterMove(context: Context?, inputFile: File, destFile: File?, treeDocumentFile: DocumentFile?) {
            if (destFile == null) {
                refreshMediaStore(context, inputFile, treeDocumentFile)
            } else {
                val srcMD5 = computeMd5(inputFile)
                val destMD5 = computeMd5(destFile)

                if (srcMD5 == null || destMD5 == null) {
                    refreshMediaStore(context, destFile, treeDocumentFile)
                } else {
                    if (!srcMD5.equals(destMD5, ignoreCase = true)) {
                        refreshMediaStore(context, destFile, treeDocumentFile)
                    } else {
                        refreshMediaStore(context, inputFile, treeDocumentFile)
                    }
                }
            }
        }

        /**
         * A null activity does nothing and leaves the list untouched. Otherwise the selection is
         * added to the shared AppConfig.cachedFiles instead of being put in the intent, and that
         * list is appended to here, not replaced.
         */
        fun startMoveSelection(activity: Activity?, lstSelectedItem: ArrayList<File>, requestCode: Int, isCopy: Boolean) {
            activity?.let { activity1 ->
                val intent = Intent(activity1, MoveSelectionScreen::class.java)
                AppConfig.cachedFiles.addAll(lstSelectedItem)
                intent.putExtra("isCopy", isCopy)
                activity1.startActivityForResult(intent, requestCode)
            }
        }
        //endregion

        //region Utilities
        fun toFileList(list: ArrayList<Album>?): ArrayList<File> {
            // Each Album title is treated as a file path. A null title gives a null entry in the
            // list.
            return list?.map { item -> item.title?.let { File(it) } } as ArrayList<File>
        }

        fun setFileIcon(
            fileName: String?,
            imageView: AppCompatImageView?
        ) {
            // Matching is by exact string with no dot, so the icon depends on the case FileOpener
            // returns. An empty extension or a null view leaves the image unchanged, and any
            // extension not listed gets the generic icon.
            val extension = FileOpener.getFileExtension(fileName!!)
            if (!TextUtils.isEmpty(extension) && imageView != null) {
                when (extension) {
                    "3gp", "avi", "gif", "m4v", "mkv", "mp4", "mov", "3gpp", "webm" -> imageView.setImageResource(
                        R.drawable.ic_videos
                    )
                    "aac", "m4a", "mid", "mp3", "ogg", "wav", "wma", "flac" -> imageView.setImageResource(
                        R.drawable.ic_music
                    )
                    "apk" -> imageView.setImageResource(R.drawable.ic_apk_unselected)
                    "bmp", "jpg", "png", "heic", "heif", "jpeg", "webp" -> imageView.setImageResource(R.drawable.ic_pictures)
                    "csv" -> imageView.setImageResource(R.drawable.ic_csv)
                    "doc" -> imageView.setImageResource(R.drawable.ic_word)
                    "pdf" -> imageView.setImageResource(R.drawable.ic_pdf)
                    "ppt" -> imageView.setImageResource(R.drawable.ic_ppt)
                    "rar" -> imageView.setImageResource(R.drawable.ic_rar)
                    "txt" -> imageView.setImageResource(R.drawable.ic_documents)
                    "xls" -> imageView.setImageResource(R.drawable.ic_xls)
                    "zip" -> imageView.setImageResource(R.drawable.ic_zip)
                    "docx" -> imageView.setImageResource(R.drawable.ic_word_x)
                    "pptx" -> imageView.setImageResource(R.drawable.ic_pptx)
                    "xlsx" -> imageView.setImageResource(R.drawable.ic_xlsx)
                    else -> imageView.setImageResource(R.drawable.ic_large_file_main)
                }
            }
        }
        //endregion
    }
}
