/*
 * Keeps a source list (lstMediaList) and a shown list (displayList) and binds rows from
 * displayList only. setData replaces both lists and the selection state together. The filter reads
 * the source and swaps in a new displayList. Taps and long presses pass the tapped position and
 * the Album title to ItemSelectionListener. The adapter never changes selectedItems or
 * selectionMode itself, so a selection change appears only after the caller passes new state
 * through setData.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.media.DateTitleItem
import app.gallery.ThumbnailItem
import app.media.album.Album
import app.listener.ItemSelectionListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.cyvelia.computerfilemanager.R

/**
 * Lists ThumbnailItems as two row kinds: DateTitleItem headers (view type 1) and Album cells (view
 * type 0). Filtering matches Albums by path.
 */
class MediaAdapter2(
    private var lstMediaList: ArrayList<ThumbnailItem>,
    private val context: Context,
    type: String,
    private val itemSelection: ItemSelectionListener
) : RecyclerView.Adapter<MediaAdapter2.ViewHolder>(), Filterable {
    /**
     * Set only by setData, which stores the caller's list reference. Membership is checked with
     * contains, so it depends on how Album defines equality.
     */
    private var selectedItems: ArrayList<Album> = ArrayList()
    /**
     * When true, every Album cell shows the rlMediaMain overlay, even cells that are not selected.
     */
    private var selectionMode: Boolean = false

    /**
     * Starts as the same list object as lstMediaList. A non-empty filter key replaces it with a
     * new list, and an empty key points it back at lstMediaList.
     */
    private var displayList = lstMediaList


    /**
     * A new Filter is returned on each call. Android's Filter runs performFiltering off the main
     * thread and then publishResults on it.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                // The key and each path are both lowercased, so matching ignores case. An empty
                // key restores the full list, headers included.
                val key = constraint.toString().lowercase()
                val filtered = if (key.isEmpty()) {
                    lstMediaList
                } else {
                    val temp: ArrayList<ThumbnailItem> = ArrayList<ThumbnailItem>()
                    for (item in lstMediaList) {
                        // Only Albums survive a non-empty key, so filtered results never contain
                        // DateTitleItem headers. A null Album path throws here.
                        if (item is Album) {
                            if (item.path!!.lowercase().contains(key)) {
                                temp.add(item)
                            }
                        }
                    }
                    temp
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(
                constraint: CharSequence,
                results: FilterResults
            ) {
                // The result is swapped in here, on the main thread. An empty result also notifies
                // the listener.
                displayList = results.values as ArrayList<ThumbnailItem>
                if (displayList.isEmpty()) {
                    itemSelection.updateEmptyMessage()
                }
                notifyDataSetChanged()
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        return displayList.size
    }

    override fun getItemViewType(position: Int): Int {
        // The size check only matters for an empty list. For example, [DateTitleItem, Album] gives
        // view types 1 and 0.
        return when (displayList.size > 0 && displayList[position] is DateTitleItem) {
            true -> 1
            else -> 0
        }
    }

    fun getCurrentList(): ArrayList<ThumbnailItem> {
        return displayList
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any item that is not an Album falls to the else branch and is bound as a DateTitleItem
        // header.
        if (displayList.size > position && displayList[position] is Album) {
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivPlayVideo).visibility =
                View.VISIBLE
            val media = displayList[position] as Album
            // The title is treated as a file path. A title such as "/storage/emulated/0/x.jpg"
            // hides the ivSdCard badge, and any other prefix shows it. A null title throws here.
            when (media.title!!.startsWith("/storage/emulated")) {
                true -> {
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSdCard).visibility =
                        View.GONE
                }

                else -> {
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSdCard).visibility =
                        View.VISIBLE
                }
            }
            // There are three states. A selected cell shows the check icon with storage-specific
            // styling. An unselected cell in selection mode gets a transparent background and no
            // check. A cell outside selection mode has both the overlay and the check hidden. Each
            // branch sets visibility explicitly so a recycled holder does not keep the previous
            // row's state.
            when (selectionMode || selectedItems.contains(media)) {
                true -> {
                    holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMediaMain).visibility =
                        View.VISIBLE
                    when (selectedItems.contains(media)) {
                        true -> {
                            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected).visibility =
                                View.VISIBLE
                            // The same storage prefix test picks the phone or SD drawables for
                            // both the background and the check icon.
                            when (media.title!!.startsWith("/storage/emulated")) {
                                true -> {
                                    holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMediaMain)
                                        .setBackgroundResource(R.drawable.drawable_selected_phone_bg)
                                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected)
                                        .setImageResource(R.drawable.ic_cb_phone)
                                }

                                else -> {
                                    holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMediaMain)
                                        .setBackgroundResource(R.drawable.drawable_selected_sd_bg)
                                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected)
                                        .setImageResource(R.drawable.ic_cb_sd)
                                }
                            }
                        }

                        else -> {
                            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected).visibility =
                                View.GONE

                            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMediaMain)
                                .setBackgroundResource(com.module.R.color.transparent)

                        }
                    }
                }

                else -> {
                    holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMediaMain).visibility =
                        View.GONE
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected).visibility =
                        View.GONE
                }
            }
            // If building or starting the request throws, the error is only printed and the image
            // view keeps whatever it showed before.
            try {
                // frame(2000) asks Glide for a video frame at 2000 microseconds.
                // DiskCacheStrategy.RESOURCE caches the decoded, transformed result rather than
                // the source data.
                val options =
                    RequestOptions().frame(2000).centerCrop().skipMemoryCache(false)
                        .apply(RequestOptions.placeholderOf(R.color.colo_one))

                        .error(R.drawable.ic_error).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                Glide.with(context).load(media.title)
                    .apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(
                        holder.itemView.findViewById<AppCompatImageView>(
                            ViewIds.ivMediaImage
                        )
                    )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Listeners are set again on every bind and capture this bind's position and media.
            // The position is an index into displayList, so after filtering it refers to the
            // filtered list, not lstMediaList.
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivExpand).setOnClickListener {
                onItemClick(
                    position,
                    media,
                    it
                )
            }
            // A tap on the thumbnail and a long press both go to onItemSelected, while the
            // ivExpand icon goes to onItemClick.
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivMediaImage)
                .setOnClickListener {
                    onCheckClick(
                        position,
                        media,
                        it
                    )
                }
            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivMediaImage)
                .setOnLongClickListener {
                    onItemLongClick(
                        position,
                        media,
                        it
                    )
                }
        } else {
            // Header rows only set their title text and get no listeners.
            val media = displayList[position] as DateTitleItem
            holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTitle).text = media.title
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // View type 1 inflates the header layout, and every other value inflates the media cell
        // layout.
        val view: View = when (viewType) {
            1 -> {
                LayoutInflater.from(context).inflate(R.layout.item_date_title_media, parent, false)
            }

            else -> {
                LayoutInflater.from(context).inflate(R.layout.item_media_view, parent, false)
            }
        }
        return ViewHolder(view)
    }

    fun setData(
        lstMediaList: ArrayList<ThumbnailItem>,
        lstSelected: ArrayList<Album>,
        selectionMode: Boolean
    ) {
        // Assigning both lists drops any active filter result, so the new data is shown unfiltered
        // until the filter runs again.
        this.lstMediaList = lstMediaList
        this.displayList = lstMediaList
        this.selectedItems = lstSelected
        this.selectionMode = selectionMode
        notifyDataSetChanged()
    }

    // Item click listener
    private fun onItemClick(position: Int, item: Album, view: View) {
        // Handle item click
        itemSelection.onItemClick(position, item.title)
    }

    // check listener
    private fun onCheckClick(position: Int, item: Album, view: View) {
        itemSelection.onItemSelected(position, item.title)
    }

    // Item long click listener
    private fun onItemLongClick(position: Int, item: Album, view: View): Boolean {
        // Returning true consumes the long press, so Android does not also deliver a click to the
        // thumbnail's click listener.
        itemSelection.onItemSelected(position, item.title)
        return true
    }
}
