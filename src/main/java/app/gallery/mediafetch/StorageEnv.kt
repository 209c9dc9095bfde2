/*
 * Keeps the primary shared-storage root in a file-level variable that initStorageEnv sets. Before
 * that call the getters read Environment directly, so they return the same path either way.
 */
package app.gallery.mediafetch

import android.content.Context
import android.os.Environment

private var primaryStoragePath: String? = null

/**
 * Caches the root of the primary shared storage, e.g. "/storage/emulated/0".
 */
fun initStorageEnv(context: Context) {
    primaryStoragePath = Environment.getExternalStorageDirectory().absolutePath
}

fun getPrimaryStoragePath(): String =
    primaryStoragePath ?: Environment.getExternalStorageDirectory().absolutePath

/**
 * The internal storage a user sees is the primary shared storage.
 */
fun getInternalStoragePath(): String = getPrimaryStoragePath()
