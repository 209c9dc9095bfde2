/*
 * Runs the home screen of a file manager. It gates each storage feature behind a storage
 * permission, measures internal and SD card space, and shows that space as a three-slice pie chart
 * and a total label. Category and explorer clicks go through onStorageClicked, which records the
 * source in pendingFromSource and calls handleStorageAction. That either asks for permission or
 * runs handleAction, which refreshes storage data and then navigates. Permission results return
 * through onRequestPermissionsResult or onActivityResult and replay the remembered source. Drawer
 * items, ad consent and purchase prompts follow flags read from AppPref shared preferences.
 */
package com.cyvelia.computerfilemanager.activities.main

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.media2.getSdcardPath
import com.app.base.interfaces.ActivityCallback
import base.app.core.interfaces.PrivacyPolicyClickListener
import app.size.MediaSizes
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.AllTypeOfDataActivity
import com.cyvelia.computerfilemanager.activities.ComputerStyleActivity
import com.cyvelia.computerfilemanager.activities.DemoActivity
import com.cyvelia.computerfilemanager.activities.FileManagerActivity
import com.cyvelia.computerfilemanager.activities.LicenseDetailActivity
import com.cyvelia.computerfilemanager.datalayers.serverad.OnAdLoaded
import com.cyvelia.computerfilemanager.notification.workmanager.NotificationWorkStart
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.StorageInfo
import com.cyvelia.computerfilemanager.utils.dialogs.AdsHelper
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.formatFileSize
import com.cyvelia.computerfilemanager.utils.dialogs.getAvailableSpace
import com.cyvelia.computerfilemanager.utils.dialogs.getMinutesToScheduledTime
import com.cyvelia.computerfilemanager.utils.dialogs.getTotalSpace
import com.cyvelia.computerfilemanager.utils.dialogs.hasStoragePermission
import com.cyvelia.computerfilemanager.utils.dialogs.isLegacyStorageVersion
import com.cyvelia.computerfilemanager.utils.dialogs.isNetworkConnected
import com.cyvelia.computerfilemanager.utils.dialogs.openAppSettings
import com.cyvelia.computerfilemanager.utils.dialogs.rateApp
import com.cyvelia.computerfilemanager.utils.dialogs.roundToStorageBucket
import com.cyvelia.computerfilemanager.utils.dialogs.shareText
import com.cyvelia.computerfilemanager.utils.dialogs.showBuyAdFreeDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showInternetConnectionDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showPermissionDialog
import com.cyvelia.computerfilemanager.utils.dialogs.showUpdateCheckDialog
import com.cyvelia.computerfilemanager.utils.dialogs.PermissionUtils
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.google.android.material.navigation.NavigationView
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Acts as its own ActivityCallback, click listener, drawer listener and privacy-policy listener,
 * so every callback lands back in this activity.
 */
