package com.cyvelia.computerfilemanager.utils.dialogs

import android.content.Context
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException

object FileUtils {

    /**
     * Creating directory
     */
    fun createDirectory(context: Context, path: String?): Boolean {
        // A null path makes the File constructor throw. The result is true only when the directory
        // was newly created, and false for an existing path.
        val file = File(path)
        return if (!file.exists())
            file.mkdirs()
        else false

    }

    /**
     * Delete temporary file
     */
    fun deleteTempFile(context: Context) {
        val file = File(context.applicationInfo.dataDir + File.separator + AppConfig.adDataFileName)
        if (file.exists())
            file.delete()
    }

    /**
     * Get file extension
     */
    fun getFileExtension(file: File): String {
        // The dot is kept, so "/a/b.tar.gz" gives ".gz".
        val extension = if (file.name.lastIndexOf(".") != -1)
            file.name.substring(file.name.lastIndexOf("."))
        else ""

        return if (extension.isNotEmpty())
            extension
        else ""
    }

    /**
     * Get file name without extension
     */
    fun getFileNameWithoutExtension(file: File): String {
        var name = file.name
        // Checking > 0 leaves leading-dot names like ".nomedia" whole. "a.b.txt" becomes "a.b".
        if (name.indexOf(".") > 0) {
            name = name.substring(0, name.lastIndexOf("."))
        }
        return name
    }

    /**
     * Get mime type for the extension of the given url
     *
     * @param url file url or path
     * @return mime type of file
     */
    fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            // Returns null when the extension has no known mime type.
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * Get uri from path
     */
    fun getFileUri(path: String, context: Context): Uri? {
        val file = File(path)
        // A missing file gives null. From N onward, the FileProvider authority must match a
        // provider declared for the app.
        return if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    context,
                    "com.cyvelia.computerfilemanager.provider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
        } else {
            null
        }
    }

    /**
     * Reading temporary file
     */
    fun readTempFile(context: Context): String {
        var response = ""
        try {
            val file =
                File(context.applicationInfo.dataDir + File.separator + AppConfig.adDataFileName)
            //convert file into array of bytes
            val fileInputStream = FileInputStream(file)
            // The buffer is sized by available() and filled in a single read. An IOException
            // leaves the result as an empty string.
            val bytes = ByteArray(fileInputStream.available())
            fileInputStream.read(bytes)
            fileInputStream.close()
            response = String(bytes)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return response
    }

    /**
     * Writing temporary file
     */
    fun writeTempFile(context: Context, mJsonResponse: String) {
        try {
            // FileWriter replaces any existing content of the file.
            FileWriter(context.applicationInfo.dataDir + File.separator + AppConfig.adDataFileName).use { writer ->
                writer.write(mJsonResponse)
                writer.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
