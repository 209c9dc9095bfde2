/*
 * Shows each file-browser tab as one page in a RecyclerView. The root tab shows two drive bars,
 * and every other tab lists a directory's entries or the folders that hold pictures, videos or
 * music. The selected tab builds its list on a background coroutine and hands it to the main
 * thread. Every other tab builds its list during the bind. Each finished list and its
 * FilePickerAdapter are stored by position for refreshTabContent and the getters. Clicks set
 * AppConfig.selectedTab before calling the hosting activity or the abstract callbacks.
 */
package app.adapter

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.media2.getFileModifiedTimes
import app.media2.isAudioFile
import app.media2.isImageFile
import app.media2.isVideoFile
import app.model.FileCategoryItem
import app.model.FileItem
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.ComputerStyleActivity
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply onTabRemoved and onPathRemoved. The context is cast to ComputerStyleActivity
 * in several places, so it must be that activity.
 */
abstract class GridAdapter(lstTabs: ArrayList<FileCategoryItem>,
                           contextPassed: Context) :
    RecyclerView.Adapter<GridAdapter.TabViewHolder>(),
    FilePickerAdapter.FileClickListener {

    /**
     * Holds the single background load for the selected tab. listSubFiles reads it to stop early
     * once the job is cancelled.
     */
    private var loadJob: Job? = null
    /**
     * Holds a value from 0 to 3, which getSortCode turns into the code handed to FileItem. It
     * changes only through setSortMode.
     */
    private var sortMode: Int = 0
    private val context = contextPassed
    private var tabs = lstTabs
    /**
     * Maps an adapter position to the list last delivered for it. It is cleared whenever the tabs
     * or the sort mode change, so stale positions are not kept.
     */
    private val mediaLists = HashMap<Int,ArrayList<FileItem>>()
    /**
     * Maps a position to the FilePickerAdapter built with that position's list, which is the one
     * refreshTabContent passes on.
     */
    private val mapAdapter = HashMap<Int,FilePickerAdapter?>()
    /**
     * Records the holder last bound at each position.
     */
    private val holders = HashMap<Int,TabViewHolder?>()
    /**
     * Keeps the job started for each position that was bound as the selected tab. Binding that
     * position again replaces its entry.
     */
    private val loadJobs = HashMap<Int, Job>()
    /**
     * Loads run on the Default dispatcher, and every view update switches back to
     * Dispatchers.Main.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Set to false when a background load begins, and back to true once its result reaches the
     * main thread.
     */
    private var isLoading: Boolean = true
    /**
     * Returns the live map rather than a copy, so callers see entries added by later binds.
     */
    fun getMapList():HashMap<Int,ArrayList<FileItem>>{
        return mediaLists
    }

    fun getMapAdapter(): HashMap<Int, FilePickerAdapter?> {
        return mapAdapter
    }

    /**
     * Stays empty until a music tab has been loaded at least once.
     */
    fun getMusicFolders(): ArrayList<File> {
        return musicFolders
    }

    fun getImageFolders(): ArrayList<File> {
        return imageFolders
    }

    fun getVideoFolders(): ArrayList<File> {
        return videoFolders
    }

    fun isLoading(): Boolean {
        return isLoading
    }

    /**
     * Rebuilds the page for the tab at this position on every bind. Root and non-root tabs toggle
     * opposite views. All click listeners are attached again at the end, so each bind replaces the
     * earlier ones.
     */
    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        holders[position] = holder
        val tab = tabs[position]
        // The root page shows the drive layout and hides the file list and its empty view.
        if (tab.isRoot) {
            holder.itemView.findViewById<ConstraintLayout>(ViewIds.clAllIdLayout).visibility = VISIBLE
            holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).visibility = GONE
            holder.itemView.findViewById<View>(ViewIds.llEmptyViewMain).visibility = GONE
            bindDriveBars(holder.itemView)
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvPath).text = context.getString(R.string.home)

            val sharedPreferences = AppPref.getInstance().sharedPreferences
            // A missing key reads as the default empty string, which hides the drive group. Any
            // stored path shows it.
            if (sharedPreferences.getString("sdcardPath", "")?.isEmpty() == true) {
                holder.itemView.findViewById<Group>(ViewIds.gpDriverAndDrive).visibility = GONE
            } else {
                holder.itemView.findViewById<Group>(ViewIds.gpDriverAndDrive).visibility = VISIBLE
            }

            // The selected root tab has no list to act on, so the activity's extra controls are
            // hidden.
            if (AppConfig.selectedTab == position) {
                (context as ComputerStyleActivity).setMoreVisibility(false)
            }
        } else {
            holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).visibility = VISIBLE
            holder.itemView.findViewById<View>(ViewIds.llEmptyViewMain).visibility = VISIBLE
            holder.itemView.findViewById<ConstraintLayout>(ViewIds.clAllIdLayout).visibility = GONE
            // A folder whose name equals the external storage root's name gets the localized
            // internal storage label. Any other folder shows its own name.
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvPath).text = if (tab.file?.name == Environment.getExternalStorageDirectory().name) {
                context.getString(R.string.internal_storage)
            } else {
                tab.file?.name
            }
            holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setEmptyView(holder.itemView.findViewById(ViewIds.llEmptyViewMain))
            holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setEmptyData(true)
            // An empty placeholder adapter is attached so the page has an adapter before its real
            // list is ready.
            var adapter = FilePickerAdapter(arrayListOf(),context,this,position)
            holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).adapter = adapter
            // Reassigned by the branch below, then again if the search filter applies.
            var filterFileList = arrayListOf<FileItem>()
            // Only the selected tab (its index is held in AppConfig.selectedTab) loads on a
            // background coroutine. Every other tab builds its list synchronously during the bind.
            if (position == AppConfig.selectedTab) {
                (context as ComputerStyleActivity).setMoreVisibility(true)
                // Only one background load runs per adapter. Binding the selected tab again
                // cancels the earlier load, and listSubFiles polls loadJob to stop early. The load
                // starts only once loadJob holds it, so that poll never reads a null or older job.
                loadJob?.cancel()
                // Started lazily so that loadJob and loadJobs hold the job before any of its code
                // runs.
                loadJob = scope.launch(start = CoroutineStart.LAZY){
                    setLoading(false)
                    filterFileList = when{
                        // A media tab is recognized only when both its name and its file path
                        // equal the localized string. A real folder that merely has that name
                        // fails the path test and is listed by listSubFiles.
                        tab.name == context.getString(R.string.picture) && tab.file?.path == context.getString(R.string.picture) ->{
                            // isActive is the coroutine's flag, so once the job is cancelled this
                            // filter drops every folder.
                            ArrayList(loadImageFolders().filter{isActive}.map { folder ->
                                FileItem(folder, "directory", 0, folder.lastModified())
                            }).also {
                                // The sort code is set on FileItem just before sorting, because
                                // the comparison reads that shared setting.
                                FileItem.setSortOrder(getSortCode())
                                it.sort()
                            }
                        }
                        tab.name == context.getString(R.string.videos) && tab.file?.path == context.getString(R.string.videos) ->{
                            ArrayList(loadVideoFolders().filter{isActive}.map { folder ->
                                FileItem(folder, "directory", 0, folder.lastModified())
                            }).also {
                                FileItem.setSortOrder(getSortCode())
                                it.sort()
                            }
                        }
                        tab.name == context.getString(R.string.music) && tab.file?.path == context.getString(R.string.music) ->{
                            ArrayList(loadMusicFolders().filter{isActive}.map { folder ->
                                FileItem(folder, "directory", 0, folder.lastModified())
                            }).also {
                                FileItem.setSortOrder(getSortCode())
                                it.sort()
                            }
                        }
                        else -> if (isActive){
                            // This call uses the default applyFiltering of true, so the listing
                            // polls loadJob and can stop partway.
                            listSubFiles(tab.file!!, tab.name)
                        }else{
                            // A job cancelled before listing leaves the page on its placeholder
                            // adapter and stores nothing.
                            return@launch
                        }
                    }
                    // Views and the stored maps are only touched on the main thread.
                    withContext(Dispatchers.Main){
                        setLoading(true)
                        holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setEmptyData(context.getString(
                            R.string.directory_is_empty),false)
                        // Matching ignores case and looks for a substring. For example, the filter
                        // "Img" keeps "holiday_img.jpg", and the empty text becomes "no file
                        // found".
                        if (AppConfig.selectedTab == position && AppConfig.currentFilter.isNotEmpty()){
                            filterFileList = ArrayList(filterFileList.filter { it?.file?.name?.lowercase(Locale.getDefault())!!.contains(AppConfig.currentFilter.lowercase(Locale.getDefault())) })
                            holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setEmptyData(context.getString(
                                R.string.no_file_found),false)
                        }

                        // Replaces the placeholder adapter. this@GridAdapter is needed because a
                        // bare this would refer to the coroutine scope.
                        adapter = FilePickerAdapter(filterFileList,context,this@GridAdapter,position)
                        holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).adapter = adapter
                        // The list and the adapter are stored together, so refreshTabContent sees
                        // a matching pair.
                        mediaLists[position] = filterFileList
                        mapAdapter[position] = adapter
                    }
                }
                loadJobs[position] = loadJob!!
                // Runs the lazy job now that both references to it are in place.
                loadJob!!.start()
            }else{
                // Same branching as the background load, but with no cancellation checks, and the
                // list is built before the bind returns.
                filterFileList = when{
                    tab.name == context.getString(R.string.picture) && tab.file?.path == context.getString(R.string.picture) ->{
                        ArrayList(loadImageFolders().map { folder ->
                            FileItem(folder, "directory", 0, folder.lastModified())
                        }).also {
                            FileItem.setSortOrder(getSortCode())
                            it.sort()
                        }
                    }
                    tab.name == context.getString(R.string.videos) && tab.file?.path == context.getString(R.string.videos) ->{
                        ArrayList(loadVideoFolders().map { folder ->
                            FileItem(folder, "directory", 0, folder.lastModified())
                        }).also {
                            FileItem.setSortOrder(getSortCode())
                            it.sort()
                        }
                    }
                    tab.name == context.getString(R.string.music) && tab.file?.path == context.getString(R.string.music) ->{
                        ArrayList(loadMusicFolders().map { folder ->
                            FileItem(folder, "directory", 0, folder.lastModified())
                        }).also {
                            FileItem.setSortOrder(getSortCode())
                            it.sort()
                        }
                    }
                    else -> {
                        // Passing false keeps listSubFiles from reading loadJob, which may still
                        // be null when no background load has run.
                        listSubFiles(tab.file!!, tab.name,false)
                    }
                }
                // Sets the text the empty view shows once loading is done. The filter below swaps
                // it for the no-match text.
                holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setEmptyData(context.getString(
                    R.string.directory_is_empty),false)
                if (position == AppConfig.selectedTab && AppConfig.currentFilter.isNotEmpty()){
                    filterFileList = ArrayList(filterFileList.filter { it?.file?.name?.lowercase(Locale.getDefault())!!.contains(AppConfig.currentFilter.lowercase(Locale.getDefault())) })
                    holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setEmptyData(context.getString(
                        R.string.no_file_found),false)
                }
                val adapter = FilePickerAdapter(filterFileList,context,this,position)
                holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).adapter = adapter
                mediaLists[position] = filterFileList
                mapAdapter[position] = adapter
            }

        }

        // On ACTION_UP a click is sent to the page so that touching the list also selects its tab.
        // Returning false leaves the touch to the list for scrolling and item clicks.
        holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        holder.itemView.callOnClick()
                    }
                }
                return false
            }

        })

        // Acts only when the tab changes. It tells the activity which tab is now shown and shows
        // the extra controls for every tab except the root.
        holder.itemView.setOnClickListener{
            if (AppConfig.selectedTab != position) {
                AppConfig.selectedTab = position
                (context as ComputerStyleActivity).selectDesktopType(tab.name, true)
                if (tab.isRoot) {
                    context.setMoreVisibility(false)
                } else {
                    context.setMoreVisibility(true)
                }
            }
        }
        holder.itemView.findViewById<CustomRecyclerView>(ViewIds.rvSubAdapter).setOnClickListener {
            holder.itemView.callOnClick()
        }
        // The close button is hidden when only one tab is left, so at least one tab always stays
        // open.
        if (tabs.size == 1) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivCloseCurrentTab).visibility = GONE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivCloseCurrentTab).visibility = VISIBLE
        }
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivCloseCurrentTab)?.setOnClickListener {
            // selectedTab is set before the callback so the handler acts on this tab.
            AppConfig.selectedTab = position
            onTabRemoved(position)
        }
        // selectedTab is set first so the handler acts on this page.
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivCloseCurrentPath)?.setOnClickListener {
            AppConfig.selectedTab = position
            onPathRemoved(position)
        }
        // Each of the four controls for the first drive passes 0 to onItemSelected, with
        // selectedTab set first.
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivDiskDriveOne)?.setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(0, position)
        }
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.ivDiskInternalStorageCard)?.setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(0, position)
        }

        holder.itemView.findViewById<AppCompatSeekBar>(ViewIds.sbDriveOne).setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(0, position)
        }
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDriverFirstAvailableData).setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(0, position)
        }
        // The four controls for the second drive pass 1 in the same way.
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.ivDiskSDStorageCard)?.setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(1, position)
        }
        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivDiskDriveSecond)?.setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(1, position)
        }
        holder.itemView.findViewById<AppCompatSeekBar>(ViewIds.sbDriveSecond).setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(1, position)
        }
        holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvDriverSDCardAvailableData).setOnClickListener {
            AppConfig.selectedTab = position
            onItemSelected(1, position)
        }
    }

    /**
     * Inflates the shared tab layout. Which parts are visible is decided later, in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        val viewTab = LayoutInflater.from(context).inflate(R.layout.item_recycler_view_tab, parent, false)
        return TabViewHolder(viewTab)
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    /**
     * Clears the stored lists and rebinds every page, so each list is sorted again with the new
     * code.
     */
    fun setSortMode(mode: Int) {
        mediaLists.clear()
        sortMode = mode
        notifyDataSetChanged()
    }

    /**
     * positionMain must already have a stored adapter and list. Otherwise the !! throws, for
     * example while the selected tab is still loading.
     */
    fun refreshTabContent(positionMain: Int) {
        (context as ComputerStyleActivity).onSelectionChanged(mapAdapter[positionMain]!!,mediaLists[positionMain]!!)
    }

    abstract fun onTabRemoved(position: Int)
    abstract fun onPathRemoved(position: Int)

    override fun getItemCount(): Int = tabs.size

    /**
     * Replaces the tab list and drops the lists stored for the old positions before the rebind.
     */
    fun setMediaList(lstTabCountAndData: ArrayList<FileCategoryItem>) {
        mediaLists.clear()
        tabs = lstTabCountAndData
        notifyDataSetChanged()
    }


    /**
     * itemView is asserted non-null before it reaches the base class.
     */
    inner class TabViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)
    /**
     * Forwards the drive index and the page position to the activity. The click wiring passes 0
     * for the first drive and 1 for the second.
     */
    private fun onItemSelected(driver: Int, position: Int) {
        (context as ComputerStyleActivity).onDriveSelected(driver, position)
    }

    /**
     * The touch listeners return true and consume every touch, so the seek bars only display
     * values and cannot be dragged. The activity fills the bars and their text.
     */
    private fun bindDriveBars(view: View?) {
        view?.let {
            view.findViewById<AppCompatSeekBar>(ViewIds.sbDriveOne)?.setOnTouchListener { _, _ -> true }
            view.findViewById<AppCompatSeekBar>(ViewIds.sbDriveSecond)?.setOnTouchListener { _, _ -> true }
            (context as ComputerStyleActivity).showStorageInfo(
                view.findViewById(ViewIds.sbDriveOne),
                view.findViewById(ViewIds.sbDriveSecond),
                view.findViewById(ViewIds.tvDriverFirstAvailableData),
                view.findViewById(ViewIds.tvDriverSDCardAvailableData)
            )
        }
    }

    /**
     * Caches the music folders for the life of the adapter.
     */
    private val musicFolders: ArrayList<File> = ArrayList()
    /**
     * Background loads and binds can call this at the same time. Synchronized methods lock the
     * adapter instance, so the three loaders share one lock and the cache is filled only once.
     */
    @Synchronized
    private fun loadMusicFolders(): ArrayList<File> {
        // An empty result is not remembered, so a later call queries again.
        if (musicFolders.isEmpty()) {
            val customFolders: ArrayList<File> = ArrayList()
            val folderPaths = ArrayList<String>()
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.BUCKET_DISPLAY_NAME)
            // Rows come oldest-modified first, and folders keep the order of their first file. The
            // caller then sorts them again.
            val cursor = context.contentResolver.query(uri, projection, null, null, MediaStore.Audio.Media.DATE_MODIFIED + " ASC")!!
            val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            while (cursor.moveToNext()) {
                val path = cursor.getString(dataIndex)
                // Only the parent folder is kept. For example, /a/x.mp3 and /a/y.mp3 yield /a
                // once, and a folder no longer on disk is skipped.
                val folderPath = File(path).parentFile?.path
                if (folderPath != null && !folderPaths.contains(folderPath) && File(folderPath).isDirectory) {
                    folderPaths.add(folderPath)
                    customFolders.add(File(path).parentFile)
                }
            }
            // The cursor is closed before the cache is filled, and the same list object is
            // returned on later calls.
            cursor.close()
            musicFolders.addAll(customFolders)
            return musicFolders
        } else {
            return musicFolders
        }
    }

    /**
     * Caches the image folders, filled the same way as musicFolders.
     */
    private val imageFolders: ArrayList<File> = ArrayList()
    @Synchronized
    private fun loadImageFolders(): ArrayList<File> {
        if (imageFolders.isEmpty()) {
            val customFolders: ArrayList<File> = ArrayList()
            val folderPaths = ArrayList<String>()
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // Rows come newest-taken first, and the first file seen in each folder sets that
            // folder's place before sorting.
            val cursor = context.contentResolver.query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")!!
            val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            while (cursor.moveToNext()) {
                val path = cursor.getString(dataIndex)
                val folderPath = File(path).parentFile?.path
                // Dedupes by parent path, as in loadMusicFolders.
                if (folderPath != null && !folderPaths.contains(folderPath) && File(folderPath).isDirectory) {
                    folderPaths.add(folderPath)
                    customFolders.add(File(path).parentFile)
                }
            }
            cursor.close()
            imageFolders.addAll(customFolders)
            return imageFolders
        } else {
            return imageFolders
        }
    }

    /**
     * Caches the video folders, filled the same way as musicFolders.
     */
    private val videoFolders: ArrayList<File> = ArrayList()
    @Synchronized
    private fun loadVideoFolders(): ArrayList<File> {
        if (videoFolders.isEmpty()) {
            val customFolders: ArrayList<File> = ArrayList()
            val folderPaths = ArrayList<String>()
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
            // Rows come newest-taken first, as with images.
            val cursor = context.contentResolver.query(uri, projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")!!
            val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            while (cursor.moveToNext()) {
                val path = cursor.getString(dataIndex)
                val folderPath = File(path).parentFile?.path
                if (folderPath != null && !folderPaths.contains(folderPath) && File(folderPath).isDirectory) {
                    folderPaths.add(folderPath)
                    customFolders.add(File(path).parentFile)
                }
            }
            cursor.close()
            videoFolders.addAll(customFolders)
            return videoFolders
        } else {
            return videoFolders
        }
    }

    // Code handed to FileItem before sorting, chosen by the current sort mode
    private fun getSortCode(): Int {
        // For example, sortMode 3 gives 1026, and any value outside 0 to 3 gives the same code as
        // 0.
        return when (sortMode) {
            0 -> 1
            1 -> 1025
            2 -> 2
            3 -> 1026
            else -> 1
        }

    }

    /**
     * Returns null when the entry is hidden and hidden files are turned off. Otherwise it builds a
     * FileItem with a null size.
     */
    private fun buildMediaItem(
        fileEntry: File,
        mediaStoreMap: HashMap<String, Long>,
        canShowHiddenFiles: Boolean
    ): FileItem? {
        val path = fileEntry.absolutePath
        val fileName = fileEntry.name
        // Names starting with "." are dropped unless AppConfig.showHiddenFiles is true.
        if (!canShowHiddenFiles && fileName.startsWith(".")) {
            return null
        }
        // Each path is removed from the map when matched, so it is matched only once. A path the
        // MediaStore knows takes the MediaStore time, any other entry the file system time. An
        // entry is a "file" when the MediaStore knows it or it is a regular file.
        val mediaStoreModifiedDate = mediaStoreMap.remove(path)
        // For example, a subfolder the MediaStore does not know becomes "directory" with its own
        // lastModified, while a known file becomes "file" with the MediaStore time.
        val fileType = if (mediaStoreModifiedDate != null || fileEntry.isFile) {
            "file"
        } else {
            "directory"
        }
        return FileItem(
            fileEntry,
            fileType,
            null,
            mediaStoreModifiedDate ?: fileEntry.lastModified(),
        )
    }

    /**
     * Lists only the direct children. listFiles returns null for a path that is not a readable
     * directory, which gives an empty list here.
     */
    private fun listSubFiles(currentDir: File,folderName: String,applyFiltering: Boolean = true): ArrayList<FileItem> {
        val fileList = ArrayList<FileItem>()
        val filesFromDirectory = currentDir.listFiles()?.asList().orEmpty()

        val currentDirectoryPath = currentDir.absolutePath

        // A map from path to modified time, which buildMediaItem consumes entry by entry.
        val mediaStoreFiles = context.getFileModifiedTimes(currentDirectoryPath)
        for (fileEntry in filesFromDirectory) {
            // Stop early once the running load job has been cancelled
            if (applyFiltering && !loadJob!!.isActive){
                break
            }
            val item = buildMediaItem(
                fileEntry = fileEntry,
                mediaStoreMap = mediaStoreFiles,
                canShowHiddenFiles = AppConfig.showHiddenFiles
            )
            if (item != null){
                // Under a tab named for a media type, only entries whose path passes the matching
                // type check are kept. Any other tab keeps every visible entry.
                if (folderName == context.getString(R.string.picture)) {
                    if (item.file?.path?.isImageFile()!!) {
                        fileList.add(item)
                    }

                } else if (folderName == context.getString(R.string.videos)) {
                    if (item.file?.path?.isVideoFile()!!) {
                        fileList.add(item)
                    }
                } else if (folderName == context.getString(R.string.music)) {
                    if (item.file?.path?.isAudioFile()!!) {
                        fileList.add(item)
                    }
                } else {
                    fileList.add(item)
                }
            }
        }

        // A failed sort is printed, and the list is returned in listing order.
        if (fileList.isNotEmpty()){
            try {
                FileItem.setSortOrder(getSortCode())
                fileList.sort()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        return fileList
    }
}
