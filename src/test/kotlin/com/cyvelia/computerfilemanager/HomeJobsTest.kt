/*
 * Runs the Home screen's jobs end to end: each test launches SplashActivity and hands the intent
 * it starts to MainActivity. It then taps views or drawer items and checks the intents, dialogs,
 * preferences and scheduled work that follow. Robolectric shadows supply storage sizes, app-op
 * modes, connectivity, the installer name and notifications. AppPref values and JSON written with
 * FileUtils.writeTempFile set up what Home reads. Started intents come off a queue that each
 * nextStartedActivity call consumes, so the order of those reads matters. Static consent and
 * billing state is reset after every test.
 */
package com.cyvelia.computerfilemanager

import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.activities.AllTypeOfDataActivity
import com.cyvelia.computerfilemanager.activities.ComputerStyleActivity
import com.cyvelia.computerfilemanager.activities.DemoActivity
import com.cyvelia.computerfilemanager.activities.LicenseDetailActivity
import com.cyvelia.computerfilemanager.activities.SplashActivity
import com.cyvelia.computerfilemanager.activities.main.MainActivity
import com.cyvelia.computerfilemanager.notification.workmanager.NotificationWorkStart
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.FileUtils
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.navigation.NavigationView
import com.module.activities.ExitActivity
import kotlinx.android.synthetic.main.activity_all_type_of_data.mainView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import standin.billing.BillingStandIn
import java.io.File
import java.time.Duration

