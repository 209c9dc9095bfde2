/*
 * Reports free, total and used bytes of the secondary external volume, the second entry of the
 * app's external files directories, from StatFs block counts. Each result carries a success flag
 * alongside the number. The two size methods also store their readings in shared companion fields,
 * and the used-space getter calls both and then subtracts those fields, so it depends on that side
 * effect.
 */
package com.cyvelia.computerfilemanager.utils

import android.os.Environment
import android.os.StatFs
import com.cyvelia.computerfilemanager.application.BaseApplication

class StorageInfo {
    companion object {
        /**
         * Last total written by getSecondaryTotalSpace; a failed call leaves the old value in
         * place.
         */
        var totalBytes = 0L
        /**
         * Last free count written by getSecondaryAvailableSpace, kept in the same way.
         */
        var freeBytes = 0L
        /**
         * When this is false, every method returns -2 without running StatFs or touching the
         * stored fields.
         */
        private val isExternalStorageMounted: Boolean
            get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        /**
         * Returns (free bytes, true) for the second entry of getExternalFilesDirs; the first entry
         * is primary storage. (-1, false) means there is no second entry, or a null one for an
         * ejected card. (-2, false) means
         * primary external storage is not mounted. Also stores the value in freeBytes.
         */
        fun getSecondaryAvailableSpace(): Pair<Long, Boolean> {
            val files =
                androidx.core.content.ContextCompat.getExternalFilesDirs(BaseApplication.getInstance().applicationContext, null)
            var ret: Pair<Long, Boolean> = Pair(-1L, false)
            if (isExternalStorageMounted) {


                if (files.size > 1 && files[1] != null) {

                    val s = StatFs(files[1].path)

                    // Block size times the blocks available to the app, e.g. 4096 × 1,000,000 =
                    // 4,096,000,000 bytes.
                    freeBytes = s.blockSizeLong * s.availableBlocksLong
                    ret = Pair(
                        freeBytes,
                        true
                    )
                }

            } else {
                ret =
                    Pair(
                        -2L,
                        false
                    )
            }
            return ret

        }

        fun getSecondaryTotalSpace(): Pair<Long, Boolean> {
            val files =
                androidx.core.content.ContextCompat.getExternalFilesDirs(BaseApplication.getInstance().applicationContext, null)
            var ret: Pair<Long, Boolean> = Pair(-1L, false)
            if (isExternalStorageMounted) {


                if (files.size > 1 && files[1] != null) {
                    val s: Long =
                        if(files[1].path==null)
                            0
                        else {
                            val f = StatFs(files[1].path)
                            // Uses the total block count, so space reserved from apps is included
                            // here but not in freeBytes.
                            val result: Long = f.blockSizeLong * f.blockCountLong
                            totalBytes = result
                            result
                        }

                    ret = Pair(
                        s,
                        true
                    )
                }
            } else {
                ret =
                    Pair(
                        -2L,
                        false
                    )
            }
            return ret
        }

        // get secondary storage used size
        val secondaryUsedSpace: Pair<Long, Boolean>
            get() {
                var ret: Pair<Long, Boolean> = Pair(-1L, false)
                if (isExternalStorageMounted) {
                    val totalData: Pair<Long, Boolean> = getSecondaryTotalSpace()
                    val availableData: Pair<Long, Boolean> =
                        getSecondaryAvailableSpace()
                    if (totalData.second && availableData.second) {
                        // Reads the fields just refreshed by both calls, e.g. 64,000,000,000 −
                        // 20,000,000,000 = 44,000,000,000 bytes used.
                        val used = totalBytes - freeBytes
                        ret = Pair(
                            used,
                            true
                        )
                    }
                } else {
                    ret =
                        Pair(
                            -2L,
                            false
                        )
                }
                return ret
            }
    }
}
