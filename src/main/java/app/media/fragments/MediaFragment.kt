/*
 * Shows one kind of media (audio, image, video or document) as a tabbed pager with one tab and one
 * page per album. The kind comes from the "mediaType" argument that newInstance stores and
 * onCreate reads. After the view exists, initViews registers observers. Each storage position from
 * the view model calls reloadData, which asks the view model to load that kind; the matching list
 * LiveData then reaches updateList. updateList swaps in the new album list, sorts it off the main
 * thread and rebuilds the pager and tabs in setupViewPager. The host activity must be an
 * AllTypeOfDataActivity, because several methods cast to it.
 */
package app.media.fragments

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.AllTypeOfDataActivity
import com.cyvelia.computerfilemanager.utils.CustomViewPager
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.dialogs.getLocationComparator
import com.cyvelia.computerfilemanager.utils.dialogs.inflateView
import com.google.android.material.tabs.TabLayout
import com.skydoves.powerspinner.PowerSpinnerView
import app.ViewIds
import app.adapter.FolderPagerAdapter
import app.media.album.Album
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaFragment : Fragment() {
    /**
     * Scoped to this fragment through ViewModelProvider(this) and assigned in onViewCreated, so
     * nothing may touch it before the view is created.
     */
    lateinit var viewModel: MediaListViewModel
    /**
     * Assigned in onCreate only when the arguments hold a "mediaType" string; otherwise the first
     * read throws UninitializedPropertyAccessException. Only "audio", "image", "video" and
     * "document" are matched; any other value registers no observer and loads nothing.
     */
    lateinit var mediaType: String
    /**
     * Index of the tab that setupViewPager selects when it rebuilds the tabs; it can only be
     * changed inside this class.
     */
    var selectedTabIndex = 0
        private set
    /**
     * Current albums, indexed the same as pager pages and tabs. updateList points it at the list
     * the view model delivered instead of copying it.
     */
    var folders: ArrayList<Album> = ArrayList()
        private set
    /**
     * Rebuilt on every setupViewPager call and null before the first one.
     */
    private var pagerAdapter: FolderPagerAdapter? = null


    /**
     * Registers one observer, for the list that matches mediaType. It is tied to
     * viewLifecycleOwner, so it stops when the view is destroyed. Every route ends in updateList
     * with that kind's empty-state message.
     */
    private fun setupMediaTypeObservers() {
        when (mediaType) {
            "audio" -> {
                viewModel.getAudios().observe(viewLifecycleOwner) { allAudio: ArrayList<Album> ->
                    onAudioListChanged(
                        allAudio
                    )
                }
            }
            "image" -> viewModel.getImages().observe(viewLifecycleOwner) { allImages ->
                onImageListChanged(
                    allImages
                )
            }
            "video" -> {
                viewModel.getVideos().observe(viewLifecycleOwner) { albums -> onVideoListChanged(albums) }
            }
            "document" -> {
                viewModel.getDocuments().observe(
                    viewLifecycleOwner
                ) { albums ->
                    onDocumentListChanged(
                        albums
                    )
                }
            }
        }
    }

    /**
     * The four list handlers differ only in the message shown when there is nothing to display.
     */
    private fun onImageListChanged(albums: ArrayList<Album>) {
        updateList(albums, getString(R.string.image_not_available))
    }

    private fun onAudioListChanged(albums: ArrayList<Album>) {
        updateList(albums, getString(R.string.audio_not_available))
    }

    private fun onVideoListChanged(albums: ArrayList<Album>) {
        updateList(albums, getString(R.string.videos_not_available))
    }

    private fun onDocumentListChanged(albums: ArrayList<Album>) {
        updateList(albums, getString(R.string.doc_not_available))
    }

    /**
     * Shows the loading state at once. Each storage position the view model emits then reloads the
     * data for that position.
     */
    private fun observeSelectedPosition() {
        showLoading(true, getString(R.string.please_wait))
        viewModel.getStorage().observe(viewLifecycleOwner) { selectedPosition ->
            onSelectedPositionChanged(
                selectedPosition
            )
        }
    }

    private fun onSelectedPositionChanged(selectedPosition: Int) {
        reloadData(selectedPosition)
    }

    /**
     * Empties the previous list before folders is pointed at newList. It then notifies the pager
     * that is already built and lets setDirectoryAdapter choose between the empty state and a
     * sorted rebuild.
     */
    private fun updateList(newList: ArrayList<Album>, errorMessage: String) {
        folders.clear()
        folders = newList
        val viewPager = view?.findViewById<CustomViewPager>(ViewIds.viewPager2)
        viewPager?.adapter?.notifyDataSetChanged()
        setDirectoryAdapter(errorMessage)
    }


    private fun setDirectoryAdapter(errorMessage: String) {
        // Counts as empty when there are no albums or the first album's images are null or empty.
        // For example, three albums whose first has no images take this path: they show the
        // message without a spinner, skip the sort and still build the pager over the unsorted
        // list.
        if (folders.isEmpty() || folders[0].images.isNullOrEmpty()) {
            showLoading(false, errorMessage)
            setupViewPager()
            return
        }
        // The first album stays at index 0 and only the rest are sorted, in place through the
        // subList view, on a background thread that ends with the view. Sort failures are only
        // logged, so the pager is still built on the main thread with whatever order the list has,
        // unless a newer list has replaced it meanwhile (that list builds its own pager).
        val list = folders
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            try {
                Collections.sort(
                    list.subList(
                        1, list.size
                    ), getLocationComparator()
                )
            } catch (e: java.lang.NumberFormatException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(Dispatchers.Main) {
                if (list !== folders) return@withContext
                hideLoader()
                setupViewPager()
            }
        }
    }


    /**
     * Always makes the empty-view container visible and writes the message into its title.
     * isLoading only toggles the progress bar and the activity's own loading indicator, so
     * showLoading(false, msg) is the plain empty state.
     */
    private fun showLoading(isLoading: Boolean, message: String) {
        requireView().findViewById<LinearLayout>(ViewIds.llEmptyViewMain).visibility =
            View.VISIBLE
        if (isLoading) {
            requireView().findViewById<ProgressBar>(ViewIds.pbLoader).visibility = View.VISIBLE
            (activity as AllTypeOfDataActivity).setLoadingVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<ProgressBar>(ViewIds.pbLoader).visibility = View.GONE
            (activity as AllTypeOfDataActivity).setLoadingVisibility(View.GONE)

        }
        requireView().findViewById<AppCompatTextView>(ViewIds.tvEmptyTitle).text = message
    }

    /**
     * Hides the whole empty-view container, which also hides the progress bar inside it, and turns
     * off the activity's loading indicator.
     */
    private fun hideLoader() {
        requireView().findViewById<LinearLayout>(ViewIds.llEmptyViewMain).visibility = View.GONE
        (activity as AllTypeOfDataActivity).setLoadingVisibility(View.GONE)


    }

    // Consumes clicks on the empty view; no action is taken.
    private fun onEmptyViewClick(view: View) {
    }

    private fun loadSdcardPath() {
        val sharedPreferences = AppPref.getInstance().sharedPreferences
        sharedPreferences.getString("sdcardPath", "")!!
    }

    /**
     * Builds a fresh adapter over the current folders list on every call, then rebuilds the tab
     * views and listeners against it.
     */
    private fun setupViewPager() {
        val context: Context = requireContext()
        val tabLayout = requireView().findViewById<TabLayout>(ViewIds.tabLayout)
        val viewPager = requireView().findViewById<CustomViewPager>(ViewIds.viewPager2)

        // Create and set adapter
        pagerAdapter = FolderPagerAdapter(
            context,
            childFragmentManager,
            requireActivity().lifecycle,
            folders,
            mediaType
        )
        viewPager.adapter = pagerAdapter

        // Adjust TabLayout height based on media type
        if (mediaType == "image" || mediaType == "video") {
        } else {
            val layoutParams = tabLayout.layoutParams
            layoutParams.height = resources.getDimensionPixelSize(com.module.R.dimen.tab_size_non_media)
            tabLayout.layoutParams = layoutParams
        }

        // Listeners of an earlier setup are dropped. This makes one tab per pager page, so tab i
        // below pairs with folders[i].
        tabLayout.clearOnTabSelectedListeners()
        viewPager.clearOnPageChangeListeners()
        tabLayout.setupWithViewPager(viewPager)

        // Populate TabLayout with custom folder names and thumbnails
        if (folders.isNotEmpty()) {
            // Fills the i-th tab for each album, using a thumbnail layout for image and video and
            // a text-only layout for other kinds.
            for (i in folders.indices) {
                val folder = folders[i]
                val tab = tabLayout.getTabAt(i)
                if (mediaType == "image" || mediaType == "video") {
                    val customTabView: View = LayoutInflater.from(context).inflate(
                        R.layout.custom_tab_view_media_directory, null,
                        false
                    )
                    val ivGalleryPlaceholder = customTabView.findViewById<AppCompatImageView>(
                        ViewIds.ivGalleryPlaceholder
                    )
                    ivGalleryPlaceholder.setPadding(0, 0, 0, 0)
                    // Load image using Glide
                    if (folder.folder != null) {
                        if (folder.path?.contains("All") == true) {

                            Glide.with(requireContext()).load(R.drawable.ic_all_image_place_holder)
                                .into(ivGalleryPlaceholder)

                        } else {
                            Glide.with(requireContext()).load(folder.folder)
                                .into(ivGalleryPlaceholder)

                        }
                    }

                    val tvFolderName = customTabView.findViewById<AppCompatTextView>(
                        ViewIds.tvImageName
                    )
                    tvFolderName.text = folders[i].path
                    // The first tab starts in the larger semibold style that onTabSelected
                    // applies, whichever tab ends up selected.
                    if (i == 0) {
                        tvFolderName.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
                                com.module.R.dimen.extraMediumSize
                            )
                        )
                        tvFolderName.typeface =
                            ResourcesCompat.getFont(requireContext(), com.module.R.font.semibold)
                    }
                    tab?.customView = customTabView
                    // Selecting the tab here fires onTabSelected only if that listener is
                    // attached, and listeners are added further down, after this loop.
                    if (i == selectedTabIndex) {
                        if (tab != null) tab.select()
                    }
                } else {
                    // Non-media tabs label the album through tvDirectory, the id that the
                    // selection listeners look up for these kinds.
                    val customTabView: View = LayoutInflater.from(context).inflate(
                        R.layout.custom_tab_view_non_media_directory, null,
                        false
                    )
                    val tvFolderName = customTabView.findViewById<AppCompatTextView>(
                        ViewIds.tvDirectory
                    )
                    tvFolderName.text = folders[i].path
                    tab?.customView = customTabView
                    if (i == 0) {
                        tvFolderName.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
                                com.module.R.dimen.extraMediumSize
                            )
                        )
                        tvFolderName.typeface =
                            ResourcesCompat.getFont(requireContext(), com.module.R.font.semibold)
                    }
                    if (i == selectedTabIndex) {
                        if (tab != null) tab.select()
                    }
                }
            }
        }

        // Set listeners for TabLayout and ViewPager
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // Applies only to tabs that have a custom view. It enlarges the label and makes it
            // semibold, switches the view model into editing mode and asks the current page
            // fragment to reload its adapter.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab!=null && tab.customView!=null)
                {
                    // The id chosen here must match the layout inflated for the same kind in the
                    // loop above: tvImageName for image and video, tvDirectory otherwise.
                    val tvFolderName = if (mediaType == "image" || mediaType == "video") {
                        tab.customView!!
                            .findViewById(R.id.tvImageName) as TextView
                    } else {
                        tab.customView!!
                            .findViewById(R.id.tvDirectory) as TextView
                    }
                    tvFolderName.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
                            com.module.R.dimen.extraMediumSize
                        )
                    )
                    tvFolderName.typeface = ResourcesCompat.getFont(requireContext(), com.module.R.font.semibold)
                    viewModel.setEditing(true)

                    val currentFragment = currentMediaFragment
                    currentFragment?.reloadAdapter()
                }


            }

            // Returns the label of the tab that lost selection to mediumSize and the regular font,
            // undoing onTabSelected.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab!=null && tab.customView!=null)
                {
                    val tvFolderName = if (mediaType == "image" || mediaType=="video") {
                        tab.customView!!
                            .findViewById(R.id.tvImageName) as TextView
                    } else {
                        tab.customView!!.findViewById(R.id.tvDirectory) as TextView
                    }
                    tvFolderName.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
                            com.module.R.dimen.mediumSize
                        )
                    )
                    tvFolderName.typeface = ResourcesCompat.getFont(requireContext(), com.module.R.font.regular)

                }

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Closes the activity's spinner popup when it is present. It then runs selectTab with
            // selectedTabIndex to reset the albums' checked flags and refreshes the selection of
            // the current page fragment.
            override fun onPageSelected(position: Int) {
                val activity = this@MediaFragment.activity as AllTypeOfDataActivity?
                if (activity != null) {
                    val simpleSpinnerButton =
                        activity.findViewById<PowerSpinnerView>(ViewIds.spSelectedData)
                    if (simpleSpinnerButton != null) {
                        simpleSpinnerButton.dismiss()
                    }
                }
                selectTab(selectedTabIndex)
                currentMediaFragment?.updateAdapterSelection()

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })


        (activity as AllTypeOfDataActivity).hideFunctionView()
    }

    private val currentMediaFragment: GalleryFragment?
        get() {
            return null
        }

    /**
     * A positive position selects that tab, scrolls the tab strip to it, moves the pager there and
     * resets selectedTabIndex to 0. Position 0 skips these UI moves but still updates the flags.
     * For example, position 2 with five albums shows page 2 and leaves only folders[2] checked.
     * Position 7 with five albums returns before any flag changes.
     */
    fun selectTab(position: Int) {
        if (position > 0) {
            selectedTabIndex = 0
            val tabLayout = requireView().findViewById<TabLayout>(ViewIds.tabLayout)
            val tabAt = tabLayout.getTabAt(position)
            tabAt?.select()
            tabLayout.setScrollPosition(position, 0f, true)
            val viewPager = requireView().findViewById<CustomViewPager>(ViewIds.viewPager2)
            viewPager.currentItem = position
        }
        if (position < 0 || folders.size <= position) {
            return
        }
        FileTransferUtils.setupActivity(
            activity
        )
        // Unchecks every album so that exactly one is checked afterwards; a null element would
        // throw here.
        val folderIterator: Iterator<Album?> = folders.iterator()
        while (folderIterator.hasNext()) {
            folderIterator.next()!!.setChecked(false)
        }
        folders[position].setChecked(true)
    }

    /**
     * Shows the loading state, then asks the fragment on the visible page to delete its selected
     * files. The view, the adapter and the current item must exist, and that page fragment must be
     * a GalleryFragment, or the !! or the cast throws.
     */
    fun refresh() {
        // Update the UI to show a loading indicator
        showLoading(true, getString(R.string.please_wait))

        // Retrieve the current viewPager and delete the files selected on its page
        val viewPager = view?.findViewById<CustomViewPager>(ViewIds.viewPager2)
        val currentFragment = pagerAdapter?.getItem(viewPager?.currentItem!!) as GalleryFragment
        currentFragment.deleteSelectedFiles()
    }

    /**
     * Does nothing while the fragment is detached. Otherwise it clears the selection flag shared
     * through the view model's companion and empties the adapter's fragment map. The new list
     * arrives later through the observer that setupMediaTypeObservers registered.
     */
    fun reloadData(position: Int) {
        if (context == null) return
        MediaListViewModel.sharedSelectionOn.value = false
        pagerAdapter?.getFragmentMap()?.clear()
        // Show a loading indicator while the data is being reloaded

         showLoading(true, getString(R.string.please_wait))


        // Reload data based on media type (audios, images, videos or documents)
        when (mediaType) {
            "audio" -> {
                viewModel.loadAudios(requireContext(), position)
            }
            "image" -> {
                viewModel.loadImages(requireContext(), position)
            }
            "video" -> {
                viewModel.loadVideos(requireContext(), position)
            }
            "document" -> {
                viewModel.loadDocuments(requireContext(), position)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing "mediaType" key leave mediaType unassigned.
        arguments?.let {
            it.getString("mediaType")?.let { type -> mediaType = type }
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflates through the shared inflateView helper with the activity, instead of with the
        // given inflater.
        return inflateView(requireActivity(), R.layout.fragment_all_media, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize ViewModel
        viewModel = ViewModelProvider(this)[MediaListViewModel::class.java]

        initViews()

    }

    /**
     * Runs after the view exists, since showLoading, which observeSelectedPosition calls, looks up
     * views through requireView.
     */
    fun initViews() {
        // Set up empty view click listener
        val emptyView = requireView().findViewById<LinearLayout>(ViewIds.llEmptyViewMain)
        emptyView?.setOnClickListener(::onEmptyViewClick)
        // Setup various components
        setupMediaTypeObservers()
        observeSelectedPosition()
        loadSdcardPath()
    }

    companion object Factory {
        /**
         * Stores the media kind under the same "mediaType" key that onCreate reads back, so this
         * is the route that gives mediaType a value.
         */
        fun newInstance(mediaType: String): MediaFragment {
            val fragment = MediaFragment()
            val args = Bundle()
            args.putString("mediaType", mediaType)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
