/*
 * Shows a mixed list of album rows and date header rows in a RecyclerView, and narrows that list
 * by a search string. The full list lives in mediaList and the shown rows in displayList. Both
 * fields point to the same list after construction or updateList, and only the filter gives
 * displayList a new list. onCreateViewHolder picks a layout from the view type that
 * getItemViewType reads off displayList, and onBindViewHolder fills it, using selectedList and
 * selectionMode to draw the selection state. Row taps go to the ItemSelectionListener, which the
 * filter also calls when a search leaves no rows.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.dialogs.formatFileSize
import app.ViewIds
import app.listener.ItemSelectionListener
import app.media.DateTitleItem
import app.media.MediaItem
import app.media.album.Album

/**
 * The constructor list is stored as the same reference, not a copy, so changes the caller makes to
 * it appear after the next notify call.
 */
class MediaListAdapter(
    lstMediaList: ArrayList<MediaItem>, private val context: Context,
    private val itemSelection: ItemSelectionListener
) : RecyclerView.Adapter<MediaListAdapter.ViewHolder>(), Filterable {

    /**
     * The holder keeps no view references, so every bind looks views up again with findViewById on
     * itemView. A null itemView fails at once on the !! assertion.
     */
    inner class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    private var mediaList: ArrayList<MediaItem> =
        lstMediaList
    /**
     * Holds the albums drawn as selected. It is checked with contains, so a match depends on how
     * Album defines equality.
     */
    private var selectedList =  ArrayList<Album>()
    /**
     * When true, every album row shows the selection frame, including rows that are not in
     * selectedList.
     */
    private var selectionMode = false
    private var displayList: ArrayList<MediaItem> =
        mediaList

    override fun getItemCount(): Int {
        return displayList.size
    }

    /**
     * Type 1 marks a date header and 0 an album row. onCreateViewHolder must use the same numbers
     * to pick the layout.
     */
    override fun getItemViewType(position: Int): Int {
        return if (displayList.size > 0 && displayList[position] is DateTitleItem) 1
        else 0
    }

    fun getCurrentList(): ArrayList<MediaItem> {
        return displayList
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Any exception raised while binding, such as a null title or path reaching !!, is
            // caught at the end of this method. Binding stops at that point.
            if (displayList[position] is Album) {
                val model: Album = displayList[position] as Album
                // Titles under /storage/emulated hide the SD-card icon, and any other title shows
                // it. The same prefix test picks the phone or the SD selection drawables below.
                if(model.title!!.startsWith("/storage/emulated")) {
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSdCard)?.visibility = View.GONE
                } else {
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSdCard)?.visibility = View.VISIBLE
                }
                //if item selection is disable
                if (!selectionMode && !selectedList.contains(model)) {
                    holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected)?.visibility = View.GONE
                    holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMusicMain)?.visibility = View.GONE
                } else {
                    holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMusicMain)?.visibility = View.VISIBLE
                    if (selectedList.contains(model)) {
                        //selected item
                        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected)?.visibility = View.VISIBLE
                        if(model.title!!.startsWith("/storage/emulated")) {
                            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMusicMain)
                                ?.setBackgroundResource(R.drawable.drawable_selected_phone_bg)
                            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected)
                                ?.setImageResource(R.drawable.ic_cb_phone)
                        } else {
                            holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMusicMain)?.setBackgroundResource(
                                R.drawable.drawable_selected_sd_bg
                            )
                            holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected)
                                ?.setImageResource(
                                    R.drawable.ic_cb_sd
                                )
                        }
                    } else {
                        //deselect
                        holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivSelected)?.visibility = View.GONE
                        // In selection mode, unselected rows get a transparent background, which
                        // clears any selected drawable left on a recycled view.
                        holder.itemView.findViewById<RelativeLayout>(ViewIds.rlMusicMain)
                            ?.setBackgroundColor(ContextCompat.getColor(context, com.module.R.color.transparent))
                    }
                }
                // The name is cut at its last '.'. For example, "song.v2.mp3" shows "song.v2".
                val name: String = model.path!!
                if (name.lastIndexOf(".") != -1) {
                    holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAudioName)?.text = name.substring(
                        0,
                        name.lastIndexOf(".")
                    )
                } else {
                    holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAudioName)?.text = name
                }

                // Size text is set when the size is non-null, and cleared otherwise.
                model.size?.let {
                    holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAudioDuration)?.text =
                        formatFileSize(it.toDouble())
                } ?: run { holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvAudioDuration)?.text = "" }

                // The listener receives the position captured at bind time, together with the
                // album title rather than its path.
                holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivExpand)?.setOnClickListener {
                    itemSelection.onItemClick(position, model.title)
                }

                holder.itemView.findViewById<LinearLayout>(ViewIds.llMain)?.setOnClickListener {
                    itemSelection.onItemSelected(position, model.title)
                }
                // A long press makes the same onItemSelected call as a tap and returns true, so
                // the press is consumed.
                holder. itemView.findViewById<LinearLayout>(ViewIds.llMain)?.setOnLongClickListener {
                    itemSelection.onItemSelected(position, model.title)
                    true
                }


            } else {
                holder.itemView.findViewById<AppCompatTextView>(ViewIds.tvTitle)?.text =
                   ( displayList[position] as DateTitleItem).title
            }
        } catch (e: Exception) {

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mRootView: View
        // viewType 1 comes from getItemViewType for DateTitleItem rows, and every other type gets
        // the audio row layout.
        if (viewType == 1) {
            mRootView =
                LayoutInflater.from(context).inflate(R.layout.item_date_title_media, parent, false)
        } else {
            mRootView =
                LayoutInflater.from(context).inflate(R.layout.item_audio_view, parent, false)
        }
        return ViewHolder(mRootView)
    }

    /**
     * @param lstMediaList list of item to display
     * @param lstSelected items selected
     * @param selectionEnable selection mode is enable or not
     */
    fun updateList(lstMediaList: ArrayList<MediaItem>,lstSelected:ArrayList<Album>, selectionEnable:Boolean) {
        // Both fields get the same list, so any active filter is dropped and the full list shows.
        // The selection list is also replaced by reference.
        this.mediaList = lstMediaList
        this.displayList = lstMediaList
        this.selectedList = lstSelected
        selectionMode = selectionEnable
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs off the main thread. The query is lowercased and matched against each album's
             * lowercased path, and an empty query returns mediaList itself. Only Album items can
             * match, so a non-empty search drops every header row. For example, "Mix" keeps an
             * album with path "/music/mixtape" and removes all date titles.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString().lowercase()
                val filtered = if (charString.isEmpty()) {
                    mediaList
                } else {
                    val filteredList: ArrayList<MediaItem> = ArrayList()
                    for (item in mediaList) {
                        if (item is Album) {
                            if (item.path!!.lowercase().contains(charString)) {
                                filteredList.add(item)
                            }
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The result is swapped in here, on the main thread. For an empty result the
                // listener is also told to show the empty message.
                displayList = filterResults.values as ArrayList<MediaItem>
                if (displayList.size == 0)
                    itemSelection.updateEmptyMessage()
                notifyDataSetChanged()
            }
        }
    }
}
