/*
 * Builds folder albums of device media from MediaStore rows plus direct file listings, and totals
 * bytes per file category. loadMediaFolders gathers candidate directories from the parents of the
 * 50 newest MediaStore rows and from a LIKE query made by buildSelection and buildSelectionArgs.
 * It drops duplicate and excluded folders, then lists each remaining folder with
 * listFilesFiltered, sorts it with sortMedia and wraps it in an Album, with an "All" album at
 * index 0 collecting every item. The date-taken and date-modified maps are fetched once per load
 * and drained file by file. groupByPath later orders a flat item list into date or type groups,
 * and queryAllMediaForSize sums sizes on the IO dispatcher.
 */
package app.gallery.mediafetch

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import app.media.MediaItem
import app.media.album.Album
import app.media2.FileTypeChecker
import app.media2.findNoMediaFolders
import app.media2.getCursorString
import app.media2.getEmulatedRoot
import app.media2.getLongColumn
import app.media2.getParentPath
import app.media2.getMediaSortOrder
import app.media2.getSdcardPathPref
import app.media2.queryEachRow
import app.size.MediaSizes
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Calendar
import java.util.Locale

/**
 * Every query except queryAllMediaForSize goes through appContext. storageRoot is resolved once
 * during construction, so an instance keeps the emulated root it saw then.
 */
