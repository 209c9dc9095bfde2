/*
 * Holds app-wide constants and mutable globals: intent and bundle keys, paths under external
 * storage, the storage permission list, and shared state such as screen size, selected files and
 * the current filter. Other code reads and writes these directly.
 */
package com.cyvelia.computerfilemanager.utils.dialogs

import android.Manifest
import android.os.Environment
import com.common.module.model.Consent
import java.io.File

object AppConfig {

    const val buttonKey = "button"
    const val packageNameKey = "packageName"
    const val accountNameKey = "accountName"
    /**
     * FileUtils uses this name for its temp file under the app data directory.
     */
    var adDataFileName="adDataFile"
    var consent:Consent?=null
    const val launchedFromNotifKey = "launchedFromNotif"
    const val androidDataPath = "/Android/data"
    const val androidObbPath = "/Android/obb"


    /**
     * These paths are computed once, when the object is first accessed.
     */
    private var appFolderPath = Environment.getExternalStorageDirectory()
        .toString() + File.separator + "Photo Blender"
    private val appImagesPath = appFolderPath + File.separator + "Photo Blender Images"
    private val appTempPath = appFolderPath + File.separator + ".temp"

    const val notificationHour = 9
    val storagePermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    const val requestCodeAccess = 111
    val externalStoragePath: String = Environment.getExternalStorageDirectory().absolutePath

    /**
     * These lists are shared, so every holder of a reference sees any change made to them.
     */
    var cachedFiles = ArrayList<File>()
    var selectedFiles = ArrayList<File>()

    var isFirstLaunch=false
    /**
     * PermissionUtils sizes its dialog from screenWidth, which stays 0 until it is set.
     */
    var screenWidth=0
    var screenHeight = 0
    var selectedTab = 0
    var index: Int
        get() = 0
        internal set(value) {}
    var currentFilter: String = ""
    var showHiddenFiles = false

}
