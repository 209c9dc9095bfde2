/*
 * Backs a grid of media albums broken up by date header rows, with a selection mode that overlays
 * a check mark and a tinted background on chosen albums. It keeps two lists: mediaList is the full
 * source, and displayList is what the grid shows. The Filter narrows displayList to albums whose
 * path contains the search text, then reports back through ItemSelectionListener. The same
 * listener also receives taps and long presses. updateMedia replaces both lists and the selection
 * state, then rebinds everything.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.media.DateTitleItem
import app.media.MediaItem
import app.media.album.Album
import app.listener.ItemSelectionListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.module.R
import java.util.ArrayList
import java.util.Locale

class MediaGridAdapter(
    lstMediaList: ArrayList<MediaItem>,
    private val context: Context,
    private val itemSelection: ItemSelectionListener
) : RecyclerView.Adapter<MediaGridAdapter.MediaViewHolder>(), Filterable {
    /**
     * This is the full source list, and the filter always searches it rather than displayList.
     */
    private var mediaList: ArrayList<MediaItem>
    /**
     * This is what the grid counts and binds. It starts as the same object as mediaList, and the
     * filter and updateMedia replace it rather than edit it.
     */
    private var displayList: ArrayList<MediaItem>
    private var selectedList: ArrayList<Album> = ArrayList()
    private var selectionMode = false

    init {
        mediaList = lstMediaList
        displayList = mediaList
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the filter's worker thread, so it only builds the result; publishResults
             * swaps it in on the main thread.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {
                // Lowercasing both the key and each path makes the match case-insensitive:
                // "Camera" becomes "camera" and matches a path ending in "/DCIM/Camera". An empty
                // key returns mediaList itself. A non-empty key keeps only Album entries, so date
                // header rows drop out of any filtered result.
                val key = constraint.toString().lowercase(Locale.getDefault())
                val filtered = if (key.isEmpty()) {
                    mediaList
                } else {
                    val lstFilter = ArrayList<MediaItem>()

                    for (res in mediaList) {
                        if (res is Album) {
                            if (res.path?.lowercase(Locale.getDefault())?.contains(key)!!) {
                                lstFilter.add(res)
                            }
                        }
                    }
                    lstFilter
                }
                val filterResult = FilterResults()
                filterResult.values = filtered
                return filterResult
            }

            override fun publishResults(constraint: CharSequence, filterResult: FilterResults) {
                // When the result is empty, updateEmptyMessage fires and the empty list stays. This
                // method does not call notifyDataSetChanged.
                displayList = filterResult.values as ArrayList<MediaItem>
                if (displayList.size == 0) {
                    itemSelection.updateEmptyMessage()
                }
                // onDataRefresh runs for every filter result, whether or not it is empty.
                itemSelection.onDataRefresh()
            }
        }
    }


    override fun getItemCount(): Int {
        return displayList.size
    }

    /**
     * Type 1 marks a DateTitleItem header and type 0 an album, and onCreateViewHolder inflates the
     * matching layout for each.
     */
    override fun getItemViewType(position: Int): Int {
        return if (displayList.size > 0 && displayList[position] is DateTitleItem) {
            1
        } else
            0
    }

    /**
     * Returns the displayList object itself, so after filtering it holds the same entries that the
     * click callbacks' positions refer to.
     */
    val currentList: ArrayList<MediaItem>
    get() = displayList

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        try {
            if (displayList[position] is Album) {
                val album = displayList[position] as Album

                // A title under /storage/emulated, Android's internal shared storage, hides
                // ivSdCard, and any other title shows it. The same prefix picks the phone or SD
                // styling when the album is selected further down.
                if (album.title!!.startsWith("/storage/emulated")){
                    (holder.itemView.findViewById<ImageView>(
                        ViewIds.ivSdCard)).visibility = View.GONE
                }else{
                    (holder.itemView.findViewById<ImageView>(
                        ViewIds.ivSdCard)).visibility = View.VISIBLE
                }

                // The title is used as the image source, with a gray color applied through
                // RequestOptions.placeholderOf.
                val r = Glide.with(context).load(album.title)
                    .apply(RequestOptions.placeholderOf(R.color.gray))
                r.transition(DrawableTransitionOptions.withCrossFade())
                r.into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivMediaImage))

                // The overlay layout is hidden only when selection mode is off and the album is
                // not selected. Otherwise it stays visible, showing the selected styling for an
                // album in selectedList or a transparent background for one that is not.
                if (!selectionMode && !selectedList.contains(album)) {
                    val view = holder.itemView.findViewById<ImageView?>(ViewIds.ivSelected)
                    if (view != null) {
                        view.visibility = View.GONE
                    }
                    val viewLayout = holder.itemView.findViewById<RelativeLayout?>(ViewIds.rlMediaMain)
                    if (viewLayout != null) {
                        viewLayout.visibility = View.GONE
                    }
                } else {
                    val mainLayout = holder.itemView.findViewById<RelativeLayout?>(ViewIds.rlMediaMain)
                    if (mainLayout != null) {
                        mainLayout.visibility = View.VISIBLE
                    }

                    if (selectedList.contains(album)) {
                        val selectedIcon = holder.itemView.findViewById<ImageView?>(ViewIds.ivSelected)
                        if (selectedIcon != null) {
                            selectedIcon.visibility = View.VISIBLE
                        }
                        if (album.title!!.startsWith("/storage/emulated")) {
                            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMediaMain)
                                .setBackgroundResource(com.cyvelia.computerfilemanager.R.drawable.drawable_selected_phone_bg)
                            (holder.itemView.findViewById<AppCompatImageView>(
                                ViewIds.ivSelected
                            )).setImageResource(com.cyvelia.computerfilemanager.R.drawable.ic_cb_phone)
                        } else {
                            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMediaMain)
                                .setBackgroundResource(com.cyvelia.computerfilemanager.R.drawable.drawable_selected_sd_bg)
                            (holder.itemView.findViewById<AppCompatImageView>(
                                ViewIds.ivSelected
                            )).setImageResource(com.cyvelia.computerfilemanager.R.drawable.ic_cb_sd)
                        }
                    } else {
                        val unselectedIcon = holder.itemView.findViewById<ImageView?>(ViewIds.ivSelected)
                        if (unselectedIcon != null) {
                            unselectedIcon.visibility = View.GONE
                        }
                        val unselectedLayout = holder.itemView.findViewById<RelativeLayout?>(ViewIds.rlMediaMain)
                        unselectedLayout?.setBackgroundResource(com.module.R.color.transparent)
                    }
                }

                val expand = holder.itemView.findViewById<ImageView?>(ViewIds.ivExpand)
                if (expand != null) {
                    expand.setOnClickListener(View.OnClickListener {
                        // absoluteAdapterPosition is read when the tap happens, while album.title
                        // was captured when the row was bound.
                        itemSelection.onItemClick(
                            holder.absoluteAdapterPosition,
                            album.title
                        )
                    })
                }

                val mediaImage = holder.itemView.findViewById<ImageView?>(ViewIds.ivMediaImage)
                if (mediaImage != null) {
                    mediaImage.setOnClickListener(View.OnClickListener {
                        itemSelection.onItemClick(
                            holder.absoluteAdapterPosition, album.title
                        )
                    })
                }

                // Returning true consumes the long press, so the image's click listener does not
                // also fire for it.
                mediaImage?.setOnLongClickListener { v: View? ->
                    itemSelection.onItemSelected(
                        holder.absoluteAdapterPosition,
                        album.title
                    )
                    true
                }
            } else {
                // A row that is not an Album is bound as a date header, and only its title text is
                // set.
                val tv = holder.itemView.findViewById<TextView?>(ViewIds.tvTitle)
                if (tv != null) {
                    val obj = displayList[position] as DateTitleItem
                    tv.text = obj.title
                }
            }
        } catch (e: Exception) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val v = if (viewType == 1)
            LayoutInflater.from(context).inflate(com.cyvelia.computerfilemanager.R.layout.item_date_title_media, parent, false)
        else LayoutInflater.from(context)
            .inflate(com.cyvelia.computerfilemanager.R.layout.item_media_view, parent, false)

        return MediaViewHolder(v)

    }

    /**
     * displayList is reset to the new list as well, which drops any active filter until the filter
     * runs again. The selection list is stored by reference, so the caller's later changes to it
     * show up on the next bind.
     */
    fun updateMedia(
        lstMediaList: ArrayList<MediaItem>,
        lstSelected: ArrayList<Album>,
        selectionMode: Boolean
    ) {
        this.mediaList = lstMediaList
        this.displayList = lstMediaList
        this.selectedList = lstSelected
        this.selectionMode = selectionMode
        notifyDataSetChanged()
    }


    /**
     * Child views are looked up by id on every bind, and a null view throws at !!.
     */
    inner class MediaViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)
}
