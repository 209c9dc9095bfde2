/*
 * Shows the device's media in four pager tabs (images, audio, videos, documents), filtered by a
 * storage spinner, and runs copy, cut, delete, details and share on the files selected in a shared
 * MediaListViewModel. init wires the parts in a fixed order: the view model first, then the
 * starting tab from the launch intent, the selection observer, the pager and its custom tabs, the
 * listeners and a selection reset. Each change to the selected-files list swaps the spinner for
 * the action bar and may lock paging inside the visible page's fragment. Copy and cut start a
 * transfer with request code 800. A successful result clears the selection and reloads the visible
 * tab with filterType, while request code 700 stores a returned tree URI that later transfers read
 * back.
 */
package com.cyvelia.computerfilemanager.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.CustomViewPager
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.TabLayoutHelper
import com.cyvelia.computerfilemanager.utils.dialogs.AdsHelper
import com.cyvelia.computerfilemanager.utils.dialogs.isLegacyStorageVersion
import com.cyvelia.computerfilemanager.utils.dialogs.shareAudio
import com.cyvelia.computerfilemanager.utils.dialogs.shareImages
import com.cyvelia.computerfilemanager.utils.dialogs.shareMultipleFiles
import com.cyvelia.computerfilemanager.utils.dialogs.shareVideos
import com.cyvelia.computerfilemanager.utils.dialogs.showDeleteFileDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showFileDetailsDialog
import com.google.android.material.tabs.TabLayout
import com.app.base.interfaces.ActivityCallback
import app.adapter.MediaPagerAdapter
import app.media.fragments.MediaFragment
import app.media.fragments.MediaListViewModel
import app.media.album.Album
import app.media2.getSdcardPath
import kotlinx.android.synthetic.main.activity_all_type_of_data.*
import java.io.File

class AllTypeOfDataActivity : FileManagerActivity(), ActivityCallback, View.OnClickListener {


    /**
     * Index of the highlighted top tab, from 0 for images to 3 for documents. setTabFromIntent
     * sets it before the pager and tabs are built, so their first styling starts on it. Each page
     * change updates it, and deleteSelected switches on it.
     */
    private var currentTab = 0
    /**
     * Holds 0 for internal, 1 for SD card or -1 for all. It is kept equal to the view model's
     * storage and passed to reloadData.
     */
    private var filterType = 0

    /**
     * The four page fragments, read from the pager adapter in setupViewPager and null before then.
     * Only this activity assigns them, but other classes can read them. They are the fragments
     * whose inner pager gets locked and that are refreshed or reloaded after a delete or a
     * transfer.
     */
    var imageFragment: MediaFragment? = null
        private set
    var audioFragment: MediaFragment? = null
        private set
    var videoFragment: MediaFragment? = null
        private set
    var documentFragment: MediaFragment? = null
        private set


    private lateinit var viewModel: MediaListViewModel

    /**
     * Returns the activity itself, since it implements ActivityCallback; onComplete is its empty
     * handler.
     */
    override val callback: ActivityCallback get() {
        return this
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_all_type_of_data
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        AdsHelper.initAds(this)
        AdsHelper.loadBannerAd(this, findViewById(R.id.rlAds))

        // The view model must exist before observeSelectedFiles, setupSpinnerListener and
        // resetSelectionUi run, since all three use it.
        viewModel = ViewModelProvider(this)[MediaListViewModel::class.java]


        viewModel.setStorage(0)
        // An empty SD card path gives the spinner the no-SD item list and hides its arrow;
        // otherwise it gets the full list, whose indices applyFilterType maps to storage values.
        if(getSdcardPath(this,AppPref.getInstance()).isEmpty()){
            spSelectedData.setItems(R.array.questions_no_sd)
            spSelectedData.showArrow = false
        }else{
            spSelectedData.setItems(R.array.questions)
        }

        // setTabFromIntent must come before setupViewPager and setupCustomTabs, because both style
        // the tabs from currentTab.
        setTabFromIntent()
        observeSelectedFiles()
        selectTabFromIntent()
        setupViewPager()
        setupCustomTabs(tlInternal)
        setClickListeners()
        setupSpinnerListener()
        resetSelectionUi()
    }