/** The jobs of the Home screen (MainActivity), each run from the launcher. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

    /**
     * This is a getter rather than a stored field, so every read gets the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetStatics() {
        // AppConfig.consent and BillingStandIn.state are static and outlive a test, so the consent
        // and billing tests would otherwise leak their values into later ones.
        AppConfig.consent = null
        BillingStandIn.state = BillingStandIn.PurchaseState.UNPAID
    }

    /** SplashActivity, then the Home screen it opens. */
    private fun launchHome(): MainActivity {
        // setup() takes the activity through create, start and resume. The splash's next started
        // intent then becomes Home's launch intent, so Home sees whatever extras the splash added.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Runs the tasks posted to the main looper during start-up, so views and dialogs are in
        // place before a test reads them.
        ShadowLooper.idleMainLooper()
        return home
    }

    private fun drawerItem(home: MainActivity, id: Int) = home.findViewById<NavigationView>(R.id.nav_view).menu.findItem(id)

    private fun selectDrawerItem(home: MainActivity, id: Int) {
        // Fails on a hidden item, so a test never runs an action the user couldn't reach.
        assertTrue(drawerItem(home, id).isVisible)
        // Calls the item's action as a tap in the drawer would, without opening the drawer first.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        ShadowLooper.idleMainLooper()
    }

    /**
     * A dismissed dialog fails here, so a test can't go on reading a stale one.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun dialogTexts() = TestEnv.visibleTexts(latestDialog().window!!.decorView)

    /**
     * Takes the intent off the started queue, so a second call sees the one after it; an intent
     * with no component fails at the !!.
     */
    private fun startedClass(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    /** Lets the views move on as the screen would: frames of time, each one drawn. */
    private fun playFrames(activity: Activity) {
        // A 1x1 bitmap is enough, because the drawing only has to happen, not be seen.
        val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // 60 frames of 16 ms move the clock 960 ms. Each frame is drawn, so work done during
        // drawing moves forward along with posted work.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            activity.window.decorView.draw(canvas)
        }
    }

    /**
     * The pie's slice values in data-set order, the same order the legend colours follow.
     */
    private fun slices(home: MainActivity) =
        home.findViewById<PieChart>(R.id.pieChart).data!!.dataSet.entries.map { it.value }.toFloatArray()

    private fun sdLegendVisibility(home: MainActivity) =
        listOf(home.findViewById<View>(R.id.tvSDCardMemory).visibility, home.findViewById<View>(R.id.ivColorRoundTwo).visibility)

    @Test
    @Config(shadows = [ContextWithCard::class])
    fun storageSummaryShowsTotalPieAndSdLegendOnlyWithACard() {
        TestEnv.setUp()
        // Marks external storage as mounted before either launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Slice values are in bytes, so block counts are multiplied by the shadow's block size.
        val block = ShadowStatFs.BLOCK_SIZE.toFloat()
        var home = launchHome()
        // The internal slices add up to 4,000,000 blocks, whose storage bucket is shown as 16 GB.
        assertEquals("Total : 16 GB", home.findViewById<TextView>(R.id.tvTotalSize).text.toString())
        // The first slice is internal used space, the middle one stays 0 with no card, and the
        // last is free space.
        assertArrayEquals(floatArrayOf(1_500_000 * block, 0f, 2_500_000 * block), slices(home), 1f)
        val legend = listOf(R.color.colo_one, R.color.color_two, R.color.color_three).map { ContextCompat.getColor(home, it) }
        assertEquals(legend, home.findViewById<PieChart>(R.id.pieChart).data!!.dataSet.colors)
        // With no card, the SD label and its colour dot are hidden.
        assertEquals(listOf(View.GONE, View.GONE), sdLegendVisibility(home))

        // A 32 GB SD card with 19 GB free, where the app found it before.
        val card = RuntimeEnvironment.getTempDirectory().create("1A2B-3C4D").toFile()
        // ContextWithCard, the shadow named in @Config, is given the card folder.
        ContextWithCard.card = card
        // The card has 8,000,000 blocks with 5,000,000 free, twice the internal 4,000,000, which
        // is why its bucket is 32 GB.
        ShadowStatFs.registerStats(card, 8_000_000, 5_000_000, 5_000_000)
        // The saved path is read at launch, hence the second launch.
        AppPref.getInstance().setValue("sdcardPath", card.path)
        home = launchHome()
        // 16 GB internal plus 32 GB card.
        assertEquals("Total : 48 GB", home.findViewById<TextView>(R.id.tvTotalSize).text.toString())
        // The middle slice is the card's used space, 8,000,000 minus 5,000,000 blocks. The last
        // slice is the free space of both drives, 2,500,000 plus 5,000,000.
        assertArrayEquals(floatArrayOf(1_500_000 * block, 3_000_000 * block, 7_500_000 * block), slices(home), 1f)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), sdLegendVisibility(home))
    }

    @Test
    fun shortcutWithoutAccessAsksAgainAfterARefusalAndGoesOnOnceGranted() {
        // All-files access starts out refused, so the Images shortcut first asks for it.
        TestEnv.setUp(allFilesAccess = false)
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        val op = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE
        val home = launchHome()
        home.findViewById<View>(R.id.ivImages).performClick()
        // Allow opens the all-files-access settings page for this app, named by a package: URI.
        latestDialog().findViewById<View>(R.id.cvAllow).performClick()
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals("package:" + home.packageName, settings.dataString)

        // Back from the settings without access: asked again, and allow opens the settings again.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null)
        // A cancelled result with the op still unset brings the ask dialog back.
        latestDialog().findViewById<View>(R.id.cvAllow).performClick()
        val again = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, again.action)
        // The second Allow started only one settings screen.
        assertNull(shadowOf(home).nextStartedActivity)

        // Back with access granted (the settings screen's switch): the Images shortcut goes on.
        appOps.setMode(op, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        // The op's mode was changed before this result is delivered, as the settings switch would
        // change it.
        shadowOf(home).receiveResult(again, Activity.RESULT_OK, null)
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(AllTypeOfDataActivity::class.java.name, opened.component!!.className)
        // INTENT_DATA carries the media kind, image for this shortcut.
        assertEquals("image", opened.getStringExtra("INTENT_DATA"))
    }

    @Test
    fun shortcutsOpenTheMediaBrowserOnTheirTabAndTheExplorer() {
        TestEnv.setUp()
        // One 2048-byte photo is on the drive before Home launches.
        TestEnv.file("DCIM/Camera/photo.jpg", 2048)
        val home = launchHome()
        // Each shortcut is paired with the pager page the media browser must open on: images 0,
        // music 1, video 2, documents 3.
        listOf(R.id.ivImages to 0, R.id.tvMusic to 1, R.id.ivVideo to 2, R.id.tvDocument to 3).forEach { (shortcut, tab) ->
            home.findViewById<View>(shortcut).performClick()
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(AllTypeOfDataActivity::class.java.name, intent.component!!.className)
            // The media browser is built from the exact intent Home started, so that intent's
            // extras decide the opening page.
            val media = Robolectric.buildActivity(AllTypeOfDataActivity::class.java, intent).setup().get()
            ShadowLooper.idleMainLooper()
            assertEquals(tab, media.mainView.currentItem)
        }
        home.findViewById<View>(R.id.tvFileExplorer).performClick()
        assertEquals(ComputerStyleActivity::class.java.name, startedClass(home))
    }

    @Test
    fun drawerSharesRatesChecksForUpdateAndOpensLicences() {
        TestEnv.setUp()
        val home = launchHome()
        // Not installed from a trusted store: no ad-free or consent item.
        assertFalse(drawerItem(home, R.id.navAdsFreeVersion).isVisible)
        assertFalse(drawerItem(home, R.id.navUserConsent).isVisible)

        selectDrawerItem(home, R.id.navShareApp)
        val chooser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the app's message, a blank line, then the store page address ending
        // in this package name.
        assertEquals(
            home.getString(R.string.share_app_message) + "\n\nhttps://play.google.com/store/apps/details?id=" + home.packageName,
            share.getStringExtra(Intent.EXTRA_TEXT)
        )

        // Rate and update both end on this store URI for the package.
        val storePage = "market://details?id=" + home.packageName
        selectDrawerItem(home, R.id.navRateApp)
        // The drawer item only opens a dialog; its Rate now button starts the store intent.
        latestDialog().findViewById<View>(R.id.tvRateNow).performClick()
        assertEquals(storePage, shadowOf(home).nextStartedActivity.dataString)

        selectDrawerItem(home, R.id.navCheckUpdate)
        latestDialog().findViewById<View>(R.id.tvUpdateNow).performClick()
        assertEquals(storePage, shadowOf(home).nextStartedActivity.dataString)

        selectDrawerItem(home, R.id.navLicenceAndCredits)
        assertEquals(LicenseDetailActivity::class.java.name, startedClass(home))
    }

    @Test
    fun drawerPrivacyPolicyOpensThePolicyUrlOrTheInternetDialogOffline() {
        TestEnv.setUp()
        val home = launchHome()
        // The current network is kept so it can be put back after the offline half.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, Home treats the device as offline.
        connectivity.setActiveNetworkInfo(null)
        selectDrawerItem(home, R.id.navPrivacyPolicy)
        // The dialog's texts are the failure message, so a wrong dialog shows what it said.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("No internet connection"))
        assertNull(shadowOf(home).nextStartedActivity)

        connectivity.setActiveNetworkInfo(network)
        // The JSON is written after launch and is still used, so the policy address,
        // data.account.urlPp, is read no earlier than the selection.
        FileUtils.writeTempFile(app, """{"data": {"account": {"urlPp": "https://example.com/privacy"}}}""")
        selectDrawerItem(home, R.id.navPrivacyPolicy)
        val policy = shadowOf(home).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, policy.component!!.className)
        // The address reaches PrivacyPolicyActivity in the url extra.
        assertEquals("https://example.com/privacy", policy.getStringExtra("url"))
    }

    @Test
    fun drawerAdFreeForATrustedStoreInstallGoesToBillingWhichAnswersUnpaidOrPending() {
        TestEnv.setUp()
        // The installer is set before launch so that Home sees an install it trusts;
        // selectDrawerItem then requires the ad-free item to be visible.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val home = launchHome()
        selectDrawerItem(home, R.id.navAdsFreeVersion)
        val buy = latestDialog()
        // A positive width means the window got an explicit pixel width, not MATCH_PARENT or
        // WRAP_CONTENT, which are negative.
        assertTrue(buy.window!!.attributes.width > 0)
        buy.findViewById<View>(R.id.tvBuy).performClick()
        // Runs whatever the tap posted before the outcome is checked.
        ShadowLooper.idleMainLooper()
        // Unpaid: the dialog closes, nothing else opens and the ads stay.
        assertFalse(buy.isShowing)
        // No new dialog has been shown since the buy dialog.
        assertSame(buy, ShadowDialog.getLatestDialog())
        // REMOVE_ADS_KEY stays false for both billing answers.
        assertFalse(AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false))

        // Pending still leaves the ads on, but a dialog tells the user.
        BillingStandIn.state = BillingStandIn.PurchaseState.PENDING
        selectDrawerItem(home, R.id.navAdsFreeVersion)
        latestDialog().findViewById<View>(R.id.tvBuy).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Purchase pending"))
        assertFalse(AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false))
    }

    @Test
    fun drawerUserConsentOpensTheConsentDialogForATrustedStoreInstallInTheEea() {
        TestEnv.setUp()
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        // The consent dialog's title and button text come from data.account.title and
        // data.account.button1 in this JSON.
        FileUtils.writeTempFile(app, """{"data": {"account": {"title": "Your data", "button1": "Continue"}}}""")
        launchHome()
        // The first launch asks for consent; Continue gives it.
        val asked = latestDialog()
        // Continue gives consent, so AppConfig.consent holds a value until resetStatics clears it.
        asked.findViewById<View>(R.id.tvContinue).performClick()

        val home = launchHome()
        selectDrawerItem(home, R.id.navUserConsent)
        val consent = latestDialog()
        // The drawer item must open a fresh dialog, filled from the same JSON, not the one left
        // from the first launch.
        assertNotSame(asked, consent)
        assertEquals("Your data", consent.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun backClosesTheOpenDrawerThenOpensTheExitScreen() {
        TestEnv.setUp()
        val home = launchHome()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The settings icon opens the drawer, and its slide needs drawn frames before isDrawerOpen
        // turns true.
        home.findViewById<View>(R.id.ivSetting).performClick()
        playFrames(home)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        // The first back only closes the drawer and starts nothing.
        home.onBackPressed()
        playFrames(home)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertNull(shadowOf(home).nextStartedActivity)

        // With the drawer closed, back starts ExitActivity.
        home.onBackPressed()
        assertEquals(ExitActivity::class.java.name, startedClass(home))
    }

    @Test
    fun statusChangedSendsHomeToDemoWhichComesBackToHome() {
        TestEnv.setUp()
        // isStatusChanged makes Home send the user to DemoActivity and finish itself.
        AppPref.getInstance().setValue("isStatusChanged", true)
        val home = launchHome()
        // Both banner loads (onComplete and onResume) report back, so DemoActivity is asked for twice.
        val started = generateSequence { shadowOf(home).nextStartedActivity }.toList()
        assertEquals(listOf(DemoActivity::class.java.name), started.map { it.component!!.className }.distinct())
        assertTrue(home.isFinishing)
        val demo = started[0]

        // DemoActivity, built from the intent Home sent, starts Home again with comeFromDemo set.
        val back = shadowOf(Robolectric.buildActivity(DemoActivity::class.java, demo).setup().get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("comeFromDemo", false))
        val again = Robolectric.buildActivity(MainActivity::class.java, back).setup().get()
        ShadowLooper.idleMainLooper()
        // Home launched from that intent starts nothing and stays open.
        assertNull(shadowOf(again).nextStartedActivity)
        assertFalse(again.isFinishing)
    }

    @Test
    fun eachLaunchSchedulesTheOneDailyNotificationWhoseRunOpensSplash() {
        TestEnv.setUp()
        launchHome()
        launchHome()
        // Two launches must still leave one unfinished job under this tag.
        val scheduled = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get()
            .filter { !it.state.isFinished }
        assertEquals(1, scheduled.size)

        // Run it as WorkManager would: its factory, its executors and a WorkerParameters for its id.
        val workManager = WorkManagerImpl.getInstance(app)
        // The worker is created and run by hand instead of waiting for its delay. Its parameters
        // carry the scheduled job's id and tags and WorkManager's own executors, factory and
        // updaters.
        val config = workManager.configuration
        val params = WorkerParameters(
            scheduled[0].id, Data.EMPTY, scheduled[0].tags, WorkerParameters.RuntimeExtras(), 0, 0,
            config.executor, workManager.workTaskExecutor, config.workerFactory,
            WorkProgressUpdater(workManager.workDatabase, workManager.workTaskExecutor),
            WorkForegroundUpdater(workManager.workDatabase, workManager.processor, workManager.workTaskExecutor)
        )
        // Uses the configured factory, and if it returns nothing, falls back to creating the class
        // by name.
        val worker = config.workerFactory.createWorkerWithDefaultFallback(app, NotificationWorkStart::class.java.name, params)
        // doWork runs on the test thread and must report success.
        assertEquals(ListenableWorker.Result.success(), (worker as Worker).doWork())

        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The tap target is the intent saved inside the notification's PendingIntent, which must
        // open SplashActivity with the launched-from-notification flag.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opens.component!!.className)
        assertTrue(opens.getBooleanExtra(AppConfig.launchedFromNotifKey, false))
    }
}
