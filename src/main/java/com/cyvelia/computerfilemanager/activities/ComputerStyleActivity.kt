/*
 * Drives a desktop-style file browser with up to three side-by-side tabs. Each tab is a
 * FileCategoryItem in tabList, and GridAdapter draws it. The sidebar entries replace the active
 * tab's item with a storage root, a public folder or a media category. The adapter's callbacks
 * (open, go up, select, close tab) rewrite tabList entries and push them back with setMediaList.
 * AppConfig.selectedTab picks the tab that every toolbar action works on. Copy, cut, delete,
 * share, rename and details take files from that tab's picker adapter into copyList. Paste, new
 * folder and delete run on an IO coroutine and then switch to Main to hide rlLoader and reset the
 * toolbar, while SD card files on legacy storage go through a DocumentFile tree and
 * FileTransferUtils.
 */
package com.cyvelia.computerfilemanager.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.FileOpener
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.StorageInfo
import com.cyvelia.computerfilemanager.utils.dialogs.AdsHelper
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.formatFileSize
import com.cyvelia.computerfilemanager.utils.dialogs.getAvailableSpace
import com.cyvelia.computerfilemanager.utils.dialogs.getTotalSpace
import com.cyvelia.computerfilemanager.utils.dialogs.hideKeyboard
import com.cyvelia.computerfilemanager.utils.dialogs.isLegacyStorageVersion
import com.cyvelia.computerfilemanager.utils.dialogs.resolveDocumentFile
import com.cyvelia.computerfilemanager.utils.dialogs.roundToStorageBucket
import com.cyvelia.computerfilemanager.utils.dialogs.showDeleteFileDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showDeleteFileDialogWithIcon
import com.cyvelia.computerfilemanager.utils.dialogs.showFileDetailsDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showPermissionDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showRenameFileDialog
import com.cyvelia.computerfilemanager.utils.dialogs.FileUtils
import app.adapter.FilePickerAdapter
import app.adapter.GridAdapter
import com.app.base.interfaces.ActivityCallback
import com.app.base.interfaces.OnNameInputListener
import app.model.FileCategoryItem
import app.model.FileItem
import app.media2.FileTypeChecker
import app.media2.getSdcardPath
import kotlinx.android.synthetic.main.activity_computer_style.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream

class ComputerStyleActivity : FileManagerActivity(), ActivityCallback, View.OnClickListener {

    /**
     * One entry per visible tab, and a tab's position equals its index here. Callbacks replace
     * entries in place rather than mutating them, except pasteFiles, which renames an entry's
     * category.
     */
    internal var tabList = ArrayList<FileCategoryItem>()
    /**
     * Created in setupAdapter during onCreate. Many actions dereference it with !!, so they rely
     * on that having run.
     */
    internal var gridAdapter: GridAdapter? = null
    /**
     * Flat list of regular files built for sharing only. collectFiles expands any folders in the
     * selection into their files.
     */
    private val selectedFiles = ArrayList<File>()
    /**
     * Files taken from the active tab's selection for copy, cut or delete. While it is non-empty,
     * setFunctionViewVisible keeps the toolbar shown even when asked to hide it, so a pending
     * paste survives navigation.
     */
    internal val copyList = ArrayList<File>()
    /**
     * Only onDriveSelected writes this. It then becomes the active tab's file.
     */
    private var currentDir: File = Environment.getExternalStorageDirectory()

    /**
     * Backs paste, new-folder-then-paste and delete. onDestroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Stays empty when there is no SD card. Every SD test checks isNotEmpty before using contains,
     * so a missing card never matches a path.
     */
    internal var sdCardPath = ""
    /**
     * Holds the path of the first folder a directory paste created, and isCopyPathSet records that
     * it has been set. copyDirectory skips any child equal to it, so pasting a folder into its own
     * subtree does not walk into the fresh copy.
     */
    var copyPath = ""
    /**
     * Destination folder for pasteFiles. onPasteClick sets it to the active tab, and
     * onCreateFolderClick sets it to the folder it just made.
     */
    var pastePath = ""
    /**
     * Label text of the highlighted sidebar entry. It is stored as the name of new tab items and
     * compared with the sidebar labels to choose a highlight.
     */
    var desktopType = ""
        private set
    /**
     * Column count for rvTab's grid, so each tab gets one column. addTab and onTabRemoved keep it
     * in step with tabList.size.
     */
    var tabCount = 1
    var isCopyPathSet = false
    var openedFilePath = ""
    /**
     * True turns the next paste into a move. The cut button sets it, and showCopyPasteMenu,
     * clearSelection and the end of pasteFiles reset it.
     */
    internal var isCut = false
    /**
     * Non-null only while the sort menu is showing. showSortPopup uses that to toggle the menu.
     */
    private var popupWindow: PopupWindow? = null
    private var sortMode = SortMode.NAME

    /**
     * Int codes for the four sort radio buttons in layout_menu. The current code is passed to the
     * adapter through setSortMode.
     */
    private object SortMode {
        const val NAME = 0
        const val NAME_DESC = 1
        const val FIRST_MODIFIED = 2
        const val LAST_MODIFIED = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * The IO jobs are cancelled before the activity is torn down.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * AppConfig is shared global state, so each new activity resets the hidden-files flag and the
     * active tab before it builds its first tab.
     */
    private fun init() {
        AppConfig.showHiddenFiles = false
        // AppConfig.selectedTab is the index of the active tab in tabList. Zero makes the first
        // tab active.
        AppConfig.selectedTab = 0
        sdCardPath = getSdcardPath(this, AppPref.getInstance())
        setupAds()
        setupClickListeners()
        openEditSearch()
        setupAdapter()
    }

    private fun setupAds() {
        AdsHelper.loadInterstitialAd(this)
        AdsHelper.loadBannerAd(this, rlAds)
    }

    /**
     * Starts with one My PC tab at the external storage root, marked as root. The anonymous
     * GridAdapter subclass holds all navigation logic through its callbacks.
     */
    private fun setupAdapter() {
        desktopType = tvDesktopMyPC.text.toString()
        setDesktopSelected()
        tvDesktopMyPC.setBackgroundColor(
            ContextCompat.getColor(
                this, R.color.gray_light
            )
        )
        tabList.add(FileCategoryItem(1, Environment.getExternalStorageDirectory(), true, desktopType))
        gridAdapter = object : GridAdapter(tabList, this) {
            // Handles go-up for the tab at position. Example: a My PC tab at
            // /storage/emulated/0/DCIM/Camera becomes a non-root item at /storage/emulated/0/DCIM.
            // A tab already at the storage root or SD root is re-created as root. Documents or
            // Download at their public folder trigger the My PC entry instead.
            override fun onPathRemoved(position: Int) {
                // The cached entry is removed under the old selected index, before selectedTab
                // moves to position.
                gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
                clearSearch()
                setFunctionViewVisible(false)
                selectDesktopType(tabList[position].name)
                AppConfig.selectedTab = position
                val item = tabList[position]
                // Category tabs store their label as the file path (File(desktopType)). A path
                // equal to the label means the tab is at the category top, so back goes to My PC.
                // Anything deeper resets to the category top.
                if (item.name == getString(R.string.picture)) {
                    if (item.file?.path == getString(R.string.picture)) {
                        tvDesktopMyPC?.callOnClick()
                    } else {
                        tabList[position] = FileCategoryItem(position, File(desktopType), false, desktopType)
                    }
                } else if (item.name == getString(R.string.videos)) {
                    if (item.file?.path == getString(R.string.videos)) {
                        tvDesktopMyPC?.callOnClick()
                    } else {
                        tabList[position] = FileCategoryItem(position, File(desktopType), false, desktopType)
                    }
                } else if (item.name == getString(R.string.music)) {
                    if (item.file?.path == getString(R.string.music)) {
                        tvDesktopMyPC?.callOnClick()
                    } else {
                        tabList[position] = FileCategoryItem(position, File(desktopType), false, desktopType)
                    }
                } else {
                    val path = item.file?.path
                    // An SD card root counts as a root only when a card path is known.
                    if (path == Environment.getExternalStorageDirectory().path
                        || (sdCardPath.isNotEmpty() && item.file?.path == sdCardPath)
                    ) {
                        // Already at a storage root
                        tabList[position] = FileCategoryItem(position, File(item.file?.path), true, desktopType)
                    } else if ((item.name == getString(R.string.documents) || item.name == getString(R.string.download))
                        && (path == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)?.path
                                || path == Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)?.path)
                    ) {
                        tvDesktopMyPC?.callOnClick()
                    } else {
                        tabList[position] = FileCategoryItem(position, item.file?.parentFile, false, desktopType)
                    }
                }
                // Pushes the rewritten list to the adapter so the changed tab reloads.
                gridAdapter?.setMediaList(tabList)
            }

