// Stands in for Android's MediaStore provider (authority "media"), which is part of the device host
// and missing under Robolectric. On each query it indexes the real files under external storage (and
// under extraRoots) into an in-memory SQLite table and runs the caller's projection, selection, sort
// order and limit on it. Register it with Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").
package standin.mediastore

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.provider.MediaStore.Files.FileColumns
import java.io.File

class MediaStoreProvider : ContentProvider() {
    companion object {
        /** Folders indexed besides external storage, e.g. an SD card's root. */
        val extraRoots = ArrayList<File>()

        private val mimeTypes = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "bmp" to "image/bmp", "webp" to "image/webp", "heic" to "image/heic", "heif" to "image/heif",
            "mp4" to "video/mp4", "3gp" to "video/3gpp", "mkv" to "video/x-matroska", "webm" to "video/webm",
            "avi" to "video/avi", "mov" to "video/quicktime", "ts" to "video/mp2ts",
            "mp3" to "audio/mpeg", "wav" to "audio/x-wav", "ogg" to "audio/ogg", "m4a" to "audio/mp4",
            "aac" to "audio/aac", "flac" to "audio/flac", "amr" to "audio/amr", "opus" to "audio/ogg",
            "mid" to "audio/midi", "pdf" to "application/pdf", "txt" to "text/plain", "html" to "text/html",
            "xml" to "text/xml", "csv" to "text/csv", "json" to "application/json", "rtf" to "application/rtf",
            "doc" to "application/msword",
            "docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls" to "application/vnd.ms-excel",
            "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt" to "application/vnd.ms-powerpoint",
            "pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "zip" to "application/zip", "rar" to "application/x-rar-compressed", "7z" to "application/x-7z-compressed",
            "tar" to "application/x-tar", "gz" to "application/gzip", "apk" to "application/vnd.android.package-archive"
        )
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        select(uri, projection, selection, selectionArgs, sortOrder, null)

