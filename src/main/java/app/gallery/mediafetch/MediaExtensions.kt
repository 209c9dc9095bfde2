/*
 * Lists the suffixes that FileTypeChecker matches against lowercased names to sort files into
 * images, videos, audio, documents and archives. Each call builds a new array, so a caller may
 * change its copy without affecting others.
 */
package app.gallery.mediafetch

/**
 * File-name suffixes of each media type, lower case with their dot.
 */
fun imageExtensions(): Array<String> =
    arrayOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif")

fun videoExtensions(): Array<String> =
    arrayOf(".mp4", ".mkv", ".3gp", ".avi", ".mov", ".webm", ".m4v", ".flv", ".wmv")

fun audioExtensions(): Array<String> =
    arrayOf(".mp3", ".wav", ".m4a", ".aac", ".ogg", ".flac", ".amr", ".opus", ".wma", ".mid", ".midi")

fun documentExtensions(): Array<String> =
    arrayOf(".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".txt", ".csv", ".rtf", ".odt", ".ods", ".odp")

fun archiveExtensions(): Array<String> =
    arrayOf(".zip", ".rar", ".7z", ".tar", ".gz")
