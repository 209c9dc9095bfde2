package app.adapter

import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Lifecycle
import app.media.fragments.GalleryFragment
import app.media.album.Album
import app.gallery.mediafetch.MediaFetcher

/**
 * One GalleryFragment per folder tab, fed with that folder's media grouped by the folder path.
 */
class FolderPagerAdapter(
    private val context: Context,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val lstFolders: List<Album>,
    private val mediaType: String
) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Keyed by tab position. Each fragment is built once and returned again on later requests,
     * until the pager destroys its page.
     */
    private val mapFrag: HashMap<Int, GalleryFragment> = HashMap()

    override fun getItem(position: Int): Fragment {
        // Create and return the fragment for each tab
        // Lazy load the fragments
        if (!mapFrag.containsKey(position)) {
            val fragment = GalleryFragment.create(mediaType)
            val mediaFetcher = MediaFetcher(context)
            val currentFolderMedia = lstFolders[position].images
            val allMedia =
                mediaFetcher.groupByPath(currentFolderMedia, lstFolders[position].path!!)
            fragment.setFileList(allMedia)
            mapFrag[position] = fragment
            return fragment
        }
        return mapFrag[position]!!
    }

    override fun getCount(): Int {
        return lstFolders.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return lstFolders[position].title
    }

    /**
     * Returns the live cache, not a copy.
     */
    fun getFragmentMap(): HashMap<Int, GalleryFragment> {
        return mapFrag
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // A destroyed page is built again when the pager next asks for it.
        mapFrag.remove(position)
        super.destroyItem(container, position, `object`)
    }

    override fun getItemPosition(`object`: Any): Int {
        // Pages are always recreated
        return POSITION_NONE
    }
}
