/*
 * Drives MoveSelectionScreen, the copy and move destination picker, and FileListenerService, which
 * carries out the transfer. A test hands the source files over through AppConfig.cachedFiles,
 * opens the screen, browses to a folder or creates one, and presses the select button. The screen
 * then starts the service, whose transfer runs as an AsyncTask; the tests move that work onto a
 * thread held at a latch. MoveTestSupport holds the shared steps: opening the screen, registering
 * free space, idling the main looper and polling the attached rows.
 */
package com.cyvelia.computerfilemanager

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.service.FileListenerService
import com.cyvelia.computerfilemanager.utils.MoveSelectionScreen
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import com.cyvelia.computerfilemanager.utils.dialogs.storageDropDownPopUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The copy/move destination (MoveSelectionScreen) and the transfer service, one test per job. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class MoveJobsTest {
    /**
     * Read on each access, so it always returns the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val sdCard = File("/storage/ABCD-1234")

    @Before
    fun setUp() {
        TestEnv.setUp()
    }

    @Test
    fun browseDestinationAndSwitchStorage() {
        File(TestEnv.storage, "Alpha/Inner").mkdirs()
        File(TestEnv.storage, "Beta").mkdirs()
        File(sdCard, "OnCard").mkdirs()
        AppPref.getInstance().setValue("sdcardPath", sdCard.absolutePath)
        val screen = MoveTestSupport.openScreen(isCopy = true, TestEnv.file("Pictures/a.jpg"))

        // With an SD card the storage chooser opens first; pick the card.
        val chooser = ShadowDialog.getLatestDialog()
        // The chooser appears because a card path is stored.
        chooser.findViewById<View>(R.id.llSdCard).performClick()
        MoveTestSupport.waitForRows(screen, "OnCard")
        assertEquals("SD Card", screen.findViewById<TextView>(R.id.tvTitleStorage).text.toString())

        // The drop-down switches back to internal storage.
        screen.findViewById<View>(R.id.llStorageDropDownView).performClick()
        // storageDropDownPopUp is read after the click that opens the drop-down; item 0 switches
        // to internal storage.
        storageDropDownPopUp!!.performItemClick(0)
        // Pictures is listed because the source file was created there.
        MoveTestSupport.waitForRows(screen, "Alpha", "Beta", "Pictures")
        assertEquals("Internal Storage", screen.findViewById<TextView>(R.id.tvTitle).text.toString())

        // Open a folder, then back goes up; back at the root leaves the screen.
        MoveTestSupport.clickRow(screen, "Alpha")
        MoveTestSupport.waitForRows(screen, "Inner")
        assertEquals("Alpha", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        screen.findViewById<View>(R.id.ivBack).performClick()
        MoveTestSupport.waitForRows(screen, "Alpha", "Beta", "Pictures")
        // One level down, back only goes up; at the root it finishes the screen.
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun destinationListShowsHiddenFolders() {
        File(TestEnv.storage, ".Hidden").mkdirs()
        val screen = MoveTestSupport.openScreen(isCopy = true, TestEnv.file("Pictures/a.jpg"))
        // The destination list includes the hidden folder.
        MoveTestSupport.waitForRows(screen, ".Hidden", "Pictures")
    }

    @Test
    fun createFolderWithDialogChecks() {
        File(TestEnv.storage, "Alpha").mkdirs()
        val screen = MoveTestSupport.openScreen(isCopy = true, TestEnv.file("Pictures/a.jpg"))
        MoveTestSupport.waitForRows(screen, "Alpha", "Pictures")

        screen.findViewById<View>(R.id.rlCreateNew).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.edtDirectoryName)
        val create = dialog.findViewById<Button>(R.id.btnCreate)
        assertEquals("New folder", name.text.toString())

        // Blank input disables the button before any click.
        name.setText("  ")
        assertFalse(create.isEnabled)
        name.setText(".hidden")
        create.performClick()
        assertEquals("Folder name cannot start with a dot", name.error.toString())
        name.setText("Alpha")
        create.performClick()
        // Each rejected name sets an error on the field and leaves the dialog open.
        assertEquals("A folder with this name already exists", name.error.toString())
        assertTrue(dialog.isShowing)

        name.setText("Gamma")
        create.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(File(TestEnv.storage, "Gamma").isDirectory)
        // .hidden was rejected, so nothing was made on disk.
        assertFalse(File(TestEnv.storage, ".hidden").exists())
        // The toast is read only after the looper has been idled.
        MoveTestSupport.idle()
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast())
        // The screen opens the new folder.
        MoveTestSupport.waitFor { screen.findViewById<TextView>(R.id.tvTitle).text.toString() == "Gamma" }
    }

    @Test
    fun pasteMovesFilesThroughTheService() {
        File(TestEnv.storage, "Dest").mkdirs()
        val source = TestEnv.file("Pictures/a.jpg", 3000)
        // Registers 1_000_000 bytes free on the storage root, far above the 3000-byte file.
        MoveTestSupport.freeSpace(TestEnv.storage, 1_000_000)
        val screen = MoveTestSupport.openScreen(isCopy = false, source)
        MoveTestSupport.waitForRows(screen, "Dest", "Pictures")
        MoveTestSupport.clickRow(screen, "Dest")
        // Dest is empty, so no rows are expected.
        MoveTestSupport.waitForRows(screen)

        screen.findViewById<View>(R.id.btnSelectPath).performClick()
        val progress = ShadowDialog.getLatestDialog()
        // The moving dialog shows as soon as the select button is pressed, before the service
        // runs.
        assertEquals(screen.getString(R.string.moving_data), progress.findViewById<TextView>(R.id.tvDialogTitle).text.toString())

        // The transfer thread waits at a gate, so the progress notification can be seen before it ends.
        val gate = CountDownLatch(1)
        // Every AsyncTask now runs on a new daemon thread that blocks on the latch; a daemon
        // thread does not keep the JVM alive if the gate never opens.
        ShadowPausedAsyncTask.overrideExecutor { work -> Thread { gate.await(); work.run() }.apply { isDaemon = true }.start() }
        val service = MoveTestSupport.runStartedService()
        // The service is in the foreground with notification id 1 while the transfer is still
        // held.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The progress text is read from notification 192 before the gate opens; once the transfer
        // ends, that notification is gone.
        assertEquals("Transferring your files...", notifications.getNotification(192).extras.getString("android.text"))
        gate.countDown()

        MoveTestSupport.waitFor { screen.isFinishing }
        assertEquals("Files moved successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(3000L, File(TestEnv.storage, "Dest/a.jpg").length())
        assertFalse(source.exists())
        // The dialog ends on the last file, with a full count and a full bar.
        assertEquals("a.jpg", progress.findViewById<TextView>(R.id.tvFolderFileName).text.toString())
        assertEquals("1/1", progress.findViewById<TextView>(R.id.tvProgressCount).text.toString())
        assertEquals(100, progress.findViewById<ProgressBar>(R.id.pbRestoreImage).progress)
        assertEquals(null, notifications.getNotification(192))
    }

    @Test
    fun secondStartLeavesTheFirstTransferItsFiles() {
        val dest = File(TestEnv.storage, "Dest").apply { mkdirs() }
        val first = TestEnv.file("Pictures/a.jpg", 3000)
        val second = TestEnv.file("Music/b.mp3", 2000)
        MoveTestSupport.freeSpace(TestEnv.storage, 1_000_000)
        // The file is appended to AppConfig.selectedFiles as the intent is built, so each start
        // adds its own file just before it is issued.
        fun start(file: File) = Intent(app, FileListenerService::class.java).putExtra("fromScreen", "notAutoTransfer")
            .putExtra("transferToType", 0).putExtra("destination_file_path", dest.path).also { AppConfig.selectedFiles.add(file) }
        // The transfer threads wait at a gate, so the second start comes before the first task reads its files.
        val gate = CountDownLatch(1)
        ShadowPausedAsyncTask.overrideExecutor { work -> Thread { gate.await(); work.run() }.apply { isDaemon = true }.start() }
        // The first start goes through create and startCommand; its transfer stays blocked at the
        // gate.
        val service = Robolectric.buildService(FileListenerService::class.java, start(first)).create().startCommand(0, 1).get()
        // The second start calls startTransfer directly while the first task has not yet run.
        service.startTransfer(start(second))
        gate.countDown()

        // Both sources must be gone; on timeout the destination listing is printed.
        MoveTestSupport.waitFor({ dest.list()?.toList() }) { !first.exists() && !second.exists() }
        assertEquals(3000L, File(dest, "a.jpg").length())
        assertEquals(2000L, File(dest, "b.mp3").length())
    }
}

/** Helpers shared by the move tests. */
object MoveTestSupport {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Opens the destination screen as the media browser's copy or move does. */
    fun openScreen(isCopy: Boolean, vararg files: File): MoveSelectionScreen {
        // Files are added before the screen is built, so they are in place from its first
        // lifecycle step.
        AppConfig.cachedFiles.addAll(files)
        val intent = Intent(app, MoveSelectionScreen::class.java).putExtra("isCopy", isCopy)
        return Robolectric.buildActivity(MoveSelectionScreen::class.java, intent).setup().get()
    }

    fun freeSpace(root: File, bytes: Int) =
        ShadowStatFs.registerStats(root, bytes / ShadowStatFs.BLOCK_SIZE + 1, bytes / ShadowStatFs.BLOCK_SIZE, bytes / ShadowStatFs.BLOCK_SIZE)

    /**
     * Advances the paused main looper 20 ms and runs what is due by then.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    fun waitFor(state: () -> Any? = { null }, condition: () -> Boolean) {
        // The condition is checked before each idle, and exceptions it throws are not caught.
        // state is evaluated only to build the timeout message, and check throws
        // IllegalStateException after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: ${state()}" }
            idle()
            Thread.sleep(10)
        }
    }

    private fun rows(screen: MoveSelectionScreen): List<String> {
        val list = screen.findViewById<RecyclerView>(R.id.rvPathSelection)
        // childCount counts attached views, so only rows laid out on screen are read.
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tvFolderFileName).text.toString()
        }
    }

    /** Waits until the list shows exactly these names (in any order) and the loader is gone. */
    fun waitForRows(screen: MoveSelectionScreen, vararg names: String) = waitFor({ rows(screen) }) {
        // Requires both the loader hidden and the names matching; sorting makes order irrelevant,
        // and with no names it waits for an empty list.
        screen.findViewById<View>(R.id.rlProgress).visibility == View.GONE &&
            rows(screen).sorted() == names.sorted()
    }

    fun clickRow(screen: MoveSelectionScreen, name: String) {
        val list = screen.findViewById<RecyclerView>(R.id.rvPathSelection)
        // first throws if no attached row has that name; the click goes to the row's llMain.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvFolderFileName).text.toString() == name }
        row.findViewById<View>(R.id.llMain).performClick()
    }

    /** Runs the service that the screen started, as the platform would. */
    fun runStartedService(): FileListenerService {
        // nextStartedService pops the intent the screen started; the service is then created and
        // given one start command with startId 1.
        val intent = shadowOf(app).nextStartedService
        assertEquals(FileListenerService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(FileListenerService::class.java, intent).create().startCommand(0, 1).get()
    }
}