    private fun setupSpinnerListener() {
        // Only the new index is used, and applyFilterType turns it into a storage value.
        spSelectedData.setOnSpinnerItemSelectedListener<String> { _, _, newIndex, _ ->
            applyFilterType(newIndex)
        }
    }

    /**
     * The spinner index maps to a storage filter: 0 is internal, 1 is SD card, and any other index
     * is "all" (-1). The guard skips work when the same filter is picked again. Because
     * the view model's storage starts at 0, the first pick of index 0 changes nothing.
     */
    private fun applyFilterType(i: Int) {
        when (i) {
            0 -> {
                if (filterType != 0) {
                    viewModel.setStorage(0)
                    spSelectedData.setText(R.string.internal)
                    filterType = 0
                }
            }

            1 -> {
                if (filterType != 1) {
                    viewModel.setStorage(1)
                    spSelectedData.setText(R.string.sd_card_storage)
                    filterType = 1
                }
            }

            else -> {
                if (filterType != -1) {
                    viewModel.setStorage(-1)
                    spSelectedData.setText(R.string.all)
                    filterType = -1
                }
            }
        }
    }

    private fun setupViewPager() {

        // The TabLayout follows the pager's adapter, so its four tabs appear once the adapter
        // below is set. setupCustomTabs, called after this method, needs those tabs to exist.
        tlInternal.setupWithViewPager(mainView)
        val adapter = MediaPagerAdapter(supportFragmentManager, 4)
        mainView.adapter = adapter
        // With four pages and a limit of 3, every page stays alive next to the current one. This
        // keeps each fragment's view available to setPagingAndTabsEnabled.
        mainView.offscreenPageLimit = 3

        // Positions 0 to 3 are cast to MediaFragment in the same order used by the tab icons, the
        // share switch and the reload switch.
        imageFragment = adapter.getItem(0) as MediaFragment
        audioFragment = adapter.getItem(1) as MediaFragment
        videoFragment = adapter.getItem(2) as MediaFragment
        documentFragment = adapter.getItem(3) as MediaFragment


        mainView.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            // Each page switch closes the spinner popup, records the tab, restyles the tabs and
            // clears any selection, so a selection never carries over to another tab.
            override fun onPageSelected(position: Int) {
                spSelectedData?.dismiss()
                currentTab = position
                updateTabSelection(tlInternal, currentTab)
                resetSelectionUi()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        updateTabSelection(tlInternal, currentTab)
    }

    /**
     * First resets all four tabs to the unselected look (gray text, regular font, disabled icon),
     * then gives the tab at position the selected look. Any position above 2 gets the documents
     * icon. The method ends by selecting that tab, and the linked tab layout then moves the pager
     * to it.
     */
    private fun updateTabSelection(tabLayout: TabLayout?, position: Int) {
        if (tabLayout != null) {
            val inActiveImagesIcList = intArrayOf(
                R.drawable.ic_pictures_disable,
                R.drawable.ic_music_disable,
                R.drawable.ic_videos_disable,
                R.drawable.ic_documents_disable
            )

            // The bound 0..3 has to match the four tabs and the size of inActiveImagesIcList.
            for (i in 0..3) {
                val tab = tabLayout.getTabAt(i)
                tab?.customView?.findViewById<View>(R.id.llMain)?.setBackgroundResource(R.drawable.tab_un_selected_bg)
                tab?.customView?.findViewById<TextView>(R.id.tvTabName)?.setTextColor(
                    ContextCompat.getColor(this, R.color.gray)
                )
                tab?.customView?.findViewById<TextView>(R.id.tvTabName)?.typeface =
                    ResourcesCompat.getFont(this, R.font.regular)
                tab?.customView?.findViewById<ImageView>(R.id.ivTabImage)?.setImageDrawable(
                    ContextCompat.getDrawable(this, inActiveImagesIcList[i])
                )
            }
        }

        val tab = tabLayout?.getTabAt(position)
        val icon = tab?.customView?.findViewById<ImageView>(R.id.ivTabImage)
        val tabName = tab?.customView?.findViewById<TextView>(R.id.tvTabName)

        tabName?.visibility = View.VISIBLE
        tabName?.setTextColor(ContextCompat.getColor(this, R.color.black))
        tabName?.typeface = ResourcesCompat.getFont(this, R.font.semibold)

        when (position) {
            0 -> icon?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_pictures_enable
                )
            )

            1 -> icon?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_music_enable))
            2 -> icon?.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_videos_enable))
            else -> icon?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_documents_enable
                )
            )
        }
        icon?.isSelected = true
        tab!!.select()
    }

    /**
     * Inflates four tab views from one layout, each with its disabled icon and name. Only the view
     * at currentTab gets black text, its enabled icon and the semibold font. updateTabSelection
     * applies the same two looks later, so the two methods must stay in step.
     */
    private fun setupCustomTabs(tabLayout: TabLayout?) {
        if (tabLayout != null) {
            val tabOne =
                LayoutInflater.from(this).inflate(R.layout.custom_tab_view_for_media, null, false)
            val ivTabImageOne = tabOne.findViewById<AppCompatImageView>(R.id.ivTabImage)
            val tvTabNameOne = tabOne.findViewById<AppCompatTextView>(R.id.tvTabName)

            ivTabImageOne.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_pictures_disable
                )
            )
            tvTabNameOne.text = getString(R.string.images)

            if (currentTab == 0) {
                tvTabNameOne.setTextColor(ContextCompat.getColor(this, R.color.black))
                ivTabImageOne.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_pictures_enable
                    )
                )
                tvTabNameOne.typeface = ResourcesCompat.getFont(this, R.font.semibold)
            }

            // The views are inflated with no parent, and assigning customView is what attaches
            // each one to its tab.
            tabLayout.getTabAt(0)?.customView = tabOne

            // Tab Two
            val tabSecond =
                LayoutInflater.from(this).inflate(R.layout.custom_tab_view_for_media, null, false)
            val ivTabImageSecond = tabSecond.findViewById<AppCompatImageView>(R.id.ivTabImage)
            val tvTabNameSecond = tabSecond.findViewById<AppCompatTextView>(R.id.tvTabName)

            ivTabImageSecond.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_music_disable
                )
            )
            tvTabNameSecond.text = getString(R.string.audios)

            if (currentTab == 1) {
                tvTabNameSecond.setTextColor(ContextCompat.getColor(this, R.color.black))
                ivTabImageSecond.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_music_enable
                    )
                )
                tvTabNameSecond.typeface = ResourcesCompat.getFont(this, R.font.semibold)
            }

            tabLayout.getTabAt(1)?.customView = tabSecond


            // Tab Three
            val tabThird =
                LayoutInflater.from(this).inflate(R.layout.custom_tab_view_for_media, null, false)
            val ivTabImageThird = tabThird.findViewById<AppCompatImageView>(R.id.ivTabImage)
            val tvTabNameThird = tabThird.findViewById<AppCompatTextView>(R.id.tvTabName)

            ivTabImageThird.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_videos_disable
                )
            )
            tvTabNameThird.text = getString(R.string.videos)

            if (currentTab == 2) {
                tvTabNameThird.setTextColor(ContextCompat.getColor(this, R.color.black))
                ivTabImageThird.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_videos_enable
                    )
                )
                tvTabNameThird.typeface = ResourcesCompat.getFont(this, R.font.semibold)
            }

            tabLayout.getTabAt(2)?.customView = tabThird


            // Tab Four
            val tabForth =
                LayoutInflater.from(this).inflate(R.layout.custom_tab_view_for_media, null, false)
            val ivTabImageForth = tabForth.findViewById<AppCompatImageView>(R.id.ivTabImage)
            val tvTabNameForth = tabForth.findViewById<AppCompatTextView>(R.id.tvTabName)

            ivTabImageForth.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_documents_disable
                )
            )
            tvTabNameForth.text = getString(R.string.documents)

            if (currentTab == 3) {
                tvTabNameForth.setTextColor(ContextCompat.getColor(this, R.color.black))
                ivTabImageForth.setImageDrawable(
                    ContextCompat.getDrawable(this, R.drawable.ic_documents_enable)
                )
                tvTabNameForth.typeface = ResourcesCompat.getFont(this, R.font.semibold)
            }

            tabLayout.getTabAt(3)?.customView = tabForth
        }
    }

    /**
     * Maps the "INTENT_DATA" extra to a tab index. A missing or unknown value leaves currentTab at
     * 0.
     */
    private fun setTabFromIntent() {
        if (intent.hasExtra("INTENT_DATA")) {
            when (intent.getStringExtra("INTENT_DATA")) {
                "image" -> currentTab = 0
                "audio" -> currentTab = 1
                "video" -> currentTab = 2
                "document" -> currentTab = 3
                else -> {}
            }
        }
    }

    /**
     * Uses the same extra-to-index mapping as setTabFromIntent and asks the pager to move with a
     * smooth scroll.
     */
    private fun selectTabFromIntent() {
        val data = intent.getStringExtra("INTENT_DATA")
        when (data) {
            "image" -> mainView.setCurrentItem(0, true)
            "audio" -> mainView.setCurrentItem(1, true)
            "video" -> mainView.setCurrentItem(2, true)
            "document" -> mainView.setCurrentItem(3, true)
            else -> {}
        }
    }

    /**
     * Acts only on the fragment of the page now shown. It looks up that fragment's inner
     * CustomViewPager (viewPager2) and tabLayout and enables or disables both. The safe calls skip
     * a fragment whose view is not created. False is passed when exactly one file is selected, and
     * true when the selection is cleared.
     */
    private fun setPagingAndTabsEnabled(enabled: Boolean) {
        if (mainView.currentItem == 0 && imageFragment != null) {
            val pager = imageFragment?.view?.findViewById<CustomViewPager>(R.id.viewPager2)
            pager?.setPagingEnabled(enabled)
            TabLayoutHelper.setTabsEnabled(
                imageFragment?.view?.findViewById(R.id.tabLayout),
                enabled
            )
        }
        if (mainView.currentItem == 1 && audioFragment != null) {
            val pager = audioFragment?.view?.findViewById<CustomViewPager>(R.id.viewPager2)
            pager?.setPagingEnabled(enabled)
            TabLayoutHelper.setTabsEnabled(
                audioFragment?.view?.findViewById(R.id.tabLayout),
                enabled
            )
        }
        if (mainView.currentItem == 2 && videoFragment != null) {
            val pager = videoFragment?.view?.findViewById<CustomViewPager>(R.id.viewPager2)
            pager?.setPagingEnabled(enabled)
            TabLayoutHelper.setTabsEnabled(
                videoFragment?.view?.findViewById(R.id.tabLayout),
                enabled
            )
        }
        if (mainView.currentItem == 3 && documentFragment != null) {
            val pager = documentFragment?.view?.findViewById<CustomViewPager>(R.id.viewPager2)
            pager?.setPagingEnabled(enabled)
            TabLayoutHelper.setTabsEnabled(
                documentFragment?.view?.findViewById(R.id.tabLayout), enabled
            )
        }
    }

    private fun observeSelectedFiles() {
        // Every new value of the selected-files list recomputes the action bar. The observer is
        // tied to this activity's lifecycle.
        viewModel.getSelectedFiles().observe(this) {
            updateFunctionViewVisibility()
        }
    }

    private fun setClickListeners() {
        rlLoadingMain?.setOnClickListener(this)
        ivBack?.setOnClickListener(this)
        ivCopyNew?.setOnClickListener(this)
        ivCutNew?.setOnClickListener(this)
        ivDeleteNew?.setOnClickListener(this)
        ivDetails?.setOnClickListener(this)
        tvShare?.setOnClickListener(this)
        ivShare?.setOnClickListener(this)
        tvDetails?.setOnClickListener(this)
        tvDelete?.setOnClickListener(this)
        tvCut?.setOnClickListener(this)
        tvCopy?.setOnClickListener(this)
    }

    /**
     * Does the same as the last two steps of resetSelectionUi, but leaves the view model's
     * selection and the inner paging unchanged.
     */
    fun hideFunctionView() {
        clFunctionView.visibility = View.INVISIBLE
        spSelectedData.visibility = View.VISIBLE
    }

    /**
     * type is the copy (true) or cut (false) flag from onClick. Transfers run through
     * startMoveSelection with request code 800, which onActivityResult checks. The path through
     * launchPickerForPath is taken only when an SD card path is stored and isLegacyStorageVersion
     * holds; that path passes the stored "TREEURI".
     */
    private fun launchTreePicker(type: Boolean) {
        val sdcardPath = AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
        if (!TextUtils.isEmpty(sdcardPath)) {
            val url = AppPref.getInstance().sharedPreferences.getString("TREEURI", "")
            if (isLegacyStorageVersion()) {
                launchPickerForPath(url!!, type)
            } else {
                FileTransferUtils.startMoveSelection(
                    this, FileTransferUtils.toFileList(
                        viewModel.getSelectedFiles()
                            .value
                    ), 800, type
                )
            }
        } else {
            FileTransferUtils.startMoveSelection(
                this, FileTransferUtils.toFileList(
                    viewModel.getSelectedFiles()
                        .value
                ), 800, type
            )
        }
    }

    /**
     * A non-empty tree URI starts the transfer. An empty one asks for SD card access instead. The
     * URI itself is written in the 700 branch of onActivityResult.
     */
    private fun launchPickerForPath(value: String, type: Boolean) {
        if (!value.equals("", ignoreCase = true)) {
            FileTransferUtils.startMoveSelection(
                this, FileTransferUtils.toFileList(
                    viewModel.getSelectedFiles()
                        .value
                ), 800, type
            )
        } else {
            requestTreeAccess()
        }
    }

    private fun requestTreeAccess() {
        FileTransferUtils.requestSdcardAccess(this)
    }

    private fun performActionIfSelected(value: String?, type: Boolean) {
        // Needs selection mode on and a non-null isSelectionOn value; with selection mode off,
        // only a toast is shown.
        if (viewModel.isSelectionOn.value!!) {
            if (TextUtils.isEmpty(value)) launchTreePicker(type)
            else launchTreePicker(type)
        } else {
            showToast(getString(R.string.start_selection_msg), true)
        }
    }

    /**
     * Takes a View visibility constant, such as View.VISIBLE or View.GONE, for the loading
     * overlay.
     */
    fun setLoadingVisibility(visibility: Int) {
        rlLoadingMain.visibility = visibility
    }

    /**
     * Clears the view model's selection through reset(true), unlocks the inner paging of the
     * current page, and shows the spinner in place of the action bar. It runs on each page change,
     * after a share, after a successful transfer, and on a back press while the bar is shown.
     */
    fun resetSelectionUi() {
        viewModel.reset(true)
        setPagingAndTabsEnabled(true)
        clFunctionView.visibility = View.INVISIBLE
        spSelectedData.visibility = View.VISIBLE
    }

    /**
     * An empty list brings back the spinner and unlocks paging. A non-empty list shows the action
     * bar and closes the spinner popup. With exactly one file, paging is locked and Details is
     * shown. For example, selecting one file shows Details, and selecting a second hides it. The
     * list value must be non-null here.
     */
    fun updateFunctionViewVisibility() {
        if (viewModel.getSelectedFiles().value!!.isEmpty()) {
            setPagingAndTabsEnabled(true)
            clFunctionView.visibility = View.INVISIBLE
            spSelectedData.visibility = View.VISIBLE
        } else {
            spSelectedData.visibility = View.INVISIBLE
            clFunctionView.visibility = View.VISIBLE
            spSelectedData?.dismiss()
            if (viewModel.getSelectedFiles().value!!.size == 1) {
                setPagingAndTabsEnabled(false)
                ivDetails.visibility = View.VISIBLE
                tvDetails.visibility = View.VISIBLE
            } else {
                ivDetails.visibility = View.GONE
                tvDetails.visibility = View.GONE
            }
        }
    }

    /**
     * Reads the stored SD card path and passes it on with the copy or cut flag.
     */
    private fun checkSdCardAndProceed(value: Boolean) {
        val sdcardPath = AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
        performActionIfSelected(sdcardPath, value)
    }

    private fun shareSelectedFiles() {
        try {
            val items = viewModel.getSelectedFiles().value
            if (items == null || items.isEmpty()) return

            // Each item's title is used as a file path, the same way showDetailsDialog builds a
            // File from it.
            val files = ArrayList(items.map { it.title })
            val revFile = files[0]
            if (revFile != null) {
                // The share helper is chosen by the visible page: images, audio, videos, and
                // several files for documents. A null or empty selection returns before the reset.
                when (mainView.currentItem) {
                    0 -> shareImages(this@AllTypeOfDataActivity, files)
                    1 -> shareAudio(this@AllTypeOfDataActivity, files)
                    2 -> shareVideos(this@AllTypeOfDataActivity, files)
                    3 -> shareMultipleFiles(this@AllTypeOfDataActivity, files)
                }
            }
            resetSelectionUi()
        } catch (e: Exception) {
        }
    }

    /**
     * Switches on currentTab and needs both the fragment and selection mode. The first callback
     * passed to the dialog refreshes that fragment and unlocks paging. The second callback does
     * nothing.
     */
    private fun deleteSelected() {
        when (currentTab) {
            0 -> if (imageFragment != null) {
                if (viewModel.isSelectionOn.value!!) {
                    showDeleteFileDialog(
                        this,
                        getString(R.string.image_delete),
                        getString(R.string.remove_image_multiple),
                        { imageFragment!!.refresh();setPagingAndTabsEnabled(true) }, {})
                } else {
                    showToast(getString(R.string.start_selection_msg), true)
                }
            }

            1 -> if (audioFragment != null) {
                if (viewModel.isSelectionOn.value!!) {
                    showDeleteFileDialog(
                        this,
                        getString(R.string.audio_delete),
                        getString(R.string.remove_audio_multiple),
                        { audioFragment!!.refresh(); setPagingAndTabsEnabled(true) }, {})
                } else {
                    showToast(getString(R.string.start_selection_msg), true)
                }
            }

            2 -> if (videoFragment != null) {
                if (viewModel.isSelectionOn.value!!) {
                    showDeleteFileDialog(
                        this,
                        getString(R.string.video_delete),
                        getString(R.string.remove_video_multiple),
                        { videoFragment!!.refresh();setPagingAndTabsEnabled(true) }, {})
                } else {
                    showToast(getString(R.string.start_selection_msg), true)
                }
            }

            3 -> if (documentFragment != null) {
                if (viewModel.isSelectionOn.value!!) {
                    showDeleteFileDialog(
                        this,
                        getString(R.string.doc_delete),
                        getString(R.string.remove_document_multiple),
                        { documentFragment!!.refresh();setPagingAndTabsEnabled(true) }, {})
                } else {
                    showToast(getString(R.string.start_selection_msg), true)
                }
            }
        }
    }

    private fun showDetailsDialog() {
        // Uses the first selected item's title as the path. The details buttons are shown only
        // when exactly one file is selected.
        val revFile = viewModel.getSelectedFiles().value?.get(0)?.title
        showFileDetailsDialog(
            File(revFile)
        ) { }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The started-for-result flag is cleared on every result, before the request code is
        // checked.
        FileManagerActivity.setStartedForResult(false)
        if (requestCode == 800 && resultCode == Activity.RESULT_OK) {
            resetSelectionUi()
            // The page to reload is taken from the tab layout's selected position, and the current
            // storage filter is passed along.
            when (tlInternal
                .selectedTabPosition) {
                0 -> imageFragment?.reloadData(filterType)
                1 -> audioFragment?.reloadData(filterType)
                2 -> videoFragment?.reloadData(filterType)
                3 -> documentFragment?.reloadData(filterType)
                else -> {}
            }
        } else if (requestCode == 700) {
            val treeUri = intent?.data
            if (treeUri != null) {
                // Stored as "TREEURI", which launchTreePicker reads on later transfers.
                AppPref.getInstance().setValue("TREEURI", treeUri.toString())
            }
        }
    }

    override fun onBackPressed() {
        // While the action bar is shown, the first back press only clears the selection. A second
        // press leaves the screen and shows an interstitial ad.
        if (clFunctionView.visibility == View.VISIBLE) {
            resetSelectionUi()
        } else {
            super.onBackPressed()
            AdsHelper.showInterstitialAd(this)
        }

    }

    override fun onComplete() {
    }

    override fun onClick(v: View?) {
        // Every click closes the spinner popup first. A click on rlLoadingMain matches no branch
        // below, so it does nothing more than that.
        spSelectedData?.dismiss()
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
            // The icon and text versions of each action share one branch. Copy passes true and cut
            // passes false.
            R.id.ivCopyNew, R.id.tvCopy -> checkSdCardAndProceed(true)
            R.id.ivCutNew, R.id.tvCut -> checkSdCardAndProceed(false)
            R.id.ivDeleteNew, R.id.tvDelete -> deleteSelected()
            R.id.ivDetails, R.id.tvDetails -> showDetailsDialog()
            R.id.ivShare, R.id.tvShare -> shareSelectedFiles()
        }
    }
}
