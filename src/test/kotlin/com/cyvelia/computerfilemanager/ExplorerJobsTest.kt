/*
 * Drives the file explorer end to end under Robolectric. Each test creates files with TestEnv,
 * opens the explorer the way Home does, and acts through clicks, long presses, dialogs and popups.
 * It then checks what the tab rows show, which intents start and what ends up on disk. Listings
 * and pastes finish on background coroutines, so list checks go through await, which idles the
 * main looper and polls until the names match. Rows are read by visible name in on-screen order,
 * so every expected list is written in the order the list shows it.
 */
package com.cyvelia.computerfilemanager

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.activities.ComputerStyleActivity
import com.cyvelia.computerfilemanager.activities.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The jobs of the explorer (ComputerStyleActivity), opened from Home's File Explorer shortcut. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h800dp")
class ExplorerJobsTest {
    /**
     * Files made by TestEnv.file are checked on disk through File(storage, ...), so both refer to
     * the same directory.
     */
    private val storage = TestEnv.storage

    @Before
    fun setUp() {
        TestEnv.setUp()
        // Set after TestEnv.setUp, so every test sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /** Home, then its File Explorer shortcut: the explorer built on the intent Home starts. */
    private fun openExplorer(): ComputerStyleActivity {
        // setup takes Home through create, start and resume. The idle lets posted work run before
        // the shortcut is clicked.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        home.findViewById<View>(R.id.tvFileExplorer).performClick()
        // The explorer is not really started. The intent Home asked for is taken and built here,
        // so Home's extras reach the explorer.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ComputerStyleActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ComputerStyleActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Advances the main looper's clock by 20 ms and runs whatever is due by then.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Idles the main looper (lists load and paste runs on background coroutines) until [read] gives [expected], at most 10 s. */
    private fun <T> await(expected: T, read: () -> T) {
        // On timeout the loop ends through assertEquals. It always fails there, since equality was
        // just checked, and its message shows both values.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            val actual = read()
            if (actual == expected) return
            if (System.currentTimeMillis() > end) assertEquals(expected, actual)
            // The sleep gives background threads time between polls.
            Thread.sleep(10)
        }
    }

    /**
     * The tab view comes from its adapter position; the !! fails the test if that tab is not laid
     * out.
     */
    private fun tab(explorer: ComputerStyleActivity, position: Int = 0): View =
        explorer.findViewById<RecyclerView>(R.id.rvTab).findViewHolderForAdapterPosition(position)!!.itemView

    /** The rows a tab shows, by name. */
    private fun rows(explorer: ComputerStyleActivity, position: Int = 0): Map<String, View> {
        val list = tab(explorer, position).findViewById<RecyclerView>(R.id.rvSubAdapter)
        // A hidden list, as on the home tab, counts as no rows, so awaiting names waits until a
        // listing shows.
        if (!list.isShown) return emptyMap()
        // Only attached children are read, so rows beyond the screen size set in @Config are not
        // seen. associateBy keeps insertion order, so keys follow the screen; a repeated name
        // keeps only its last row.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.tvFolderFileName).text.toString() }
    }

    private fun names(explorer: ComputerStyleActivity, position: Int = 0) = rows(explorer, position).keys.toList()

    /**
     * The label names the place at a root, such as Internal Storage or Videos, and the current
     * folder below it, such as Docs.
     */
    private fun path(explorer: ComputerStyleActivity, position: Int = 0) =
        tab(explorer, position).findViewById<TextView>(R.id.tvPath).text.toString()

    /** Clicks a control of the explorer's bars, which must be on screen. */
    private fun click(explorer: ComputerStyleActivity, id: Int) {
        val view = explorer.findViewById<View>(id)
        // The failure message names the control's id, so a test cannot pass by clicking a control
        // a user could not reach.
        assertTrue(explorer.resources.getResourceEntryName(id) + " is not shown", view.isShown)
        view.performClick()
        idle()
    }

    /**
     * The row must be on screen, or the !! fails. In selection mode a click toggles the row
     * instead of opening it.
     */
    private fun clickRow(explorer: ComputerStyleActivity, name: String, position: Int = 0) =
        rows(explorer, position)[name]!!.performClick().also { idle() }

    /**
     * A long press starts selecting with this row, which the selection actions need.
     */
    private fun longPress(explorer: ComputerStyleActivity, name: String) =
        rows(explorer)[name]!!.performLongClick().also { idle() }

    /** Home tab → internal storage, waiting for its listing. */
    private fun openInternal(explorer: ComputerStyleActivity, expected: List<String>) {
        // The internal storage card on the home tab opens the drive, and expected is its root
        // listing.
        tab(explorer).findViewById<View>(R.id.ivDiskInternalStorageCard).performClick()
        await(expected) { names(explorer) }
    }

    /**
     * The tab's up control. From a drive's root it returns to the home tab.
     */
    private fun up(explorer: ComputerStyleActivity, position: Int = 0) =
        tab(explorer, position).findViewById<View>(R.id.ivCloseCurrentPath).performClick().also { idle() }

    /** The target of a started intent: a chooser's inner intent, or the intent itself. */
    private fun started(explorer: ComputerStyleActivity): Intent {
        val intent = shadowOf(explorer).nextStartedActivity
        // Sharing starts a chooser, so the chooser's inner EXTRA_INTENT is what gets compared.
        return if (intent.action == Intent.ACTION_CHOOSER) intent.getParcelableExtra(Intent.EXTRA_INTENT)!! else intent
    }

    /**
     * Internal storage files go under the provider's external root by path relative to storage,
     * e.g. providerUri("a.txt") ends in external/a.txt.
     */
    private fun providerUri(path: String) = Uri.parse("content://com.cyvelia.computerfilemanager.provider/external/$path")

    /**
     * Reads a view of the newest dialog; the !! fails when that dialog lacks the id.
     */
    private fun <T : View> dialogView(id: Int): T = ShadowDialog.getLatestDialog().findViewById<T>(id)!!

    @Test
    @Config(shadows = [ContextWithCard::class])
    fun homeTabShowsDrivesAndBrowsesUpAndDown() {
        // Worked: 1,048,576 of 4,194,304 blocks are free, leaving 12 GB used of 16 GB. The label
        // reads 12 GB / 16 GB and the bar shows 75, that is 12 of 16.
        ShadowStatFs.registerStats(storage, 4_194_304, 1_048_576, 1_048_576) // 16 GB, 4 GB free (4 KB blocks)
        // The card is a temp folder handed to the ContextWithCard shadow through its card field.
        val sd = RuntimeEnvironment.getTempDirectory().create("1A2B-3C4D").toFile().also { ContextWithCard.card = it }
        // The card's stats are registered on index 1 of the app-specific external files dirs, not
        // on sd itself.
        val sdFiles = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[1]
        // 6 GB free of 8 GB leaves 2 GB used, shown as 2 GB/8 GB with a bar of 25.
        ShadowStatFs.registerStats(sdFiles, 2_097_152, 1_572_864, 1_572_864) // 8 GB, 6 GB free
        // The stored sdcardPath points the app at the same folder.
        AppPref.getInstance().setValue("sdcardPath", sd.path)
        TestEnv.file("Docs/a.txt")
        TestEnv.file("b.txt")
        File(sd, "card.txt").writeText("x")

        val explorer = openExplorer()
        val texts = TestEnv.visibleTexts(tab(explorer))
        // The two size labels are spaced differently, and each is pinned exactly as shown.
        assertEquals(listOf("Home", "Internal Storage", "12 GB / 16 GB", "SD Card", "2 GB/8 GB"), texts)
        assertEquals(75, tab(explorer).findViewById<AppCompatSeekBar>(R.id.sbDriveOne).progress)
        assertEquals(25, tab(explorer).findViewById<AppCompatSeekBar>(R.id.sbDriveSecond).progress)

        tab(explorer).findViewById<View>(R.id.ivDiskSDStorageCard).performClick()
        await(listOf("Android", "card.txt")) { names(explorer) }
        clickRow(explorer, "card.txt") // a card's file opens through the provider's root path
        // Unlike internal files, which use external/ plus a relative path, a card file's uri is
        // root followed by its absolute path.
        assertEquals(Uri.parse("content://com.cyvelia.computerfilemanager.provider/root" + File(sd, "card.txt").path), started(explorer).data)
        up(explorer) // up from a drive's root is the home tab again
        // texts from the first view is reused, so the home tab must come back exactly as it was
        // first shown.
        await(texts) { TestEnv.visibleTexts(tab(explorer)) }

        openInternal(explorer, listOf("b.txt", "Docs"))
        // At a drive's root the path label names the drive; inside a folder it names that folder.
        assertEquals("Internal Storage", path(explorer))
        clickRow(explorer, "Docs")
        await(listOf("a.txt")) { names(explorer) }
        assertEquals("Docs", path(explorer))
        up(explorer)
        await(listOf("b.txt", "Docs")) { names(explorer) }

        // Back pressed at the internal root finishes the explorer rather than returning to the
        // home tab.
        explorer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        explorer.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(explorer.isFinishing)
    }

    @Test
    @Config(shadows = [EjectedCard::class])
    fun ejectedCardLeavesTheHomeTabToThePhone() {
        // The card's folder, where the app found the card before, is still there.
        AppPref.getInstance().setValue("sdcardPath", RuntimeEnvironment.getTempDirectory().create("1A2B-3C4D").toFile().path)
        // Built without Home, whose own volume scan reads the same list.
        val explorer = Robolectric.buildActivity(ComputerStyleActivity::class.java).setup().get().also { idle() }
        assertEquals(listOf("Home", "Internal Storage", "6.5 GB / 16 GB", "SD Card"), TestEnv.visibleTexts(tab(explorer))) // no size for the card
    }

    @Test
    fun opensFilesByType() {
        // Eight files with one of each kind, which openInternal expects in name order.
        for (name in listOf("a.jpg", "b.mp3", "c.mp4", "d.apk", "e.zip", "f.pdf", "g.xyz", "h.docx")) TestEnv.file(name)
        val explorer = openExplorer()
        openInternal(explorer, listOf("a.jpg", "b.mp3", "c.mp4", "d.apk", "e.zip", "f.pdf", "g.xyz", "h.docx"))

        // These types open directly with ACTION_VIEW; the apk and the unknown g.xyz are checked
        // afterwards.
        val expected = mapOf(
            "a.jpg" to "image/*", "b.mp3" to "audio/*", "c.mp4" to "video/*", "e.zip" to "application/zip", "f.pdf" to "application/pdf",
            "h.docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        )
        for ((name, type) in expected) {
            // Each click must start exactly one intent. started consumes it, so the next pass
            // reads its own intent.
            clickRow(explorer, name)
            val intent = started(explorer)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(type, intent.type)
            assertEquals(providerUri(name), intent.data)
        }

        // An apk starts nothing at first; the intent follows only after Install App is confirmed.
        clickRow(explorer, "d.apk")
        assertEquals(null, shadowOf(explorer).nextStartedActivity)
        assertEquals("Install App", dialogView<TextView>(R.id.tvDialogTitle).text)
        dialogView<View>(R.id.btnOk).performClick()
        started(explorer).let {
            assertEquals("application/vnd.android.package-archive", it.type)
            assertEquals(providerUri("d.apk"), it.data)
        }

        // An extension with no known type starts nothing and shows a toast instead.
        clickRow(explorer, "g.xyz")
        assertEquals(null, shadowOf(explorer).nextStartedActivity)
        assertEquals("Unable to open this file", ShadowToast.getTextOfLatestToast())
    }

    /** Download, Documents... under external storage, as on a phone (the app's Android folder comes with them). */
    private fun publicFoldersOnStorage() = ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())

    @Test
    fun itemItCannotWriteAsksForAllFilesAccess() {
        TestEnv.file("gone.txt")
        val explorer = openExplorer()
        openInternal(explorer, listOf("gone.txt"))
        File(storage, "gone.txt").delete() // removed behind the list's back: nothing there to write
        // Opening a file that can no longer be reached brings up the all-files-access dialog. Its
        // allow card opens that settings page for this package.
        clickRow(explorer, "gone.txt")
        dialogView<View>(R.id.cvAllow).performClick()
        val intent = shadowOf(explorer).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals(Uri.parse("package:com.cyvelia.computerfilemanager"), intent.data)
    }

    @Test
    fun desktopShortcutsOpenTheirPlaces() {
        // Public folders are set on storage before the explorer opens, so the shortcuts resolve to
        // the folders made below.
        publicFoldersOnStorage()
        TestEnv.file("Download/d.txt")
        TestEnv.file("Documents/notes.pdf")
        TestEnv.file("DCIM/Camera/photo.jpg")
        TestEnv.file("Music/song.mp3")
        TestEnv.file("Movies/clip.mp4")
        val explorer = openExplorer()
        // Download and Documents list their files. The picture, music and video places each list
        // only the folder holding that kind of file: Camera under DCIM, Music and Movies.
        val places = listOf(
            R.id.tvDesktopDownload to listOf("d.txt"), R.id.tvDesktopDocument to listOf("notes.pdf"),
            R.id.tvDesktopPicture to listOf("Camera"), R.id.tvDesktopMusic to listOf("Music"),
            R.id.tvDesktopVideo to listOf("Movies")
        )
        for ((id, expected) in places) {
            click(explorer, id)
            await(expected) { names(explorer) }
        }
        // The last shortcut leaves the path label reading Videos.
        assertEquals("Videos", path(explorer))
        click(explorer, R.id.tvDesktopMyPC)
        // My PC returns to the home tab; only its first two texts are checked.
        await(listOf("Home", "Internal Storage")) { TestEnv.visibleTexts(tab(explorer)).take(2) }
    }

    @Test
    fun tabsAddSwitchCloseAndKeepTheirPaths() {
        publicFoldersOnStorage()
        TestEnv.file("A/in-a.txt")
        TestEnv.file("Download/d.txt")
        val explorer = openExplorer()
        // Android comes with the public folders and sorts between A and Download.
        openInternal(explorer, listOf("A", "Android", "Download"))
        clickRow(explorer, "A")
        await(listOf("in-a.txt")) { names(explorer) }

        click(explorer, R.id.ivAddNewFragment) // the new tab opens where the active one is
        await(listOf("in-a.txt")) { names(explorer, 1) }
        // Up in tab 1 changes only tab 1, so tab 0 stays in A.
        up(explorer, 1)
        await(listOf("A", "Android", "Download")) { names(explorer, 1) }
        assertEquals(listOf("in-a.txt"), names(explorer, 0))

        // The third tab opens where tab 1 is, at the internal root, and the next click leaves the
        // count at 3.
        click(explorer, R.id.ivAddNewFragment)
        click(explorer, R.id.ivAddNewFragment) // a fourth tab is refused
        assertEquals(3, explorer.findViewById<RecyclerView>(R.id.rvTab).adapter!!.itemCount)

        tab(explorer, 0).performClick() // switch to the first tab; the shortcut acts on it
        click(explorer, R.id.tvDesktopDownload)
        await(listOf("d.txt")) { names(explorer, 0) }
        // The shortcut acted on tab 0 only, so tab 1 is unchanged.
        assertEquals(listOf("A", "Android", "Download"), names(explorer, 1))

        // Closing tab 1 moves the third tab to position 1. That tab opened at the internal root,
        // so position 1 still lists A, Android, Download.
        tab(explorer, 1).findViewById<View>(R.id.ivCloseCurrentTab).performClick()
        await(2) { explorer.findViewById<RecyclerView>(R.id.rvTab).adapter!!.itemCount }
        await(listOf("d.txt")) { names(explorer, 0) }
        await(listOf("A", "Android", "Download")) { names(explorer, 1) }
    }

    @Test
    fun searchSortAndShowHidden() {
        // Times in milliseconds: apple is oldest, cherry in the middle, Banana newest.
        val times = mapOf("apple.txt" to 1_600_000_000_000, "Banana.txt" to 1_700_000_000_000, "cherry.txt" to 1_650_000_000_000)
        times.forEach { (name, time) -> TestEnv.file(name).setLastModified(time) }
        // A name starting with a dot stays out of the list until show hidden is on.
        TestEnv.file(".hidden")
        val explorer = openExplorer()
        // Names sort regardless of case: apple, Banana, cherry.
        openInternal(explorer, listOf("apple.txt", "Banana.txt", "cherry.txt"))

        // Of the three names, only Banana.txt contains "an".
        explorer.findViewById<EditText>(R.id.edtSearch).setText("an")
        await(listOf("Banana.txt")) { names(explorer) }
        explorer.findViewById<EditText>(R.id.edtSearch).setText("")
        await(listOf("apple.txt", "Banana.txt", "cherry.txt")) { names(explorer) }

        // From the times above, oldest first gives apple, cherry, Banana, and newest first gives
        // the reverse.
        val sorts = listOf(
            R.id.rbSortByNameDesc to listOf("cherry.txt", "Banana.txt", "apple.txt"),
            R.id.rbSortByFirstModified to listOf("apple.txt", "cherry.txt", "Banana.txt"),
            R.id.rbSortByLastModified to listOf("Banana.txt", "cherry.txt", "apple.txt"),
            R.id.rbSortByName to listOf("apple.txt", "Banana.txt", "cherry.txt")
        )
        for ((id, expected) in sorts) {
            click(explorer, R.id.ivMore)
            // Each sort choice sits in the popup that ivMore opens, read as the application's
            // latest popup window.
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(id).performClick()
            await(expected) { names(explorer) }
        }

        click(explorer, R.id.ivMore)
        // The first click shows .hidden, listed first because a dot sorts before letters. The
        // second click, through a fresh popup, hides it again.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.cbShowHidden).performClick()
        await(listOf(".hidden", "apple.txt", "Banana.txt", "cherry.txt")) { names(explorer) }
        click(explorer, R.id.ivMore)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.cbShowHidden).performClick()
        await(listOf("apple.txt", "Banana.txt", "cherry.txt")) { names(explorer) }
    }

