/*
 * Checks the small rules the file explorer depends on, by calling its helpers directly and
 * comparing their results with fixed strings and lists. The rules covered are how a clashing name
 * gets a number before its extension, how a name splits into stem and extension, and which order
 * each sort code gives. The tests also cover which extensions count as image, audio, video, APK or
 * document, and how sizes read in the drive texts and the details dialog.
 */
package com.cyvelia.computerfilemanager

import app.media2.FileTypeChecker
import app.model.FileItem
import com.cyvelia.computerfilemanager.activities.ComputerStyleActivity
import com.cyvelia.computerfilemanager.utils.FileOpener
import com.cyvelia.computerfilemanager.utils.dialogs.FileUtils
import com.cyvelia.computerfilemanager.utils.dialogs.formatBytes
import com.cyvelia.computerfilemanager.utils.dialogs.formatFileSize
import com.cyvelia.computerfilemanager.utils.dialogs.roundToStorageBucket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules the explorer's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ExplorerRulesTest {

    @Test
    fun uniqueNamesForPasteAndRename() {
        // Files made with TestEnv.file land in the returned folder, as the numbered names below
        // show: each new file makes the next call skip one more number.
        val dir = TestEnv.setUp()
        // Only create() is run, which is enough to have an instance to call
        // getUniqueNameWithExtension on.
        val explorer = Robolectric.buildActivity(ComputerStyleActivity::class.java).create().get()
        // Only the final path part is compared, so the assertions don't depend on where the folder
        // lies.
        fun unique(name: String) = File(explorer.getUniqueNameWithExtension(dir.path, name)).name

        assertEquals("a.txt", unique("a.txt"))
        TestEnv.file("a.txt")
        assertEquals("a(1).txt", unique("a.txt"))
        TestEnv.file("a(1).txt")
        // a(1).txt is taken too, so numbering moves on to 2 and never gives a(1)(1).txt.
        assertEquals("a(2).txt", unique("a.txt"))
        TestEnv.file("b.tar.gz")
        assertEquals("b.tar(1).gz", unique("b.tar.gz")) // only the last dot splits
        File(dir, "Photos").mkdir()
        assertEquals("Photos(1)", unique("Photos")) // no dot: the whole name is numbered

        // Rename shows the name without its extension and puts the old extension back on the new name.
        assertEquals("a.b", FileUtils.getFileNameWithoutExtension(File(dir, "a.b.txt")))
        // A name whose only dot is its first character is kept whole, so a hidden file isn't
        // treated as all extension.
        assertEquals(".nomedia", FileUtils.getFileNameWithoutExtension(File(dir, ".nomedia")))
        // FileUtils keeps the dot in the extension, unlike FileOpener.getFileExtension below,
        // which drops it.
        assertEquals(".gz", FileUtils.getFileExtension(File(dir, "b.tar.gz")))
        assertEquals("", FileUtils.getFileExtension(File(dir, "v1.2/notes"))) // a dot in a folder's name is no extension
    }

    @Test
    fun sortCodesAsTheListsUseThem() {
        // The fourth argument is what the time orders use: 10 for c, 20 for A.txt and 30 for
        // b.txt, which gives c, A.txt, b.txt oldest first.
        val items = listOf(
            FileItem(File("b.txt"), "file", null, 30), FileItem(File("A.txt"), "file", null, 20),
            FileItem(File("c"), "directory", 0, 10)
        )
        // setSortOrder is shared state that sort() reads, so it is set before each sort; a fresh
        // copy of the list each time means every order starts from the same input.
        fun sorted(code: Int) = items.toMutableList().apply { FileItem.setSortOrder(code); sort() }.map { it.file!!.name }

        assertEquals(listOf("A.txt", "b.txt", "c"), sorted(1)) // name A-Z, case ignored
        // 1025 and 1026 are 1 and 2 plus 1024, and each expects the reverse of its base order.
        assertEquals(listOf("c", "b.txt", "A.txt"), sorted(1025)) // name Z-A
        assertEquals(listOf("c", "A.txt", "b.txt"), sorted(2)) // oldest first
        assertEquals(listOf("b.txt", "A.txt", "c"), sorted(1026)) // newest first
    }

    @Test
    fun fileTypeChecks() {
        // The explorer takes the text after the last dot, case kept, and asks the checkers with ".ext".
        assertEquals("PDF", FileOpener.getFileExtension("report.final.PDF"))
        // A leading dot alone or a trailing dot gives no extension.
        assertEquals("", FileOpener.getFileExtension(".nomedia"))
        assertEquals("", FileOpener.getFileExtension("name."))

        assertTrue(FileTypeChecker.isImage(".JPG") && FileTypeChecker.isImage(".gif"))
        assertTrue(FileTypeChecker.isAudio(".Mp3") && FileTypeChecker.isAudio(".flac"))
        assertTrue(FileTypeChecker.isVideo(".MKV") && FileTypeChecker.isVideo(".3gp"))
        assertTrue(FileTypeChecker.isApk(".APK"))
        assertFalse(FileTypeChecker.isImage(".mp4") || FileTypeChecker.isVideo(".mp3") || FileTypeChecker.isAudio(".jpg"))
        // The checkers match the whole extension, so a string that only contains .jpg doesn't
        // pass.
        assertFalse(FileTypeChecker.isImage(".jpg.txt"))

        assertTrue(FileOpener.isDocumentFile(File("a.DOCX")) && FileOpener.isDocumentFile(File("b.csv")))
        // A bare name with no dot has no extension, so it isn't a document even when the name
        // itself reads as one.
        assertFalse(FileOpener.isDocumentFile(File("a.zip")) || FileOpener.isDocumentFile(File("pdf")))
    }

    @Test
    fun sizesAsTheExplorerShowsThem() {
        val gb = 1024.0 * 1024 * 1024
        // Drive texts
        assertEquals("500 Byte", formatFileSize(500.0))
        // Exactly 1024 still reads as bytes, because KB is used only above 1024, and whole values
        // drop the .0.
        assertEquals("1024 Byte", formatFileSize(1024.0))
        assertEquals("1.5 KB", formatFileSize(1536.0))
        assertEquals("2 KB", formatFileSize(2048.0))
        assertEquals("10 MB", formatFileSize(10 * 1024.0 * 1024))
        assertEquals("12 GB", formatFileSize(12 * gb))
        // roundToStorageBucket answers in kilobytes, hence the * 1024; 13 GB goes up to 16 GB, and
        // 16 GB stays 16 GB.
        assertEquals(16 * gb, roundToStorageBucket(13 * gb) * 1024, 0.0) // a drive's total is rounded up to its bucket
        assertEquals(16 * gb, roundToStorageBucket(16 * gb) * 1024, 0.0)
        // Details dialog
        assertEquals("0", formatBytes(0))
        assertEquals("1.5 KB", formatBytes(1536))
        // 1,048,470 / 1024 is 1023.896..., shown with one decimal and a grouping comma, and it
        // stays in KB because it is below 1024 KB.
        assertEquals("1,023.9 KB", formatBytes(1_048_470))
        assertEquals("1 GB", formatBytes(1L shl 30))
    }
}