            // Closes the tab at position. This drops any pending copy or cut and makes tab 0
            // active. tabList[0] is read right after the removal, so at least one tab must remain.
            // Example: closing tab 2 of 3 leaves tabCount 2 and a two-column grid.
            override fun onTabRemoved(position: Int) {
                gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
                tabList.removeAt(position)
                copyList.clear()
                isCut = false
                setFunctionViewVisible(false)
                AppConfig.selectedTab = 0
                selectDesktopType(tabList[AppConfig.selectedTab].name)
                gridAdapter?.notifyDataSetChanged()
                tabCount = tabCount - 1
                // A new layout manager is needed because the span count is fixed when
                // GridLayoutManager is constructed.
                rvTab.layoutManager = CustomGridLayoutManager(this@ComputerStyleActivity, tabCount)
                clearSearch()
            }

            // The first tap in an inactive tab only makes it active and hides the toolbar. A tap
            // inside the active tab shows the toolbar and refreshes that tab's content.
            override fun onFileSelected(file: File, position: Int) {
                if (AppConfig.selectedTab != position) {
                    AppConfig.selectedTab = position
                    notifyDataSetChanged()
                    setFunctionViewVisible(false)
                    selectDesktopType(tabList[position].name)
                } else {
                    setFunctionViewVisible(true)
                    gridAdapter?.refreshTabContent(position)
                }
            }