    @Test
    fun copyPasteGivesTakenNameAUniqueOne() {
        // The second argument is the size: 3 bytes in src and 5 in dst, so lengths tell the two
        // files apart after the paste.
        TestEnv.file("src/a.txt", 3)
        TestEnv.file("dst/a.txt", 5)
        val explorer = openExplorer()
        openInternal(explorer, listOf("dst", "src"))
        clickRow(explorer, "src")
        await(listOf("a.txt")) { names(explorer) }
        longPress(explorer, "a.txt")
        click(explorer, R.id.tvCopy)
        up(explorer)
        await(listOf("dst", "src")) { names(explorer) }
        clickRow(explorer, "dst")
        await(listOf("a.txt")) { names(explorer) }
        click(explorer, R.id.tvPaste)
        // Pasting into a folder that holds a.txt makes a(1).txt, listed first because "(" sorts
        // before ".".
        await(listOf("a(1).txt", "a.txt")) { names(explorer) }
        assertEquals(3L, File(storage, "dst/a(1).txt").length())
        assertEquals(5L, File(storage, "dst/a.txt").length())
        // A copy leaves the source in place.
        assertTrue(File(storage, "src/a.txt").exists())
    }

    @Test
    fun cutPasteRemovesTheSource() {
        TestEnv.file("src/box/b.txt", 4)
        TestEnv.file("dst/keep.txt")
        val explorer = openExplorer()
        openInternal(explorer, listOf("dst", "src"))
        clickRow(explorer, "src")
        await(listOf("box")) { names(explorer) }
        // The folder is cut whole, contents included.
        longPress(explorer, "box")
        click(explorer, R.id.tvCut)
        up(explorer)
        await(listOf("dst", "src")) { names(explorer) }
        clickRow(explorer, "dst")
        await(listOf("keep.txt")) { names(explorer) }
        // Paste through the icon here, and through the label in the copy test.
        click(explorer, R.id.ivPasteNew)
        await(listOf("box", "keep.txt")) { names(explorer) }
        assertEquals(4L, File(storage, "dst/box/b.txt").length())
        // After a cut paste the whole source folder is gone.
        assertFalse(File(storage, "src/box").exists())
    }

