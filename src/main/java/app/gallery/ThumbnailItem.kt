package app.gallery

import app.media.MediaItem

/**
 * The rows of the video grid are the same media items as everywhere else.
 */
typealias ThumbnailItem = MediaItem
