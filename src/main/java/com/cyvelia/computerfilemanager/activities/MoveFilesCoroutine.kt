package com.cyvelia.computerfilemanager.activities

import android.net.Uri
import android.os.Build
import androidx.appcompat.widget.AppCompatTextView
import app.common.core.ViewIds
import app.common.core.data.files.isAudioFile
import app.common.core.data.files.isImageFile
import app.common.core.data.files.isVideoFile
import c.q.a.a
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Moves or copies each selected file into activity.currentPath, then resets the list UI on the
 * main thread.
 */
internal suspend fun moveFilesToDestination(
    activity: ComputerStyleActivity,
    callback: a
) {
    val destinationPath = activity.currentPath
    val destinationDir = File(destinationPath)
    // Creates the target folder first so the per-file copies below have a parent directory.
    if (!destinationDir.exists()) destinationDir.mkdirs()
    for (file in activity.selectedFiles) {
        // Progress advances once per selected file, including files skipped because the
        // destination already exists.
        activity.updateProgress()
        // A category view that no longer fits the moved file switches back to the My PC view
        when {
            activity.fileCategories[AppConfig.selectedCategoryIndex()].name == activity.getString(R.string.picture) && !file.path
                .isImageFile()
            -> {
                activity.fileCategories[AppConfig.selectedCategoryIndex()].name = activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                // openFolder touches views, so it is posted to the UI thread; this suspend
                // function may run off the main thread.
                activity.runOnUiThread {
                    activity.openFolder(
                        activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                    )
                }
            }

            activity.fileCategories[AppConfig.selectedCategoryIndex()].name == activity.getString(R.string.videos) && !file.path
                .isVideoFile()
            -> {
                activity.fileCategories[AppConfig.selectedCategoryIndex()].name = activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                activity.runOnUiThread {
                    activity.openFolder(
                        activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                    )
                }

            }

            activity.fileCategories[AppConfig.selectedCategoryIndex()].name == activity.getString(R.string.music) && !file.path
                .isAudioFile()
            -> {
                activity.fileCategories[AppConfig.selectedCategoryIndex()].name = activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                activity.runOnUiThread {
                    activity.openFolder(
                        activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                    )
                }
            }
        }
        // Search mode and query are cleared before a directory move; moveDirectory receives the
        // directory's children.
        if (file.isDirectory) {
            activity.setSearchMode(false)
            activity.searchQuery = ""
            activity.moveDirectory(file, activity.currentPath, file.listFiles(), callback)
        } else {
            val destinationFilePath =
                activity.buildDestinationPath(activity.currentPath, file.name)
            val destinationFile = File(destinationFilePath)
            // An existing destination file is never overwritten; that file is left alone.
            if (!destinationFile.exists()) {
                val isToSD =
                    activity.sdCardPath.isNotEmpty() && activity.currentPath.startsWith(activity.sdCardPath)
                // A move onto the SD card under legacy storage goes through FileTransferUtils with
                // the document rooted at the saved "TREEURI".
                if (isToSD && AppUtils.isLegacyStorageVersion()) {
                    // The SD card is only writable through the granted tree URI
                    val size = c.k.a.a
                        .h(
                            activity, Uri.parse(
                                AppPref.getInstance().sharedPreferences
                                    .getString(
                                        "TREEURI", ""
                                    )
                            )
                        )
                    FileTransferUtils().transferFile(
                        originalFile = file,
                        inputStream = file.inputStream(),
                        outputFile = destinationFile,
                        newMode = 1,
                        outputDisplayName = destinationFile.name,
                        callback = callback,
                        isManualTransfer = false,
                        transferType = "ManualTransferType",
                        context = activity,
                        fileCategoryIndex = 0,
                        retryCount = 0,
                        isCutMode = activity.isCutMode,
                        rootDocumentFile = size
                    )
                } else if (activity.isCutMode) {
                    // For a cut from the SD card, the source is copied first and then handed to
                    // finishTransfer as a move, with a document resolved from the tree URI and the
                    // saved "sdcardPath".
                    if (activity.sdCardPath.isNotEmpty() && file.path.startsWith(activity.sdCardPath) &&
                        AppUtils.isLegacyStorageVersion()
                    ) {
                        file.copyTo(destinationFile)
                        val delete = a.b(activity.applicationContext)
                        val size = c.k.a.a
                            .h(
                                activity, Uri.parse(
                                    AppPref.getInstance().sharedPreferences
                                        .getString(
                                            "TREEURI", ""
                                        )
                                )
                            )
                        val a6 = AppUtils.resolveDocumentFile(
                            file, size, AppPref.getInstance().sharedPreferences
                                .getString("sdcardPath", ""),
                        )
                        FileTransferUtils().finishTransfer(
                            context = activity,
                            sourceFile = file,
                            originalOutputFile = file,
                            outputFile = a6,
                            isMove = true,
                            treeUriDocFile = size,
                            hostActivity = activity,
                            callback = delete
                        )
                    } else {
                        // On API 30 and later a cut is a copy followed by deleting the source;
                        // earlier versions rename in place.
                        if (Build.VERSION.SDK_INT >= 30) {
                            file.copyTo(destinationFile)
                            file.delete()
                        } else {
                            file.renameTo(destinationFile)
                        }
                    }
                } else {
                    // Copy mode leaves the source file in place.
                    file.copyTo(destinationFile)
                }
            }
        }
    }
    // Runs once, after every file has been handled.
    withContext(Dispatchers.Main) { refreshListAfterRename(activity) }
}