    @Test
    fun pendingCutRefusesOnlyTheCutFolderAndWhatLiesInIt() {
        TestEnv.file("Photos/inner/p.jpg", 4)
        TestEnv.file("Photos Backup/old.jpg")
        TestEnv.file("memo.txt")
        val explorer = openExplorer()
        openInternal(explorer, listOf("memo.txt", "Photos", "Photos Backup"))
        val internal = path(explorer)
        longPress(explorer, "Photos")
        click(explorer, R.id.tvCut)
        // With Photos cut, opening it is refused with the select_dir toast and the path stays
        // where it was.
        clickRow(explorer, "Photos")
        assertEquals(explorer.getString(R.string.select_dir), ShadowToast.getTextOfLatestToast())
        assertEquals(internal, path(explorer))
        // Photos Backup shares the leading name but is not inside the cut folder, so it opens.
        clickRow(explorer, "Photos Backup")
        await(listOf("old.jpg")) { names(explorer) }
        click(explorer, R.id.ivPasteNew)
        await(listOf("old.jpg", "Photos")) { names(explorer) }
        // Photos moves with its inner folder into Photos Backup.
        assertEquals(4L, File(storage, "Photos Backup/Photos/inner/p.jpg").length())
        assertFalse(File(storage, "Photos").exists())
    }

