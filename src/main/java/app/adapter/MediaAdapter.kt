/*
 * Lists albums mixed with date header rows and narrows them with a search on the path. mMediaList
 * holds the full list and lstFiltered the rows on screen; filtering and updateList replace
 * lstFiltered, and every count, view type and bind reads it. Selection is not tracked here: the
 * selected albums and the select-mode flag arrive through updateList and only change how rows
 * look. Taps and long presses go to the ItemSelectionListener with the row's position and album
 * title.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds.fmDocMain
import app.ViewIds.ivExpand
import app.ViewIds.ivMediaImage
import app.ViewIds.ivSdCard
import app.ViewIds.ivSelected
import app.ViewIds.rlMediaMain
import app.ViewIds.tvDuration
import app.ViewIds.tvMediaName
import app.ViewIds.tvTitle
import app.media.DateTitleItem
import app.media.MediaItem
import app.media.album.Album
import app.listener.ItemSelectionListener
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.dialogs.humanReadableSize
import java.util.Locale

class MediaAdapter(
    lstMediaList: ArrayList<MediaItem>,
    private val context: Context,
    private val itemSelection: ItemSelectionListener,
) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>(), Filterable {

    /**
     * The full list that searches run against; lstFiltered starts out as this same list object.
     */
    private var mMediaList: ArrayList<MediaItem> = lstMediaList
    private var lstFiltered: ArrayList<MediaItem> = mMediaList
    /**
     * Albums drawn as selected. Only updateList replaces it.
     */
    private var lstSelected = ArrayList<Album>()
    private var selectMode = false


    /**
     * The position is an index into lstFiltered, so when a filter is active the listener must read
     * rows from getItems.
     */
    private fun onItemClick(position: Int, allImageModel: Album, view: View) {
        itemSelection.onItemClick(position, allImageModel.title)
    }

    private fun onItemCheck(position: Int, allImageModel: Album, view: View) {
        itemSelection.onItemSelected(position, allImageModel.title)
    }

    /**
     * A long press reports the same selection event as a plain tap on the row, and returning true
     * consumes the gesture.
     */
    private fun onItemLongPress(position: Int, allImageModel: Album, view: View): Boolean {
        itemSelection.onItemSelected(position, allImageModel.title)
        return true
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * An empty query restores the full list, date headers included. Otherwise only Album
             * rows whose lowercased path contains the lowercased query are kept, so date headers
             * drop out of search results. Example: the query "Cam" becomes "cam" and keeps an
             * album with path "/DCIM/Camera/x.jpg" but not one with "/Music/a.mp3".
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString().lowercase(Locale.getDefault())
                val filterResults = FilterResults()

                if (charString.isEmpty()) {
                    filterResults.values = mMediaList
                } else {
                    val filteredList = ArrayList<MediaItem>()
                    for (row in mMediaList) {
                        if (row is Album) {
                            if (row.path!!.lowercase(Locale.getDefault())
                                    .contains(charString.lowercase(Locale.getDefault()))
                            ) {
                                filteredList.add(row)
                            }
                        }
                    }

                    filterResults.values = filteredList
                }

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, results: FilterResults) {

                // The result is swapped in here, on the main thread. An empty result leaves the
                // adapter showing nothing, and the listener is told through updateEmptyMessage.
                lstFiltered = results.values as ArrayList<MediaItem>
                if (lstFiltered.size == 0) {
                    itemSelection.updateEmptyMessage()
                }
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns the list object the adapter is showing, not a copy, so edits to it change what the
     * adapter shows and counts.
     */
    fun getItems(): ArrayList<MediaItem> {
        return lstFiltered
    }

    override fun getItemCount(): Int {
        return lstFiltered.size
    }

    // view type 1 is a date header row, 0 a media row
    override fun getItemViewType(position: Int): Int {
        return if (lstFiltered.size > 0) {
            if (lstFiltered[position] is DateTitleItem) {
                1
            } else {
                0
            }
        } else {
            0
        }
    }


    /**
     * Every row must be an Album or a DateTitleItem, because anything that is not an Album is cast
     * to DateTitleItem and shown as a header.
     */
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {

        if (lstFiltered[position] is Album) {
            val allImageModel = lstFiltered[position] as Album
            // A title starting with "/storage/emulated" hides the SD card badge, and any other
            // title shows it. The same prefix picks the phone or SD styling for selected rows
            // below.
            if (allImageModel.title!!.startsWith("/storage/emulated")) {
                holder.itemView.findViewById<AppCompatImageView>(ivSdCard).visibility = View.GONE
            } else {
                holder.itemView.findViewById<AppCompatImageView>(ivSdCard).visibility = View.VISIBLE
            }
            // There are three looks. Outside select mode, an unselected album hides the overlay
            // and the tick. A selected album shows the overlay with a tick and a phone or SD
            // background. In select mode, an unselected album shows the overlay with a transparent
            // background and no tick. A selected album keeps its tick even when selectMode is
            // false.
            if (!selectMode && !lstSelected.contains(allImageModel)) {
                holder.itemView.findViewById<AppCompatImageView>(ivSelected).visibility = View.GONE
                holder.itemView.findViewById<RelativeLayout>(rlMediaMain).visibility = View.GONE
                holder.itemView.findViewById<AppCompatTextView>(tvMediaName).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<RelativeLayout>(rlMediaMain).visibility = View.VISIBLE
                if (lstSelected.contains(allImageModel)) {
                    holder.itemView.findViewById<AppCompatImageView>(ivSelected).visibility =
                        View.VISIBLE
                    if (allImageModel.title!!.startsWith("/storage/emulated")) {
                        holder.itemView.findViewById<RelativeLayout>(rlMediaMain)
                            .setBackgroundResource(R.drawable.drawable_selected_phone_bg)
                        holder.itemView.findViewById<AppCompatImageView>(ivSelected)
                            .setImageResource(R.drawable.ic_cb_phone)
                    } else {
                        holder.itemView.findViewById<RelativeLayout>(rlMediaMain)
                            .setBackgroundResource(R.drawable.drawable_selected_sd_bg)
                        holder.itemView.findViewById<AppCompatImageView>(ivSelected)
                            .setImageResource(R.drawable.ic_cb_sd)
                    }
                } else {
                    holder.itemView.findViewById<AppCompatImageView>(ivSelected).visibility =
                        View.GONE
                    holder.itemView.findViewById<RelativeLayout>(rlMediaMain)
                        .setBackgroundResource(com.module.R.color.transparent)
                }
            }



            FileTransferUtils.setFileIcon(allImageModel.path,
                holder.itemView.findViewById<AppCompatImageView>(ivMediaImage))
            // The shown name is the path up to its last dot. For example, "clip.v2.mp4" shows
            // "clip.v2". A path without a dot is shown whole.
            val name = allImageModel.path!!
            if (name.lastIndexOf(".") != -1) {
                holder.itemView.findViewById<AppCompatTextView>(tvMediaName)
                    .setText(name.substring(0, name.lastIndexOf(".")))
            } else {
                holder.itemView.findViewById<AppCompatTextView>(tvMediaName)
                    .setText(allImageModel.path)
            }
            // The expand icon reports an open, while a tap anywhere on the row reports a
            // selection. Each handler keeps the position it had when the row was bound.
            holder.itemView.findViewById<AppCompatImageView>(ivExpand)
                .setOnClickListener { view: View? -> onItemClick(position, allImageModel, view!!) }

            holder.itemView.findViewById<ConstraintLayout>(fmDocMain)
                .setOnClickListener { view: View? -> onItemCheck(position, allImageModel, view!!) }
            holder.itemView.findViewById<ConstraintLayout>(fmDocMain)
                .setOnLongClickListener { view: View? ->
                    onItemLongPress(position,
                        allImageModel,
                        view!!)
                }

            // Size text is set when a size is present, and cleared otherwise.
            if (allImageModel.size != null) {
                val length = allImageModel.size!!
                holder.itemView.findViewById<AppCompatTextView>(tvDuration)
                    .setText(humanReadableSize(length))
            } else {
                holder.itemView.findViewById<AppCompatTextView>(tvDuration).setText("")
            }
        } else {
            holder.itemView.findViewById<AppCompatTextView>(tvTitle)
                .setText((lstFiltered[position] as DateTitleItem).title)
        }
    }

    inner class MediaViewHolder(view: View?) : RecyclerView.ViewHolder(view!!)

    /**
     * View type 1 gets the date header layout and any other type gets the album row layout,
     * matching getItemViewType.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MediaViewHolder {
        return if (viewType == 1) {
            MediaViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_date_title_media, viewGroup, false))
        } else {
            MediaViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_document_view, viewGroup, false))
        }
    }


    /**
     * The full list and the shown list both become the new list, so any search in effect is
     * dropped until the filter runs again. The selected list is held by reference and read on
     * later binds, and then every row is redrawn.
     */
    fun updateList(
        lstMediaList: ArrayList<MediaItem>,
        lstSelected: ArrayList<Album>,
        selectMode: Boolean,
    ) {
        this.mMediaList = lstMediaList
        this.lstFiltered = lstMediaList
        this.lstSelected = lstSelected
        this.selectMode = selectMode
        notifyDataSetChanged()
    }
}