class MediaFetcher(
    private val appContext: Context,
) {

    /**
     * Used only to build the two skipped Sent-folder prefixes in loadMediaFolders. init assigns
     * it, so it is always set before any method can be called.
     */
    private lateinit var storageRoot: String
    /**
     * When true, groupByPath returns the items in their input order with no grouping.
     */
    private var flattenResults: Boolean = false
    /**
     * Passed to FileTypeChecker.shouldIncludeFile when candidate folders are filtered.
     */
    private var showHidden: Boolean = false

    init {
        setStorageRoot()
    }

    /**
     * Runs initStorageEnv on the application context first, and only then reads getEmulatedRoot
     * into storageRoot.
     */
    private fun setStorageRoot() {
        initStorageEnv(appContext)
        storageRoot = getEmulatedRoot()
    }

    /**
     * Depth-first walk that adds dirPath and every directory below it to result. The set absorbs a
     * path reached twice. Because File.listFiles returns null for a path that is not a readable
     * directory, such a path adds only itself.
     */
    private fun collectSubdirectories(result: HashSet<String>, dirPath: String) {
        result.add(dirPath)
        val dir = File(dirPath)
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                collectSubdirectories(result, file.absolutePath)
            }
        }
    }

    /**
     * Returns the epoch-millisecond string for local midnight of the day holding date, in the
     * default time zone, or for midnight of the first of that month when startOfMonth is true. A
     * null date is read as 0, the epoch instant. For example, a time of 15:30 on the 20th becomes
     * midnight of the 20th, or midnight of the 1st when startOfMonth is set.
     */
    private fun startOfDay(date: Long?, startOfMonth: Boolean = false): String {
        val cal = Calendar.getInstance(Locale.ENGLISH)
        cal.timeInMillis = date ?: 0L
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        if (startOfMonth) cal[Calendar.DAY_OF_MONTH] = 1
        return cal.timeInMillis.toString()
    }

    /**
     * Lists one folder through listFilesFiltered and sorts it by the current getMediaSortOrder
     * value. The shared date maps lose every entry matched to a file in this folder.
     */
    private fun scanFolder(mediaFolderPath: String, mediaType: Int, needsTaken: Boolean, needsModified: Boolean, dateModMap: HashMap<String, Long>, dateTakMap: HashMap<String, Long>): ArrayList<Album> {
        // Media type 0 never produces albums.
        if (mediaType == 0) return ArrayList()
        val folderImages = listFilesFiltered(mediaFolderPath, mediaType, needsTaken, needsModified, dateModMap, dateTakMap)
        sortMedia(folderImages, getMediaSortOrder())
        return folderImages
    }

    // Every album currently uses the same grouping mode
    private fun getShowMode(showMode: String): Int {
        return 4
    }

    /**
     * Bits are tested in a fixed order and the first set bit wins. Date keys come from
     * img.dateModified (bits 2 and 0x40) or img.dateTaken (bits 4 and 0x80),
     * both set in listFilesFiltered, as a midnight timestamp string. The file-type and parent keys
     * throw if path or folder is null.
     */
    private fun groupKeyFor(img: Album, showMode: Int): String {
        return when {
            showMode and 2 != 0 -> startOfDay(img.dateModified, false)
            showMode and 0x40 != 0 -> startOfDay(img.dateModified, true)
            showMode and 4 != 0 -> startOfDay(img.dateTaken, false)
            showMode and 0x80 != 0 -> startOfDay(img.dateTaken, true)
            // img.path holds the bare file name set by listFilesFiltered, not the full path.
            showMode and 0x10 != 0 -> FileTypeChecker.getFileType(img.path!!).lowercase()
            showMode and 0x20 != 0 -> img.folder!!.parent!!
            else -> ""
        }
    }

    /**
     * Returns the "All" album first, then one album per non-empty folder, in the order the folder
     * paths survive filtering. Any exception, including a null cursor from the LIKE query, ends in
     * an empty list. mediaType picks the MediaStore table (1, 2 and 4 use their own tables, every
     * other value uses Files) and, bit by bit, the extension patterns. useInternalValue 0 keeps
     * internal storage, 1 keeps the stored SD card path, and any other value, null included, keeps
     * both.
     */
    fun loadMediaFolders(context: Context, mediaType: Int, useInternalValue: Int?): ArrayList<Album> {
        try {
            val mediaUri = when (mediaType) {
                1 -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                2 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                4 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Files.getContentUri("external")
            }

            val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
            val selection = buildSelection(mediaType)
            val selectionArgs = buildSelectionArgs(context, mediaType, useInternalValue).toTypedArray()
            val cursor = appContext.contentResolver.query(
                mediaUri, projection, selection, selectionArgs, null
            )

            val folders = ArrayList<Album>()

            // Folders of the most recently added files come first
            val collectedPaths = queryAllMediaPaths()
            // collectParentDirs reads and closes the cursor. Its parents are appended after the
            // newest-file parents, and the LinkedHashSet keeps a path at its first position when
            // it appears in both.
            collectedPaths.addAll(collectParentDirs(cursor!!))

            val excludedDirs = HashSet<String>()
            val includedDirs = HashSet<String>()
            val noMediaFolders = HashMap<String, Boolean>()
            val seenPaths = HashMap<String, String>()
            val deduplicate = HashSet<String>()
            val folderDirs = ArrayList<String>()
            // Collapses paths that share a bucket key from FileTypeChecker.getBucketKey and keeps
            // the first path in collectedPaths order. seenPaths is keyed by a path's parent and
            // stores the parent of that path's bucket key. A later path equal to that parent
            // therefore reuses the stored key without calling getBucketKey. For example, after
            // /a/b/c maps to key K, a later /a/b is given K's parent.
            collectedPaths.forEach { originalPath ->
                val bucketKey = if (seenPaths.containsKey(originalPath)) {
                    seenPaths[originalPath]!!
                } else {
                    FileTypeChecker.getBucketKey(originalPath).also {
                        seenPaths[originalPath.getParentPath()] = it.getParentPath()
                    }
                }
                if (deduplicate.add(bucketKey)) {
                    folderDirs.add(originalPath)
                }
            }

            // Mark every known .nomedia file
            val excluded = appContext.findNoMediaFolders()
            excluded.forEach {
                noMediaFolders["$it/.nomedia"] = true
            }

            // Index 0 is the All album. Each folder album's items are appended to its images list
            // during the loop, so it ends up holding every listed item in folder order.
            folders.add(Album(title = "All", path = "All"))
            val paths = ArrayList<String>()
            paths.add("All")
            // excludedDirs and includedDirs are empty here. The callback lets shouldIncludeFile
            // record .nomedia results in noMediaFolders, which is shared by every check in this
            // pass.
            paths.addAll(folderDirs.filter {
                FileTypeChecker.shouldIncludeFile(it, excludedDirs, includedDirs, showHidden, noMediaFolders) { path, added -> noMediaFolders[path] = added }
            }.toList())

            // With the mode 4 from getShowMode, needsTaken below is always true, while
            // needsModified depends only on sort bit 2.
            val showMode = getShowMode("show_all")
            val sorting = getMediaSortOrder()
            val needsTaken = sorting and 8 != 0 || showMode and 4 != 0 || showMode and 0x80 != 0
            val needsModified = sorting and 2 != 0 || showMode and 2 != 0 || showMode and 0x40 != 0
            // Each map is one full MediaStore scan keyed by file path. An empty map is passed when
            // its date is not needed, so listFilesFiltered falls back to file times.
            val dateModMap = if (needsModified) {
                queryDateModifiedMap()
            } else HashMap()
            val dateTakMap = if (needsTaken) {
                queryDateTakenMap()
            } else HashMap()
            var counter: Int = 0
            var folderPath: String
            for (path in paths) {
                // useInternalValue 0 keeps paths under AppConfig.externalStoragePath and 1 keeps
                // paths under the stored SD card path. Any other value applies no storage filter.
                if (useInternalValue == 0 && !path.startsWith(AppConfig.externalStoragePath)) continue
                if (useInternalValue == 1 && !path.startsWith(context.getSdcardPathPref())) continue

                if (path.isNotEmpty()) {
                    val filename = File(path).name
                    // Folders whose own name starts with a dot are skipped even when
                    // shouldIncludeFile accepted them.
                    if (filename.startsWith(".")) continue
                    // Two fixed Sent subfolders under storageRoot, and everything below them, are
                    // left out.
                    if (path.startsWith("$storageRoot/WhatsApp/Media/WhatsApp Images/Sent")) continue
                    if (path.startsWith("$storageRoot/WhatsApp/Media/WhatsApp Video/Sent")) continue
                    val folderImages = scanFolder(path, mediaType, needsTaken, needsModified, dateModMap, dateTakMap)
                    if (folderImages.isNotEmpty()) {
                        // The album title is the folder's own name, except that the external
                        // storage root itself is titled "internal". counter numbers the folder
                        // albums 0, 1, 2 and so on, in the order they are added.
                        folderPath = File(path).name
                        if (path == AppConfig.externalStoragePath) folderPath = "internal"
                        // folder is File of the first sorted item's title, and that title holds
                        // the item's absolute file path.
                        folders.add(
                            Album(
                                folder = File(folderImages[0].title),
                                lstImages = folderImages,
                                title = folderPath,
                                path = folderPath,
                                counter = counter
                            )
                        )
                        counter++
                        folders[0].images.addAll(folderImages)
                    }
                }
            }

            cursor.close()
            return folders
        } catch (e: Exception) {
            e.printStackTrace()
            return ArrayList()
        }
    }

    /**
     * Lists the direct children of dirPath, skips dot-named entries, and tests mediaType by
     * equality: 1 image, 2 video, 4 audio, 8 document, 16 archive. Any other value, such as a
     * combined 3, keeps every entry, directories included. Each item stores the file name in path
     * and the absolute path in title. A directory that cannot be listed yields an empty list.
     */
    private fun listFilesFiltered(
        dirPath: String,
        mediaType: Int,
        needsTaken: Boolean,
        needsModified: Boolean,
        dateModMap: HashMap<String, Long>,
        dateTakMap: HashMap<String, Long>,
    ): ArrayList<Album> {
        val listImage = ArrayList<Album>()
        val files = File(dirPath).listFiles()?.toList() ?: return listImage
        files.forEach { file ->
            if (file.name.startsWith(".")) return@forEach
            val filepath = file.absolutePath
            val include = when (mediaType) {
                1 -> FileTypeChecker.isImage(filepath)
                2 -> FileTypeChecker.isVideo(filepath)
                4 -> FileTypeChecker.isAudio(filepath)
                8 -> FileTypeChecker.isDocumentFile(filepath)
                16 -> FileTypeChecker.isArchiveFile(filepath)
                else -> true
            }
            if (!include) return@forEach
            // Map entries are removed when used, so each path is matched at most once per load.
            // modifiedDate is the MediaStore value, else the file time when needsModified is set,
            // else 0. imageDate equals modifiedDate unless needsTaken is set. For example, with
            // needsTaken true, needsModified false and no taken entry, dateModified is 0 and
            // dateTaken is file.lastModified().
            val modifiedDate = dateModMap.remove(filepath) ?: if (needsModified) file.lastModified() else 0L
            var imageDate = modifiedDate
            if (needsTaken) imageDate = dateTakMap.remove(filepath) ?: if (needsModified) modifiedDate else file.lastModified()
            listImage.add(Album(counter = 0, path = file.name, title = filepath, dateModified = modifiedDate, dateTaken = imageDate, size = file.length()))
        }
        return listImage
    }

    /**
     * Makes one LIKE argument per extension for each set bit: the storage prefix, a % wildcard,
     * then the extension. With prefix /storage/emulated and extension e, the pattern is
     * /storage/emulated%e, which matches any path that starts with the prefix and ends with e. A
     * useInternalValue other than 0 or 1 leaves no prefix, so only the ending is matched.
     */
    private fun buildSelectionArgs(context: Context, mediaType: Int, useInternalValue: Int?): ArrayList<String> {
        val result = ArrayList<String>()
        val prefix = when (useInternalValue) {
            0 -> "/storage/emulated"
            1 -> context.getSdcardPathPref()
            else -> ""
        }
        if (mediaType and 1 != 0)
            imageExtensions().forEach { result.add("$prefix%$it") }
        if (mediaType and 2 != 0)
            videoExtensions().forEach { result.add("$prefix%$it") }
        if (mediaType and 4 != 0)
            audioExtensions().forEach { result.add("$prefix%$it") }
        if (mediaType and 8 != 0)
            documentExtensions().forEach { result.add("$prefix%$it") }
        if (mediaType and 0x10 != 0)
            archiveExtensions().forEach { result.add("$prefix%$it") }
        return result
    }

    private fun buildSelection(mediaType: Int): String {
        val sb = StringBuilder()
        if (mediaType and 1 != 0)
            repeat(imageExtensions().size) { sb.append("${MediaStore.Files.FileColumns.DATA} LIKE ? OR ") }
        if (mediaType and 2 != 0)
            repeat(videoExtensions().size) { sb.append("${MediaStore.Files.FileColumns.DATA} LIKE ? OR ") }
        if (mediaType and 4 != 0)
            repeat(audioExtensions().size) { sb.append("${MediaStore.Files.FileColumns.DATA} LIKE ? OR ") }
        if (mediaType and 8 != 0)
            repeat(documentExtensions().size) { sb.append("${MediaStore.Files.FileColumns.DATA} LIKE ? OR ") }
        if (mediaType and 0x10 != 0)
            repeat(archiveExtensions().size) { sb.append("${MediaStore.Files.FileColumns.DATA} LIKE ? OR ") }
        // Adds one "LIKE ?" per extension for each bit in mediaType, in the same bit order as
        // buildSelectionArgs, so placeholders and arguments line up one to one. The trailing " OR
        // " is stripped. Returns an empty string when no bit matches.
        return sb.toString().trim().removeSuffix("OR")
    }

    /**
     * Collects the parent directories of the 50 rows with the highest _ID in the Files table, in
     * that descending order. A query failure is swallowed, and whatever was read so far is
     * returned, possibly nothing.
     */
    private fun queryAllMediaPaths(): LinkedHashSet<String> {
        val uri = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
        val paths = LinkedHashSet<String>()
        var cursor: Cursor? = null
        try {
            // From Q onward, limit, sort column and direction go in query args. Older versions
            // append them to the sort-order string.
            cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appContext.contentResolver.query(uri, projection, Bundle().apply {
                    putInt(ContentResolver.QUERY_ARG_LIMIT, 50)
                    putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Files.FileColumns._ID))
                    putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                }, null)
            } else {
                appContext.contentResolver.query(uri, projection, null, null, "${MediaStore.Files.FileColumns._ID} DESC LIMIT 50")
            }
            val c = cursor
            if (c != null && c.moveToFirst()) {
                do {
                    val p = c.getCursorString(MediaStore.Files.FileColumns.DATA)
                    if (p != null) {
                        paths.add(p.getParentPath())
                    }
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
        } finally {
            // close has its own guard, so a failing close cannot escape this method.
            try { cursor?.close() } catch (e: Exception) {}
        }
        return paths
    }

    /**
     * Reads the DATA column of every row and gathers each parent directory except
     * /storage/emulated/legacy. use closes the cursor when reading ends or fails, and a failure
     * midway keeps the parents read so far. The result copies a HashSet, so its order follows
     * hashing, not cursor order.
     */
    private fun collectParentDirs(cursor: Cursor): LinkedHashSet<String> {
        val excluded = listOf("/storage/emulated/legacy")
        val directParents = HashSet<String>()
        val directPaths = HashSet<String>()
        try {
            cursor.use { cur ->
                if (cur.moveToFirst()) {
                    do {
                        val path = cur.getCursorString(MediaStore.Files.FileColumns.DATA)
                        val parent = File(path).parent
                        if (parent != null && !directParents.contains(parent) && !excluded.contains(parent)) {
                            directPaths.add(parent)
                        }
                    } while (cur.moveToNext())
                }
            }
        } catch (e: Exception) {
        }
        directParents.forEach { collectSubdirectories(directPaths, it) }
        return LinkedHashSet(directPaths)
    }

    /**
     * Bit 0x4000 gives a random order and ignores every other sort bit. Otherwise compareMedia
     * decides the order.
     */
    private fun sortMedia(albums: ArrayList<Album>, sortOrder: Int) {
        if (sortOrder and 0x4000 != 0) {
            albums.shuffle()
        } else {
            albums.sortWith { a, b -> compareMedia(sortOrder, a, b) }
        }
    }

    /**
     * The first set bit picks the key: 1 is path, 0x20 is title, 2 is dateModified, and otherwise
     * dateTaken. 0x8000 switches text keys to natural order, and 0x400 reverses the result. The
     * chosen field must be non-null.
     */
    private fun compareMedia(sortOrder: Int, a: Album, b: Album): Int {
        var result: Int
        when {
            // Text keys are lowercased first, so case never decides the order. Because of how
            // listFilesFiltered fills items, bit 1 compares file names and 0x20 compares full
            // paths.
            sortOrder and 1 != 0 -> {
                result = if (sortOrder and 0x8000 != 0)
                    NaturalOrderComparator().compare(a.path!!.lowercase(), b.path!!.lowercase())
                else
                    a.path!!.lowercase().compareTo(b.path!!.lowercase())
            }
            sortOrder and 0x20 != 0 -> {
                result = if (sortOrder and 0x8000 != 0)
                    NaturalOrderComparator().compare(a.title!!.lowercase(), b.title!!.lowercase())
                else
                    a.title!!.lowercase().compareTo(b.title!!.lowercase())
            }
            // Dates compare numerically, oldest first, before the 0x400 check is applied.
            sortOrder and 2 != 0 -> result = a.dateModified!!.compareTo(b.dateModified!!)
            else -> result = a.dateTaken!!.compareTo(b.dateTaken!!)
        }
        // Descending order
        if (sortOrder and 0x400 != 0) {
            result *= -1
        }
        return result
    }

    /**
     * Scans every Files row once and adds each size to the first matching category, checked in the
     * order image, audio, video, document, archive. callFrom "internal" counts paths under
     * /storage/emulated and "external" counts paths under sdcardPath, both ignoring case. Any
     * other callFrom leaves every total at 0. A failure inside the loop keeps the partial sums.
     */
    suspend fun queryAllMediaForSize(context: Context, callFrom: String, sdcardPath: String): MediaSizes = withContext(Dispatchers.IO) {
        var imageBytes = 0L
        var videoBytes = 0L
        var audioBytes = 0L
        var documentBytes = 0L
        var archiveBytes = 0L
        try {
            val projection = arrayOf(MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATA)
            val queryUri = MediaStore.Files.getContentUri("external")
            context.contentResolver.query(
                queryUri, projection, null, null, null
            )?.use { cursor ->
                val sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                val dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                try {
                    while (cursor.moveToNext()) {
                        val path = cursor.getString(dataIdx) ?: continue
                        if ((callFrom.equals("internal", true) && path.startsWith("/storage/emulated", true))
                            || (callFrom.equals("external", true) && path.startsWith(sdcardPath, true))) {
                            when {
                                FileTypeChecker.isImage(path) -> imageBytes += cursor.getLong(sizeIdx)
                                FileTypeChecker.isAudio(path) -> audioBytes += cursor.getLong(sizeIdx)
                                FileTypeChecker.isVideo(path) -> videoBytes += cursor.getLong(sizeIdx)
                                FileTypeChecker.isDocumentFile(path) -> documentBytes += cursor.getLong(sizeIdx)
                                FileTypeChecker.isArchiveFile(path) -> archiveBytes += cursor.getLong(sizeIdx)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        MediaSizes(imageBytes, videoBytes, audioBytes, documentBytes, archiveBytes)
    }

    /**
     * Maps file path to DATE_TAKEN for every Files row whose value is not 0, with no type filter
     * in the query. Values stay in MediaStore's milliseconds. A row that fails to read is skipped,
     * and a failed query leaves the map empty or partial.
     */
    fun queryDateTakenMap(): HashMap<String, Long> {

        val result = HashMap<String, Long>()
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN)
        val queryUri = MediaStore.Files.getContentUri("external")
        try {
            appContext.queryEachRow(queryUri, projection) { cursor ->
                try {
                    val d = cursor.getLongColumn(MediaStore.Images.Media.DATE_TAKEN)
                    if (d != 0L) {
                        val path = cursor.getCursorString(MediaStore.Images.Media.DATA)
                        result[path] = d
                    }
                } catch (e: Exception) { /* skip */ }
            }
        } catch (e: Exception) { /* fall through to empty map */ }
        return result
    }

    /**
     * Same scan as queryDateTakenMap, but over DATE_MODIFIED, converted to milliseconds so both
     * maps and File.lastModified share one unit: 1,000 seconds becomes 1,000,000. Rows with 0 stay
     * out of the map.
     */
    fun queryDateModifiedMap(): HashMap<String, Long> {

        val result = HashMap<String, Long>()
        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED)
        val queryUri = MediaStore.Files.getContentUri("external")
        try {
            appContext.queryEachRow(queryUri, projection) { cursor ->
                try {
                    // Stored in seconds
                    val d: Long = cursor.getLongColumn(MediaStore.Images.Media.DATE_MODIFIED) * 1000
                    if (d != 0L) {
                        val path = cursor.getCursorString(MediaStore.Images.Media.DATA)
                        result[path] = d
                    }
                } catch (e: Exception) { /* skip */ }
            }
        } catch (e: Exception) { /* fall through */ }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    fun groupByPath(images: ArrayList<Album>, albumPath: String): ArrayList<MediaItem> {
        val showMode = getShowMode(albumPath.ifEmpty { "show_all" })
        val isTimeline = showMode and 1 != 0
        if (isTimeline) return images as ArrayList<MediaItem>

        val result = ArrayList<MediaItem>()
        if (flattenResults) {
            images.forEach { result.add(it) }
            return result
        }

        val groups = LinkedHashMap<String, ArrayList<Album>>()
        images.forEach { img ->
            groups.getOrPut(groupKeyFor(img, showMode)) { ArrayList() }.add(img)
        }

        // Date based keys are sorted numerically
        val useLongKey = showMode and (2 or 0x40 or 4 or 0x80) != 0
        val comparator: Comparator<String> = if (useLongKey) {
            // Keys that are not numbers count as 0. The comparator compares b against a, so larger
            // timestamps sort first: keys "2000" and "1000" come out as 2000, then 1000.
            Comparator { a, b -> (b.toLongOrNull() ?: 0L).compareTo(a.toLongOrNull() ?: 0L) }
        } else Comparator { a: String, b: String ->
            compareValues(b, a)
        }
        // groups is refilled in sorted order, because a LinkedHashMap keeps insertion order and
        // the flattening below reads that order.
        groups.toSortedMap(comparator).let { sorted ->
            groups.clear()
            sorted.forEach { (k, v) -> groups[k] = v }
        }

        groups.forEach { (_, value) -> result.addAll(value) }
        return result
    }

    /**
     * Compares strings run by run. A digit run against another digit run is compared as a number,
     * by length first and then digit by digit, while any other pair of runs is compared as text.
     * For example, "img2" sorts before "img10" because the runs "2" and "10" differ in length, 1
     * against 2.
     */
    class NaturalOrderComparator {
        private fun isDigit(ch: Char): Boolean {
            return ch in '0'..'9'
        }

        /**
         * Returns the run starting at pos: a run of ASCII digits when string[pos] is a digit,
         * otherwise everything up to the next digit. pos must be below length, and the run always
         * holds at least one character.
         */
        private fun nextChunk(string: String, length: Int, pos: Int): String {
            val sb = StringBuilder()
            var i = pos
            sb.append(string[i])
            i++

            if (isDigit(string[pos])) {
                while (i < length) {
                    val c = string[i]
                    if (!isDigit(c)) break
                    sb.append(c)
                    i++
                }
            } else {
                while (i < length) {
                    val c = string[i]
                    if (isDigit(c)) break
                    sb.append(c)
                    i++
                }
            }
            return sb.toString()
        }

        fun compare(string1: String, string2: String): Int {
            var pos1 = 0
            var pos2 = 0
            val len1 = string1.length
            val len2 = string2.length
            // Each pass advances both strings by one run, and the loop stops as soon as either
            // string is used up.
            while (pos1 < len1 && pos2 < len2) {
                val chunk1 = nextChunk(string1, len1, pos1)
                pos1 += chunk1.length

                val chunk2 = nextChunk(string2, len2, pos2)
                pos2 += chunk2.length

                val result = if (isDigit(chunk1[0]) && isDigit(chunk2[0])) {

                    // Leading zeros are kept, so "007" ranks above "7" because its run is longer.
                    val max1 = chunk1.length
                    val max2 = chunk2.length
                    var diff = max1 - max2
                    if (diff == 0) {
                        var i = 0
                        while (i < max1) {
                            diff = chunk1[i].code - chunk2[i].code
                            if (diff != 0) {
                                break
                            }
                            i++
                        }
                    }
                    diff
                } else {
                    chunk1.compareTo(chunk2)
                }

                if (result != 0) return result
            }

            // All compared runs matched, so the shorter string comes first: "abc" against "abc1"
            // gives 3 - 4 = -1.
            return len1 - len2
        }
    }
}
