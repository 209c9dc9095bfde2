/*
 * Runs one paste pass over activity.copyList. For each entry it clears folder caches and, if the
 * open tab is a picture, video or music category the entry does not match, retitles the tab and
 * switches the desktop to My PC. Directories go to copyDirectory; plain files are written only
 * when the name from getUniqueNameWithExtension is still free, through the TREEURI DocumentFile
 * for SD targets, otherwise by rename, copy-then-delete or copyTo. refreshListAfterRename then
 * runs on the main thread and clears isCut and copyList.
 */
package com.cyvelia.computerfilemanager.activities

import android.net.Uri
import android.os.Build
import androidx.appcompat.widget.AppCompatTextView
import app.ViewIds
import app.media2.isAudioFile
import app.media2.isImageFile
import app.media2.isVideoFile
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.isLegacyStorageVersion
import com.cyvelia.computerfilemanager.utils.dialogs.resolveDocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Moves or copies each selected file into activity.pastePath, then resets the list UI on the
 * main thread.
 */
internal suspend fun moveFilesToDestination(
    activity: ComputerStyleActivity,
    broadcastManager: LocalBroadcastManager
) {
    val destinationPath = activity.pastePath
    val destinationDir = File(destinationPath)
    // The folder is created before the loop so that copyTo and renameTo below write into an
    // existing directory.
    if (!destinationDir.exists()) destinationDir.mkdirs()
    for (file in activity.copyList) {
        // Folder caches are cleared once per selected file, including files skipped because the
        // destination already exists.
        activity.clearPictureVideoMusicCache()
        // A category view that no longer fits the moved file switches back to the My PC view
        when {
            // The tab's name is overwritten inside the branch, so after the first mismatching
            // file, later files in the loop are compared against the My PC label instead.
            activity.tabList[AppConfig.selectedTab].name == activity.getString(R.string.picture) && !file.path
                .isImageFile()
            -> {
                activity.tabList[AppConfig.selectedTab].name = activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                // selectDesktopType touches views, so it is posted to the UI thread; this suspend
                // function may run off the main thread.
                activity.runOnUiThread {
                    activity.selectDesktopType(
                        activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                    )
                }
            }

            activity.tabList[AppConfig.selectedTab].name == activity.getString(R.string.videos) && !file.path
                .isVideoFile()
            -> {
                activity.tabList[AppConfig.selectedTab].name = activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                activity.runOnUiThread {
                    activity.selectDesktopType(
                        activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                    )
                }

            }

            activity.tabList[AppConfig.selectedTab].name == activity.getString(R.string.music) && !file.path
                .isAudioFile()
            -> {
                activity.tabList[AppConfig.selectedTab].name = activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                activity.runOnUiThread {
                    activity.selectDesktopType(
                        activity.findViewById<AppCompatTextView>(ViewIds.tvDesktopMyPC).text.toString()
                    )
                }
            }
        }
        // The copy walk state is cleared before a directory move; copyDirectory receives the
        // directory's children.
        if (file.isDirectory) {
            activity.isCopyPathSet = false
            activity.copyPath = ""
            activity.copyDirectory(file, activity.pastePath, file.listFiles(), broadcastManager)
        } else {
            val destinationFilePath =
                activity.getUniqueNameWithExtension(activity.pastePath, file.name)
            val destinationFile = File(destinationFilePath)
            // If the chosen path already exists, nothing is written for this file and the source
            // is left in place, even for a cut.
            if (!destinationFile.exists()) {
                // Example: with sdCardPath "/storage/ABCD-1234" and pastePath
                // "/storage/ABCD-1234/Music" this is true; an empty sdCardPath makes it false.
                val isToSD =
                    activity.sdCardPath.isNotEmpty() && activity.pastePath.startsWith(activity.sdCardPath)
                // The SD destination is tested before isCut, so both cut and copy onto the card
                // take this branch, and activity.isCut is passed into transferFile rather than
                // branched on here.
                if (isToSD && isLegacyStorageVersion()) {
                    // The SD card is only writable through the granted tree URI
                    val treeFile = DocumentFile
                        .fromTreeUri(
                            activity, Uri.parse(
                                AppPref.getInstance().sharedPreferences
                                    .getString(
                                        "TREEURI", ""
                                    )
                            )
                        )
                    // file.inputStream() is opened before the call, so a missing or unreadable
                    // source throws FileNotFoundException here.
                    FileTransferUtils().transferFile(
                        file,
                        file.inputStream(),
                        destinationFile,
                        1,
                        destinationFile.name,
                        broadcastManager,
                        false,
                        "ManualTransferType",
                        activity,
                        0,
                        0,
                        activity.isCut,
                        treeFile
                    )
                } else if (activity.isCut) {
                    // This is the same prefix test as isToSD, applied to the source path. The copy
                    // is made with copyTo, and the source's DocumentFile from the TREEURI tree
                    // goes to finishTransfer.
                    if (activity.sdCardPath.isNotEmpty() && file.path.startsWith(activity.sdCardPath) &&
                        isLegacyStorageVersion()
                    ) {
                        file.copyTo(destinationFile)
                        val manager = LocalBroadcastManager.getInstance(activity.applicationContext)
                        val treeFile = DocumentFile
                            .fromTreeUri(
                                activity, Uri.parse(
                                    AppPref.getInstance().sharedPreferences
                                        .getString(
                                            "TREEURI", ""
                                        )
                                )
                            )
                        val documentFile = resolveDocumentFile(
                            file, treeFile, AppPref.getInstance().sharedPreferences
                                .getString("sdcardPath", ""),
                        )
                        // The manager passed here comes from the application context, not from the
                        // broadcastManager parameter.
                        FileTransferUtils().finishTransfer(
                            activity,
                            file,
                            file,
                            documentFile,
                            true,
                            treeFile,
                            activity,
                            manager
                        )
                    } else {
                        // On API 30 and up a move is a copy followed by delete; below that a
                        // single renameTo is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            file.copyTo(destinationFile)
                            // Because the copy runs first, the source is not deleted if copyTo
                            // throws.
                            file.delete()
                        } else {
                            file.renameTo(destinationFile)
                        }
                    }
                } else {
                    // When isCut is false the source is kept; Kotlin's copyTo also creates missing
                    // parent folders of the target.
                    file.copyTo(destinationFile)
                }
            }
        }
    }
    // Dispatchers.Main is needed because refreshListAfterRename touches views.
    withContext(Dispatchers.Main) { refreshListAfterRename(activity) }
}
