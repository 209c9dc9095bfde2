/*
 * Lists one directory's entries for a path-picking screen on a background coroutine, while the
 * shared fileItems list is changed only on the main thread. startStorageDataFetch shows the
 * progress view and, under a mutex, cancels any earlier fetch and launches a new one. That fetch
 * clears the list, scans the directory, sorts, hides the progress view, then fills in child counts
 * for directories one item at a time. Subclasses supply the hidden-file setting and the redraw
 * hooks. init reads the saved tree URI and the intent extra, then picks the starting directory,
 * which updateTitle also uses.
 */
package com.cyvelia.computerfilemanager.activities

import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.getDirectChildrenCount
import app.model.FileItem
import app.media2.getFileModifiedTimes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

abstract class BaseFileListingActivity : FileManagerActivity() {
    /**
     * Read once per fetch, when the scan starts; false drops every entry whose name starts with a
     * dot, such as ".nomedia".
     */
    abstract fun isShowHiddenFiles(): Boolean

    /**
     * Called on the main thread with the index whose childCount was just set.
     */
    abstract fun onItemUpdated(index: Int)

    /**
     * Called twice per fetch: once after the list is emptied, and once after the scanned list is
     * in place.
     */
    abstract fun onFileListUpdated()

    /**
     * The running fetch. It is checked between steps, and yield() is called when it is no longer
     * active, so a cancelled coroutine stops at that point.
     */
    var job: Job? = null
    /**
     * storageDataFetchCall returns as soon as it has launched, so this lock covers only the
     * cancel-and-launch step. It keeps two fetches started close together from each joining the
     * same old job and then both running.
     */
    private val fetchLock = Mutex()
    protected var currentDirectory: File = Environment.getExternalStorageDirectory()
    protected var subtitle: String? = ""


    val fileItems = ArrayList<FileItem>()

    @LayoutRes
    override fun getLayoutId() = R.layout.screen_move_selection

    var treeUri: Uri? = null
        private set
    var currentPath: String? = null
        private set
    var fileManagerType = 0


    private suspend fun storageDataFetchCall(destinationFile: File) {
        // Waits until the old fetch has fully stopped, so it can no longer write to fileItems
        // after the new one clears it.
        job?.cancelAndJoin()
        job = lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                findViewById<CustomRecyclerView>(R.id.rvPathSelection)!!.stopScroll()
                fileItems.clear()
                onFileListUpdated()
                findViewById<CustomRecyclerView>(R.id.rvPathSelection)!!.setEmptyData("", "", 0, false)
            }
            getAllFilesOfDir(destinationFile, isShowHiddenFiles())


