/*
 * Writes a message to Logcat at debug level under the caller's tag.
 */
package com.cyvelia.computerfilemanager.utils.logging

import android.util.Log

object Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