    @Test
    fun createFolderTakesThePendingItems() {
        TestEnv.file("src/c.txt")
        val explorer = openExplorer()
        openInternal(explorer, listOf("src"))
        clickRow(explorer, "src")
        await(listOf("c.txt")) { names(explorer) }
        longPress(explorer, "c.txt")
        click(explorer, R.id.ivCopyNew)
        // Creating a folder while a copy is pending puts the item into it: c.txt is copied into
        // New and also stays in src.
        click(explorer, R.id.ivCreateFolder)
        dialogView<EditText>(R.id.edtName).setText("New")
        dialogView<View>(R.id.btnOk).performClick()
        await(listOf("c.txt", "New")) { names(explorer) }
        assertTrue(File(storage, "src/New/c.txt").exists())
    }

    @Test
    fun deleteAfterConfirm() {
        TestEnv.file("gone/x.txt")
        TestEnv.file("stay.txt")
        val explorer = openExplorer()
        openInternal(explorer, listOf("gone", "stay.txt"))
        longPress(explorer, "gone")
        click(explorer, R.id.tvDelete)
        assertTrue(File(storage, "gone").exists()) // nothing goes before the confirm
        // The item is deleted only when the dialog's OK is clicked.
        dialogView<View>(R.id.btnOk).performClick()
        await(listOf("stay.txt")) { names(explorer) }
        assertFalse(File(storage, "gone").exists())
    }