class MainActivity : FileManagerActivity(), ActivityCallback,
    OnAdLoaded, View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener, PrivacyPolicyClickListener {

    /**
     * Set in init from whether the launching intent carries a "comeFromDemo" extra. When it is
     * true, adLoad never redirects.
     */
    private var comeFromDemo = false
    private lateinit var viewModel: MainViewModel
    /**
     * freeSize and totalSize describe the SD card and are filled by updateStorageInfo.
     * computeMediaSize also overwrites totalSize, so the last of the two writers wins.
     */
    private var freeSize = 0.0
    private var totalSize = 0.0
    /**
     * totalStorageBytes is written both by loadInternalStorageSize and by computeTotalSize.
     * updateTotalSizeText adds it to totalSize.
     */
    private var freeStorageBytes = 0.0
    private var totalStorageBytes = 0.0


    /**
     * Last action passed to navigateToFeature. It is sent to AllTypeOfDataActivity as
     * "INTENT_DATA" and decides the destination after a tree Uri returns.
     */
    private var currentAction = ""
    private var deviceStoreSize = MediaSizes(0L, 0L, 0L, 0L, 0L)
    /**
     * All five sizes start at zero, and resetMediaStoreSize returns to this state whenever no
     * external sizes can be loaded.
     */
    private var mediaStoreSize = MediaSizes(0L, 0L, 0L, 0L, 0L)

    /**
     * SD card root found by updateSdCardPath. An empty value means no usable card and hides the SD
     * card views.
     */
    private var storagePath: String = ""

    override fun getLayoutId(): Int? = R.layout.activity_main
    override val callback: ActivityCallback?
        get() = this

    companion object {
        // Remembers which action asked for storage permission, so it can be resumed afterwards
        private var pendingFromSource: String = "FROM_ON_CREATE"
    }

    /**
     * Only when the activity was not opened from the demo and the "isStatusChanged" preference is
     * true does this open DemoActivity and finish this screen.
     */
    override fun adLoad(show: Boolean) {
        if (!comeFromDemo) {
            if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                if (!AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                    return
                }
                startActivity(Intent(this, DemoActivity::class.java))
                finish()
            }
        }
    }

    /**
     * The started-for-result flag is cleared before dispatching, because showPermissionRationale
     * and requestStoragePermission set it before leaving the app.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FileManagerActivity.setStartedForResult(false)
        // Coming back from the all-files settings screen, the remembered source is replayed.
        // handleStorageAction checks permission again, so a still-missing grant leads to another
        // request rather than navigation.
        if (requestCode == AppConfig.requestCodeAccess) {
            handleStorageAction(pendingFromSource)
        } else if (requestCode == 700) {
            // Request code 700 carries a document tree Uri. The Uri string is saved under
            // "TREEURI" before the persistable grant is taken, so a failure in the grant still
            // leaves it stored but opens no screen.
            val treeUri = data?.data
            if (treeUri != null) {
                AppPref.getInstance().setValue("TREEURI", treeUri.toString())
                try {
                    contentResolver.takePersistableUriPermission(
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )

                    // currentAction, set by navigateToFeature before access was asked for, picks
                    // between the computer-style explorer and the category list.
                    if (getCurrentAction() == "FILE_MANAGER_CLICK") {
                        startActivity(Intent(this, ComputerStyleActivity::class.java))
                    } else {
                        openAllTypeOfData()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun getCurrentAction(): String = currentAction

    /**
     * An open drawer is closed first. Otherwise the back press opens ExitActivity instead of
     * finishing this activity directly.
     */
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            val intent = Intent(this, ExitActivity::class.java)
            launchActivity(intent)
        }

    }

    /**
     * Each category has an icon and a text view mapped to the same data type string. These strings
     * are the keys handleAction matches on.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivRateApp -> showRateAppDialog()
            R.id.ivInApp -> showAdFreeDialog()
            R.id.ivSetting -> findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(GravityCompat.START)
            R.id.tvFileExplorer -> onStorageClicked("FILE_MANAGER_CLICK")
            R.id.ivImages, R.id.tvPhoto -> onStorageClicked("image")
            R.id.ivMusic, R.id.tvMusic -> onStorageClicked("audio")
            R.id.ivDocument, R.id.tvDocument -> onStorageClicked("document")
            R.id.ivVideo, R.id.tvVideo -> onStorageClicked("video")
        }
    }


    /**
     * Repeats the banner and menu rules of onResume, then checks for a pending purchase. Without
     * ads consent the banner is hidden along with both consent-related drawer items.
     */
    override fun onComplete() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            AdsHelper.loadBannerAd(this, findViewById(R.id.rlBigBanner), this)
        } else {
            findViewById<RelativeLayout>(R.id.rlBigBanner)?.visibility = View.GONE
            hideUserConsentMenu(findViewById(R.id.nav_view))
            hideAdsFreeMenu(findViewById(R.id.nav_view))
        }
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<ImageView>(R.id.ivInApp)?.visibility = View.GONE
        }
        handlePendingPurchase()
    }

    /**
     * The view model must exist before init, because init calls handleStorageAction, which can
     * reach loadInternalStorageSize and viewModel.loadStorageSizes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        init()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navAdsFreeVersion -> showAdFreeDialog()
            R.id.navRateApp -> showRateAppFromMenu()
            R.id.navPrivacyPolicy -> checkPrivacyPolicy()
            R.id.navLicenceAndCredits -> openLicenseDetail()
            R.id.navShareApp -> {
                val shareMessage = getString(R.string.share_app_message)
                shareText(shareMessage)
            }

            R.id.navUserConsent -> openAdConsent()
            R.id.navCheckUpdate -> showUpdateCheckDialog()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        // Returning false leaves the tapped item unselected. The drawer has already been closed
        // for any item.
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denied entry brings up the rationale. For example, with two permissions and one
        // denied, 1 != 2 shows the dialog.
        if (requestCode == AppConfig.requestCodeAccess) {
            val grantedPermissions = ArrayList<String>()
            for (index in grantResults.indices) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[index])
                }
            }
            if (grantedPermissions.size != grantResults.size) {
                showPermissionRationale(requestCode)
            } else {
                // A cancelled request gives empty arrays, so 0 == 0 passes the size check; this
                // guard then stops the source from being replayed.
                if (grantResults.isNotEmpty()) {
                    handleStorageAction(pendingFromSource)
                }
            }
        }
    }

    /**
     * The banner and the ads-free items are re-evaluated on every resume, because consent or
     * purchase flags may have changed while the app was in the background.
     */
    override fun onResume() {
        super.onResume()
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            AdsHelper.loadBannerAd(this, findViewById(R.id.rlBigBanner), this)
        } else {
            findViewById<RelativeLayout>(R.id.rlBigBanner)?.visibility = View.GONE
            hideUserConsentMenu(findViewById<NavigationView>(R.id.nav_view))
            hideAdsFreeMenu(findViewById<NavigationView>(R.id.nav_view))
        }

        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            findViewById<ImageView>(R.id.ivInApp)?.visibility = View.GONE
        }

        // Installs not flagged as coming from the store lose the in-app icon and both drawer
        // items, even when the checks above left them visible.
        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            findViewById<ImageView>(R.id.ivInApp)?.visibility = View.GONE
            hideUserConsentMenu(findViewById<NavigationView>(R.id.nav_view))
            hideAdsFreeMenu(findViewById<NavigationView>(R.id.nav_view))
        }
        try {
            // Toggles the SD card views from the storagePath left by the last refreshStorageData.
            checkEmptyStoragePath()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * pendingFromSource lives in the companion object, so it outlives this instance and is what
     * the permission callbacks replay.
     */
    private fun onStorageClicked(dataType: String) {
        pendingFromSource = dataType
        handleStorageAction(dataType)
    }

    /**
     * Hiding only sets visibility. Nothing in this activity makes the item visible again, so it
     * stays hidden until the menu is rebuilt.
     */
    private fun hideUserConsentMenu(navigationView: NavigationView) {
        val menu = navigationView.menu
        val navUserConsent = menu.findItem(R.id.navUserConsent)
        navUserConsent.isVisible = false
    }

    private fun hideAdsFreeMenu(navigationView: NavigationView) {
        val menu = navigationView.menu
        val navAdsFreeVersion = menu.findItem(R.id.navAdsFreeVersion)
        navAdsFreeVersion.isVisible = false
    }

    /**
     * Each recognised source refreshes the storage figures first. "FROM_ON_CREATE" stops there,
     * and any unrecognised string does nothing.
     */
    private fun handleAction(from: String) {
        when (from) {
            "FILE_MANAGER_CLICK" -> {
                refreshStorageData()
                navigateToFeature("FILE_MANAGER_CLICK")
            }
            "image", "audio",
            "video", "document" -> {
                refreshStorageData()
                navigateToFeature(from)
            }
            "FROM_ON_CREATE" -> refreshStorageData()
        }
    }

    /**
     * Single entry point for storage work: without the permissions in AppConfig.storagePermissions
     * it asks for them, and with them it runs the action at once.
     */
    private fun handleStorageAction(source: String) {
        val hasPermissions = hasStoragePermission(AppConfig.storagePermissions)
        if (!hasPermissions) {
            requestStoragePermission(source)
        } else {
            handleAction(source)
        }
    }

    private fun setSdCardViewsVisibility(visibility: Int) {
        findViewById<View>(R.id.tvSDCardMemory)?.visibility = visibility
        findViewById<View>(R.id.ivColorRoundTwo)?.visibility = visibility
    }

    /**
     * Builds three entries in a fixed order (internal used, SD used, combined free) that match the
     * three colours below. For example, internal 64 total with 20 free gives 44 used, SD 32 total
     * with 12 free gives 20 used, and the free slice is 32.
     */
    private fun setupPieChart() {
        val pieChart = findViewById<PieChart>(R.id.pieChart)

        pieChart.setUsePercentValues(false)
        pieChart.description.isEnabled = false
        pieChart.legend.isEnabled = false
        pieChart.isDrawHoleEnabled = false
        pieChart.isRotationEnabled = false

        val pieEntryList = ArrayList<PieEntry>()

        // Space is read from the volumes directly rather than from the size fields, so the chart
        // does not depend on when the view model reports.
        val primaryStoragePath = Environment.getExternalStorageDirectory().path
        val primaryUsedSpace =
            getTotalSpace(primaryStoragePath).toFloat() - getAvailableSpace(
                Environment.getExternalStorageDirectory().path
            )
        pieEntryList.add(PieEntry(primaryUsedSpace, ""))

        val sdStorageUsedSpace =
            getTotalSpace(getSdcardPath(this, AppPref.getInstance())).toFloat() -
                    getAvailableSpace(getSdcardPath(this, AppPref.getInstance()))
        pieEntryList.add(PieEntry(sdStorageUsedSpace, ""))

        val freeSpace = getAvailableSpace(
            primaryStoragePath
        ).toFloat() + getAvailableSpace(getSdcardPath(this, AppPref.getInstance()))
        pieEntryList.add(PieEntry(freeSpace, ""))

        val dataSet = PieDataSet(pieEntryList, "")
        dataSet.setDrawIcons(false)

        val colorList = ArrayList<Int>()
        colorList.add(ContextCompat.getColor(this, R.color.colo_one))
        colorList.add(ContextCompat.getColor(this, R.color.color_two))
        colorList.add(ContextCompat.getColor(this, R.color.color_three))

        dataSet.colors = colorList

        val data = PieData(dataSet)
        // Transparent value text hides the numbers on the slices, and the disabled description and
        // legend leave only coloured wedges.
        data.setValueTextColor(ContextCompat.getColor(this, R.color.transparent))

        pieChart.data = data
        pieChart.invalidate()
    }

    /**
     * Relies on currentAction already being set, which navigateToFeature does before any path
     * reaches here.
     */
    private fun openAllTypeOfData() {
        val intent = Intent(this, AllTypeOfDataActivity::class.java)
        intent.putExtra("INTENT_DATA", currentAction)
        startActivity(intent)
    }

    /**
     * Both branches make the same decision and differ only in destination. On legacy storage
     * versions with no saved tree Uri but a stored "sdcardPath", SD card access is requested
     * instead of navigating. For example, an empty "TREEURI" with a non-empty "sdcardPath" asks
     * for access, and an empty "sdcardPath" opens the screen directly.
     */
    private fun navigateToFeature(action: String) {
        currentAction = action

        val isFeatureAction = action == "FILE_MANAGER_CLICK"

        if (isFeatureAction) {
            if (isLegacyStorageVersion()) {
                val appTreeUri = AppPref.getInstance().sharedPreferences.getString(
                    "TREEURI",
                    ""
                )
                if (TextUtils.isEmpty(appTreeUri)) {
                    val storagePath =
                        AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
                    if (TextUtils.isEmpty(storagePath)) {
                        startActivity(Intent(this, ComputerStyleActivity::class.java))
                    } else {
                        FileTransferUtils.requestSdcardAccess(this)
                    }
                } else {
                    startActivity(Intent(this, ComputerStyleActivity::class.java))
                }
            } else {
                startActivity(Intent(this, ComputerStyleActivity::class.java))
            }
        } else {
            if (isLegacyStorageVersion()) {
                val appTreeUri = AppPref.getInstance().sharedPreferences.getString(
                    "TREEURI",
                    ""
                )
                if (TextUtils.isEmpty(appTreeUri)) {
                    val storagePath =
                        AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
                    if (TextUtils.isEmpty(storagePath)) {
                        openAllTypeOfData()
                    } else {
                        FileTransferUtils.requestSdcardAccess(this)
                    }
                } else {
                    openAllTypeOfData()
                }
            } else {
                openAllTypeOfData()
            }
        }
    }

    private fun openLicenseDetail() {
        val intent = Intent(this, LicenseDetailActivity::class.java)
        launchActivity(intent)
    }

    /**
     * The page address comes from the loaded consent data. If any link in that chain is null, the
     * extra is null.
     */
    private fun openPrivacyPolicy() {
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
        intent.putExtra("url", AppConfig.consent?.data?.account?.urlPp)
        startActivity(intent)
    }

    /**
     * Does nothing while ads are removed and the device is online. Otherwise it shows the consent
     * dialog from cached consent, or loads the consent form when none is cached.
     */
    private fun openAdConsent() {
        if (isNetworkConnected()) {
            if (!AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
                if (AppConfig.consent != null) {
                    showConsentDialog(
                        true,
                        this,
                        AppConfig.consent!!
                    )
                } else {
                    showConsentForm(this)
                }
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    /**
     * Media-store sizes feed computeTotalSize and device-store sizes feed computeMediaSize. If
     * registering the second observer throws, it is skipped silently.
     */
    private fun observeViewModel() {
        viewModel.getMediaStoreSize().observe(this) { size ->
           onMediaStoreSizeChanged(size)
        }
        try {
            viewModel.getDeviceStoreSize().observe(this) { size ->
                onDeviceStoreSizeChanged(size)
            }
        } catch (e: Exception) {
            return
        }
    }

    private fun onMediaStoreSizeChanged(size: MediaSizes) {
        mediaStoreSize = size
        computeTotalSize(size)
    }

    private fun onDeviceStoreSizeChanged(size: MediaSizes) {
        deviceStoreSize = size
        computeMediaSize(size)
    }

    /**
     * Sums all five categories, including otherSize. For example, sizes 1, 2, 3, 4 and 5 give
     * 15.0.
     */
    private fun computeTotalSize(mediaSizes: MediaSizes) {
        totalStorageBytes = (mediaSizes.imageSize + mediaSizes.otherSize + mediaSizes.videoSize +
                mediaSizes.audioSize + mediaSizes.documentSize).toDouble()
    }

    /**
     * Sums four categories and leaves otherSize out, replacing any SD card total set by
     * updateStorageInfo.
     */
    private fun computeMediaSize(mediaSizes: MediaSizes) {
        totalSize = (mediaSizes.imageSize + mediaSizes.videoSize + mediaSizes.audioSize +
                mediaSizes.documentSize).toDouble()
    }

    private fun setupClickListeners() {
        val clickableIds = listOf(
            R.id.ivRateApp, R.id.ivSetting, R.id.ivInApp, R.id.tvFileExplorer, R.id.ivImages,
            R.id.tvPhoto, R.id.ivMusic, R.id.tvMusic, R.id.ivDocument, R.id.tvDocument,
            R.id.tvVideo, R.id.ivVideo
        )

        // Views missing from the layout are skipped by the safe call, so the list may name ids
        // that are absent.
        clickableIds.forEach { id ->
            findViewById<View>(id)?.setOnClickListener(this)
        }
    }

    /**
     * The purchase flow starts only from the dialog's confirm callback, and only when a network is
     * available.
     */
    private fun showAdFreeDialog() {
        if (isNetworkConnected()) {
            showDialogBuyAdFree {
                startAdFreePurchase()
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    /**
     * Clicks are ignored while isClickBlocked is true. With no cached consent, loadPrivacyPolicy
     * fetches it, and onPrivacyPolicyClick also opens the same page.
     */
    private fun checkPrivacyPolicy() {
        if (isNetworkConnected()) {
            if (!isClickBlocked()) {
                if (AppConfig.consent == null) {
                    loadPrivacyPolicy(this)
                } else {
                    openPrivacyPolicy()
                }
            }
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun showRateAppDialog() {
        showRateAppDialog {
            rateApp()
        }
    }

    private fun showRateAppFromMenu() {
        showRateAppDialog {
            rateApp()
        }
    }

    /**
     * The toggle is registered as a drawer listener, so it follows the drawer's slide and open
     * state.
     */
    private fun setupDrawer() {
        val toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawer_layout),
            findViewById(R.id.tbMain),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // The three flags are applied one after another and only ever hide items. A removed-ads
        // user, a non-EEA user and a non-store install each lose the items listed.
        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)){
            hideAdsFreeMenu(findViewById<NavigationView>(R.id.nav_view))
            hideUserConsentMenu(findViewById<NavigationView>(R.id.nav_view))
        }
        if (!AppPref.getInstance().sharedPreferences.getBoolean("EEA_USER", false)){
            hideUserConsentMenu(findViewById<NavigationView>(R.id.nav_view))
        }

        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)){
            hideAdsFreeMenu(findViewById<NavigationView>(R.id.nav_view))
            hideUserConsentMenu(findViewById<NavigationView>(R.id.nav_view))
        }

    }

    /**
     * Reads only the "IS_PURCHASE_PENDING" flag, so the dialog reappears on each call until that
     * flag is cleared elsewhere.
     */
    private fun handlePendingPurchase() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            showBuyAdFreeDialog(this)
        }
    }


    /**
     * comeFromDemo is read before the ads flow starts, so adLoad sees the right value. The storage
     * action runs before the observers are attached, and the pie chart is drawn last from live
     * volume readings.
     */
    private fun init() {
        setToolbar(findViewById<Toolbar>(R.id.tbMain))
        comeFromDemo = intent.hasExtra("comeFromDemo")
        setupClickListeners()
        scheduleNotificationWork()
        setupAdsFlow()
        handlePendingPurchase()
        setupDrawer()
        handleStorageAction("FROM_ON_CREATE")
        observeViewModel()
        setupPieChart()
    }

    private fun scheduleNotificationWork() {
        // The delay is in minutes, counted from AppUtils.getMinutesToScheduledTime. Each onCreate
        // replaces the pending one-time request, so the requests do not pile up.
        val delay = getMinutesToScheduledTime()
        val notificationWorkRequest = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(delay, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(NotificationWorkStart.WORK_NAME, ExistingWorkPolicy.REPLACE, notificationWorkRequest)
    }

    private fun setupAdsFlow() {
        initAds()
    }

    /**
     * Internal free space is stored raw, while the total is rounded by roundToStorageBucket and
     * then multiplied by 1024. For example, a bucket of 64 gives 65536.0.
     */
    private fun loadInternalStorageSize() {
        try {
            val primaryStorageTotalSpace = try {
                val primaryStoragePath = Environment.getExternalStorageDirectory().path
                getTotalSpace(primaryStoragePath)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                // A path the space query rejects yields a zero total instead of aborting the
                // refresh.
                0.0
            }

            val primaryStorageFreeSpace =
                getAvailableSpace(Environment.getExternalStorageDirectory().path)
            freeStorageBytes = primaryStorageFreeSpace.toDouble()
            totalStorageBytes = roundToStorageBucket(primaryStorageTotalSpace) * 1024

            // The internal figures are kept even without permission, but the view-model load is
            // skipped and a toast is shown.
            if (!hasStoragePermission(AppConfig.storagePermissions)) {
                showPermissionNotGranted()
                return
            }

            // If sdcardPath was never stored, the empty path is used, as after a refresh without
            // an SD card.
            val path =
                AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
            // Any exception, including a null preference reaching the non-null assertion, ends the
            // method silently.
            viewModel.loadStorageSizes(this, "internal", path!!)
        } catch (e: Exception) {
            return
        }
    }

    private fun initAds() {
        loadConsent(this)
    }

    /**
     * Returns true when no SD card path is known, after hiding the SD card label and its colour
     * dot.
     */
    private fun checkEmptyStoragePath(): Boolean {
        return if (TextUtils.isEmpty(storagePath)) {
            hideSdCardViews()
            true
        } else {
            setSdCardViewsVisibility(View.VISIBLE)
            false
        }
    }

    private fun hideSdCardViews() {
        setSdCardViewsVisibility(View.GONE)
    }

    private fun showPermissionRationale(requestCode: Int) {
        // Marks a pending external result before the dialog, because either choice can leave the
        // app. When the system will not show a rationale, the settings screen is opened with the
        // same request code; otherwise the runtime request is repeated.
        FileManagerActivity.setStartedForResult(true)
        showPermissionDialog(this@MainActivity) {
            if (!PermissionUtils.shouldShowRationale(this@MainActivity, AppConfig.storagePermissions)) {
                openAppSettings(requestCode)
            } else {
                PermissionUtils.requestPermissions(this@MainActivity, AppConfig.storagePermissions, requestCode)
            }
        }
    }

    private fun showPermissionNotGranted() {
        showToast(
            "Permission not granted yet",
            true
        )
    }

    override fun onPrivacyPolicyClick() {
        openPrivacyPolicy()
    }

    private fun resetMediaStoreSize() {
        mediaStoreSize = MediaSizes(0L, 0L, 0L, 0L, 0L)
    }

    private fun requestStoragePermission(source: String) {
        // From API 30 broad file access is granted on a settings screen rather than through the
        // runtime dialog. The result returns to onActivityResult with requestCodeAccess.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showPermissionDialog(this@MainActivity) {
                requestAllFilesAccess(AppConfig.requestCodeAccess)
            }
        } else {
            // Stores the source again so that a request started from init replays
            // "FROM_ON_CREATE". On API 30 and above the source is not stored here, so the replay
            // uses whatever onStorageClicked or the default left.
            pendingFromSource = source
            if (!PermissionUtils.hasPermissions(this, AppConfig.storagePermissions)) {
                FileManagerActivity.setStartedForResult(true)
                ActivityCompat.requestPermissions(
                    this, AppConfig.storagePermissions,
                    AppConfig.requestCodeAccess
                )
            }
        }
    }

    /**
     * First opens the per-app all-files screen for this package. If that launch throws, it falls
     * back to the general all-files list, and both report back with the same code.
     */
    private fun requestAllFilesAccess(code: Int) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            intent.addCategory("android.intent.category.DEFAULT")
            intent.data = Uri.parse(String.format("package:%s", applicationContext.packageName))
            startActivityForResult(intent, code)
        } catch (e: Exception) {
            val intent = Intent()
            intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
            startActivityForResult(intent, code)
        }
    }

    private fun updateSdCardPath() {
        try {
            // The path is written before updateStorageInfo runs, and that call can reset it to
            // empty when the card is missing or reports no usable size.
            storagePath = getSdcardPath(this, AppPref.getInstance())
            updateStorageInfo()
        } catch (e: Exception) {
            // Without a readable SD card the current path is kept
        }

        // External sizes are loaded only with a card path plus broad access: all-files access on
        // API 30 and above, or the runtime permission plus a saved tree Uri below it. Every other
        // case zeroes the media-store sizes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (storagePath.isNotEmpty() && Environment.isExternalStorageManager()) {
                val path =
                    AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
                // The path passed here is the "sdcardPath" stored by an earlier refresh, since the
                // new value is written only at the end of this method.
                viewModel.loadStorageSizes(this, "external", path!!)
            } else {
                resetMediaStoreSize()
            }
        } else {
            if (storagePath.isNotEmpty() && hasStoragePermission(AppConfig.storagePermissions)) {
                val treeUri =
                    AppPref.getInstance().sharedPreferences.getString("TREEURI", "")

                if (!treeUri.isNullOrEmpty()) {
                    val path =
                        AppPref.getInstance().sharedPreferences.getString("sdcardPath", "")
                    viewModel.loadStorageSizes(this, "external", path!!)
                } else {
                    resetMediaStoreSize()
                }
            } else {
                resetMediaStoreSize()
            }
        }

        // Persists the result, empty when no card was usable, for loadInternalStorageSize and
        // navigateToFeature to read later.
        AppPref.getInstance().setValue("sdcardPath", storagePath)
    }

    /**
     * A path that no longer exists is cleared and the SD card views are hidden. Otherwise the
     * total, used and free sizes are computed and checked.
     */
    private fun updateStorageInfo() {
        val file = File(storagePath)
        if (!file.exists()) {
            storagePath = ""
            hideSdCardViews()
        } else {
            val usedSpace: Double
            // Above API 29, sizes come from StorageInfo. A size it cannot read leaves the
            // previous totalSize or freeSize unchanged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                StorageInfo.getSecondaryTotalSpace().takeIf { it.second }?.first?.let {
                    totalSize = roundToStorageBucket(it.toDouble()) * 1024
                }
                usedSpace = StorageInfo.secondaryUsedSpace.takeIf { it.second }?.first?.toDouble() ?: 0.0
                StorageInfo.getSecondaryAvailableSpace().takeIf { it.second }?.first?.let {
                    freeSize = it.toDouble()
                }
            } else {
                val totalSpace = getTotalSpace(storagePath)
                freeSize = getAvailableSpace(storagePath).toDouble()
                // As for internal storage, the rounded total is scaled by 1024. For example, a
                // bucket of 32 gives 32768.0, and with 10000.0 free the used space is 22768.0.
                totalSize = roundToStorageBucket(totalSpace) * 1024
                usedSpace = totalSize - freeSize
            }

            try {
                // A zero total or a negative used value marks the card as unusable, clearing the
                // path and hiding the SD card views.
                if (totalSize > 0.0 && usedSpace >= 0.0) {
                    val storageSpace =
                        formatFileSize(usedSpace) +
                                "/" + formatFileSize(totalSize)
                } else {
                    storagePath = ""
                    hideSdCardViews()
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Adds the internal total to the SD card total, so with no card only the internal figure
     * shows.
     */
    private fun updateTotalSizeText() {
        val totalText = formatFileSize(totalStorageBytes + totalSize)
        findViewById<TextView>(R.id.tvTotalSize).text = "Total : $totalText"
    }

    /**
     * The order matters. loadInternalStorageSize sets totalStorageBytes and updateSdCardPath sets
     * totalSize, and both are summed next. updateSdCardPath also stores the sdcardPath that
     * loadInternalStorageSize reads on the next refresh.
     */
    private fun refreshStorageData() {
        loadInternalStorageSize()
        updateSdCardPath()
        updateTotalSizeText()
        // Redraws the chart after the sizes are refreshed, because the chart takes its own
        // readings rather than using the fields set above.
        setupPieChart()
    }


}
