/*
 * Shows files and folders in a RecyclerView, each row with its name, a short modified date and an
 * icon or thumbnail, and reports row taps to an OnItemClickListener as absolute paths.
 * onBindViewHolder fills the text, cancels any earlier Glide load on the icon view, then shows a
 * folder icon or sets the scale type and calls loadThumbnail. loadThumbnail uses Glide for images
 * and videos, fixed drawables for audio and other files, and setFileIcon for documents.
 * updateFiles replaces the whole list and triggers a full rebind.
 */
package app.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.ViewIds
import app.media2.FileTypeChecker
import app.model.FileItem
import com.bumptech.glide.Glide
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.FileOpener
import com.cyvelia.computerfilemanager.utils.dialogs.DateUtils
import java.io.File

class FilePickerAdapter2(
    private val context: Context,
    lstFiles: MutableList<FileItem>,
    private val itemClickListener: OnItemClickListener
) : RecyclerView.Adapter<FilePickerAdapter2.FileViewHolder>() {
    private var fileList: MutableList<FileItem>

    init {
        fileList = lstFiles
    }

    private fun isFolder(file: File): Boolean {
        return file.isDirectory
    }

    /**
     * Picks a drawable by exact string match on the extension: "xlsx" gives ic_xlsx, while an
     * extension not in the list, such as "txt", keeps the ic_text default. An empty extension sets
     * no icon at all.
     */
    private fun setFileIcon(file: File, holder: FileViewHolder) {
        val ext = FileOpener.getFileExtension(file.name)
        if (!TextUtils.isEmpty(ext)) {
            var res = R.drawable.ic_text
            when (ext) {
                "doc" -> res = R.drawable.ic_word
                "docx" -> res = R.drawable.ic_word_x
                "ppt" -> res = R.drawable.ic_ppt
                "pptx" -> res = R.drawable.ic_pptx
                "zip" -> res = R.drawable.ic_zip
                "rar" -> res = R.drawable.ic_rar
                "xls" -> res = R.drawable.ic_xls
                "xlsx" -> res = R.drawable.ic_xlsx
                "csv" -> res = R.drawable.ic_csv
                "apk" -> res = R.drawable.ic_apk_unselected
                "pdf" -> res = R.drawable.ic_pdf
            }

            holder.itemView.findViewById<AppCompatImageView?>(ViewIds.ivFolderImage)!!.setImageResource(res)
        }
    }

    /**
     * The checks run in the order image, video, audio, document, so a file that matches more than
     * one check takes the first branch it matches. Images and videos both go through Glide, which
     * draws the file (a frame, for a video) into the icon view. A null file leaves the view
     * untouched.
     */
    private fun loadThumbnail(file: File?, holder: FileViewHolder) {
        if (file != null) {
            if (FileOpener.isImageFile(file)) {
                Glide.with(context).load(file).into(
                    holder.itemView.findViewById<AppCompatImageView>(
                        ViewIds.ivFolderImage
                    )
                )
            } else if (FileOpener.isVideoFile(file)) {
                Glide.with(context).load(file).into(
                    holder.itemView.findViewById<AppCompatImageView>(
                        ViewIds.ivFolderImage
                    )
                )
            } else if (FileOpener.isAudioFile(file)) {
                holder.itemView.findViewById<AppCompatImageView?>(ViewIds.ivFolderImage)!!
                    .setImageResource(R.drawable.ic_music)
            } else if (FileOpener.isDocumentFile(file)) {
                setFileIcon(file, holder)
            } else {
                holder.itemView.findViewById<AppCompatImageView?>(ViewIds.ivFolderImage)!!
                    .setImageResource(R.drawable.ic_large_file_main)
            }
        }
    }

    /**
     * The size check turns a position past the end into a no-op instead of an
     * IndexOutOfBoundsException. The click listener captures this row's FileItem, so a tap reports
     * the path bound here until the row is rebound, and a null path when the item has no file.
     */
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        if (fileList.isNotEmpty() && fileList.size > position) {
            val fileItem: FileItem = fileList.get(position)
            holder.itemView.findViewById<AppCompatTextView?>(ViewIds.tvFolderFileName)!!
                .setText(fileItem.file?.name)
            holder.itemView.findViewById<RelativeLayout?>(ViewIds.llMain)!!
                .setOnClickListener(View.OnClickListener { itemClickListener.onItemClick(fileItem.file?.absolutePath) })
            holder.itemView.findViewById<AppCompatTextView?>(ViewIds.tvModifiedDate)!!
                .setText(DateUtils.formatShortDate(fileItem.file?.lastModified()))
            val file = fileItem.file
            if (file != null) {
                // Cancels any Glide load still pending on this recycled view, so a thumbnail
                // requested for an earlier row cannot land on this one.
                Glide.with(context).
                    clear(
                        holder.itemView.findViewById<AppCompatImageView>(
                            ViewIds.ivFolderImage
                        )
                    )
                if (isFolder(file)) {
                    holder.itemView.findViewById<AppCompatImageView>(
                        ViewIds.ivFolderImage
                    ).scaleType = ImageView.ScaleType.FIT_CENTER
                    holder.itemView.findViewById<AppCompatImageView>(
                        ViewIds.ivFolderImage
                    ).setImageResource(R.drawable.ic_folder)
                } else {
                    holder.itemView.findViewById<AppCompatImageView>(
                        ViewIds.ivFolderImage
                    ).setBackgroundResource(com.module.R.color.transparent)
                    // The scale type is chosen by file name through FileTypeChecker, separately
                    // from the FileOpener checks in loadThumbnail. Images and videos fill the
                    // square with CENTER_CROP and no padding, and everything else is fitted whole.
                    if (FileTypeChecker.isImage(file.name) || FileTypeChecker.isVideo(
                            file.name
                        )
                    ) {
                        holder.itemView.findViewById<AppCompatImageView>(
                            ViewIds.ivFolderImage
                        ).setPadding(0, 0, 0, 0)
                        holder.itemView.findViewById<AppCompatImageView>(
                            ViewIds.ivFolderImage
                        ).scaleType = ImageView.ScaleType.CENTER_CROP
                    } else {
                        holder.itemView.findViewById<AppCompatImageView>(
                            ViewIds.ivFolderImage
                        ).scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    loadThumbnail(fileItem.file, holder)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_file_picker, parent, false)
        return FileViewHolder(itemView)
    }

    /**
     * Copies the entries into a new ArrayList, so later edits to the caller's list do not reach
     * the adapter. The constructor, by contrast, keeps the caller's own list object. A null
     * argument throws at !!.
     */
    fun updateFiles(list: MutableList<FileItem>?) {
        fileList = ArrayList<FileItem>()
        fileList.addAll(list!!)
        notifyDataSetChanged()
    }


    /**
     * Caches no child views, so every bind looks them up by id.
     */
    inner class FileViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)
    interface OnItemClickListener {
        fun onItemClick(path: String?)
    }
}
