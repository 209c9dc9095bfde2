/*
 * Shows one kind of media (audio, image, video or document, picked by the mediaType argument) in a
 * grid, and handles opening, multi-select and deletion of its items. The host hands over the list
 * through setFileList before the view exists. onViewCreated then builds the adapter and grid
 * layout for that type and starts observing MediaListViewModel. Outside selection mode,
 * onItemClick opens the file and onItemSelected starts selection with the clicked album; once
 * selection is on, both toggle an album in the view model's selected set, and each change is
 * pushed to the adapter through updateAdapterSelection. Deletion runs on the IO dispatcher, then
 * prunes the list, resets selection and asks the host activity's matching sibling fragment to
 * reload.
 */
package app.media.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.AllTypeOfDataActivity
import com.cyvelia.computerfilemanager.activities.FileManagerActivity
import com.cyvelia.computerfilemanager.utils.FileOpener
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.HideOnScrollListener
import com.cyvelia.computerfilemanager.utils.WrapContentGridLayoutManager
import com.cyvelia.computerfilemanager.utils.dialogs.isLegacyStorageVersion
import app.listener.ItemSelectionListener
import app.ViewIds
import app.adapter.MediaAdapter
import app.adapter.MediaAdapter2
import app.adapter.MediaGridAdapter
import app.adapter.MediaListAdapter
import app.media.DateTitleItem
import app.media.MediaItem
import app.media.album.Album
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class GalleryFragment : Fragment(), ItemSelectionListener {
    /**
     * One instance is kept for the fragment's life, so addScrollListeners re-attaches this same
     * object after clearing the list's listeners.
     */
    private val scrollStateListener: ScrollStateListener = ScrollStateListener()
    /**
     * At most one of the four adapters is created, the one matching mediaType; the other three
     * stay null.
     */
    private var audioAdapter: MediaListAdapter? = null
    /**
     * Held by reference as given to setFileList. The adapters are built from it, deletion removes
     * items from it in place, and the span lookup reads it.
     */
    private var fileList: ArrayList<MediaItem>? = null
    private var videoAdapter: MediaAdapter2? = null
    private var documentAdapter: MediaAdapter? = null
    private var imageAdapter: MediaGridAdapter? = null

    private lateinit var viewModel: MediaListViewModel
    private lateinit var mediaType: String

    /**
     * Returns early when the fragment is not attached, because requireView below would throw.
     */
    private fun resetFileList() {
        if (!isAdded) {
            return
        }
        // The selected list is cleared in place, which does not post a new LiveData value, so
        // count and selection mode are reset explicitly next.
        viewModel.getSelectedFiles().value?.clear()
        viewModel.setCount(0)
        viewModel.setSelectionOn(false)
        setEmptyViewVisibility(View.VISIBLE)
        if (fileList.isNullOrEmpty()) {
            requireView().findViewById<CustomRecyclerView>(ViewIds.rvAllFiles).recycledViewPool.clear()
            notifyAdapter()
        }
    }

    /**
     * indexOf compares with equals and gives -1 when the item is not in fileList. Any exception
     * here, including a null fileList, is swallowed so that scrolling never breaks the selection
     * flow.
     */
    private fun scrollToItem(file: MediaItem) {
        try {
            val position: Int = fileList!!.indexOf(file)
            requireView().findViewById<CustomRecyclerView>(ViewIds.rvAllFiles).scrollToPosition(position)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Starts selection mode with the clicked item. Only an Album is added to the selected set and
     * counted, so a plain media item turns selection on with nothing selected.
     */
    private fun handleItemClick(position: Int) {
        if (context == null || fileList.isNullOrEmpty() || fileList!!.size <= position)
            return

            viewModel.setSelectionOn(true)

            // The item is taken from the adapter's current list rather than fileList, so the
            // position matches what the adapter shows.
            val filteredList = getFilteredList()
            val file = filteredList!![position]

            if (file is Album) {
                viewModel.getSelectedFiles().value?.add(file)
                viewModel.incrementCount()
            }
            updateAdapterItems()
            if (viewModel.isSelectionOn.value!!) {
                setEmptyViewVisibility(View.GONE)
            } else {
                setEmptyViewVisibility(View.VISIBLE)
            }

            (activity as AllTypeOfDataActivity).updateFunctionViewVisibility()
            updateAdapterSelection()

            scrollToItem(file)

    }

    /**
     * Flips the clicked album in or out of the selected set. For example, with a count of 1,
     * removing the only selected album drops the count to 0 and switches selection mode off.
     * Non-Album items change nothing but still refresh the views.
     */
    private fun toggleSelection(position: Int) {
        if (context == null) {
            return
        }
        val filteredList = getFilteredList()
        try {
            if (filteredList == null || filteredList.size <= position) {
                return
            }
            val file = filteredList[position]
            if (position < 0 || filteredList.size <= position) {
                return
            }

            if (file is Album) {
                if (!viewModel.getSelectedFiles().value!!.contains(file)) {
                    viewModel.addFile(file)
                    viewModel.incrementCount()
                } else {
                    viewModel.removeFile(file)
                    viewModel.decrementCount()
                    if (viewModel.getCount().value == 0) {
                        viewModel.setSelectionOn(false)
                    }
                }
            }

            if (viewModel.isSelectionOn.value!!) {
                setEmptyViewVisibility(View.GONE)
            } else {
                setEmptyViewVisibility(View.VISIBLE)
            }

            (activity as AllTypeOfDataActivity).updateFunctionViewVisibility()
            updateAdapterSelection()
            scrollToItem(file)
        } catch (ignored: Exception) {
        }
    }

    /**
     * The three LiveData values are observed with the activity as lifecycle owner. A refreshing
     * value re-pushes selection and rebuilds the grid, a selected-files change re-pushes
     * selection, and an editing value re-attaches the scroll listeners.
     */
    private fun observeViewModel() {
        viewModel.getRefreshing().observe(requireActivity(), ::onSelectionModeChanged)
        viewModel.getSelectedFiles().observe(requireActivity(), ::onSelectedFilesChanged)
        viewModel.getEditing().observe(requireActivity(), ::onRefreshRequested)
    }

    private fun onSelectionModeChanged(isActivated: Boolean) {
        updateAdapterSelection()
        updateGridLayout()
    }

    private fun onSelectedFilesChanged(albums: List<Album>) {
        updateAdapterSelection()
    }

    private fun onRefreshRequested(shouldRefresh: Boolean) {
        addScrollListeners()
    }


    /**
     * The span count depends on the type: 3 columns for audio, video and image, and 4 for
     * documents. Any other type leaves the layout manager untouched.
     */
    private fun updateGridLayout() {
        when (mediaType) {
            "audio", "video", "image" -> setupLayoutManager(3, fileList)
            "document" -> setupLayoutManager(4, fileList)
        }
    }


    /**
     * No adapter is created when fileList is null or empty at this point, so setFileList must run
     * before the view is created. Otherwise the later adapter updates return early.
     */
    private fun setupRecyclerView() {


        val rvAllFiles = requireView().findViewById<CustomRecyclerView>(ViewIds.rvAllFiles)
        rvAllFiles.setEmptyView(requireView().findViewById<LinearLayout>(ViewIds.llEmptyViewMain))

        // Initialize adapters based on media type
        if (!fileList.isNullOrEmpty()) {
            when (mediaType) {
                "audio" -> {
                    rvAllFiles.setEmptyData(getString(R.string.audio_not_available), false)
                    setupLayoutManager(3, fileList)
                    audioAdapter = MediaListAdapter(fileList!!, requireContext(), this)
                    rvAllFiles.adapter = audioAdapter
                }

                "image" -> {
                    rvAllFiles.setEmptyData(getString(R.string.image_not_available), false)
                    setupLayoutManager(3, fileList)
                    imageAdapter = MediaGridAdapter(fileList!!, requireContext(), this)
                    rvAllFiles.adapter = imageAdapter
                }

                "video" -> {
                    rvAllFiles.setEmptyData(getString(R.string.videos_not_available), false)
                    setupLayoutManager(3, fileList)
                    videoAdapter = MediaAdapter2(
                        fileList!!, requireContext(), getString(R.string.device_video), this
                    )
                    rvAllFiles.adapter = videoAdapter
                }

                "document" -> {
                    rvAllFiles.setEmptyData(getString(R.string.doc_not_available), false)
                    setupLayoutManager(4, fileList)
                    documentAdapter = MediaAdapter(fileList!!, requireContext(), this)
                    rvAllFiles.adapter = documentAdapter
                }
            }

        }
    }


    /**
     * A null list only sets the grid span count on the custom view. A non-null list gets a fresh
     * grid layout manager whose span lookup lets date headers fill the whole row. Failures are
     * printed and the old layout manager stays.
     */
    private fun setupLayoutManager(layout: Int, files: ArrayList<MediaItem>?) {
        try {
            if (files == null) {
                requireView().findViewById<CustomRecyclerView>(ViewIds.rvAllFiles).setGrid(layout)
            } else {
                val layoutManager = WrapContentGridLayoutManager(context, layout, GridLayoutManager.VERTICAL)
                layoutManager.spanSizeLookup = MediaSpanSizeLookup(files,layout)
                requireView().findViewById<CustomRecyclerView>(ViewIds.rvAllFiles).layoutManager = layoutManager
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setEmptyViewVisibility(visibility: Int) {
        if (fileList.isNullOrEmpty()) {
        }
    }

    /**
     * Reads the list the adapter currently shows for the active type. An unknown type falls back
     * to fileList.
     */
    private fun getFilteredList(): ArrayList<MediaItem>? {
        return when (mediaType) {
            "audio" -> audioAdapter!!.getCurrentList()
            "image" -> imageAdapter!!.currentList
            "video" -> videoAdapter!!.getCurrentList()
            "document" -> documentAdapter!!.getItems()
            else -> fileList
        }
    }


    /**
     * Asks the host activity's fragment of the same media type to reload from the view model's
     * storage value. Any other type reloads the image fragment. It returns quietly when the
     * fragment is detached.
     */
    private fun syncStorageSelection() {
        val activity = activity as AllTypeOfDataActivity? ?: return

        when (mediaType) {
            "audio" -> {
                activity.audioFragment?.reloadData(viewModel.getStorage().value!!)
            }

            "image" -> {
                activity.imageFragment?.reloadData(viewModel.getStorage().value!!)
            }

            "video" -> {
                activity.videoFragment?.reloadData(viewModel.getStorage().value!!)
            }

            "document" -> {
                activity.documentFragment?.reloadData(viewModel.getStorage().value!!)
            }

            else -> activity.imageFragment?.reloadData(viewModel.getStorage().value!!) // Default case
        }
    }

    /**
     * The recycler view and adapter are set up before the view model is observed, so observer
     * callbacks find the adapter already in place.
     */
    private fun setupViews() {
        setupRecyclerView()
        observeViewModel()
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.rvAllFiles)
        recyclerView?.addOnScrollListener(scrollStateListener)
    }

    /**
     * The list's earlier scroll listeners are removed first, so each call leaves one pair.
     */
    private fun addScrollListeners() {
        val recyclerView = view?.findViewById<RecyclerView>(ViewIds.rvAllFiles)
        recyclerView?.clearOnScrollListeners()
        recyclerView?.addOnScrollListener(ScrollListener())

        val stateRecyclerView = view?.findViewById<RecyclerView>(ViewIds.rvAllFiles)
        stateRecyclerView?.addOnScrollListener(scrollStateListener)
    }

    /**
     * Builds a VIEW intent on a FileProvider content URI with a read grant, then shows a chooser
     * so the user picks the image viewer. The result arrives at the activity with request code 12.
     */
    private fun openImage(path: String) {
        if (activity == null) {
            return
        }
        val intent = Intent("android.intent.action.VIEW")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(
                FileProvider.getUriForFile(
                    requireContext(),
                    "com.cyvelia.computerfilemanager.provider",
                    File(path)
                ), "image/*"
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity?.startActivityForResult(
                Intent.createChooser(intent, "Open with"), 12
            )
        }
    }

    /**
     * Forces a full rebind of the active adapter. An unknown type does nothing.
     */
    private fun notifyAdapter() {
        when (mediaType) {
            "audio" -> audioAdapter?.notifyDataSetChanged()
            "image" -> imageAdapter?.notifyDataSetChanged()
            "video" -> videoAdapter?.notifyDataSetChanged()
            "document" -> documentAdapter?.notifyDataSetChanged()
            else -> {}
        }
    }


    private fun requestPermission() {
        FileTransferUtils.requestSdcardAccess(activity)
    }


    /**
     * Hands the path to the opener for the active type. A document that FileOpener reports as not
     * opened shows a toast through the host, which must then be a FileManagerActivity.
     */
    private fun openFile(path: String) {
        when (mediaType) {
            "audio" -> {
                FileOpener.openAudio(requireActivity(), path)
            }

            "image" -> openImage(path)
            "video" -> {
                openVideo(requireActivity(), path)
            }

            "document" -> {
                if (!FileOpener.openDocument(requireActivity(), path)) {
                    (activity as FileManagerActivity).showToast(getString(R.string.could_not_open_file), true)
                }
            }
        }
    }

    private fun openVideo(context: Context, path: String) {
        // An empty path is ignored. Otherwise the file goes out as a content URI from FileProvider
        // with a read grant.
        if (path.isNotEmpty()) {
            val intent = Intent("android.intent.action.VIEW")
            intent.setDataAndType(FileProvider.getUriForFile(context, "com.cyvelia.computerfilemanager.provider", File(path)), "video/*")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivityForResult(intent, 12)
        }
    }

    /**
     * mediaType is lateinit and is only assigned when the argument is present. Create the fragment
     * through Factory.create, since any read before assignment throws
     * UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val type = it.getString("mediaType")
            if (type != null) {
                mediaType = type
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_media_sub, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProvider(this) scopes the view model to this fragment, so the selection state
        // is not shared with the sibling media fragments.
        viewModel = ViewModelProvider(this).get(MediaListViewModel::class.java)
        setupViews()
    }

    /**
     * Outside selection mode on legacy storage, when no tree URI is stored but an SD card path is,
     * SD card access is requested instead of starting selection. Every other case starts selection
     * with the item, and a click during selection mode toggles it.
     */
    override fun onItemSelected(position: Int, type: String?) {
        if (!viewModel.isSelectionOn.value!!) {
            addScrollListeners()
            if (isLegacyStorageVersion()){
                if (TextUtils.isEmpty(
                        AppPref.getInstance().sharedPreferences.getString("TREEURI", "")
                    )
                ) {
                    if (!TextUtils.isEmpty(
                            AppPref.getInstance().sharedPreferences
                                .getString("sdcardPath", "")
                        )
                    ) {
                        requestPermission()
                    } else {
                        handleItemClick(position)
                    }
                } else {
                    handleItemClick(position)
                }
            }else handleItemClick(position)
        } else {
            toggleSelection(position)
        }
    }

    /**
     * Pushes the full fileList, the selected set and the selection flag to the active adapter. It
     * returns without effect if the list or that adapter is missing.
     */
    fun updateAdapterSelection() {
        if (fileList == null) {
            return
        }
        when (mediaType) {
            "audio" -> {
                if (audioAdapter == null) {
                    return
                }
                audioAdapter!!.updateList(fileList!!, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)
            }

            "image" -> {
                if (imageAdapter == null) {
                    return
                }
                imageAdapter!!.updateMedia(fileList!!, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)
            }

            "video" -> {
                if (videoAdapter == null) {
                    return
                }
                videoAdapter!!.setData(fileList!!, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)
            }

            "document" -> {
                if (documentAdapter == null) {
                    return
                }
                documentAdapter!!.updateList(fileList!!, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)
            }
        }
    }


    /**
     * Called through the listener interface. Audio shows the search-not-found text, while the
     * other types show their not-available text.
     */
    override fun updateEmptyMessage() {
        val recyclerView = view?.findViewById<CustomRecyclerView>(ViewIds.rvAllFiles)

        when (mediaType) {
            "audio" -> recyclerView?.setEmptyData(
                getString(R.string.audio_search_not_found), false
            )

            "image" -> recyclerView?.setEmptyData(
                getString(R.string.image_not_available), false
            )

            "video" -> recyclerView?.setEmptyData(
                getString(R.string.videos_not_available), false
            )

            "document" -> recyclerView?.setEmptyData(
                getString(R.string.doc_not_available), false
            )
        }
    }

    /**
     * Resolves the tree DocumentFile that is passed down with each file. When the storage value is
     * 0 or there is no context, none is used. On legacy storage, the stored TREEURI is parsed, and
     * any failure leaves it null.
     */
    fun deleteSelectedFiles() {
        if (fileList.isNullOrEmpty()) {
            return
        }
        var documentFile: DocumentFile? = null
        if (viewModel.getStorage().value!! == 0 || context == null) {
            removeFiles(fileList, null)
            return
        }
        try {
            if (isLegacyStorageVersion()) {
                documentFile = DocumentFile.fromTreeUri(
                    requireContext(), Uri.parse(
                        AppPref.getInstance().sharedPreferences.getString("TREEURI", "")
                    )
                )
            }
        } catch (ignored: Exception) {
        }
        removeFiles(fileList, documentFile)
    }

    /**
     * Each selected entry's title is used as its path, and entries with a null title are skipped.
     * Only files that exist on disk go to refreshAfterMove, trigger a media-scan broadcast and are
     * counted as deleted.
     */
    private fun removeFiles(
        list: MutableList<MediaItem>?, documentFile: DocumentFile?
    ) {
        // The loop runs on the IO dispatcher. The deleted items leave the list, and the adapter,
        // view and sibling-fragment updates run, back on Main after the loop has finished.
        lifecycleScope.launch(Dispatchers.IO) {
            val iterator = viewModel.getSelectedFiles().value!!.iterator()
            val deleted = ArrayList<Album>()
            try {
                while (iterator.hasNext()) {
                    val file = iterator.next()
                    val filePath = file.title ?: continue
                    val fileToDelete = File(filePath)
                    if (fileToDelete.exists()) {
                        FileTransferUtils.refreshAfterMove(context, fileToDelete, null, documentFile)
                        context?.sendBroadcast(
                            Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileToDelete)
                            )
                        )
                        deleted.add(file)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                list?.removeAll(deleted)
                updateAdapterSelection()
                resetFileList()
                syncStorageSelection()
            }
        }
    }

    /**
     * Rebuilds the layout manager with the type's span count and rebinds every item, for example
     * after the host changes the list's contents.
     */
    fun reloadAdapter() {
        when (mediaType) {
            "audio" -> {
                setupLayoutManager(3, fileList)
                audioAdapter?.notifyDataSetChanged()
            }

            "image" -> {
                setupLayoutManager(3, fileList)
                imageAdapter?.notifyDataSetChanged()
            }

            "video" -> {
                setupLayoutManager(3, fileList)
                videoAdapter?.notifyDataSetChanged()
            }

            "document" -> {
                setupLayoutManager(4, fileList)
                documentAdapter?.notifyDataSetChanged()
            }
        }
    }


    /**
     * Must be called before the view is created for the adapter to exist, as setupRecyclerView
     * checks the list.
     */
    fun setFileList(fileList: ArrayList<MediaItem>?) {
        this.fileList = fileList
    }

    /**
     * Returns the same list instance, not a copy, so callers that mutate it change what this
     * fragment shows.
     */
    fun getItems(): ArrayList<MediaItem>? {
        return fileList
    }

    /**
     * Turns off item animations, stops any fling and empties the recycled view pool before a full
     * rebind, so that no pooled or animating view from the old data is reused.
     */
    override fun onDataRefresh() {
        view?.findViewById<RecyclerView>(ViewIds.rvAllFiles)?.itemAnimator = null
        view?.findViewById<RecyclerView>(ViewIds.rvAllFiles)?.stopScroll()
        view?.findViewById<RecyclerView>(ViewIds.rvAllFiles)?.recycledViewPool?.clear()
        notifyAdapter()
    }

    /**
     * Outside selection mode, the type argument is passed to openFile as the path to open. During
     * selection mode, the click only toggles the item.
     */
    override fun onItemClick(position: Int, type: String?) {
        if (!viewModel.isSelectionOn.value!!) {
            FileTransferUtils.setupActivity(activity)
            openFile(type!!)
        } else {
            toggleSelection(position)
        }
    }

    /**
     * Opens the item directly, whether or not selection mode is on.
     */
    override fun onItemOpen(position: Int, path: String?) {
        openFile(path!!)
    }

    /**
     * Stops scrolling and clears pooled views, then installs a new span lookup over the current
     * list before pushing data, so header positions match the updated items.
     */
    fun updateAdapterItems() {
        view?.findViewById<RecyclerView>(ViewIds.rvAllFiles)?.stopScroll()
        view?.findViewById<RecyclerView>(ViewIds.rvAllFiles)?.recycledViewPool?.clear()
        // Update the adapter with the current data and selection state
        fileList?.let {
            when (mediaType) {
                "audio" -> {
                    if (audioAdapter == null) return
                    setupLayoutManager(3, getItems())
                    audioAdapter!!.updateList(it, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)

                }

                "image" -> {
                    if (imageAdapter == null) return
                    setupLayoutManager(3, getItems())
                    imageAdapter!!.updateMedia(it, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)
                }

                "video" -> {
                    if (videoAdapter == null) return
                    setupLayoutManager(3, getItems())
                    videoAdapter!!.setData(it, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)
                }

                "document" -> {
                    if (documentAdapter == null) return
                    setupLayoutManager(4, getItems())
                    documentAdapter!!.updateList(it, viewModel.getSelectedFiles().value!!, viewModel.isSelectionOn.value!!)
                }
            }
        }
    }

    class ScrollListener : RecyclerView.OnScrollListener()
    /**
     * onHide and onShow are empty, so attaching this listener changes nothing visible while
     * scrolling.
     */
    class ScrollStateListener : HideOnScrollListener() {
        override fun onHide() {}
        override fun onShow() {}
    }

    /**
     * Keeps a reference to the list, not a copy, so removing items from it in place changes the
     * span sizes on the next layout pass.
     */
    class MediaSpanSizeLookup(
        private val list: ArrayList<MediaItem>,
        private val spanCount: Int
    ) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Date header rows take the full row width (spanCount spans) and every media item
            // takes one span. Positions past the end of the list also get the full width. For
            // example, with spanCount 3 and the list [DateTitleItem, image, image], the span sizes
            // are 3, 1 and 1, so each header starts its own row.
            return if (list.size > position && list[position] !is DateTitleItem) 1 else spanCount
        }
    }

    /**
     * Stores the media type in the fragment arguments, which the framework keeps across recreation
     * and which onCreate reads back. The types handled here are audio, image, video and document.
     */
    companion object Factory {
        fun create(mediaType: String): GalleryFragment {
            return GalleryFragment().apply {
                arguments = Bundle().apply {
                    putString("mediaType", mediaType)
                }
            }
        }
    }
}
