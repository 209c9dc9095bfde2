/*
 * Holds the media sizes of two volumes for the UI. loadStorageSizes queries one volume on an IO
 * coroutine, then publishes the result on the main thread to one of two LiveData fields picked by
 * callFrom, and the getters hand those fields out read-only to observers.
 */
package com.cyvelia.computerfilemanager.activities.main

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.gallery.mediafetch.MediaFetcher
import app.size.MediaSizes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {

    /**
     * Filled only by loads with callFrom "internal"; it holds no value until the first such load
     * finishes.
     */
    private val mediaStoreSize = MutableLiveData<MediaSizes>()
    private val deviceStoreSize = MutableLiveData<MediaSizes>()

    fun getMediaStoreSize(): LiveData<MediaSizes> = mediaStoreSize
    fun getDeviceStoreSize(): LiveData<MediaSizes> = deviceStoreSize

    /**
     * Sums the media sizes of one volume in the background. "internal" results go to
     * getMediaStoreSize, any other callFrom ("external") to getDeviceStoreSize.
     */
    fun loadStorageSizes(context: Context, callFrom: String, sdcardPath: String) {
        // The application context outlives any Activity, so the running query holds no screen.
        val appContext = context.applicationContext
        // viewModelScope cancels the query when the view model is cleared. Each call starts its
        // own coroutine, so the results of overlapping calls arrive in the order they finish.
        viewModelScope.launch(Dispatchers.IO) {
            val sizes = MediaFetcher(appContext).queryAllMediaForSize(appContext, callFrom, sdcardPath)
            // LiveData.value may only be set on the main thread.
            withContext(Dispatchers.Main) {
                if (callFrom == "internal") {
                    mediaStoreSize.value = sizes
                } else {
                    deviceStoreSize.value = sizes
                }
            }
        }
    }
}