    // The app's query-args queries hold only a limit and a sort (columns and a direction). As on a
    // device, a direction without sort columns orders nothing.
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        // Only the limit and the sort keys are read, so a QUERY_ARG_SQL_SELECTION or
        // QUERY_ARG_SQL_SORT_ORDER in the bundle is ignored, while Android's MediaStore applies
        // them.
        val args = queryArgs ?: Bundle()
        val sortOrder = args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS)?.joinToString(", ")?.plus(
            when (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, -1)) {
                ContentResolver.QUERY_SORT_DIRECTION_ASCENDING -> " ASC"
                ContentResolver.QUERY_SORT_DIRECTION_DESCENDING -> " DESC"
                else -> ""
            })
        return select(
            uri, projection, null, null, sortOrder,
            if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) args.getInt(ContentResolver.QUERY_ARG_LIMIT) else null
        )
    }

    private fun select(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?, limit: Int?
    ): Cursor {
        // The uri's kind picks the rows: images/video/audio by media type, "file" (or any other) all.
        val typeFilter = when (uri.pathSegments.getOrNull(1)) {
            "images" -> FileColumns.MEDIA_TYPE_IMAGE
            "video" -> FileColumns.MEDIA_TYPE_VIDEO
            "audio" -> FileColumns.MEDIA_TYPE_AUDIO
            else -> null
        }
        val where = listOfNotNull(
            typeFilter?.let { "${FileColumns.MEDIA_TYPE} = $it" },
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" }
        )
        val sql = StringBuilder("SELECT ")
            .append(projection?.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: "*")
            .append(" FROM files")
        if (where.isNotEmpty()) sql.append(" WHERE ").append(where.joinToString(" AND "))
        if (!sortOrder.isNullOrBlank()) sql.append(" ORDER BY ").append(sortOrder)
        if (limit != null) sql.append(" LIMIT ").append(limit)

        val db = SQLiteDatabase.create(null)
        try {
            index(db)
            db.rawQuery(sql.toString(), selectionArgs).use { c ->
                // The rows are copied out, so the cursor outlives this query's database.
                val result = MatrixCursor(c.columnNames)
                while (c.moveToNext()) {
                    result.addRow(Array(c.columnCount) { i ->
                        when (c.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                            Cursor.FIELD_TYPE_BLOB -> c.getBlob(i)
                            else -> c.getString(i)
                        }
                    })
                }
                return result
            }
        } finally {
            db.close()
        }
    }

    /** Fills the files table with every file under the roots, oldest first, so a higher _id is a newer file. */
    private fun index(db: SQLiteDatabase) {
        // The table is built again on every query, so _ID is not kept for a file: adding or
        // touching an older-dated file shifts the ids of newer ones, while Android's MediaStore
        // keeps a row's id.
        db.execSQL(
            "CREATE TABLE files (${FileColumns._ID} INTEGER PRIMARY KEY, ${FileColumns.DATA} TEXT, " +
                "${FileColumns.DISPLAY_NAME} TEXT, ${FileColumns.TITLE} TEXT, ${FileColumns.SIZE} INTEGER, " +
                "${FileColumns.DATE_MODIFIED} INTEGER, ${FileColumns.DATE_TAKEN} INTEGER, " +
                "${FileColumns.MIME_TYPE} TEXT, ${FileColumns.MEDIA_TYPE} INTEGER, ${FileColumns.BUCKET_DISPLAY_NAME} TEXT)"
        )
        // Files under a folder holding a .nomedia file still get an image, audio or video media
        // type here, while Android's MediaStore indexes them as non-media.
        val files = (listOf(Environment.getExternalStorageDirectory()) + extraRoots)
            .flatMap { root -> root.walkTopDown().filter { it.isFile }.toList() }
            .distinctBy { it.absolutePath }
            .sortedWith(compareBy({ it.lastModified() }, { it.absolutePath }))
        db.beginTransaction()
        try {
            files.forEach { file ->
                val name = file.name
                // A leading dot starts the name, not an extension: ".nomedia" keeps its whole name as title.
                val dot = name.lastIndexOf('.')
                val extension = if (dot > 0) name.substring(dot + 1).lowercase() else ""
                val mime = mimeTypes[extension] ?: "application/octet-stream"
                val mediaType = when (mime.substringBefore('/')) {
                    "image" -> FileColumns.MEDIA_TYPE_IMAGE
                    "audio" -> FileColumns.MEDIA_TYPE_AUDIO
                    "video" -> FileColumns.MEDIA_TYPE_VIDEO
                    else -> FileColumns.MEDIA_TYPE_NONE
                }
                val values = ContentValues().apply {
                    put(FileColumns.DATA, file.absolutePath)
                    put(FileColumns.DISPLAY_NAME, name)
                    put(FileColumns.TITLE, if (dot > 0) name.substring(0, dot) else name)
                    put(FileColumns.SIZE, file.length())
                    put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
                    if (mediaType == FileColumns.MEDIA_TYPE_IMAGE || mediaType == FileColumns.MEDIA_TYPE_VIDEO) {
                        // DATE_TAKEN comes from the modification time here, while Android's
                        // MediaStore reads it from the file's own metadata such as EXIF.
                        put(FileColumns.DATE_TAKEN, file.lastModified())
                    }
                    put(FileColumns.MIME_TYPE, mime)
                    put(FileColumns.MEDIA_TYPE, mediaType)
                    put(FileColumns.BUCKET_DISPLAY_NAME, file.parentFile?.name)
                }
                db.insert("files", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // The app only reads the MediaStore; the index is taken from the disk on every query, so rows
    // are never written here.
    override fun getType(uri: Uri): String? = null
    /**
     * getType above gives null for every uri, unlike Android's MediaStore, which gives a MIME type
     * for its collection and item uris.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only index")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("read-only index")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only index")
}
