package app.media

/**
 * A date header row in the media lists.
 */
class DateTitleItem(val title: String) : MediaItem()
