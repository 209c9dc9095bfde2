/*
 * Tests, under Robolectric, how file transfers copy and move files: the stop when space runs out,
 * unique names at the destination, folders whose names are a prefix of the destination's, empty
 * files, card deletes, a refused service start, and copy versus move. Each test makes its files
 * under the phone storage that TestEnv prepares and sets the free space through MoveTestSupport.
 * It then either calls startFileTransferService through transfer, which waits for the service's
 * local result broadcast, or opens the destination screen and clicks btnSelectPath. Outcomes are
 * read back from the real files, the posted notifications and the latest toast.
 */
package com.cyvelia.computerfilemanager

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.documentfile.provider.DocumentFile
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.service.FileListenerService
import com.cyvelia.computerfilemanager.utils.dialogs.refreshMediaPath
import com.cyvelia.computerfilemanager.utils.dialogs.startFileTransferService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The rules the transfer rests on: the free-space check, unique destination names, copy versus move. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class MoveRulesTest {
    /**
     * A getter, so every read returns the Application of the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The folder every transfer targets. It is set in setUp, so it exists before any test body
     * runs.
     */
    private lateinit var dest: File

    @Before
    fun setUp() {
        // Must come first: it deletes everything under /storage, so a Dest made before it would be
        // wiped.
        TestEnv.setUp()
        // Dest is on the same volume as the sources, so one free-space setting governs the whole
        // transfer.
        dest = File(TestEnv.storage, "Dest").apply { mkdirs() }
    }

    /** Starts a transfer as the destination screen does, runs the service and returns the result action. */
    private fun transfer(isCopy: Boolean, vararg files: File): String {
        // Stays null until the receiver hears one of the three result actions. waitFor polls it.
        var result: String? = null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                result = intent.action
            }
        }
        // Success, failure and too little space are the three endings. Listening for all of them
        // lets any outcome end the wait.
        val filter = IntentFilter().apply {
            addAction("com.cyvelia.computerfilemanager_transferred_success")
            addAction("com.cyvelia.computerfilemanager_error_while_moving")
            addAction("com.cyvelia.computerfilemanager_storage_not_available")
        }
        // Registered before the service is started, so a result sent during its first run is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
        // Takes the same kind of arguments the screen passes. Here isCopy alone decides between
        // copy and move.
        startFileTransferService(app, "", "notAutoTransfer", arrayListOf(*files), 0, dest.absolutePath, isCopy)
        MoveTestSupport.runStartedService()
        MoveTestSupport.waitFor { result != null }
        // Unregistered so that a later transfer does not write into this test's result.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        // The action prefix has no underscore, so the outcome is everything after the first one:
        // "com.cyvelia.computerfilemanager_storage_not_available" gives "storage_not_available".
        // The !! holds because result is non-null once waitFor's condition has held.
        return result!!.substringAfter('_')
    }

    @Test
    fun freeSpaceCheckStopsAtTheFirstFileThatDoesNotFit() {
        // One block free: a file of a block's size does not fit, one byte less does.
        MoveTestSupport.freeSpace(TestEnv.storage, ShadowStatFs.BLOCK_SIZE)
        val fits = TestEnv.file("a/fits.bin", ShadowStatFs.BLOCK_SIZE - 1)
        val tooBig = TestEnv.file("a/big.bin", ShadowStatFs.BLOCK_SIZE)
        // after would fit on its own. Its absence shows that the transfer stops at tooBig rather
        // than skipping it.
        val after = TestEnv.file("a/after.bin", 10)
        assertEquals("storage_not_available", transfer(true, fits, tooBig, after))
        // fits was copied before the stop, and that copy is not undone.
        assertTrue(File(dest, "fits.bin").exists())
        assertFalse(File(dest, "big.bin").exists())
        assertFalse(File(dest, "after.bin").exists())
        // Robolectric's notification manager keeps every posted notification, so this transfer's
        // one can be found by its title.
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(notes.any { it.extras.getString("android.title") == "Not enough storage" })

        // From the screen, too little space is reported with its own toast, and the screen closes.
        val screen = MoveTestSupport.openScreen(isCopy = false, tooBig)
        // The screen opens at the storage root, listing Dest and the folder a. Clicking now makes
        // the root the destination.
        MoveTestSupport.waitForRows(screen, "Dest", "a")
        screen.findViewById<View>(R.id.btnSelectPath).performClick()
        MoveTestSupport.runStartedService()
        MoveTestSupport.waitFor { screen.isFinishing }
        assertEquals("Storage is not available", ShadowToast.getTextOfLatestToast())
        // The move did not start: the source is still there and nothing reached the root.
        assertTrue(tooBig.exists())
        assertFalse(File(TestEnv.storage, "big.bin").exists())
    }

    @Test
    fun destinationNamesAreMadeUnique() {
        // Plenty of room for the few bytes copied, so only name clashes shape the result.
        MoveTestSupport.freeSpace(TestEnv.storage, 1_000_000)
        // Dest already holds a.txt and Album/x.txt, the names that the copied file and folder
        // collide with.
        File(dest, "a.txt").writeText("old")
        File(dest, "Album").mkdirs()
        File(dest, "Album/x.txt").writeText("old x")
        // Five 'a' bytes, read back below as "aaaaa" from the renamed copy.
        val file = TestEnv.file("src/a.txt", 5)
        val folder = File(TestEnv.storage, "src/Album").apply { mkdirs() }
        File(folder, "x.txt").writeText("new x")
        File(folder, "y.txt").writeText("new y")

        assertEquals("transferred_success", transfer(true, file, folder))
        // A taken file name gets a time stamp before its extension; the old file stays.
        assertEquals("old", File(dest, "a.txt").readText())
        // Matches "a", then digits, then ".txt". Exactly one renamed copy must exist.
        val copies = dest.list()!!.filter { it.matches(Regex("a\\d+\\.txt")) }
        assertEquals(1, copies.size)
        assertEquals("aaaaa", File(dest, copies[0]).readText())
        // A folder merges into the same-named folder; its files get unique names there.
        val album = File(dest, "Album").list()!!.sorted()
        // Three entries: the old x.txt, the new x renamed with digits, and y.txt, which clashed
        // with nothing and keeps its name.
        assertEquals(3, album.size)
        assertEquals("old x", File(dest, "Album/x.txt").readText())
        assertEquals("new y", File(dest, "Album/y.txt").readText())
        assertTrue(album.any { it.matches(Regex("x\\d+\\.txt")) })
    }

    @Test
    fun folderWhoseNameBeginsTheDestinationsIsCopied() {
        MoveTestSupport.freeSpace(TestEnv.storage, 1_000_000)
        // The path ".../0/De" is a text prefix of ".../0/Dest". The copy must still go ahead
        // rather than treating Dest as lying inside De.
        val folder = File(TestEnv.storage, "De").apply { mkdirs() }
        File(folder, "x.txt").writeText("x")
        assertEquals("transferred_success", transfer(true, folder))
        assertEquals("x", File(dest, "De/x.txt").readText())
    }

    @Test
    fun emptyFileIsMoved() {
        MoveTestSupport.freeSpace(TestEnv.storage, 1_000_000)
        // Zero bytes. The move must still make the destination file and remove the source.
        val empty = TestEnv.file("src/empty.txt", 0)
        assertEquals("transferred_success", transfer(false, empty))
        assertTrue(File(dest, "empty.txt").exists())
        assertFalse(empty.exists())
    }

    @Test
    fun cardDeleteThatMissesItsFileLeavesTheRootsNamesake() {
        // Before Android 11 a source emptied by a move on the SD card is deleted through the card's tree.
        val card = File("/storage/sdcard-moverules").apply { mkdirs() }
        // refreshMediaPath is handed the card root as a tree, and the same root is saved under
        // sdcardPath.
        AppPref.getInstance().setValue("sdcardPath", card.path)
        val namesake = File(card, "a.txt").apply { writeText("keep") }
        File(card, "A").mkdirs()
        // A/a.txt does not exist, only the folder A. The delete that finds nothing must not remove
        // the root's a.txt of the same name.
        refreshMediaPath(app, DocumentFile.fromFile(card), File(card, "A/a.txt").path)
        assertTrue(namesake.exists())
        refreshMediaPath(app, DocumentFile.fromFile(card), namesake.path) // an item at the root itself goes
        assertFalse(namesake.exists())
    }

    @Test
    fun serviceStartRefusedTwiceEndsInTheRestartNotification() {
        // The system refuses a foreground service start while the app is in the background.
        val refusing = object : ContextWrapper(app) {
            // Every start is refused, so both the first attempt and the retry fail.
            override fun startForegroundService(service: Intent?): ComponentName = throw IllegalStateException("background")
        }
        startFileTransferService(refusing, "", "notAutoTransfer", arrayListOf(TestEnv.file("a.txt")), 0, dest.absolutePath, true)
        // Robolectric's main looper is paused. Advancing its clock runs the delayed retry, and
        // with it the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the retry, 500 ms later
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // After the second refusal the transfer gives up and posts this notification.
        assertTrue(notes.any { it.extras.getString("android.title") == "File transfer stopped" })
    }

    @Test
    fun copyKeepsTheSourcesAndMoveRemovesThem() {
        MoveTestSupport.freeSpace(TestEnv.storage, 1_000_000)
        // 300 bytes, so the length check below can tell this copy apart.
        val photo = TestEnv.file("Pictures/a.jpg", 300)
        val album = File(TestEnv.storage, "Pictures/Album").apply { mkdirs() }
        File(album, "x.txt").writeText("x")

        // Copy: the screen starts the service; the sources stay.
        val copy = MoveTestSupport.openScreen(isCopy = true, photo, album)
        // These are the rows at the storage root. Clicking Dest opens it as the destination.
        MoveTestSupport.waitForRows(copy, "Dest", "Pictures")
        MoveTestSupport.clickRow(copy, "Dest")
        // Dest is still empty, so no row names are awaited.
        MoveTestSupport.waitForRows(copy)
        copy.findViewById<View>(R.id.btnSelectPath).performClick()
        // Kept so that the end of the test can check that the screen stopped this same service.
        val service = MoveTestSupport.runStartedService()
        MoveTestSupport.waitFor { copy.isFinishing }
        assertEquals("Files copied successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(300L, File(dest, "a.jpg").length())
        assertEquals("x", File(dest, "Album/x.txt").readText())
        assertTrue(photo.exists() && File(album, "x.txt").exists())

        // Move: with the service running the screen hands it the files; sources and emptied folders go.
        val running = ActivityManager.RunningServiceInfo().apply { this.service = ComponentName(app, FileListenerService::class.java) }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))
        val move = MoveTestSupport.openScreen(isCopy = false, photo, album)
        MoveTestSupport.waitForRows(move, "Dest", "Pictures")
        MoveTestSupport.clickRow(move, "Dest")
        MoveTestSupport.waitForRows(move, "a.jpg", "Album")
        move.findViewById<View>(R.id.btnSelectPath).performClick()
        // No new service was started: the files went to the running one.
        assertNull(shadowOf(app).nextStartedService)
        MoveTestSupport.waitFor { move.isFinishing }
        assertEquals("Files moved successfully", ShadowToast.getTextOfLatestToast())
        assertFalse(photo.exists())
        // Album is gone too, not only its file: a folder emptied by the move is removed.
        assertFalse(album.exists())
        // The pattern a\d*\.jpg matches both the copied a.jpg and the move's a<digits>.jpg, hence
        // two.
        assertEquals(2, dest.list()!!.count { it.matches(Regex("a\\d*\\.jpg")) })
        // The copy's x.txt and the move's renamed x.
        assertEquals(2, File(dest, "Album").list()!!.size)
        // The screen stops the running service once the result is in.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