            // On Android 11 and later, a file that DocumentFile cannot write blocks the open and
            // asks for all-files access. Request code 12 is checked again in onActivityResult.
            // Otherwise folders replace the tab's item and files go to openRootStorage.
            override fun onFileOpened(file: File, position: Int) {
                val canOpen: Boolean
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !canAccess(file)) {
                    showPermissionDialog(this@ComputerStyleActivity) {
                        // Allow opens the all-files-access settings, as MainActivity does.
                        try {
                            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                            intent.addCategory("android.intent.category.DEFAULT")
                            intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))
                            // If the package-specific settings screen cannot be started, the catch
                            // opens the general all-files-access screen.
                            startActivityForResult(intent, 12)
                        } catch (e: Exception) {
                            val intent = Intent()
                            intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                            startActivityForResult(intent, 12)
                        }
                    }
                    canOpen = false
                } else {
                    canOpen = true
                }
                if (canOpen) {
                    // A folder cannot be moved into itself
                    if (copyList.isNotEmpty() && isCut) {
                        val selectedPath = copyList[0].path
                        // The separator check blocks only real descendants. Example: with
                        // /sdcard/A cut, opening /sdcard/A/B is refused but /sdcard/AB is allowed.
                        // Only the first entry of copyList is tested.
                        if (file.path == selectedPath || file.path.startsWith(selectedPath + File.separator)) {
                            showToastMessage(getString(R.string.select_dir), true)
                            return
                        }
                    }
                    setFunctionViewVisible(false)
                    if (AppConfig.selectedTab != position) {
                        AppConfig.selectedTab = position
                        notifyDataSetChanged()
                        selectDesktopType(tabList[position].name)
                    }
                    if (file.isDirectory) {
                        clearSearch()
                        // Opening a folder always gives a non-root item, so paste and new folder
                        // become possible there.
                        tabList[position] = FileCategoryItem(position, file, false, desktopType)
                        gridAdapter?.setMediaList(tabList)
                    } else {
                        openedFilePath = file.path
                        openRootStorage(file)
                    }
                }
            }
        }
        rvTab?.adapter = gridAdapter
    }

    /**
     * Any open sort popup is closed first. While the toolbar or share button shows, the search box
     * and the more button are hidden, and the reverse when it hides.
     */
    internal fun setFunctionViewVisible(visible: Boolean) {
        dismissPopup()
        if (visible || copyList.isNotEmpty()) {
            clFunctionView.visibility = View.VISIBLE
            ivShareData.visibility = View.VISIBLE
            ivMore.visibility = View.GONE
            edtSearch.visibility = View.GONE
            rlBgEdt.visibility = View.GONE
        } else {
            clFunctionView.visibility = View.GONE
            ivShareData.visibility = View.GONE
            ivMore.visibility = View.VISIBLE
            edtSearch.visibility = View.VISIBLE
            rlBgEdt.visibility = View.GONE
        }

    }


    /**
     * Every listed view goes to onClick. Views reached through ?. are skipped if the synthetic
     * lookup gives null.
     */
    private fun setupClickListeners() {
        ivBack?.setOnClickListener(this)
        ivAddNewFragment?.setOnClickListener(this)
        ivMore?.setOnClickListener(this)
        rlLoader?.setOnClickListener(this)
        ivCopyNew?.setOnClickListener(this)
        ivClose?.setOnClickListener(this)
        ivCreateFolder?.setOnClickListener(this)
        tvCopy?.setOnClickListener(this)
        ivCutNew?.setOnClickListener(this)
        tvCut?.setOnClickListener(this)
        ivDeleteNew?.setOnClickListener(this)
        tvDelete?.setOnClickListener(this)
        ivPasteNew?.setOnClickListener(this)
        tvPaste?.setOnClickListener(this)
        ivDetails?.setOnClickListener(this)
        tvDetails?.setOnClickListener(this)
        ivRenameFile?.setOnClickListener(this)
        tvRename?.setOnClickListener(this)
        tvDesktopMyPC.setOnClickListener(this)
        tvDesktopDownload.setOnClickListener(this)
        tvDesktopDocument.setOnClickListener(this)
        tvDesktopPicture.setOnClickListener(this)
        tvDesktopMusic.setOnClickListener(this)
        tvDesktopVideo.setOnClickListener(this)
        ivShareData?.setOnClickListener(this)
    }

    /**
     * The filter is trimmed and kept globally in AppConfig.currentFilter. Removing the active
     * tab's cached entry and then notifying that position makes the adapter rebuild it with the
     * new filter. A null text becomes an empty filter.
     */
    private fun openEditSearch() {
        edtSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                dismissPopup()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val filter = s?.toString()?.trim() ?: ""
                AppConfig.currentFilter = filter
                gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
                gridAdapter?.notifyItemChanged(AppConfig.selectedTab)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * The keyboard is hidden before any action. Each text label calls its icon's handler through
     * callOnClick, so every action has one code path.
     */
    override fun onClick(v: View?) {
        hideKeyboard(this@ComputerStyleActivity, ivBack)
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivShareData -> shareSelectedFiles()
            R.id.tvDesktopVideo -> setOnlyVideoTab()
            R.id.tvDesktopMusic -> setOnlyMusicTab()
            R.id.tvDesktopPicture -> setOnlyPictureTab()
            R.id.tvDesktopDocument -> refreshDesktopDocument()
            R.id.tvDesktopDownload -> refreshDesktopDownload()
            R.id.tvDesktopMyPC -> refreshDesktopMyPc()
            R.id.tvRename -> ivRenameFile.callOnClick()
            R.id.ivRenameFile -> renameSelected()
            R.id.tvDetails -> ivDetails?.callOnClick()
            R.id.ivDetails -> showDetails()
            R.id.tvPaste -> ivPasteNew?.callOnClick()
            R.id.ivPasteNew -> onPasteClick()
            R.id.tvDelete -> ivDeleteNew?.callOnClick()
            R.id.ivDeleteNew -> onDeleteClick()
            R.id.tvCopy -> ivCopyNew?.callOnClick()
            // Cut reuses the copy handler, and that handler resets isCut to false, so isCut
            // must be set to true after the call. If these two lines are swapped, every cut
            // becomes a copy.
            R.id.ivCutNew -> {
                ivCopyNew?.callOnClick()
                isCut = true
            }

            R.id.tvCut -> ivCutNew?.callOnClick()
            R.id.ivCreateFolder -> onCreateFolderClick()
            R.id.ivClose -> clearSelection()
            // The copy icon's own handler switches the toolbar into paste mode and captures the
            // selection.
            R.id.ivCopyNew -> showCopyPasteMenu()
            R.id.ivMore -> showSortPopup()
            R.id.ivAddNewFragment -> addTab()
        }
    }

    /**
     * Returns early when Pictures is already showing, or unless gridAdapter.isLoading() gives
     * true, and gridAdapter must be set. The cached entry is removed and desktopType is set before
     * the tab is rebuilt, so the new item gets the Pictures label as its name and file.
     */
    private fun setOnlyPictureTab() {
        if (desktopType == tvDesktopPicture.text.toString()) return
        if (!gridAdapter?.isLoading()!!) return
        gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
        desktopType = tvDesktopPicture.text.toString()
        setDesktopSelected()

        tvDesktopPicture.setBackgroundColor(
            ContextCompat.getColor(
                this, R.color.gray_light
            )
        )

        // The active tab is replaced by the category, with the label itself as its file.
        // onPathRemoved relies on this to recognise a category top.
        tabList[AppConfig.selectedTab] = FileCategoryItem(
            AppConfig.selectedTab, File(desktopType), false, desktopType
        )
        gridAdapter?.setMediaList(tabList)

        // With nothing pending, the close button clears the search, the selection state and the
        // toolbar. With a pending copy, those are kept.
        if (copyList.isEmpty()) ivClose?.callOnClick()
    }

    /**
     * Same steps as setOnlyPictureTab, using the Music label as the tab's name and file.
     */
    private fun setOnlyMusicTab() {
        if (desktopType == tvDesktopMusic.text.toString()) return
        if (!gridAdapter?.isLoading()!!) return
        gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
        desktopType = tvDesktopMusic.text.toString()
        setDesktopSelected()

        tvDesktopMusic.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.gray_light
            )
        )
        tabList[AppConfig.selectedTab] = FileCategoryItem(
            AppConfig.selectedTab,
            File(desktopType),
            false,
            desktopType
        )
        gridAdapter?.setMediaList(tabList)
        if (copyList.isEmpty()) ivClose?.callOnClick()
    }


    /**
     * Same steps as setOnlyPictureTab, using the Video label as the tab's name and file.
     */
    private fun setOnlyVideoTab() {
        if (desktopType == tvDesktopVideo.text.toString()) return
        if (!gridAdapter?.isLoading()!!) return
        gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
        desktopType = tvDesktopVideo.text.toString()
        setDesktopSelected()
        tvDesktopVideo.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.gray_light
            )
        )
        tabList[AppConfig.selectedTab] = FileCategoryItem(
            AppConfig.selectedTab,
            File(desktopType),
            false,
            desktopType
        )
        gridAdapter?.setMediaList(tabList)
        if (copyList.isEmpty()) ivClose?.callOnClick()
    }

    /**
     * Unlike the category entries, this has no isLoading check. It puts the external storage root
     * back as a root item, which is also the target when a category tab goes up from its top.
     */
    private fun refreshDesktopMyPc() {
        if (desktopType == tvDesktopMyPC.text.toString()) return
        gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
        desktopType = tvDesktopMyPC.text.toString()
        setDesktopSelected()
        tvDesktopMyPC.setBackgroundColor(
            ContextCompat.getColor(
                this, R.color.gray_light
            )
        )
        tabList[AppConfig.selectedTab] = FileCategoryItem(
            AppConfig.selectedTab, Environment.getExternalStorageDirectory(), true, desktopType
        )
        gridAdapter?.setMediaList(tabList)
        if (copyList.isEmpty()) ivClose?.callOnClick()
    }

    /**
     * Points the tab at the public Documents folder as a non-root item, so paste and new folder
     * work there. Going up from this exact folder returns to My PC in onPathRemoved.
     */
    private fun refreshDesktopDocument() {
        if (desktopType == tvDesktopDocument.text.toString()) return
        if (!gridAdapter?.isLoading()!!) return
        gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
        desktopType = tvDesktopDocument.text.toString()
        setDesktopSelected()

        tvDesktopDocument.setBackgroundColor(
            ContextCompat.getColor(
                this, R.color.gray_light
            )
        )
        tabList[AppConfig.selectedTab] = FileCategoryItem(
            AppConfig.selectedTab,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            false,
            desktopType
        )
        gridAdapter?.setMediaList(tabList)
        if (copyList.isEmpty()) ivClose?.callOnClick()
    }

    /**
     * Same as refreshDesktopDocument but for the public Downloads folder.
     */
    private fun refreshDesktopDownload() {
        if (desktopType == tvDesktopDownload.text.toString()) return
        if (!gridAdapter?.isLoading()!!) return
        gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
        desktopType = tvDesktopDownload.text.toString()
        setDesktopSelected()
        tvDesktopDownload.setBackgroundColor(
            ContextCompat.getColor(
                this, R.color.gray_light
            )
        )
        tabList[AppConfig.selectedTab] = FileCategoryItem(
            AppConfig.selectedTab,
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            false,
            desktopType
        )
        gridAdapter?.setMediaList(tabList)
        if (copyList.isEmpty()) ivClose?.callOnClick()
    }

    /**
     * Clears all six sidebar highlights. It also clears the search unless isCheck is true, and
     * callers then highlight one entry.
     */
    private fun setDesktopSelected(isCheck: Boolean = false) {
        if (!isCheck) clearSearch()
        tvDesktopMyPC.setBackgroundColor(Color.TRANSPARENT)
        tvDesktopDownload.setBackgroundColor(Color.TRANSPARENT)
        tvDesktopDocument.setBackgroundColor(Color.TRANSPARENT)
        tvDesktopPicture.setBackgroundColor(Color.TRANSPARENT)
        tvDesktopMusic.setBackgroundColor(Color.TRANSPARENT)
        tvDesktopVideo.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Switches the highlight to the entry whose label equals type. Callers pass a tab's stored
     * name, so changing tabs restores that tab's category. A type matching no label leaves every
     * entry unhighlighted.
     */
    fun selectDesktopType(type: String, isCheck: Boolean = false) {
        desktopType = type
        setDesktopSelected(isCheck)
        when (type) {
            tvDesktopMyPC.text.toString() -> tvDesktopMyPC.setBackgroundColor(
                ContextCompat.getColor(this, R.color.gray_light)
            )
            tvDesktopDownload.text.toString() -> tvDesktopDownload.setBackgroundColor(
                ContextCompat.getColor(this, R.color.gray_light)
            )
            tvDesktopDocument.text.toString() -> tvDesktopDocument.setBackgroundColor(
                ContextCompat.getColor(this, R.color.gray_light)
            )
            tvDesktopPicture.text.toString() -> tvDesktopPicture.setBackgroundColor(
                ContextCompat.getColor(this, R.color.gray_light)
            )
            tvDesktopMusic.text.toString() -> tvDesktopMusic.setBackgroundColor(
                ContextCompat.getColor(this, R.color.gray_light)
            )
            tvDesktopVideo.text.toString() -> tvDesktopVideo.setBackgroundColor(
                ContextCompat.getColor(this, R.color.gray_light)
            )
        }
    }


    /**
     * A second tap on the more button closes the menu. Otherwise the menu is built fresh each time
     * from the current sortMode and hidden-files flag.
     */
    private fun showSortPopup() {
        if (popupWindow != null) {
            dismissPopup()
            return
        }
        popupWindow = PopupWindow(this).apply {
            setBackgroundDrawable(
                ContextCompat.getDrawable(
                    this@ComputerStyleActivity, R.drawable.drawable_popup_bg
                )
            )
            val view = LayoutInflater.from(this@ComputerStyleActivity)
                .inflate(R.layout.layout_menu, null)
            when (sortMode) {
                SortMode.NAME -> view.findViewById<RadioButton>(R.id.rbSortByName).isChecked = true
                SortMode.NAME_DESC -> view.findViewById<RadioButton>(R.id.rbSortByNameDesc).isChecked = true
                SortMode.FIRST_MODIFIED -> view.findViewById<RadioButton>(R.id.rbSortByFirstModified).isChecked = true
                SortMode.LAST_MODIFIED -> view.findViewById<RadioButton>(R.id.rbSortByLastModified).isChecked = true
            }

            // The radio button is checked before this listener is attached, so the initial check
            // does not fire onSortChecked.
            view.findViewById<RadioGroup>(R.id.rgSorting).setOnCheckedChangeListener(
                this@ComputerStyleActivity::onSortChecked
            )
            val checkBox = view.findViewById<AppCompatCheckBox>(R.id.cbShowHidden)
            // The show-hidden checkbox mirrors AppConfig.showHiddenFiles.
            checkBox.isChecked = AppConfig.showHiddenFiles
            // The listener is attached after isChecked is set, so showing the menu does not toggle
            // the setting.
            checkBox.setOnCheckedChangeListener(this@ComputerStyleActivity::onShowHiddenChanged)

            this.contentView = view
            showAsDropDown(ivMore, 0, 0)
        }
    }

    /**
     * Clearing the field matters: showSortPopup treats a non-null window as open and would only
     * dismiss it.
     */
    private fun dismissPopup() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    /**
     * An unknown id keeps the current mode. The adapter is told the mode even when it has not
     * changed.
     */
    private fun onSortChecked(group: RadioGroup, checkedId: Int) {
        sortMode = when (checkedId) {
            R.id.rbSortByFirstModified -> SortMode.FIRST_MODIFIED
            R.id.rbSortByLastModified -> SortMode.LAST_MODIFIED
            R.id.rbSortByName -> SortMode.NAME
            R.id.rbSortByNameDesc -> SortMode.NAME_DESC
            else -> sortMode
        }
        gridAdapter?.setSortMode(sortMode)
        dismissPopup()
    }

    /**
     * Tabs are rebound only when the flag really changes. The menu closes either way.
     */
    private fun onShowHiddenChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (AppConfig.showHiddenFiles != isChecked) {
            AppConfig.showHiddenFiles = isChecked
            gridAdapter?.notifyDataSetChanged()
        }
        dismissPopup()
    }

    /**
     * Caps the grid at three tabs. The new tab copies the active tab's folder and root flag, takes
     * the current desktopType as its name, and becomes active. Example: with one tab, tabCount
     * becomes 2 and selectedTab becomes 1.
     */
    private fun addTab() {
        if (tabCount >= 3) return
        clearSearch()
        setFunctionViewVisible(false)
        ++tabCount
        val layoutManager = CustomGridLayoutManager(this, tabCount)
        rvTab.layoutManager = layoutManager
        tabList.add(
            FileCategoryItem(
                tabList.size + 1,
                tabList[AppConfig.selectedTab].file,
                tabList[AppConfig.selectedTab].isRoot,
                desktopType
            )
        )
        AppConfig.selectedTab = tabList.size - 1
        gridAdapter?.setMediaList(tabList)
    }

    /**
     * ActivityCallback completion reloads the banner and the interstitial.
     */
    override fun onComplete() {
        setupAds()
    }

    /**
     * Called by a tab's picker adapter when its selection changes. Clearing copyList means any new
     * selection drops a pending copy or cut. An empty selection hides the toolbar. Otherwise
     * rename and details show only when exactly one file is selected.
     */
    fun onSelectionChanged(fileManagerAdapter: FilePickerAdapter, lstFiles: ArrayList<FileItem>) {
        copyList.clear()
        if(fileManagerAdapter.selectedFiles.isEmpty()){
            setFunctionViewVisible(false)
        }
        else{
            if (copyList.isEmpty()) {
                ivPasteNew.visibility = View.GONE
                ivCreateFolder.visibility = View.GONE
                tvPaste.visibility = View.GONE

                ivCopyNew.visibility = View.VISIBLE
                tvCopy.visibility = View.VISIBLE

                ivCutNew.visibility = View.VISIBLE
                tvCut.visibility = View.VISIBLE

                ivDeleteNew.visibility = View.VISIBLE
                tvDelete.visibility = View.VISIBLE
            } else {
                ivPasteNew.visibility = View.VISIBLE
                ivCreateFolder.visibility = View.VISIBLE
                tvPaste.visibility = View.VISIBLE

                ivCopyNew.visibility = View.GONE
                tvCopy.visibility = View.GONE

                ivCutNew.visibility = View.GONE
                tvCut.visibility = View.GONE

                ivDeleteNew.visibility = View.GONE
                tvDelete.visibility = View.GONE

                ivRenameFile.visibility = View.GONE
                tvRename.visibility = View.GONE

                ivDetails.visibility = View.GONE
                tvDetails.visibility = View.GONE
            }

            val isSingleSelection = fileManagerAdapter.selectedFiles.size == 1
            ivRenameFile.visibility = if (isSingleSelection) View.VISIBLE else View.GONE
            tvRename.visibility = if (isSingleSelection) View.VISIBLE else View.GONE
            ivDetails.visibility = if (isSingleSelection) View.VISIBLE else View.GONE
            tvDetails.visibility = if (isSingleSelection) View.VISIBLE else View.GONE

        }
        fileManagerAdapter.notifyDataSetChanged()
    }

    /**
     * setText triggers the TextWatcher in openEditSearch, which drops the active tab's cache and
     * rebinds it, so this reloads the active tab.
     */
    internal fun clearSearch() {
        AppConfig.currentFilter = ""
        edtSearch.setText("")
        hideKeyboard(this, edtSearch)
    }

    /**
     * Called from outside this class. Hiding the more button also disables search and, when the
     * toolbar is hidden, shows rlBgEdt in its place. The search enable state is left alone while
     * the toolbar is visible.
     */
    fun setMoreVisibility(isVisible: Boolean) {
        if (isVisible) {
            ivMore.visibility = View.VISIBLE
            if (clFunctionView.visibility != View.VISIBLE) {
                edtSearch.isEnabled = true
                rlBgEdt.visibility = View.GONE
            }
        } else {
            ivMore.visibility = View.GONE
            edtSearch.isEnabled = false
            if (clFunctionView.visibility != View.VISIBLE) {
                rlBgEdt.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Scrolling is disabled in both directions, so the tabs stay fixed side by side. The span
     * count is the number of tabs.
     */
    inner class CustomGridLayoutManager(context: Context, spanCount: Int) :
        GridLayoutManager(context, spanCount) {
        override fun canScrollVertically(): Boolean {
            return false
        }

        override fun canScrollHorizontally(): Boolean {
            return false
        }
    }


    /**
     * Points the tab at position to a drive chosen from its home view. id 1 means the SD card path
     * from preferences, and any other id means internal storage. The new item is non-root.
     */
    fun onDriveSelected(id: Int, position: Int) {
        setFunctionViewVisible(false)
        if (AppConfig.selectedTab != position) AppConfig.selectedTab = position
        selectDesktopType(tabList[position].name)
        clearSearch()
        currentDir =
            if (id == 1) File(getSdcardPath(this, AppPref.getInstance())) else Environment.getExternalStorageDirectory()
        tabList[position] = FileCategoryItem(position, currentDir, false, desktopType)
        gridAdapter?.setMediaList(tabList)
    }

    /**
     * Fills the internal drive bar and text from total and free space. The total is first passed
     * through roundToStorageBucket and scaled by 1024. Example: a total of 1000 units with 250
     * free gives a used value of 750 and a bar at 75. The SD card drive is then filled by
     * updateSdCardStorage.
     */
    fun showStorageInfo(
        sbDriveOne: AppCompatSeekBar,
        sbDriveSecond: AppCompatSeekBar,
        tvDriverFirstAvailableData: AppCompatTextView,
        tvDriverSDCardAvailableData: AppCompatTextView
    ) {
        val totalStorage = getTotalSpace(Environment.getExternalStorageDirectory().path)
        val availableStorage = getAvailableSpace(Environment.getExternalStorageDirectory().path)
        val totalSize = roundToStorageBucket(totalStorage) * 1024
        val usedSize = totalSize - availableStorage
        val storageText = formatFileSize(usedSize) + " / " + formatFileSize(totalSize)
        sbDriveOne.progress = (usedSize * 100 / totalSize).toInt()
        tvDriverFirstAvailableData.text = storageText
        updateSdCardStorage(sbDriveSecond, tvDriverSDCardAvailableData)
        // Posted so the search is cleared after the current UI pass. An empty search is left
        // alone: clearing it rebinds the active tab, and a home tab would come back here again.
        edtSearch?.post { if (!edtSearch.text.isNullOrEmpty()) clearSearch() }
    }

    /**
     * Hides the SD bar and text when the card path is missing or its sizes are unusable. Above
     * Android 10, sizes come from StorageInfo pairs whose second value must be true, and a false
     * flag turns the value into 0.0. Older versions query the card path directly.
     */
    private fun updateSdCardStorage(bar: AppCompatSeekBar, view: AppCompatTextView) {
        val path = getSdcardPath(this, AppPref.getInstance())
        if (File(path).exists()) {
            val totalSize: Double
            val usedSize: Double
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val total = StorageInfo.getSecondaryTotalSpace().takeIf { it.second }?.first
                totalSize = if (total == null) 0.0 else roundToStorageBucket(total.toDouble()) * 1024
                val used = StorageInfo.secondaryUsedSpace.takeIf { it.second }?.first
                usedSize = used?.toDouble() ?: 0.0
                StorageInfo.getSecondaryAvailableSpace().takeIf { it.second }?.first?.toLong()
            } else {
                val totalStorage = getTotalSpace(path)
                val availableStorage = getAvailableSpace(path)
                totalSize = roundToStorageBucket(totalStorage) * 1024
                usedSize = totalSize - availableStorage
            }
            try {
                // A zero total would divide by zero in the percentage, so that case and any
                // negative used size hide the views instead.
                if (totalSize > 0.0 && usedSize >= 0.0) {
                    view.text = formatFileSize(usedSize) + "/" + formatFileSize(totalSize)
                    bar.progress = (usedSize / totalSize * 100).toInt()
                } else {
                    hideStorageViews(bar, view)
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        } else {
            hideStorageViews(bar, view)
        }
    }

    private fun hideStorageViews(bar: AppCompatSeekBar, view: AppCompatTextView) {
        bar.visibility = View.GONE
        view.visibility = View.GONE
    }

    /**
     * The base activity gets this activity as its ActivityCallback.
     */
    override val callback: ActivityCallback get() = this

    override fun getLayoutId(): Int? {
        return R.layout.activity_computer_style
    }

    /**
     * Every result clears the started-for-result flag, including the all-files-access request sent
     * with code 12.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FileManagerActivity.setStartedForResult(false)
        if (requestCode == 12) {
            FileManagerActivity.setStartedForResult(false)
        }
    }

    /**
     * The interstitial is shown after super.onBackPressed has started finishing the activity.
     */
    override fun onBackPressed() {
        hideKeyboard(this, ivBack)
        super.onBackPressed()
        AdsHelper.showInterstitialAd(this)
    }

    /**
     * Picks a viewer by file extension, checked in this order: image, audio, video, APK, zip, then
     * document. A name with no extension does nothing. An extension that matches nothing shows
     * could_not_open_file.
     */
    private fun openRootStorage(file: File) {
        val name = file.name
        val fileExtension = FileOpener.getFileExtension(name)
        if (!TextUtils.isEmpty(fileExtension)) {
            val ext = "." + fileExtension
            if (FileTypeChecker.isImage(ext)) {
                FileOpener.openImageFile(this, file)
            } else if (FileTypeChecker.isAudio(ext)) {
                FileOpener.openAudioFile(this, file)
            } else if (FileTypeChecker.isVideo(ext)) {
                FileOpener.openVideoFile(this, file)
            }
            //APK Files
            else if (FileTypeChecker.isApk(ext)) {
                // APKs need confirmation before FileOpener installs them, and the negative action
                // is empty.
                showDeleteFileDialogWithIcon(this, getString(R.string.install_apk), getString(R.string.install_apk_message),
                    R.drawable.ic_apk_unselected, { FileOpener.openApk(this, file.absolutePath) }, { })
            } else if (ext.endsWith(".zip", ignoreCase = true)) {
                FileOpener.openZip(this, file.absolutePath)
            } else if (FileOpener.isDocumentFile(file)) {
                val path = file.absolutePath
                val opened = FileOpener.openDocument(this, path)
                if (!opened) showToastMessage(getString(R.string.could_not_open_file), true)
            } else {
                showToastMessage(getString(R.string.could_not_open_file), true)
            }
        }
    }

    /**
     * Switches the toolbar to paste mode. It moves the active tab's selection into copyList only
     * when nothing is pending, then clears and exits selection in that adapter. It resets isCut,
     * which is why the cut handler sets isCut after calling this. The active tab must have an
     * adapter in getMapAdapter.
     */
    private fun showCopyPasteMenu() {
        clearSearch()
        ivPasteNew.visibility = View.VISIBLE
        ivCreateFolder.visibility = View.VISIBLE
        tvPaste.visibility = View.VISIBLE

        ivCopyNew.visibility = View.GONE
        tvCopy.visibility = View.GONE

        ivCutNew.visibility = View.GONE
        tvCut.visibility = View.GONE

        ivDeleteNew.visibility = View.GONE
        tvDelete.visibility = View.GONE

        ivRenameFile.visibility = View.GONE
        tvRename.visibility = View.GONE

        ivDetails.visibility = View.GONE
        tvDetails.visibility = View.GONE
        this.isCut = false
        if (copyList.isEmpty()) {
            copyList.clear()
            copyList.addAll(gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.selectedFiles)
            gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.selectedFiles.clear()
            gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.setSelectionMode(false)
            gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.notifyDataSetChanged()
        }
    }

    /**
     * Works as new folder and paste: it makes the named folder inside the active tab and then
     * pastes copyList into it. Root tabs and paths outside internal storage and the SD card are
     * refused with select_dir. Example: tab /storage/emulated/0/Docs with name X gives pastePath
     * /storage/emulated/0/Docs/X.
     */
    private fun onCreateFolderClick() {
        val isOutsideSdCard = sdCardPath.isEmpty()
                || !tabList[AppConfig.selectedTab].file?.path!!.contains(sdCardPath)
        if (!tabList[AppConfig.selectedTab].isRoot) {
            val path = tabList[AppConfig.selectedTab].file?.path!!
            if (path.contains(Environment.getExternalStorageDirectory().path) || !isOutsideSdCard) {
                showRenameFileDialog(true, "", object : OnNameInputListener {
                    override fun onNameInput(nameFile: String) {
                        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                        pastePath = tabList[AppConfig.selectedTab].file?.path!!
                        val newDir = File(pastePath, nameFile)
                        // An existing folder with that name is reused rather than renamed.
                        if (!newDir.exists()) newDir.mkdir()
                        pastePath = newDir.path
                        rlLoader?.visibility = View.VISIBLE
                        scope.launch {
                            pasteFiles(broadcastManager)
                        }
                    }
                })
                return
            }
        }
        showToastMessage(getString(R.string.select_dir), true)
    }

    /**
     * Adds every regular file under directory to selectedFiles, depth first. A folder whose
     * listing is null or empty adds nothing, and a plain file passed in is added itself.
     */
    private fun collectFiles(directory: File) {
        if (directory.isDirectory) {
            val files = directory.listFiles()
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    if (!file.isDirectory) selectedFiles.add(file)
                    else collectFiles(file)
                }
            }
        } else {
            selectedFiles.add(directory)
        }
    }

    /**
     * Sharing allows at most 10 items, counted twice: once for the selection and once after
     * folders are expanded. Example: two folders with 6 files each pass the first check but give
     * 12 files and stop with item_limitation. A selection of empty folders shows select_files.
     */
    private fun shareSelectedFiles() {
        copyList.clear()
        selectedFiles.clear()
        copyList.addAll(gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.selectedFiles)
        if (copyList.size > 10) {
            showToast(getString(R.string.item_limitation))
            return
        }
        for (file in copyList) {
            if (!file.isDirectory) selectedFiles.add(file)
            else collectFiles(file)
        }
        if (selectedFiles.isEmpty()) {
            showToastMessage(getString(R.string.select_files), true)
            return
        }
        if (selectedFiles.size > 10) {
            showToast(getString(R.string.item_limitation))
            return
        }
        shareFiles(selectedFiles)
        clearSelection()
    }

    private fun shareFiles(files: ArrayList<File>) {
        val uris = ArrayList<Uri>()
        for (file in files) {
            uris.add(FileUtils.getFileUri(file.path, this)!!)
        }
        val intent = Intent("android.intent.action.SEND_MULTIPLE")
        intent.type = "*/*"
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris)
        startActivity(Intent.createChooser(intent, "Share"))
    }

    /**
     * Deletes the active tab's selection after confirmation. The category cache is cleared first
     * so the media lists rebuild. copyList is refilled from the selection on the IO thread, so any
     * pending copy is replaced. Folders go through deleteDirectory, SD files on legacy storage
     * through finishTransfer, and other files through File.delete.
     */
    private fun onDeleteClick() {
        showDeleteFileDialog(this@ComputerStyleActivity, getString(R.string.delete), getString(R.string.delete_items_confirmation_msg), {
            clearPictureVideoMusicCache()
            rlLoader?.visibility = View.VISIBLE
            scope.launch {
                copyList.clear()
                copyList.addAll(gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.selectedFiles)
                copyList.forEach { file ->
                    if (file.isDirectory) {
                        deleteDirectory(file, file.listFiles())
                    } else if (sdCardPath.isNotEmpty() && file.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                        // Files on the SD card are removed through the storage access framework
                        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                        val treeFile = DocumentFile.fromTreeUri(this@ComputerStyleActivity, Uri.parse(getPrefString("TREEURI")))
                        val documentFile = resolveDocumentFile(file, treeFile, getPrefString("sdcardPath"))
                        FileTransferUtils().finishTransfer(
                            this@ComputerStyleActivity, file, file, documentFile, true, treeFile,
                            this@ComputerStyleActivity, broadcastManager
                        )
                    } else {
                        file.delete()
                    }
                }
                // UI work must return to Main. Removing the tab's cache entry before notifying
                // makes the tab reload without the deleted files.
                withContext(Dispatchers.Main) {
                    rlLoader?.visibility = View.GONE
                    copyList.clear()
                    gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
                    gridAdapter?.notifyDataSetChanged()
                    setFunctionViewVisible(false)
                    clearSearch()
                }
            }
        }, { })
    }

    /**
     * Deletes depth first, since File.delete does not remove a folder that still has content. When
     * the folder is on the SD card and storage is legacy, FileTransferUtils.finishTransfer removes
     * it through the saved tree instead.
     */
    private fun deleteDirectory(directory: File, list: Array<File>?) {
        if (directory.isDirectory && list != null && list.isNotEmpty()) {
            for (subFile in list) {
                if (subFile.isDirectory) {
                    deleteDirectory(directory, subFile.listFiles())
                    subFile.delete()
                } else {
                    if (sdCardPath.isNotEmpty() && directory.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                        val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                        val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                        val documentFile = resolveDocumentFile(directory, treeFile, getPrefString("sdcardPath"))
                        FileTransferUtils().finishTransfer(this, directory, directory, documentFile, true, treeFile, this, broadcastManager)
                        continue
                    }
                    subFile.delete()
                }
            }
            directory.delete()
        } else {
            if (sdCardPath.isNotEmpty() && directory.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                val documentFile = resolveDocumentFile(directory, treeFile, getPrefString("sdcardPath"))
                FileTransferUtils().finishTransfer(this, directory, directory, documentFile, true, treeFile, this, broadcastManager)
                return
            }
            directory.delete()
        }
    }

    /**
     * Shows details for the first selected file. It leaves selection mode and hides the toolbar
     * first, then clears the selection after opening the dialog.
     */
    private fun showDetails() {
        setFunctionViewVisible(false)
        copyList.clear()
        gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.setSelectionMode(false)
        gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.notifyDataSetChanged()
        val selectedFile = gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.selectedFiles[0]
        showFileDetailsDialog(selectedFile) { }
        gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.selectedFiles.clear()
    }

    private fun showToastMessage(message: String, icon: Boolean) {
        showToast(message, icon)
    }

    /**
     * A missing key gives an empty string, because that is the default passed to getString.
     */
    private fun getPrefString(key: String): String =
        AppPref.getInstance().sharedPreferences.getString(key, "")!!

    /**
     * Any exception from DocumentFile counts as no access.
     */
    private fun canAccess(file: File): Boolean {
        var canAccess = false
        try {
            canAccess = DocumentFile.fromFile(file).canWrite()
        } catch (e: Exception) {
        }
        return canAccess
    }

    /**
     * Resets the search, the cut flag, the pending copy and the toolbar, then redraws all tabs.
     */
    internal fun clearSelection() {
        clearSearch()
        isCut = false
        copyList.clear()
        gridAdapter?.notifyDataSetChanged()
        setFunctionViewVisible(false)
    }

    /**
     * Renames the first selected file. A file whose name has a dot keeps the original extension
     * from FileUtils.getFileExtension appended to the typed name. Folders and names without a dot
     * use getUniqueName, so a taken name Docs becomes Docs(1). SD card files on legacy storage are
     * renamed through the saved tree, and the toolbar and search reset whether or not the rename
     * worked.
     */
    private fun renameSelected() {
        val selectedFile = gridAdapter!!.getMapAdapter()[AppConfig.selectedTab]!!.selectedFiles[0]
        val fileName = selectedFile.name
        showRenameFileDialog(
            false, fileName, object : OnNameInputListener {
                override fun onNameInput(nameFile: String) {
                    clearPictureVideoMusicCache()
                    val newFilePath =
                        if (!selectedFile.isDirectory && selectedFile.name.contains(".")) {
                            getUniqueNameWithExtension(selectedFile.parent!!, nameFile + FileUtils.getFileExtension(selectedFile))
                        } else {
                            getUniqueName(selectedFile.parent!!, nameFile)
                        }
                    val newFile = File(newFilePath)
                    if (sdCardPath.isNotEmpty() && selectedFile.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                        // Files on the SD card are renamed through the storage access framework
                        val treeFile = DocumentFile.fromTreeUri(this@ComputerStyleActivity, Uri.parse(getPrefString("TREEURI")))
                        val documentFile = resolveDocumentFile(selectedFile, treeFile, getPrefString("sdcardPath"))
                        // The file is looked up by name under its resolved document first, then
                        // directly under the tree root. DocumentFile.renameTo takes only the new
                        // display name.
                        var renameFile = documentFile?.findFile(selectedFile.name)
                        if (renameFile == null) {
                            renameFile = treeFile?.findFile(selectedFile.name)
                        }
                        if (renameFile != null && renameFile.renameTo(newFile.name)) {
                            gridAdapter?.notifyDataSetChanged()
                            setFunctionViewVisible(false)
                            copyList.clear()
                        }
                        setFunctionViewVisible(false)
                        copyList.clear()
                        clearSearch()
                        return
                    }
                    val renamed = selectedFile.renameTo(newFile)
                    if (renamed) {
                        gridAdapter?.notifyDataSetChanged()
                        setFunctionViewVisible(false)
                        copyList.clear()
                    }
                    setFunctionViewVisible(false)
                    copyList.clear()
                    clearSearch()
                }
            })
    }

    /**
     * Pastes copyList into the active tab's folder. Root tabs are refused. The folder's path must
     * contain the internal storage root or the SD card path. A category tab's file is only its
     * label, so paste there normally shows select_dir.
     */
    private fun onPasteClick() {
        if (copyList.isEmpty()) {
            showToastMessage(getString(R.string.select_files), true)
            return
        }
        val isOutsideSdCard = sdCardPath.isEmpty()
                || !tabList[AppConfig.selectedTab].file?.path!!.contains(sdCardPath)
        if (!tabList[AppConfig.selectedTab].isRoot) {
            val path = tabList[AppConfig.selectedTab].file?.path!!
            if (path.contains(Environment.getExternalStorageDirectory().path) || !isOutsideSdCard) {
                pastePath = tabList[AppConfig.selectedTab].file?.path!!
                val broadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                rlLoader?.visibility = View.VISIBLE
                scope.launch {
                    pasteFiles(broadcastManager)
                }
                return
            }
        }
        showToastMessage(getString(R.string.select_dir), true)
    }

    /**
     * Runs on the IO scope and copies or moves each entry of copyList into pastePath, creating it
     * first if needed. Folders reset the copyPath tracking and go through copyDirectory. Files get
     * a free name from getUniqueNameWithExtension, so copyTo, which does not overwrite, finds no
     * existing target.
     */
    private suspend fun pasteFiles(broadcastManager: LocalBroadcastManager) {
        val folder = File(pastePath)
        if (!folder.exists()) folder.mkdirs()
        for (file in copyList) {
            clearPictureVideoMusicCache()
            // A category tab falls back to "My PC" when a pasted file does not belong to it
            val tab = tabList[AppConfig.selectedTab]
            // The tab's name is changed here on the IO thread, and only the highlight is posted to
            // the UI thread.
            if (tab.name == getString(R.string.picture) && !FileTypeChecker.isImage(file.path)) {
                tab.name = tvDesktopMyPC.text.toString()
                runOnUiThread { selectDesktopType(tvDesktopMyPC.text.toString()) }
            } else if (tab.name == getString(R.string.videos) && !FileTypeChecker.isVideo(file.path)) {
                tab.name = tvDesktopMyPC.text.toString()
                runOnUiThread { selectDesktopType(tvDesktopMyPC.text.toString()) }
            } else if (tab.name == getString(R.string.music) && !FileTypeChecker.isAudio(file.path)) {
                tab.name = tvDesktopMyPC.text.toString()
                runOnUiThread { selectDesktopType(tvDesktopMyPC.text.toString()) }
            }
            if (file.isDirectory) {
                isCopyPathSet = false
                copyPath = ""
                copyDirectory(file, pastePath, file.listFiles(), broadcastManager)
            } else {
                val newPathFile = File(getUniqueNameWithExtension(pastePath, file.name))
                if (!newPathFile.exists()) {
                    // A destination on the SD card under legacy storage is written through
                    // FileTransferUtils.transferFile with the saved tree. The isCut flag is passed
                    // so it can also handle a move.
                    if (sdCardPath.isNotEmpty() && pastePath.contains(sdCardPath) && isLegacyStorageVersion()) {
                        val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                        FileTransferUtils().transferFile(
                            file, FileInputStream(file), newPathFile, 1, newPathFile.name, broadcastManager, false,
                            "ManualTransferType", this, 0, 0, isCut, treeFile
                        )
                        continue
                    }
                    if (isCut) {
                        if (sdCardPath.isNotEmpty() && file.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                            file.copyTo(newPathFile)
                            val manager = LocalBroadcastManager.getInstance(applicationContext)
                            val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                            val documentFile = resolveDocumentFile(file, treeFile, getPrefString("sdcardPath"))
                            FileTransferUtils().finishTransfer(this, file, file, documentFile, true, treeFile, this, manager)
                            continue
                        }
                        // On Android 11 and later a move is a copy followed by deleting the
                        // source. Earlier versions use File.renameTo.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            file.copyTo(newPathFile)
                            file.delete()
                        } else {
                            file.renameTo(newPathFile)
                        }
                    } else {
                        file.copyTo(newPathFile)
                    }
                }
            }
        }
        // The loader, the pending list, the cut flag and the toolbar reset only after every file
        // has been handled. Removing the cache entry makes the tab show the new files.
        withContext(Dispatchers.Main) {
            rlLoader?.visibility = View.GONE
            copyList.clear()
            isCut = false
            gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
            gridAdapter?.notifyDataSetChanged()
            setFunctionViewVisible(false)
        }
    }

    /**
     * Recreates file under path with a unique name, then handles its children. Example: pasting
     * Photos into a folder that already has Photos gives Photos(1). For a folder, Kotlin's
     * File.copyTo makes only an empty target folder. Creation is skipped for the copy itself and
     * for SD card destinations on legacy storage, which are built later through the tree.
     */
    internal fun copyDirectory(file: File, path: String, files: Array<File>?, broadcastManager: LocalBroadcastManager) {
        val targetDir = File(getUniqueName(path, file.name))
        if (file.path != this.copyPath
            && (sdCardPath.isEmpty() || !path.contains(sdCardPath) || !isLegacyStorageVersion())
        ) {
            if (isCut) {
                if (sdCardPath.isNotEmpty() && file.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                    file.copyTo(targetDir)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    file.copyTo(targetDir)
                    file.delete()
                } else {
                    file.renameTo(targetDir)
                }
            } else {
                file.copyTo(targetDir)
            }
        }
        // Remember the first created folder so it is not copied into itself
        if (!isCopyPathSet) {
            isCopyPathSet = true
            this.copyPath = targetDir.path
        }
        if (file.isDirectory && files != null && files.isNotEmpty()) {
            // Subfolders recurse into targetDir, and files get a unique name inside it. Any child
            // equal to copyPath is skipped.
            for (child in files) {
                if (child.isDirectory) {
                    if (child.path != this.copyPath) {
                        copyDirectory(child, targetDir.path, child.listFiles(), broadcastManager)
                    }
                } else {
                    val copyPathIn = File(getUniqueNameWithExtension(targetDir.path, child.name))
                    if (child.path != this.copyPath) {
                        // A child bound for the SD card goes through FileTransferUtils with the
                        // current cut flag, and the loop moves on to the next child.
                        if (sdCardPath.isNotEmpty() && targetDir.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                            val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                            FileTransferUtils().transferFile(
                                child, FileInputStream(child), copyPathIn, 1, copyPathIn.name, broadcastManager, false,
                                "ManualTransferType", this, 0, 0, isCut, treeFile
                            )
                            continue
                        }
                        if (isCut) {
                            if (sdCardPath.isNotEmpty() && child.path.contains(sdCardPath) && isLegacyStorageVersion()) {
                                child.copyTo(copyPathIn)
                                val manager = LocalBroadcastManager.getInstance(applicationContext)
                                val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                                val documentFile = resolveDocumentFile(child, treeFile, getPrefString("sdcardPath"))
                                FileTransferUtils().finishTransfer(this, child, child, documentFile, true, treeFile, this, manager)
                                continue
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                child.copyTo(copyPathIn)
                                child.delete()
                            } else {
                                child.renameTo(copyPathIn)
                            }
                        } else {
                            child.copyTo(copyPathIn)
                        }
                    }
                }
            }
            // Once the children are done, a walk that stays on internal storage removes a cut's
            // emptied source folder and returns. The SD card cases follow.
            if (!((sdCardPath.isNotEmpty() && path.contains(sdCardPath))
                        || (sdCardPath.isNotEmpty() && file.path.contains(sdCardPath)))
            ) {
                if (isCut) file.delete()
                return
            }
            // For a walk touching the SD card, a legacy cut removes the source through
            // finishTransfer. Otherwise File.delete removes the source folder only if it is empty.
            if (isCut && isLegacyStorageVersion()) {
                val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                val documentFile = resolveDocumentFile(file, treeFile, getPrefString("sdcardPath"))
                FileTransferUtils().finishTransfer(this, file, targetDir, documentFile, true, treeFile, this, broadcastManager)
            } else {
                file.delete()
            }
        } else {
            // This branch covers a plain file, a folder with no listing and the copy itself. Off
            // the SD card nothing more is done here.
            if (!((sdCardPath.isNotEmpty() && path.contains(sdCardPath))
                        || (sdCardPath.isNotEmpty() && file.path.contains(sdCardPath)))
            ) {
                return
            }
            if (file.isDirectory && files?.isEmpty()!! && isLegacyStorageVersion()) {
                // Empty folders on the SD card are created through the storage access framework
                val treeFile = DocumentFile.fromTreeUri(this, Uri.parse(getPrefString("TREEURI")))
                // At the SD root, the folder is created directly under the tree. Deeper targets
                // are created under the document resolved for targetDir.
                if (sdCardPath.isNotEmpty() && path == sdCardPath && isLegacyStorageVersion()) {
                    treeFile?.createDirectory(targetDir.name)
                } else {
                    val documentFile = resolveDocumentFile(targetDir, treeFile, getPrefString("sdcardPath"))
                    documentFile?.createDirectory(targetDir.name)
                }
                if (isCut) {
                    val documentFile = resolveDocumentFile(file, treeFile, getPrefString("sdcardPath"))
                    FileTransferUtils().finishTransfer(this, file, targetDir, documentFile, true, treeFile, this, broadcastManager)
                }
                return
            }
            // Otherwise the folder is created with mkdirs, and a cut deletes the source.
            if (!targetDir.exists()) targetDir.mkdirs()
            if (isCut) file.delete()
        }
    }

    /**
     * Splits at the last dot and counts up until the name is free. Example: a.txt becomes
     * a(1).txt, then a(2).txt. archive.tar.gz becomes archive.tar(1).gz. A name with no dot goes
     * to getUniqueName. The result is an absolute path.
     */
    internal fun getUniqueNameWithExtension(path: String, name: String): String {
        if (!name.contains(".")) return getUniqueName(path, name)
        val extension = name.substring(name.lastIndexOf("."))
        val baseName = name.substring(0, name.lastIndexOf("."))
        var file = File(path, name)
        var i = 1
        while (file.exists()) {
            file = File(path, "$baseName($i)$extension")
            i++
        }
        return file.absolutePath
    }

    /**
     * Appends (1), (2) and so on to the whole name until no file exists there. Example: Docs
     * becomes Docs(1). The result is an absolute path.
     */
    private fun getUniqueName(path: String, name: String): String {
        var file = File(path, name)
        var i = 1
        while (file.exists()) {
            file = File(path, "$name($i)")
            i++
        }
        return file.absolutePath
    }

    /**
     * Clears the adapter's cached image, video or music folder list when the active tab is that
     * category, so the list is rebuilt after files change. Other tabs and an empty tabList leave
     * the caches alone.
     */
    internal fun clearPictureVideoMusicCache() {
        if (tabList.isNotEmpty())
        when (tabList[AppConfig.selectedTab].name) {
            getString(R.string.picture) -> gridAdapter?.getImageFolders()?.clear()
            getString(R.string.videos) -> gridAdapter?.getVideoFolders()?.clear()
            getString(R.string.music) -> gridAdapter?.getMusicFolders()?.clear()
        }
    }

}
