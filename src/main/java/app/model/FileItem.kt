/*
 * A folder-listing row that sorts itself by the shared sortOrder code, so a list of FileItems is
 * ordered by calling setSortOrder and then sorting.
 */
package app.model

import java.io.File

/**
 * One row of a folder listing. fileType is "file" or "directory", and childCount is filled in
 * later for directories.
 */
class FileItem(
    val file: File?,
    val fileType: String,
    var childCount: Int?,
    val lastModified: Long
) : Comparable<FileItem> {

    /**
     * Bit 1 sorts by name (ignoring case), otherwise by modified time; 0x400 reverses the order.
     * So 1 is name A-Z, 1025 name Z-A, 2 oldest first and 1026 newest first.
     */
    override fun compareTo(other: FileItem): Int {
        // A null file compares as an empty name, and case is ignored, so "b.txt" and "B.TXT" tie.
        var result = if (sortOrder and 1 != 0) {
            (file?.name ?: "").compareTo(other.file?.name ?: "", ignoreCase = true)
        } else {
            lastModified.compareTo(other.lastModified)
        }
        if (sortOrder and 0x400 != 0) {
            result *= -1
        }
        return result
    }

    companion object {
        /**
         * Shared by every FileItem, so it must be set before each sort.
         */
        private var sortOrder = 1

        fun setSortOrder(code: Int) {
            sortOrder = code
        }
    }
}
