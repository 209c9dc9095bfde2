/*
 * Gathers the generated R.id constants of the app's layouts into one object, so code can reach a
 * view id through ViewIds instead of the resource class. Each property holds the same Int as its
 * R.id entry, so passing either one to findViewById gives the same view. The object keeps no other
 * state and needs no setup before use. A view id that is absent from the inflated layout still
 * resolves here, so the lookup returns null rather than failing at this point.
 */
package app

import com.cyvelia.computerfilemanager.R

/**
 * View ids of the layouts, looked up by the adapters, the media fragments and the coroutines.
 */
object ViewIds {
    val cbSelect = R.id.cbSelect
    val clAllIdLayout = R.id.clAllIdLayout
    val fmDocMain = R.id.fmDocMain
    val gpDriverAndDrive = R.id.gpDriverAndDrive
    val ivCloseCurrentPath = R.id.ivCloseCurrentPath
    val ivCloseCurrentTab = R.id.ivCloseCurrentTab
    val ivDiskDriveOne = R.id.ivDiskDriveOne
    val ivDiskDriveSecond = R.id.ivDiskDriveSecond
    val ivDiskInternalStorageCard = R.id.ivDiskInternalStorageCard
    val ivDiskSDStorageCard = R.id.ivDiskSDStorageCard
    val ivExpand = R.id.ivExpand
    val ivFolderImage = R.id.ivFolderImage
    val ivGalleryPlaceholder = R.id.ivGalleryPlaceholder
    val ivMediaImage = R.id.ivMediaImage
    val ivPlayVideo = R.id.ivPlayVideo
    val ivSdCard = R.id.ivSdCard
    val ivSelected = R.id.ivSelected
    val llEmptyViewMain = R.id.llEmptyViewMain
    val llMain = R.id.llMain
    val pbLoader = R.id.pbLoader
    val rlLoader = R.id.rlLoader
    val rlMediaMain = R.id.rlMediaMain
    val rlMusicMain = R.id.rlMusicMain
    val rvAllFiles = R.id.rvAllFiles
    val rvSubAdapter = R.id.rvSubAdapter
    val sbDriveOne = R.id.sbDriveOne
    val sbDriveSecond = R.id.sbDriveSecond
    val spSelectedData = R.id.spSelectedData
    val tabLayout = R.id.tabLayout
    val tvAudioDuration = R.id.tvAudioDuration
    val tvAudioName = R.id.tvAudioName
    val tvDesktopMyPC = R.id.tvDesktopMyPC
    val tvDirectory = R.id.tvDirectory
    val tvDriverFirstAvailableData = R.id.tvDriverFirstAvailableData
    val tvDriverSDCardAvailableData = R.id.tvDriverSDCardAvailableData
    val tvDuration = R.id.tvDuration
    val tvEmptyTitle = R.id.tvEmptyTitle
    val tvFolderFileName = R.id.tvFolderFileName
    val tvImageName = R.id.tvImageName
    val tvMediaName = R.id.tvMediaName
    val tvModifiedDate = R.id.tvModifiedDate
    val tvPath = R.id.tvPath
    val tvTitle = R.id.tvTitle
    val viewPager2 = R.id.viewPager2
}