    @Test
    fun renameKeepsExtensionAndMakesTakenNameUnique() {
        TestEnv.file("report.txt", 7)
        TestEnv.file("notes.txt")
        val explorer = openExplorer()
        openInternal(explorer, listOf("notes.txt", "report.txt"))
        longPress(explorer, "report.txt")
        click(explorer, R.id.tvRename)
        val name = dialogView<EditText>(R.id.edtName)
        // The dialog starts with the name minus its extension.
        assertEquals("report", name.text.toString())
        // notes.txt is taken, so report.txt becomes notes(1).txt and keeps its 7 bytes.
        name.setText("notes")
        dialogView<View>(R.id.btnOk).performClick()
        // The disk is checked after a single idle, before the list is awaited.
        idle()
        assertEquals(7L, File(storage, "notes(1).txt").length())
        assertFalse(File(storage, "report.txt").exists())
        await(listOf("notes(1).txt", "notes.txt")) { names(explorer) }
    }

    @Test
    fun detailsDialogForOneItem() {
        // 1024 + 512 = 1536 bytes, which the folder's details show as 1.5 KB.
        TestEnv.file("pics/p1.jpg", 1024)
        TestEnv.file("pics/p2.jpg", 512)
        val explorer = openExplorer()
        openInternal(explorer, listOf("pics"))
        longPress(explorer, "pics")
        click(explorer, R.id.tvDetails)
        // Each value follows a colon and a space.
        assertEquals(": pics", dialogView<TextView>(R.id.tvFileName).text.toString())
        assertEquals(": 1.5 KB", dialogView<TextView>(R.id.tvSize).text.toString())
        assertEquals(": ${File(storage, "pics").path}", dialogView<TextView>(R.id.tvPath).text.toString())
    }

    @Test
    fun shareAtMostTenFiles() {
        // Eleven files in many, one over the limit of ten.
        repeat(11) { TestEnv.file("many/f$it.txt") }
        TestEnv.file("a.txt")
        TestEnv.file("b.txt")
        val explorer = openExplorer()
        openInternal(explorer, listOf("a.txt", "b.txt", "many"))
        longPress(explorer, "many")
        // The selected folder counts by its 11 files, so the share is refused with a toast and
        // nothing starts.
        click(explorer, R.id.ivShareData)
        assertEquals("You can share up to 10 files at a time", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(explorer).nextStartedActivity)

        clickRow(explorer, "many") // unselect
        longPress(explorer, "a.txt")
        // Selection mode is on, so this click adds b.txt rather than opening it.
        clickRow(explorer, "b.txt")
        click(explorer, R.id.ivShareData)
        val intent = started(explorer)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        // Both uris arrive in selection order in the EXTRA_STREAM list of a SEND_MULTIPLE.
        assertEquals(
            listOf(providerUri("a.txt"), providerUri("b.txt")),
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        )
    }
}
