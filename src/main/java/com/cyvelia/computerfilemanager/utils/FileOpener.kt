/*
 * Turns file paths into ACTION_VIEW intents for other apps (installers, documents, images, video,
 * audio and zip archives), and offers extension tests that sort a file into image, video, audio or
 * document. On Android 7.0 and later, files are exposed through this app's FileProvider as content
 * URIs with read permission granted, while older releases pass plain file URIs. Every launch goes
 * through the given Activity's startActivityForResult with request code 12, and most are wrapped
 * in a chooser. Most failures end in a could-not-open toast or a printed stack trace; only
 * openDocument reports failure through its return value.
 */
package com.cyvelia.computerfilemanager.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import com.cyvelia.computerfilemanager.R
import app.media2.showToastSafely
import java.io.File

/**
 * Every member lives in the companion object, so callers use FileOpener.openApk(...) and the rest
 * without creating an instance.
 */
class FileOpener {
    companion object {
        /**
         * A null path makes File(path) throw, and the catch below turns that into a printed stack
         * trace with no toast.
         */
        fun openApk(context: Activity,path: String?) {

            try {
                val file = File(path)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val uri = getUriForFile(context, file)

                    // getUriForFile turns any failure into null, for example a file outside the
                    // provider's configured paths, so the user sees a toast here instead of an
                    // exception.
                    if (uri == null)

                        context.showToastSafely(context.getString(R.string.could_not_open_file))

                    else {
                        val openInstall = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        // The installer reads the package through the content URI, so it needs
                        // this temporary read grant.
                        openInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivityForResult(openInstall, 12)
                    }

                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivityForResult( intent, 12)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        /**
         * Catches every exception, including the one !! raises for a null context or file, and
         * reports all of them only as a null result.
         */
        private fun getUriForFile(context: Context?, file: File?): Uri? {
            var uri: Uri? = null
            try {
                uri = FileProvider.getUriForFile(
                        context!!,
                        "com.cyvelia.computerfilemanager.provider", file!!)
            } catch (e: Exception) {
            }
            return uri
        }

        /**
         * Chooses a MIME type from the extension and shows a chooser; returns false only when
         * building or starting the intent throws, and true otherwise.
         */
        fun openDocument(context: Activity, path: String): Boolean {
            var canOpen = true
            try {
                if (!TextUtils.isEmpty(getFileExtension(path))) {
                    val extension = getFileExtension(path)

                    // Every extension test ignores case, so "Report.PDF" takes this branch.
                    if (extension.equals("pdf", ignoreCase = true)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(parseUri(path, context), "application/pdf")
                        context.startActivityForResult( Intent.createChooser(intent, "Open With"), 12)
                    } else if (extension.equals("xls", ignoreCase = true) || extension.equals("xlsx", ignoreCase = true)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // xls gets the legacy Excel type and xlsx the OpenXML one; the ppt and doc
                        // branches below follow the same split.
                        intent.setDataAndType(parseUri(path, context), if (extension.equals("xls", ignoreCase = true)) "application/vnd.ms-excel"
                            else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                        context.startActivityForResult( Intent.createChooser(intent, "Open With"), 12)
                    } else if (extension.equals("ppt", ignoreCase = true) || extension.equals("pptx", ignoreCase = true)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(parseUri(path, context), if (extension.equals("ppt", ignoreCase = true)) "application/vnd.ms-powerpoint"
                            else "application/vnd.openxmlformats-officedocument.presentationml.presentation")
                        context.startActivityForResult( Intent.createChooser(intent, "Open With"), 12)
                    } else if (extension.equals("doc", ignoreCase = true) || extension.equals("docx", ignoreCase = true)) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(parseUri(path, context), if (extension.equals("doc", ignoreCase = true)) "application/msword"
                            else "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                        context.startActivityForResult( Intent.createChooser(intent, "Open With"), 12)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(parseUri(path, context), "text/*")
                        context.startActivityForResult( Intent.createChooser(intent, "Open With"), 12)
                    }
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(parseUri(path, context), "text/*")
                    context.startActivityForResult( Intent.createChooser(intent, "Open With"), 12)
                }
            } catch (e: ActivityNotFoundException) {
                // Both catches give the same result: a printed stack trace and a false return.
                canOpen = false
                e.printStackTrace()
            } catch (e: Exception) {
                canOpen = false
                e.printStackTrace()
            }
            return canOpen
        }

        /**
         * Get Uri to the file
         *
         * @return  Uri to the file
         */
        private fun parseUri(path: String, context: Context): Uri? {

            val uri: Uri?

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Content URIs pass through unchanged; any other string is treated as a filesystem
                // path and wrapped by the provider, which yields null if the file can't be mapped.
                if (!path.startsWith("content://")) {
                    uri = getFileProviderUri(context, path)
                } else {
                    uri = Uri.parse(path)
                }
            } else {
                if (!path.startsWith("file://")) {
                    val file = File(path)
                    uri = Uri.fromFile(file)
                } else {
                    uri = Uri.parse(path)
                }
            }

            return uri
        }

        /**
         * get the File Provider URI
         */
        private fun getFileProviderUri(context: Context, path: String?): Uri? {
            var uri: Uri? = null
            // A null path or any provider failure leaves the result null, and openDocument then
            // passes that null to setDataAndType.
            if (path != null) {
                try {
                    uri = FileProvider.getUriForFile(
                            context,
                            "com.cyvelia.computerfilemanager.provider", File(path))
                } catch (e: Exception) {
                }
            }
            return uri
        }
        /**
         * Get filename extension
         */
        fun getFileExtension(fileName: String): String {
            var ext = ""
            // lastIndexOf finds the final dot, so "report.final.PDF" gives lastDot 12 and returns
            // "PDF" with its case kept; a leading dot (".bashrc", index 0) or no dot ("README",
            // -1) returns an empty string.
            val lastDot = fileName.lastIndexOf('.')
            if (lastDot > 0) {
                ext = fileName.substring(lastDot + 1)
            }
            return ext
        }
        /**
         * Check is a File is Image using File Extensions
         */
        fun isImageFile(filePath: File): Boolean {
            val fileExtension = getFileExtension(filePath.name)

            // Only png, jpeg and jpg match, in any case; other formats such as webp return false.
            return !TextUtils.isEmpty(fileExtension) && (fileExtension
                    .equals("png", ignoreCase = true) || fileExtension.equals("jpeg", ignoreCase = true) || fileExtension
                    .equals("jpg", ignoreCase = true))
        }
        /**
         * Check is a File is Video using File Extensions
         */
        fun isVideoFile(filePath: File): Boolean {

            val FILE_MP4 = "mp4"
            val FILE_MKV = "mkv"
            val FILE_AVI = "avi"
            val FILE_GIF = "gif"
            val FILE_MOV = "mov"
            val FILE_3GP = "3GP"

            val fileExtension = getFileExtension(filePath.name)
            // gif is grouped with video here, and "3GP" also matches "3gp" because the comparison
            // ignores case.
            return !TextUtils.isEmpty(fileExtension) && (fileExtension.equals(FILE_MP4, ignoreCase = true) || fileExtension
                    .equals(FILE_MKV, ignoreCase = true)
                    || fileExtension.equals(FILE_AVI, ignoreCase = true) || fileExtension.equals(FILE_GIF, ignoreCase = true) || fileExtension
                    .equals(FILE_MOV, ignoreCase = true) || fileExtension.equals(FILE_3GP, ignoreCase = true))
        }
        /**
         * Check is a File is Audio/Music using File Extensions
         */
        fun isAudioFile(filePath: File): Boolean {
            val FILE_MP3 = "mp3"
            val FILE_OGG = "ogg"
            val FILE_WAV = "wav"
            val FILE_M4A = "m4a"
            val FILE_MIDI = "mid"
            val FILE_AAC = "aac"
            val FILE_FLAC = "flac"
            val fileExtension = getFileExtension(filePath.name)
            // For MIDI, only the "mid" spelling matches; "midi" returns false.
            return !TextUtils.isEmpty(fileExtension) && (fileExtension.equals(FILE_MP3, ignoreCase = true) || fileExtension
                    .equals(FILE_OGG, ignoreCase = true) || fileExtension.equals(FILE_WAV, ignoreCase = true) || fileExtension
                    .equals(FILE_M4A, ignoreCase = true)
                    || fileExtension.equals(FILE_MIDI, ignoreCase = true) || fileExtension.equals(FILE_AAC, ignoreCase = true) || fileExtension
                    .equals(FILE_FLAC, ignoreCase = true))
        }
        fun isDocumentFile(filePath: File): Boolean {
            val FILE_PDF = "pdf"
            val FILE_DOC = "doc"
            val FILE_DOCX = "docx"
            val FILE_TXT = "txt"
            val FILE_TEX = "tex"
            val FILE_ODT = "odt"
            val FILE_PDFX = "pdf"
            val FILE_WPD = "wpd"
            val FILE_XLS = "xls"
            val FILE_XLSX = "xlsx"
            val FILE_APK = "apk"

            val fileExtension = getFileExtension(filePath.name)
            // Besides PDF, Word, PowerPoint, Excel, ODT, TeX, text and WPD extensions, csv and apk
            // also return true, each compared ignoring case.
            return !TextUtils.isEmpty(fileExtension) && (fileExtension.equals(FILE_PDF, ignoreCase = true)
                    || fileExtension.equals(FILE_DOC, ignoreCase = true) || fileExtension.equals(FILE_DOCX, ignoreCase = true)
                    || fileExtension.equals("ppt", ignoreCase = true)
                    || fileExtension.equals("pptx", ignoreCase = true) || fileExtension.equals(FILE_XLS, ignoreCase = true) || fileExtension
                    .equals(FILE_XLSX, ignoreCase = true) || fileExtension.equals("csv", ignoreCase = true) || fileExtension
                    .equals(FILE_APK, ignoreCase = true) || fileExtension.equals(FILE_ODT, ignoreCase = true)
                    || fileExtension.equals(FILE_PDFX, ignoreCase = true) || fileExtension.equals(FILE_TEX, ignoreCase = true) || fileExtension
                    .equals(FILE_TXT, ignoreCase = true) || fileExtension.equals(FILE_WPD, ignoreCase = true))
        }

        fun openImageFile(context: Activity,path: File?)
        {
            // On Android 7.0 and later a null path fails at !!, and on older releases Uri.fromFile
            // throws for null; both cases land in the catch and show the toast.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setDataAndType(FileProvider.getUriForFile(
                            context,
                        "com.cyvelia.computerfilemanager.provider", path!!), "image/*")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivityForResult( Intent.createChooser(intent, "Open with"), 12)
                } else {
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(Uri.fromFile(path), "image/*")
                    context.startActivityForResult( Intent.createChooser(intent, "Open with"), 12)
                }
            } catch (e: Exception) {
                Toast.makeText(context, context.getString(R.string.could_not_open_file), Toast.LENGTH_SHORT).show()
            }
        }
        fun openVideoFile(context: Activity,path: File)
        {
            try {
                val video = Intent(Intent.ACTION_VIEW)
                // Uses a provider URI on every Android version and launches without a chooser, so
                // when no video app exists the ActivityNotFoundException becomes a toast.
                video.setDataAndType(FileProvider.getUriForFile(
                        context,
                    "com.cyvelia.computerfilemanager.provider", path), "video/*")
                video.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                context.startActivityForResult(video, 12)
            } catch (e: Exception) {
                Toast.makeText(context, context.getString(R.string.could_not_open_file), Toast.LENGTH_SHORT).show()
            }
        }
        fun openAudio(context: Activity,path: String?)
        {
            // A null path does nothing at all: no launch and no toast.
            if(path!=null)
            {
                val file = File(path)
                openAudioFile(context,file)
            }

        }
        fun openAudioFile(context: Activity,path: File?)
        {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val audio = Intent(Intent.ACTION_VIEW)
                    // setFlags replaces all existing flags, so it must run before addFlags adds
                    // the read grant; in the other order the permission would be dropped.
                    audio.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

                    // On Android 7.0 and later, a null or missing file returns silently with no
                    // toast.
                    if (path != null && path.exists()) {
                        audio.setDataAndType(FileProvider.getUriForFile(
                                context,
                            "com.cyvelia.computerfilemanager.provider", path), "audio/*")
                        audio.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivityForResult( Intent.createChooser(audio, "Open With"), 12)

                    }
                } else {
                    // Before Android 7.0 the existence check is skipped, and a null path makes
                    // Uri.fromFile throw into the toast below.
                    val audio = Intent()
                    audio.setAction(Intent.ACTION_VIEW)
                    audio.setDataAndType(Uri.fromFile(path),"audio/*")
                    context.startActivityForResult( Intent.createChooser(audio, "Open With"), 12)
                }
            } catch (e: Exception) {
                Toast.makeText(context, context.getString(R.string.could_not_open_file), Toast.LENGTH_SHORT).show()
            }
        }
        fun openZip(context: Activity,path: String?)
        {
            // As with openAudio, a null path returns without any feedback.
            if(path!=null)
            {
                val file = File(path)
                openZipFile(context,file)
            }
        }
        private fun openZipFile(context: Activity,path: File)
        {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.setDataAndType(FileProvider.getUriForFile(
                            context,
                        "com.cyvelia.computerfilemanager.provider", path), "application/zip")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(Uri.fromFile(path), "application/zip")
                }
                // The inner catch handles launch failures with a long toast; the outer one is left
                // for URI-building errors, such as a file outside the provider paths, and shows a
                // short toast.
                try {
                    context.startActivityForResult( Intent.createChooser(intent, "Open with"), 12)
                } catch (e: Exception) {
                    Toast.makeText(context, context.getString(R.string.could_not_open_file), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, context.getString(R.string.could_not_open_file), Toast.LENGTH_SHORT).show()
            }

        }


        }
    }