            if (fileItems.isNotEmpty()) {
                try {
                    if (job != null && !job!!.isActive) yield()
                    // fileItems.sort() uses FileItem's own ordering, so the order is set first;
                    // the sort runs on the main thread because the list is shared with the screen.
                    FileItem.setSortOrder(1026)
                    withContext(Dispatchers.Main) { fileItems.sort() }
                    if (job != null && !job!!.isActive) yield()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            withContext(Dispatchers.Main) {
                findViewById<RelativeLayout>(R.id.rlProgress)!!.visibility = View.GONE
                onFileListUpdated()
            }
            // Child counts of directories are filled in one item at a time
            fileItems.forEachIndexed { i, fileItem ->
                if (!isFinishing) {
                    if (job != null && !job!!.isActive) yield()
                    // Only entries marked "directory" are counted; counting runs on the IO thread,
                    // and only the assignment and redraw switch to Main.
                    if (fileItem.fileType == "directory") {
                        val directoryChildrenCount = fileItem.file?.let {
                            getDirectChildrenCount(
                                it,
                                false, job
                            )
                        }
                        withContext(Dispatchers.Main) {
                            // Any exception from the assignment or the callback is ignored, so one
                            // item cannot stop the remaining counts.
                            try {
                                fileItems[i].childCount = directoryChildrenCount
                                onItemUpdated(i)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }


        }
    }

    private suspend fun getAllFilesOfDir(
        file: File, showHiddenFiles: Boolean
    ) {
        val files = ArrayList<FileItem>()
        // When listFiles gives null, for example for an unreadable path, the scan ends here and
        // fileItems stays as the caller left it, which is empty.
        val listOfFiles = (file.listFiles() ?: return).toList()
        val fileModifiedTimes = getFileModifiedTimes(
            file.absolutePath
        )
        for (child in listOfFiles) {
            if (job != null && !job!!.isActive) yield()
            val fileItem = createFileItem(
                child, fileModifiedTimes, showHiddenFiles
            ) ?: continue
            files.add(fileItem)

        }
        job?.let {
            if (!it.isActive) {
                yield()
            }
        }
        // The list is swapped in one step on the main thread after the whole scan, so a partly
        // read directory is never shown.
        withContext(Dispatchers.Main) {
            fileItems.clear()
            fileItems.addAll(files)
        }

    }

    private fun createFileItem(
        file: File,
        fileModifiedTimes: HashMap<String, Long>,
        showHiddenFiles: Boolean
    ): FileItem? {
        val path = file.absolutePath
        val fileName = file.name
        val isFile: Boolean
        if (!showHiddenFiles && fileName.startsWith(".")) {
            return null
        }
        // A path found in the map is treated as a file and its time is used; any other entry
        // takes its time from the file system and is a file only if it is a regular file.
        // Removing the key means each path is looked up only once.
        var lastModified = fileModifiedTimes.remove(path)
        if (lastModified != null) {
            isFile = true
        } else {
            lastModified = file.lastModified()
            isFile = file.isFile
        }
        val fileType: String = if (isFile) {
            "file"
        } else {
            "directory"
        }

        return FileItem(
            file, fileType, null, lastModified
        )


    }

    private fun readIntentExtras() {
        if (intent != null) {
            fileManagerType =
                intent.getIntExtra("FileManagerType", fileManagerType)
        }
    }

    /**
     * Cancels without waiting, unlike the cancelAndJoin in storageDataFetchCall, so the old
     * coroutine may still be finishing when this returns.
     */
    protected fun cancelJob() {
        try {
            job?.cancel()
        } catch (e: Exception) {
        }
    }

    open fun init() {
        val sharedPreferences = AppPref.getInstance().sharedPreferences
        // A missing key gives an empty string, which is still parsed, so treeUri is set on every
        // call.
        val uriString = sharedPreferences.getString("TREEURI", "")
        treeUri = Uri.parse(uriString)

        // The extra must be read first because updateCurrentPath branches on fileManagerType.
        readIntentExtras()
        updateCurrentPath()
    }

    fun updateCurrentPath() {
        // Type 0 always starts at external storage. Any other type uses the saved sdcardPath and
        // falls back to external storage when that preference is empty.
        if (fileManagerType == 0) {
            currentDirectory = Environment.getExternalStorageDirectory()
            currentPath = currentDirectory.absolutePath
        } else {
            val sharedPreferences = AppPref.getInstance().sharedPreferences
            val sdCardPath = sharedPreferences.getString("sdcardPath", "")

            currentDirectory = if (!TextUtils.isEmpty(sdCardPath)) {
                File(sdCardPath!!)
            } else {
                Environment.getExternalStorageDirectory()
            }

            currentPath = currentDirectory.absolutePath
        }
    }

    protected fun startStorageDataFetch(destinationFile: File) {

        // Shown at once on the caller's thread; the fetch hides it only after the list is scanned
        // and sorted.
        findViewById<RelativeLayout>(R.id.rlProgress)?.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            fetchLock.withLock { storageDataFetchCall(destinationFile) }
        }

    }

    fun updateTitle() {

        // Comparisons ignore case. Type 0 at AppConfig.externalStoragePath shows the internal
        // storage title, and type 1 at the saved sdcardPath shows the SD card title. Any other
        // directory shows its own name, while the subtitle always shows the full path.
        if (fileManagerType == 0 && currentDirectory.absolutePath.equals(
                AppConfig.externalStoragePath, ignoreCase = true
            )
        ) {
            findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.internal_storage)
        } else {
            if (fileManagerType == 1 && currentDirectory.absolutePath.equals(
                    AppPref.getInstance().sharedPreferences.getString("sdcardPath", ""), ignoreCase = true
                )
            ) {
                findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.sd_card_storage)

            } else {
                findViewById<AppCompatTextView>(R.id.tvTitle)?.text = currentDirectory.name
            }
        }

        findViewById<AppCompatTextView>(R.id.tvSubTitle)?.text = currentDirectory.absolutePath


    }


}
