/*
 * Tests MediaFetcher directly, without any screen. Files are written with chosen modification
 * times, loadMediaFolders is called with a category code and a storage code, and the returned
 * albums are checked for their folders, order and contents. As the assertions show, the category
 * codes are 1 images, 2 videos, 4 audio and 8 documents, and the storage codes are 0 internal, 1
 * SD card and -1 both. The tests also cover getLocationComparator and the per-type byte sums from
 * queryAllMediaForSize.
 */
package com.cyvelia.computerfilemanager

import app.gallery.mediafetch.MediaFetcher
import app.media.album.Album
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.utils.dialogs.getLocationComparator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.mediastore.MediaStoreProvider
import java.io.File

/** The rules the media browser rests on: MediaFetcher's folders, their order, the type checks and the storage filter. */
@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sdCard = File("/storage/sdcard-mediarules")

    @Before
    fun setUp() {
        TestEnv.setUp()
    }

    /**
     * Times are given in seconds and stored in milliseconds; the newest-first order rests on them.
     */
    private fun file(path: String, bytes: Int, modifiedSeconds: Long) =
        TestEnv.file(path, bytes).apply { setLastModified(modifiedSeconds * 1000) }

    private fun load(requestCode: Int, storage: Int) = MediaFetcher(context).loadMediaFolders(context, requestCode, storage)

    /**
     * An album's images carry their full path in title; only the file name is compared.
     */
    private fun names(album: Album) = album.images.map { File(it.title!!).name }

    @Test
    fun foldersComeAfterAllAndListTheirFilesNewestFirst() {
        file("DCIM/Camera/old.jpg", 10, 1_000)
        file("DCIM/Camera/new.jpg", 10, 3_000)
        file("DCIM/Camera/mid.png", 10, 2_000)
        file("DCIM/Camera/.hidden.jpg", 10, 2_500)
        file("DCIM/Camera/notes.txt", 10, 2_600)
        file("Pictures/Shots/shot.jpg", 10, 1_500)
        file("top.jpg", 10, 1_200)
        // The sent-media folder, the .nomedia folder and the hidden folder below are set up to be
        // left out.
        file("WhatsApp/Media/WhatsApp Images/Sent/sent.jpg", 10, 1_300)
        file("Secret/s.jpg", 10, 1_400)
        file("Secret/.nomedia", 0, 1_400)
        file(".thumbs/t.jpg", 10, 1_400)

        val folders = load(1, 0)

        assertEquals("All", folders[0].path)
        val byName = folders.drop(1).associateBy { it.path }
        // One album per folder holding images (the storage root is "internal"); hidden files and
        // folders, ".nomedia" folders and the sent-media folder are left out.
        assertEquals(setOf("Camera", "Shots", "internal"), byName.keys)
        // The folder of the newest file comes first.
        assertEquals(listOf("Camera", "Shots", "internal"), folders.drop(1).map { it.path })
        // Folders rank by their newest file: Camera 3000 s, Shots 1500 s, the root's top.jpg 1200
        // s. Within Camera the order is 3000, 2000, 1000 s, and neither .hidden.jpg (2500 s) nor
        // notes.txt appears.
        assertEquals(listOf("new.jpg", "mid.png", "old.jpg"), names(byName.getValue("Camera")))
        // An album's folder field holds its newest file, not the directory.
        assertEquals(File(TestEnv.storage, "DCIM/Camera/new.jpg"), byName.getValue("Camera").folder)
        // "All" gathers every folder's images, folder by folder.
        assertEquals(folders.drop(1).flatMap { names(it) }, names(folders[0]))
    }

    @Test
    fun foldersSortWithTheStorageRootFirstThenReverseNames() {
        // As MediaFragment sorts the albums after "All".
        val albums = listOf("internal", "Zoo", "Camera").map { Album(title = it, path = it) }
        // getLocationComparator ranks "internal" first and the other names in reverse order, Zoo
        // before Camera.
        assertEquals(listOf("internal", "Zoo", "Camera"), albums.sortedWith(getLocationComparator()).map { it.path })
    }

    @Test
    fun eachCategoryTakesTheFilesOfItsExtensions() {
        // Extensions match regardless of case (JPG, Mp3), and only the last one counts:
        // photo.jpg.txt is a document.
        file("Mixed/photo.JPG", 100, 1_000)
        file("Mixed/clip.mp4", 200, 1_000)
        file("Mixed/song.Mp3", 300, 1_000)
        file("Mixed/notes.pdf", 400, 1_000)
        file("Mixed/photo.jpg.txt", 500, 1_000)
        file("Mixed/data.zip", 600, 1_000)
        file("Mixed/app.apk", 700, 1_000)
        file("Mixed/noext", 800, 1_000)

        // Index 1 is the Mixed album, the only folder after All.
        assertEquals(listOf("photo.JPG"), names(load(1, 0)[1]))
        assertEquals(listOf("clip.mp4"), names(load(2, 0)[1]))
        assertEquals(listOf("song.Mp3"), names(load(4, 0)[1]))
        assertEquals(listOf("notes.pdf", "photo.jpg.txt"), names(load(8, 0)[1]).sorted())

        // The storage summary sums each file under the first type its name matches.
        val sizes = runBlocking { MediaFetcher(context).queryAllMediaForSize(context, "internal", "") }
        // Worked sums: documents are 400 + 500 = 900, the zip's 600 goes to other, and app.apk
        // (700) and noext (800) add to none of the five.
        assertEquals(listOf(100L, 200L, 300L, 900L, 600L),
            listOf(sizes.imageSize, sizes.videoSize, sizes.audioSize, sizes.documentSize, sizes.otherSize))
    }

    @Test
    fun storageFilterKeepsInternalSdCardOrBoth() {
        file("DCIM/Camera/phone.jpg", 10, 1_000)
        File(sdCard, "Holiday/sea.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        File(sdCard, "card.jpg").writeBytes(ByteArray(10))
        MediaStoreProvider.extraRoots.add(sdCard)
        AppPref.getInstance().setValue("sdcardPath", sdCard.absolutePath)

        // Code 0 keeps only the internal Camera folder.
        assertEquals(listOf("All", "Camera"), load(1, 0).map { it.path })
        // Code 1 keeps the card: Holiday plus the card's root, named by its directory name.
        assertEquals(setOf("Holiday", sdCard.name), load(1, 1).drop(1).map { it.path }.toSet())
        val all = load(1, -1)
        assertEquals(setOf("Camera", "Holiday", sdCard.name), all.drop(1).map { it.path }.toSet())
        // Under -1 the All album gathers files from both volumes.
        assertEquals(setOf("phone.jpg", "sea.jpg", "card.jpg"), names(all[0]).toSet())
    }
}
