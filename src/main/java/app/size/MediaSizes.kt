package app.size

/**
 * Byte totals per media type of one volume. otherSize holds the archives.
 */
data class MediaSizes(
    val imageSize: Long,
    val videoSize: Long,
    val audioSize: Long,
    val documentSize: Long,
    val otherSize: Long
)
