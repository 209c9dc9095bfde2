/*
 * Supplies the media tabs of a pager (image, audio, video and document), each a MediaFragment
 * created on first request and then cached in a field. The page count comes from the caller.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state, while
 * the others stop at started.
 */
package app.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.media.fragments.MediaFragment

class MediaPagerAdapter(fm: FragmentManager?, private val count: Int) :
    FragmentPagerAdapter(fm!!, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var imageFragment: MediaFragment? = null
    private var audioFragment: MediaFragment? = null
    private var videoFragment: MediaFragment? = null
    private var documentFragment: MediaFragment? = null

    override fun getCount(): Int {
        return count
    }

    /**
     * FragmentPagerAdapter calls this when it has no stored fragment for a position. The cache
     * fields make a repeat call for the same position return the same instance instead of a new
     * one. Position 0 and every position outside 1 to 3 share that one image fragment.
     */
    override fun getItem(position: Int): Fragment {
        var frag: MediaFragment? = null
        when (position) {
            0 -> {
                // Image Fragment
                if (imageFragment == null) {
                    imageFragment = MediaFragment.newInstance("image")
                }
                frag = imageFragment
            }

            1 -> {
                // Audio Fragment
                if (audioFragment == null) {
                    audioFragment = MediaFragment.newInstance("audio")
                }
                frag = audioFragment
            }

            2 -> {
                // Video Fragment
                if (videoFragment == null) {
                    videoFragment = MediaFragment.newInstance("video")
                }
                frag = videoFragment
            }

            3 -> {
                // Document Fragment
                if (documentFragment == null) {
                    documentFragment = MediaFragment.newInstance("document")
                }
                frag = documentFragment
            }

            else -> {
                // Any other position falls back to the image fragment
                if (imageFragment == null) {
                    imageFragment = MediaFragment.newInstance("image")
                }
                frag = imageFragment
            }
        }
        return frag!!
    }
}
