/*
 * Describes one album or image entry as mutable properties, nested Album entries included, and is
 * Serializable, so its stored fields such as File and ArrayList must serialize too.
 */
package app.media.album

import app.media.MediaItem
import java.io.File
import java.io.Serializable

class Album(
    id: Int = 0,
    checked: Boolean = false,
    lstImages: ArrayList<Album> = ArrayList(),
    title: String? = "",
    path: String? = "",
    dateTaken: Long? = null,
    dateModified: Long? = null,
    size: Long? = null,
    position: Int? = 0,
    folder: File? = null,
    type: Int = 0,
    folderName: String = "",
    counter: Int = 0,
    flags: Int = 0,
    albumName: String = "",

    ) : MediaItem(), Serializable {
    /**
     * Each Album gets its own new list by default, because Kotlin evaluates the default
     * ArrayList() on every constructor call.
     */
    var images: ArrayList<Album> = lstImages

    var title: String? = title

    var path: String? = path

    var dateTaken: Long? = dateTaken

    var dateModified: Long? = dateModified

    var size: Long? = size

    var folder: File? = folder

    fun setChecked(check: Boolean) {
    }
}
