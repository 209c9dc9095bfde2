/*
 * Shows files in a RecyclerView and runs a tap and long-press selection mode over them. A long
 * press starts selection; while it is on, taps add or remove the row's file in selectedFiles, and
 * removing the last one ends it; otherwise a tap reports the file as opened. Every selection
 * change and every open is passed to the FileClickListener with the viewMode given at
 * construction. Binding reads selectedFiles to set checkboxes and row backgrounds, and no click
 * handler calls notify, so a row shows a new selection only when it is bound again.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.ViewIds.cbSelect
import app.ViewIds.ivFolderImage
import app.ViewIds.llMain
import app.ViewIds.tvFolderFileName
import app.ViewIds.tvModifiedDate
import app.model.FileItem
import app.media2.FileTypeChecker
import com.bumptech.glide.Glide
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.FileOpener
import com.cyvelia.computerfilemanager.utils.FileTransferUtils
import com.cyvelia.computerfilemanager.utils.dialogs.DateUtils
import java.io.File

class FilePickerAdapter(
    private var lstFiles: ArrayList<FileItem>,
    private val context: Context,
     private  val onClick: FileClickListener,
    private val viewMode: Int,
) : RecyclerView.Adapter<FilePickerAdapter.FilePickerViewHolder>() {

    /**
     * Files picked in selection mode, in the order they were picked. Each file appears at most
     * once, because both places that add a file check contains first.
     */
    val selectedFiles = ArrayList<File>()

    /**
     * Decides whether a tap toggles selection or opens the file. A long press sets it, emptying
     * selectedFiles clears it, and setSelectionMode can set it directly.
     */
    private var selectionMode = false


    init {
        // Ids come from getItemId, which returns the position, so an item's id follows its place
        // in the list rather than the file.
        setHasStableIds(true)
    }

    /**
     * A checkbox tap is routed through the row's click handler, so it toggles selection exactly as
     * tapping the row would.
     */
    private fun onCheckBoxClick(holder: FilePickerViewHolder, view: View) {
        holder.itemView.findViewById<RelativeLayout>(ViewIds.llMain).performClick()

    }

    /**
     * This only starts selection: once selectionMode is on, a long press changes nothing.
     * Returning true consumes the gesture, so the row's ordinary click does not also fire.
     * Example: with nothing selected, a long press on a.txt gives selectedFiles [a.txt] and one
     * onFileSelected call.
     */
    private fun onItemLongClick(fileManagerModel: FileItem, view: View): Boolean {
        if (!selectionMode) {
            selectionMode = true
            if (!selectedFiles.contains(fileManagerModel.file)) {
                selectedFiles.add(fileManagerModel.file!!)
            }
            onClick.onFileSelected(fileManagerModel.file!!, viewMode)
        }
        return true
    }

    /**
     * Example in selection mode with selectedFiles [a.txt]: tapping a.txt removes it, the set is
     * now empty so selectionMode turns off, and onFileSelected is still called for a.txt. Tapping
     * b.txt instead gives [a.txt, b.txt].
     */
    private fun onItemClick(fileManagerModel: FileItem, view: View) {
        if (selectionMode) {
            if (selectedFiles.contains(fileManagerModel.file)) {
                selectedFiles.remove(fileManagerModel.file)
                if (selectedFiles.isEmpty()) { selectionMode = false }
            } else {
                selectedFiles.add(fileManagerModel.file!!)
            }
            onClick.onFileSelected(fileManagerModel.file!!, viewMode)
        } else {
            onClick.onFileOpened(fileManagerModel.file!!, viewMode)
        }
    }


    override fun getItemCount(): Int {
        return lstFiles.size
    }




    /**
     * The first matching check wins, in the order image, video, audio, document. Images and videos
     * get a thumbnail that Glide loads from the file itself, and a video shows the video icon
     * while it loads. Directories are handled by the caller and never reach here.
     */
    private fun showFileIcon(file: File, holder: FilePickerViewHolder) {
        when {
            FileTypeChecker.isImage(file.name) -> {
                Glide.with(context)
                    .load(file)
                    .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivFolderImage))
            }
            FileTypeChecker.isVideo(file.name) -> {
                Glide.with(context)
                    .load(file)
                    .placeholder(R.drawable.ic_videos)
                    .into(holder.itemView.findViewById<AppCompatImageView>(ViewIds.ivFolderImage))
            }
            FileTypeChecker.isAudio(file.name) -> {
                holder.itemView.findViewById<AppCompatImageView>(ivFolderImage)
                    .setImageResource(R.drawable.ic_music)
            }
            FileOpener.isDocumentFile(file) -> {
                FileTransferUtils.setFileIcon(file.name, holder.itemView.findViewById<AppCompatImageView>(ivFolderImage))
            }
            else -> {
                holder.itemView.findViewById<AppCompatImageView>(ivFolderImage)
                    .setImageResource(R.drawable.ic_large_file_main)
            }
        }
    }

    override fun onBindViewHolder(holder: FilePickerViewHolder, position: Int) {
        try {
            val fileManagerModel = lstFiles[position]

            // The checkbox appears on every row as soon as any file is selected, because
            // visibility follows selectedFiles rather than selectionMode.
            if (selectedFiles.isEmpty()) {
                holder.itemView.findViewById<AppCompatCheckBox>(cbSelect).visibility = View.GONE
            } else {
                holder.itemView.findViewById<AppCompatCheckBox>(cbSelect).visibility = View.VISIBLE
            }
            if (selectedFiles.contains(fileManagerModel.file)) {
                holder.itemView.findViewById<AppCompatCheckBox>(cbSelect).isChecked = true
                holder.itemView.findViewById<RelativeLayout>(llMain)
                    .setBackgroundResource(com.module.R.color.gray_light)
            } else {
                holder.itemView.findViewById<AppCompatCheckBox>(cbSelect).isChecked = false
                holder.itemView.findViewById<RelativeLayout>(llMain)
                    .setBackgroundResource(com.module.R.color.transparent)
            }
            holder.itemView.findViewById<AppCompatCheckBox>(cbSelect).setOnClickListener { view: View? ->
                onCheckBoxClick(holder,
                    view!!)
            }


            // If the item has no File, the name, date and icon views are left as they were.
            val file = fileManagerModel.file
            if (file != null) {
                holder.itemView.findViewById<AppCompatTextView>(tvFolderFileName).text = fileManagerModel.file?.name
                holder.itemView.findViewById<AppCompatTextView>(tvModifiedDate).text = DateUtils.formatShortDate(fileManagerModel.file?.lastModified())

                // The scale type is set before the image. Folders and plain icons are fitted
                // inside the view, while image and video thumbnails are cropped to fill it.
                if (file.isDirectory) {
                    holder.itemView.findViewById<AppCompatImageView>(ivFolderImage).setScaleType(ImageView.ScaleType.FIT_CENTER)
                    holder.itemView.findViewById<AppCompatImageView>(ivFolderImage)
                        .setImageResource(R.drawable.ic_folder)
                } else {
                    when {
                        FileTypeChecker.isImage(file.name) -> {
                            holder.itemView.findViewById<AppCompatImageView>(ivFolderImage).setScaleType(ImageView.ScaleType.CENTER_CROP)
                        }
                        FileTypeChecker.isVideo(file.name) -> {
                            holder.itemView.findViewById<AppCompatImageView>(ivFolderImage).setScaleType(ImageView.ScaleType.CENTER_CROP)
                        }
                        else -> {
                            holder.itemView.findViewById<AppCompatImageView>(ivFolderImage).setScaleType(ImageView.ScaleType.FIT_CENTER)
                        }
                    }
                    showFileIcon(file, holder)
                }
            }

            // These handlers capture this position's FileItem, so each bind replaces them with
            // handlers for the current item.
            holder.itemView.findViewById<RelativeLayout>(llMain)
                .setOnLongClickListener { view: View? ->
                    onItemLongClick(fileManagerModel, view!!)
                }

            holder.itemView.findViewById<RelativeLayout>(llMain)
                .setOnClickListener { view: View? ->
                    onItemClick(fileManagerModel,
                        view!!)
                }

        } catch(e: Exception) { }
    }




    inner class FilePickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilePickerViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_file_picker, parent, false)
        return FilePickerViewHolder(view)
    }

    interface FileClickListener{
        fun onFileSelected(file: File, viewMode: Int)
        fun onFileOpened(file: File, viewMode: Int)
    }
    /**
     * Only the flag changes; selectedFiles and the rows on screen stay as they are.
     */
    fun setSelectionMode(selectionMode: Boolean) {
        this.selectionMode = selectionMode
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is reported as its own view type, so a held view is reused only for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
