package app.media.fragments

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.gallery.mediafetch.MediaFetcher
import app.media.album.Album
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaListViewModel: ViewModel() {

    private val images  = MutableLiveData<ArrayList<Album>>(arrayListOf())
    private var audios  = MutableLiveData<ArrayList<Album>>(arrayListOf())
    private var videos  = MutableLiveData<ArrayList<Album>>(arrayListOf())
    private var documents = MutableLiveData<ArrayList<Album>>(arrayListOf())

    fun getImages(): LiveData<ArrayList<Album>> = images
    fun getAudios(): LiveData<ArrayList<Album>> = audios
    fun getDocuments(): LiveData<ArrayList<Album>> = documents
    fun getVideos(): LiveData<ArrayList<Album>> = videos

    /**
     * State in this companion object is shared by every MediaListViewModel instance and outlives
     * any single one, so selection, count and the selection flag stay the same across all screens
     * using this class.
     */
    companion object {

        /**
         * Gives code without an instance writable access to the same selection flag that
         * isSelectionOn exposes.
         */
        val sharedSelectionOn : MutableLiveData<Boolean> get() = selectionOn

        private val storage = MutableLiveData<Int>(0)
        private val selectionOn = MutableLiveData<Boolean>(false)
        private val count = MutableLiveData<Int>(0)
        private val refreshing = MutableLiveData<Boolean>(false)
        private var selectedFiles = MutableLiveData<ArrayList<Album>>(arrayListOf())
        private var editing = MutableLiveData<Boolean>(false)

    }

    val isSelectionOn: LiveData<Boolean> get() = selectionOn
    fun getCount(): LiveData<Int> = count
    fun getStorage(): LiveData<Int> = storage
    fun getRefreshing(): LiveData<Boolean> = refreshing
    fun getSelectedFiles() :LiveData<ArrayList<Album>> = selectedFiles
    fun getEditing() : LiveData<Boolean> = editing

    fun decrementCount(){
        // A null count stays null, and nothing stops the count going below zero.
        count.value = count.value?.minus(1)
    }

    fun incrementCount(){
        count.value = count.value?.plus(1)
    }

    fun setCount(value: Int){
        count.value = value
    }

    fun setEditing(value: Boolean){
        editing.value = value
    }

    fun setSelectionOn(value: Boolean){
        selectionOn.value = value
    }

    fun reset(value:Boolean){
        // The list is cleared in place, so observers of getSelectedFiles receive no new emission
        // for it.
        selectedFiles.value?.clear()
        selectionOn.value = false
        refreshing.value = value
        count.value = 0
    }

    fun setStorage(value: Int){
        storage.value = value
    }

    fun addFile (allImageModel: Album){
        // Adds to the shared list in place without setting a new value, so observers are not
        // notified.
        selectedFiles.value!!.add(allImageModel)
    }

    fun removeFile (file: Album){
        // Removes only the first element equal to file.
        selectedFiles.value!!.remove(file)
    }

    /**
     * Loads audio files in the background and publishes them on the main thread
     * @param context context handed to the media fetcher
     * @param category passed on to the media fetcher
     */
    fun loadAudios(context: Context, category: Int){
        // Each call starts its own coroutine, and overlapping calls publish in the order they
        // finish. viewModelScope cancels the work once this ViewModel is cleared.
        viewModelScope.launch (Dispatchers.IO){
            val audios  = MediaFetcher(context).loadMediaFolders(context,4, category)
            // LiveData.value may only be set on the main thread.
            withContext(Dispatchers.Main){
                audios.also { this@MediaListViewModel.audios.value = it }
            }
        }
    }

    /**
     * Loads document files in the background and publishes them on the main thread
     * @param context context handed to the media fetcher
     * @param category passed on to the media fetcher
     */
    fun loadDocuments(context: Context, category: Int){

        viewModelScope.launch (Dispatchers.IO){
            val documents = MediaFetcher(context).loadMediaFolders(context,8, category)
            withContext(Dispatchers.Main){
                documents.also { this@MediaListViewModel.documents.value = it }
            }
        }
    }

    /**
     * Loads image files in the background and publishes them on the main thread
     * @param context context handed to the media fetcher
     * @param category passed on to the media fetcher
     */
    fun loadImages(context: Context, category: Int){

        viewModelScope.launch (Dispatchers.IO){
            val images = MediaFetcher(context).loadMediaFolders(context,1, category)
            withContext(Dispatchers.Main){
                images.also { this@MediaListViewModel.images.value = it }
            }
        }
    }

    /**
     * Loads video files in the background and publishes them on the main thread
     * @param context context handed to the media fetcher
     * @param category passed on to the media fetcher
     */
    fun loadVideos(context: Context, category: Int){
        viewModelScope.launch (Dispatchers.IO){
            val videos = MediaFetcher(context).loadMediaFolders(context,2, category)
            withContext(Dispatchers.Main){
                videos.also  { this@MediaListViewModel.videos.value = it }
            }
        }
    }
}
