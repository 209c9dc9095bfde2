/*
 * Builds the simulated phone before each test. It wipes and recreates /storage, points
 * Robolectric's external storage and free-space figures at /storage/emulated/0, sets the
 * all-files-access app op and registers MediaStoreProvider under the media authority. file and
 * visibleTexts help tests make source files and read screens. The two ContextImpl shadows report
 * an SD card or an ejected slot, but only in a test that lists them in @Config(shadows).
 */
package com.cyvelia.computerfilemanager

import android.app.Activity
import android.app.AppOpsManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import standin.mediastore.MediaStoreProvider
import java.io.File

/**
 * The device that the tests and the start run on: external storage at the path a phone has (the
 * app treats paths under /storage/emulated as internal storage), all-files access granted, and
 * the MediaStore stand-in registered. Call it before anything reads AppConfig, which keeps the
 * external storage path it first sees.
 */
object TestEnv {
    val storage = File("/storage/emulated/0")

    fun setUp(allFilesAccess: Boolean = true): File {
        // card is shared by all tests, so it is reset before any test may set it.
        ContextWithCard.card = null
        // Every volume under /storage starts empty: the phone's, and any SD card a test made.
        storage.parentFile!!.parentFile!!.listFiles()?.forEach { it.deleteRecursively() }
        MediaStoreProvider.extraRoots.clear()
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir("emulated") // Environment.isExternalStorageManager() reads the first one
        ShadowStatFs.registerStats(storage, 4_000_000, 2_500_000, 2_500_000) // a 16 GB phone, 9.5 GB free
        val app = RuntimeEnvironment.getApplication()
        // MODE_IGNORED, used when allFilesAccess is false, lets a test run without all-files
        // access.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName,
            if (allFilesAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
        // Registered under "media", the authority that MediaStore URIs use, so the app's media
        // queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        return storage
    }

    /**
     * Overwrites any existing file. A bytes value of 5 gives the content "aaaaa".
     */
    fun file(path: String, bytes: Int = 10): File =
        File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes) { 'a'.code.toByte() }) }

    /** The texts of the shown TextViews, in layout order. */
    fun visibleTexts(view: View): List<String> = when {
        // A view hidden by itself or through an ancestor contributes nothing, and neither do its
        // children.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun visibleTexts(activity: Activity) = visibleTexts(activity.window.decorView)
}

/** A phone with an SD card: Android lists the card's app folder as the second external files dir (Robolectric gives only the first). */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ContextWithCard : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File> =
        listOfNotNull(getExternalFilesDir(type), card?.let { File(it, "Android/data/com.cyvelia.computerfilemanager/files").apply { mkdirs() } }).toTypedArray()

    companion object {
        var card: File? = null
    }
}

/** A card slot whose volume is ejected or unavailable: Android lists null in its place. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class EjectedCard : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File?> = arrayOf(getExternalFilesDir(type), null)
}
