/*
 * Holds small helpers shared by the media code: path splitting on "/", cursor reads by column
 * name, and toasts that can be raised from any thread. showError calls showErrorMessage, which
 * formats the error_occurred string. The result goes to showToastSafely, which moves to the main
 * thread when needed and then calls showToast, which skips an activity that is finishing or
 * destroyed.
 */
package app.media2

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.bumptech.glide.util.Util
import com.cyvelia.computerfilemanager.R

// Returns the part of the path after the last "/".
fun String.getFileName(): String {
    // With no "/" lastIndexOf gives -1, so the whole string is returned; "a/b.txt" gives "b.txt".
    var start = lastIndexOf("/")
    return substring(start + 1).toString()
}

fun String.getParentPath(): String {
    // "/a/b.txt" gives "/a"; a path without "/" comes back unchanged.
    return removeSuffix("/" + getFileName())
}

/**
 * getColumnIndex looks the column up by name on every call, so the key must be in the query's
 * projection.
 */
fun Cursor.getCursorString(key: String): String {
    return getString(getColumnIndex(key))
}

private fun Context.showToast(msg: String, duration: Int) {
    if (this is Activity) {
        // A finishing or destroyed activity gets no toast.
        if (!isFinishing && !isDestroyed) {
            Toast.makeText(this, msg, duration).show()
        }
    } else {
        Toast.makeText(this, msg, duration).show()
    }
}

fun Context.showToastSafely(msg: String, duration: Int = Toast.LENGTH_SHORT) {
    // Any exception is swallowed, so showing a toast never fails the caller.
    try {
        if (Util.isOnMainThread()) {
            showToast(msg, duration)
        } else {
            // Calls from other threads are posted to the main looper.
            Handler(Looper.getMainLooper()).post { showToast(msg, duration) }
        }
    } catch (ignored: Exception) {
    }
}

fun getMediaSortOrder() = 33794

fun Context.showErrorMessage(msg: String, duration: Int) {
    // Creating the error message from the given message and then showing a toast on the screen with the error message.
    val errorFormat = getString(R.string.error_occurred)
    // The error_occurred string serves as the format, with msg as its single argument.
    val errorMessage = String.format(format = errorFormat, msg)

    // Showing the toast with the created error message.
    showToastSafely(errorMessage, duration)
}

/**
 * exception.toString() puts the exception's class name before its message, e.g.
 * "java.io.IOException: denied".
 */
fun Context.showError(exception: Exception, duration: Int = Toast.LENGTH_LONG) {
    showErrorMessage(exception.toString(), duration)
}
