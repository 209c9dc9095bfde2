/*
 * Decides what kind of file a name or path is by matching its lowercased end against the suffix
 * lists in MediaExtensions, and decides whether a path belongs in media listings.
 * shouldIncludeFile checks, in order, the include set, the exclude set, hidden segments and
 * .nomedia files up the folder chain, and it returns at the first rule that decides. Its .nomedia
 * answers come from the caller's map when present. Otherwise the disk is checked and the answer
 * goes back through onNoMediaChecked, so the caller can store it.
 */
package app.media2

import app.gallery.mediafetch.archiveExtensions
import app.gallery.mediafetch.audioExtensions
import app.gallery.mediafetch.documentExtensions
import app.gallery.mediafetch.imageExtensions
import app.gallery.mediafetch.videoExtensions
import java.io.File
import java.util.Locale

/**
 * Tells file types apart by the suffix of a name, a path or a bare ".ext", ignoring case.
 */
object FileTypeChecker {

    private fun hasSuffix(nameOrPath: String, extensions: Array<String>): Boolean {
        // Locale.ROOT makes the lowercasing independent of the device language, so "PHOTO.JPG"
        // becomes "photo.jpg" and matches ".jpg".
        val name = nameOrPath.lowercase(Locale.ROOT)
        return extensions.any { name.endsWith(it) }
    }

    fun isImage(nameOrPath: String): Boolean = hasSuffix(nameOrPath, imageExtensions())

    fun isVideo(nameOrPath: String): Boolean = hasSuffix(nameOrPath, videoExtensions())

    fun isAudio(nameOrPath: String): Boolean = hasSuffix(nameOrPath, audioExtensions())

    fun isApk(nameOrPath: String): Boolean = hasSuffix(nameOrPath, arrayOf(".apk"))

    fun isDocumentFile(nameOrPath: String): Boolean = hasSuffix(nameOrPath, documentExtensions())

    fun isArchiveFile(nameOrPath: String): Boolean = hasSuffix(nameOrPath, archiveExtensions())

    /**
     * The extension without its dot, e.g. "jpg" for "/a/b.jpg", or "" when the name has none.
     */
    fun getFileType(path: String): String = path.getFileName().substringAfterLast('.', "")

    /**
     * One key per folder: the path without a trailing "/", so "/a/b/" and "/a/b" count once.
     */
    fun getBucketKey(path: String): String = path.trimEnd('/')

    /**
     * False for a path that is, or lies under, an excluded folder (unless it is included), a
     * hidden one (unless showHidden), or a folder holding a ".nomedia" file at any level. The
     * ".nomedia" lookups are cached in noMediaFolders through onNoMediaChecked.
     */
    fun shouldIncludeFile(
        path: String,
        excluded: Set<String>,
        included: Set<String>,
        showHidden: Boolean,
        noMediaFolders: HashMap<String, Boolean>,
        onNoMediaChecked: (String, Boolean) -> Unit
    ): Boolean {
        if (included.contains(path)) {
            return true
        }
        // The added "/" stops "/a/bc" from counting as inside an excluded "/a/b".
        if (excluded.any { path == it || path.startsWith("$it/") }) {
            return false
        }
        if (!showHidden && path.split("/").any { it.startsWith(".") }) {
            return false
        }
        // The walk starts at the path itself, so for "/a/b.jpg" it checks "/a/b.jpg/.nomedia",
        // then "/a/.nomedia", then "/.nomedia" at the root, where the trimmed "/" becomes "".
        var folder: File? = File(path)
        while (folder != null) {
            val noMediaPath = folder.absolutePath.trimEnd('/') + "/.nomedia"
            val hasNoMedia = noMediaFolders[noMediaPath]
                ?: File(noMediaPath).exists().also { onNoMediaChecked(noMediaPath, it) }
            if (hasNoMedia) {
                return false
            }
            folder = folder.parentFile
        }
        return true
    }
}

fun String.isImageFile(): Boolean = FileTypeChecker.isImage(this)

fun String.isVideoFile(): Boolean = FileTypeChecker.isVideo(this)

fun String.isAudioFile(): Boolean = FileTypeChecker.isAudio(this)
