/*
 * Drives the media browser (AllTypeOfDataActivity) end to end under Robolectric. Each test writes
 * files through TestEnv, opens Home, taps one of its shortcuts and builds the browser from the
 * intent Home started. The browser loads in background work, so every step is followed by settle
 * or idleUntil, which advance the paused main looper until a condition holds. The helpers reach
 * views through three layers: the category pager picks a MediaFragment, that page's folder pager
 * picks a GalleryFragment, and that fragment's RecyclerView holds the rows.
 */
package com.cyvelia.computerfilemanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.adapter.FolderPagerAdapter
import app.media.album.Album
import app.media.fragments.GalleryFragment
import app.media.fragments.MediaFragment
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.activities.AllTypeOfDataActivity
import com.cyvelia.computerfilemanager.activities.main.MainActivity
import com.cyvelia.computerfilemanager.utils.MoveSelectionScreen
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.google.android.material.tabs.TabLayout
import com.skydoves.powerspinner.PowerSpinnerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standin.mediastore.MediaStoreProvider
import java.io.File
import java.time.Duration

/** The media browser's jobs, each started from Home's shortcut as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    // An SD card's volume; a name the app's own volume scan does not pick up, so only this
    // test's stored path points to it.
    private val sdCard = File("/storage/sdcard-mediatest")

    @Before
    fun setUp() {
        TestEnv.setUp()
        // cachedFiles lives in an object and outlives each test; the copy-and-move test compares
        // its whole contents, so it must start empty.
        AppConfig.cachedFiles.clear()
    }

    @Test
    fun categoriesShowFolderTabsAndItemsWithNamesAndSizes() {
        TestEnv.file("DCIM/Camera/a.jpg", 2048)
        TestEnv.file("DCIM/Camera/b.png", 4096)
        TestEnv.file("Pictures/Shots/c.jpg", 100)
        TestEnv.file("Music/song.mp3", 3000)
        TestEnv.file("Movies/clip.mp4", 900)
        TestEnv.file("Documents/notes.pdf", 5000)
        // Opened from the music shortcut, so the browser starts on the Audio category, index 1.
        val act = openFromHome(R.id.ivMusic)

        val categories = act.findViewById<TabLayout>(R.id.tlInternal)
        assertEquals(listOf("Images", "Audio", "Videos", "Documents"),
            (0 until categories.tabCount).map { categories.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tvTabName).text.toString() })
        assertEquals(1, categories.selectedTabPosition)
        assertEquals(listOf("All", "Music"), folderTabs(act))
        // 3000 bytes / 1024 ≈ 2.93, which the audio row's duration field shows as "2.9 KB".
        assertEquals(listOf("song" to "2.9 KB"), rows(act).map { it.text(R.id.tvAudioName) to it.text(R.id.tvAudioDuration) })

        showCategory(act, 3)
        assertEquals(listOf("All", "Documents"), folderTabs(act))
        // 5000 bytes / 1024 ≈ 4.883, which the document row shows with two decimals as "4.88 KB".
        assertEquals(listOf("notes" to "4.88 KB"), rows(act).map { it.text(R.id.tvMediaName) to it.text(R.id.tvDuration) })

        showCategory(act, 2)
        assertEquals(listOf("All", "Movies"), folderTabs(act))
        assertEquals(1, rows(act).size)

        showCategory(act, 0)
        // All first, then the folders (reverse name order, as MediaFragment sorts them).
        assertEquals(listOf("All", "Shots", "Camera"), folderTabs(act))
        // The All tab holds all three images from both folders.
        assertEquals(3, rows(act).size)
        // Tab 2 is Camera, per the order just checked; the grid shows no names, so they are read
        // from the items behind it.
        showFolder(act, 2)
        assertEquals(listOf("a.jpg", "b.png"), shownItems(act).map { File(it.title!!).name }.sorted())
        assertEquals(2, rows(act).size)
    }

    @Test
    fun storageSpinnerFiltersInternalSdCardAndAll() {
        TestEnv.file("DCIM/Camera/a.jpg", 2048)
        File(sdCard, "Holiday/sea.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300)) }
        // Registers the card with MediaStoreProvider; the Holiday tab checked below depends on it.
        MediaStoreProvider.extraRoots.add(sdCard)
        // Home keeps "sdcardPath" only for a second volume it can size (StorageInfo reads the
        // second getExternalFilesDirs entry, which Robolectric never has), so the card's path is
        // stored as Home would store it, once Home has handed over to the media browser.
        val act = openFromHome(R.id.ivImages) { AppPref.getInstance().setValue("sdcardPath", sdCard.absolutePath) }

        assertEquals(listOf("All", "Camera"), folderTabs(act))
        // A row from internal storage hides the SD-card badge.
        assertEquals(View.GONE, rows(act).single().findViewById<View>(R.id.ivSdCard).visibility)

        // Spinner entries as the tabs after each pick show: 0 internal, 1 SD Card, 2 both.
        pickStorage(act, 1)
        assertEquals("SD Card", act.findViewById<PowerSpinnerView>(R.id.spSelectedData).text.toString())
        assertEquals(listOf("All", "Holiday"), folderTabs(act))
        assertEquals(View.VISIBLE, rows(act).single().findViewById<View>(R.id.ivSdCard).visibility)

        pickStorage(act, 2)
        // With both volumes, Holiday comes before Camera in reverse name order, and the All list
        // holds both images.
        assertEquals(listOf("All", "Holiday", "Camera"), folderTabs(act))
        assertEquals(2, rows(act).size)

        // Back to internal storage: the card's folder drops out again.
        pickStorage(act, 0)
        assertEquals(listOf("All", "Camera"), folderTabs(act))
    }

    @Test
    fun emptyCategoryShowsItsMessage() {
        TestEnv.file("DCIM/Camera/a.jpg", 2048)
        // Only an image exists, so the Videos category this shortcut opens has nothing to list.
        val act = openFromHome(R.id.ivVideo)

        val page = page(act).requireView()
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.llEmptyViewMain).visibility)
        assertEquals("No videos found", page.findViewById<TextView>(R.id.tvEmptyTitle).text.toString())
        assertEquals(listOf("All"), folderTabs(act))
    }

    @Test
    @Config(shadows = [EjectedCard::class])
    fun opensWithAnUnmountedSdCard() {
        TestEnv.file("DCIM/Camera/a.jpg", 2048)
        // Built directly from an intent with INTENT_DATA "image" rather than through Home; under
        // the EjectedCard shadow it must still list the internal Camera folder.
        val act = Robolectric.buildActivity(AllTypeOfDataActivity::class.java, Intent().putExtra("INTENT_DATA", "image")).setup().get()
        idleUntil("the media list") { loaded(act) }
        assertEquals(listOf("All", "Camera"), folderTabs(act))
    }

    @Test
    fun longPressStartsSelectionAndTapsToggleIt() {
        TestEnv.file("DCIM/Camera/a.jpg", 2048)
        TestEnv.file("DCIM/Camera/b.png", 4096)
        val act = openFromHome(R.id.ivImages)
        val actionBar = act.findViewById<View>(R.id.clFunctionView)

        // A long press on the first image starts selection with that item selected.
        rows(act)[0].findViewById<View>(R.id.ivMediaImage).performLongClick()
        settle()
        assertEquals(View.VISIBLE, actionBar.visibility)
        // With exactly one item selected, the details action is offered.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvDetails).visibility)
        assertEquals(listOf(View.VISIBLE, View.GONE), rows(act).map { it.findViewById<View>(R.id.ivSelected).visibility })

        rows(act)[1].findViewById<View>(R.id.ivMediaImage).performClick()
        settle()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), rows(act).map { it.findViewById<View>(R.id.ivSelected).visibility })
        // With two items selected, details, which describes a single item, is hidden.
        assertEquals(View.GONE, act.findViewById<View>(R.id.tvDetails).visibility)

        // Deselecting the last item ends selection mode: the spinner is back and a tap opens again.
        rows(act)[0].findViewById<View>(R.id.ivMediaImage).performClick()
        settle()
        rows(act)[1].findViewById<View>(R.id.ivMediaImage).performClick()
        settle()
        assertEquals(View.INVISIBLE, actionBar.visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.spSelectedData).visibility)
        // None of the taps in selection mode started an activity; reading the queue also empties
        // it, so the check below sees only the next tap.
        assertNull(shadowOf(act).nextStartedActivity)
        rows(act)[0].findViewById<View>(R.id.ivMediaImage).performClick()
        settle()
        // Outside selection, a tap opens the item through a chooser and does not enter selection
        // mode.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(act).nextStartedActivity.action)
        assertEquals(View.INVISIBLE, actionBar.visibility)
    }

    @Test
    fun shareSendsTheSelectedFilesToTheChooser() {
        TestEnv.file("DCIM/Camera/a.jpg", 2048)
        TestEnv.file("DCIM/Camera/b.png", 4096)
        TestEnv.file("DCIM/Camera/c.jpg", 100)
        val act = openFromHome(R.id.ivImages)
        // Read before selecting, to map row positions to file paths.
        val items = shownItems(act)

        rows(act)[0].findViewById<View>(R.id.ivMediaImage).performLongClick()
        settle()
        // Rows 0 and 2 are selected in that order; the shared URIs must keep that order and leave
        // out row 1.
        rows(act)[2].findViewById<View>(R.id.ivMediaImage).performClick()
        settle()
        act.findViewById<View>(R.id.tvShare).performClick()

        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals("image/*", send.type)
        @Suppress("DEPRECATION")
        val uris = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(listOf(items[0].title, items[2].title).map { File(it!!).name }, uris.map { it.lastPathSegment })
        // Files go out as content URIs, not file paths.
        assertTrue(uris.all { it.scheme == "content" })
        // Selection mode ends after sharing, once the looper has run.
        settle()
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.clFunctionView).visibility)
    }

    @Test
    fun shareOfDocumentsOfSeveralTypesSendsOneValidType() {
        // Two PDFs and a text file give mixed MIME types.
        for (name in listOf("a.pdf", "b.pdf")) TestEnv.file("Documents/$name")
        TestEnv.file("Documents/c.txt", 0) // an empty file is shared too
        val act = openFromHome(R.id.ivDocument)
        // Document rows are pressed on the row view itself, not on an image view.
        rows(act)[0].performLongClick()
        settle()
        for (i in 1..2) rows(act)[i].performClick().also { settle() }
        act.findViewById<View>(R.id.tvShare).performClick()

        @Suppress("DEPRECATION")
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(3, send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        assertEquals("*/*", send.type)
    }

    @Test
    fun deleteRemovesTheSelectedFilesAfterTheConfirmDialog() {
        val keep = TestEnv.file("Documents/keep.pdf", 1000)
        val gone = TestEnv.file("Documents/gone.txt", 2000)
        val act = openFromHome(R.id.ivDocument)
        // Sorted, because list order is not what this test checks.
        assertEquals(listOf("gone", "keep"), rows(act).map { it.text(R.id.tvMediaName) }.sorted())

        rows(act).first { it.text(R.id.tvMediaName) == "gone" }.performLongClick()
        settle()
        act.findViewById<View>(R.id.tvDelete).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Nothing is deleted until the dialog is confirmed.
        assertTrue(gone.exists())
        dialog.findViewById<View>(R.id.btnOk).performClick()

        // Deletion and reload finish off the main thread, so the test waits for the missing file,
        // the load state and the single remaining row together.
        idleUntil("the file deleted and the list reloaded") {
            !gone.exists() && loaded(act) && rows(act).map { it.text(R.id.tvMediaName) } == listOf("keep")
        }
        assertTrue(keep.exists())
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.clFunctionView).visibility)
    }

    @Test
    fun detailsDialogDescribesTheOneSelectedItem() {
        val notes = TestEnv.file("Documents/notes.pdf", 5000)
        val act = openFromHome(R.id.ivDocument)

        rows(act).single().performLongClick()
        settle()
        act.findViewById<View>(R.id.tvDetails).performClick()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(": notes.pdf", dialog.findViewById<TextView>(R.id.tvFileName).text.toString())
        assertEquals(": ${notes.absolutePath}", dialog.findViewById<TextView>(R.id.tvPath).text.toString())
        // 5000 bytes ≈ 4.88 KB; only the leading ": 4.9" is checked, leaving the unit and further
        // digits free.
        assertTrue(dialog.findViewById<TextView>(R.id.tvSize).text.toString().startsWith(": 4.9"))
    }

    @Test
    fun tapOpensTheItemInItsViewerOrPlayer() {
        TestEnv.file("DCIM/Camera/a.jpg", 2048)
        TestEnv.file("Music/song.mp3", 3000)
        TestEnv.file("Movies/clip.mp4", 900)
        val act = openFromHome(R.id.ivImages)

        rows(act).single().findViewById<View>(R.id.ivMediaImage).performClick()
        settle()
        val image = viewed(shadowOf(act).nextStartedActivity)
        assertEquals("image/*", image.type)
        assertEquals("a.jpg", image.data!!.lastPathSegment)

        showCategory(act, 1)
        // Audio and video rows open from their ivExpand button.
        rows(act).single().findViewById<View>(R.id.ivExpand).performClick()
        settle()
        val audio = viewed(shadowOf(act).nextStartedActivity)
        assertEquals("audio/*", audio.type)
        assertEquals("song.mp3", audio.data!!.lastPathSegment)

        showCategory(act, 2)
        rows(act).single().findViewById<View>(R.id.ivExpand).performClick()
        settle()
        // Video is not read through viewed(): the started intent itself carries the video type, a
        // content URI and a read grant.
        val video = shadowOf(act).nextStartedActivity
        assertEquals("video/*", video.type)
        assertEquals("content", video.data!!.scheme)
        assertTrue(video.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // None of these taps entered selection mode.
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.clFunctionView).visibility)
    }

    @Test
    fun copyAndMoveOpenMoveSelectionAndTheListReloadsOnReturn() {
        val photo = TestEnv.file("DCIM/Camera/a.jpg", 2048)
        val act = openFromHome(R.id.ivImages)

        rows(act).single().findViewById<View>(R.id.ivMediaImage).performLongClick()
        settle()
        act.findViewById<View>(R.id.ivCopyNew).performClick()
        val copy = shadowOf(act).nextStartedActivity
        assertEquals(MoveSelectionScreen::class.java.name, copy.component!!.className)
        // getBooleanExtra defaults to false here, so true proves the extra was set.
        assertTrue(copy.getBooleanExtra("isCopy", false))
        // The selected photo is handed over through AppConfig.cachedFiles; it is cleared next so
        // the move check below sees only its own file.
        assertEquals(listOf(photo), AppConfig.cachedFiles.toList())
        AppConfig.cachedFiles.clear()

        // Standing in for the destination screen (its own tests drive its paste): the photo is
        // copied and the screen returns RESULT_OK; the list then reloads and shows the copy.
        photo.copyTo(File(TestEnv.storage, "Pictures/Backup/a.jpg"))
        shadowOf(act).receiveResult(copy, Activity.RESULT_OK, Intent())
        // The reload is complete when a third tab, Backup, appears.
        idleUntil("the list reloaded") { loaded(act) && folderTabs(act).size == 3 }
        // Camera comes before Backup: reverse name order.
        assertEquals(listOf("All", "Camera", "Backup"), folderTabs(act))
        assertEquals(2, rows(act).size)

        rows(act)[0].findViewById<View>(R.id.ivMediaImage).performLongClick()
        settle()
        act.findViewById<View>(R.id.tvCut).performClick()
        val move = shadowOf(act).nextStartedActivity
        assertEquals(MoveSelectionScreen::class.java.name, move.component!!.className)
        // The default of true makes a false result proof of an explicit isCopy=false.
        assertFalse(move.getBooleanExtra("isCopy", true))
        // The file of row 0, read from the gallery items, is the one handed to the move.
        assertEquals(listOf(File(shownItems(act)[0].title!!)), AppConfig.cachedFiles.toList())
    }

    // ---- driving the screens ----

    private fun idleUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        // Polls cond after each settle; an exception from cond, such as a fragment or adapter not
        // yet there, counts as not ready. The 20 ms sleep lets background threads progress. The
        // deadline is checked only after cond, so a success that arrives late still passes, and a
        // timeout names what was awaited.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (runCatching(cond).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Runs the main looper's due tasks and the next frame (layout of the lists). */
    private fun settle() {
        // idleFor moves the paused looper's clock 20 ms ahead and runs every task due by then,
        // including delayed posts within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** Home, then one of its shortcuts; returns the media browser it starts, once its list is shown. */
    private fun openFromHome(shortcut: Int, beforeStart: () -> Unit = {}): AllTypeOfDataActivity {
        // Home is built and its queued work drained before the shortcut tap.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        home.findViewById<View>(shortcut).performClick()
        val started = shadowOf(home).nextStartedActivity
        // The shortcut must target the media browser; its intent selects the category the browser
        // opens on.
        assertEquals(AllTypeOfDataActivity::class.java.name, started.component!!.className)
        // beforeStart runs after Home has handed over and before the browser is created, so
        // preferences it sets are in place when the browser starts.
        beforeStart()
        val act = Robolectric.buildActivity(AllTypeOfDataActivity::class.java, started).setup().get()
        // The browser is returned only after its first category has loaded.
        idleUntil("the media list") { loaded(act) }
        return act
    }

    /**
     * Category pages are listed in pager order (images, audio, video, documents), matching the
     * category tabs; the !! throws until the current page's fragment exists, which idleUntil
     * absorbs.
     */
    private fun page(act: AllTypeOfDataActivity): MediaFragment =
        listOf(act.imageFragment, act.audioFragment, act.videoFragment, act.documentFragment)[
            act.findViewById<ViewPager>(R.id.mainView).currentItem]!!

    private fun folderPager(act: AllTypeOfDataActivity) = page(act).requireView().findViewById<ViewPager>(R.id.viewPager2)

    private fun gallery(act: AllTypeOfDataActivity): GalleryFragment? {
        val pager = folderPager(act)
        // The folder pager's adapter keeps one fragment per position; the result is null while the
        // adapter is not a FolderPagerAdapter or the fragment is missing.
        return (pager.adapter as? FolderPagerAdapter)?.getFragmentMap()?.get(pager.currentItem)
    }

    private fun list(act: AllTypeOfDataActivity): RecyclerView =
        gallery(act)!!.requireView().findViewById(R.id.rvAllFiles)

    /** The visible category has loaded: its empty message shows, or its folder's list is laid out. */
    private fun loaded(act: AllTypeOfDataActivity): Boolean {
        // Until its first load publishes, a page shows the view model's initial empty list.
        if (page(act).folders.isEmpty()) return false
        val page = page(act).requireView()
        // An empty page counts as loaded only once its loader is gone, so an empty message shown
        // during loading is not taken as the result.
        if (page.findViewById<View>(R.id.llEmptyViewMain).visibility == View.VISIBLE)
            return page.findViewById<View>(R.id.pbLoader).visibility == View.GONE
        val rv = list(act)
        // Every item needs a bound view holder, so rows() can map each position without hitting a
        // null.
        return rv.adapter != null && !rv.hasPendingAdapterUpdates() && !rv.isLayoutRequested &&
            (0 until rv.adapter!!.itemCount).all { rv.findViewHolderForAdapterPosition(it) != null }
    }

    private fun folderTabs(act: AllTypeOfDataActivity): List<String> {
        val tabs = page(act).requireView().findViewById<TabLayout>(R.id.tabLayout)
        return (0 until tabs.tabCount).map {
            // Each tab's custom view holds its name in either tvImageName or tvDirectory; the
            // first one found is read.
            val v = tabs.getTabAt(it)!!.customView!!
            (v.findViewById<TextView>(R.id.tvImageName) ?: v.findViewById(R.id.tvDirectory)).text.toString()
        }
    }

    /** The item rows of the shown folder, in list order. */
    private fun rows(act: AllTypeOfDataActivity): List<View> {
        // Waits first, so the holders read below exist; the !! relies on loaded having seen all of
        // them.
        idleUntil("the list laid out") { loaded(act) }
        val rv = list(act)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The media behind the shown rows (the images grid shows no names). */
    private fun shownItems(act: AllTypeOfDataActivity): List<Album> = gallery(act)!!.getItems()!!.map { it as Album }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun showCategory(act: AllTypeOfDataActivity, index: Int) {
        // Clicks the tab's own view, as a user tap does, then waits for both the pager position
        // and the page's load.
        act.findViewById<TabLayout>(R.id.tlInternal).getTabAt(index)!!.view.performClick()
        idleUntil("category $index") { act.findViewById<ViewPager>(R.id.mainView).currentItem == index && loaded(act) }
    }

    private fun showFolder(act: AllTypeOfDataActivity, index: Int) {
        page(act).requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.view.performClick()
        idleUntil("folder $index") { folderPager(act).currentItem == index && loaded(act) }
    }

    /** Opens the storage spinner and taps the entry at index. */
    private fun pickStorage(act: AllTypeOfDataActivity, index: Int) {
        val spinner = act.findViewById<PowerSpinnerView>(R.id.spSelectedData)
        spinner.performClick()
        // The spinner's popup list binds its rows later, so the wanted row is awaited before it is
        // clicked; the click then reloads the page with the new storage filter.
        idleUntil("the storage list") { spinner.getSpinnerRecyclerView().findViewHolderForAdapterPosition(index) != null }
        spinner.getSpinnerRecyclerView().findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        settle()
        idleUntil("the filtered list") { loaded(act) }
    }

    /** The VIEW intent inside a started chooser. */
    @Suppress("DEPRECATION")
    private fun viewed(started: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // Asserts both layers: the chooser, and the VIEW intent it wraps.
        return started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_VIEW, it.action) }
    }
}
