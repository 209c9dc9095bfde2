/*
 * Gives any Activity typed access to the explorer screen's views, with one findViewById per read
 * and no caching. ExplorerJobsTest drives the screen through these same ids: the desktop
 * shortcuts, search, the more menu, the tab list, and the copy, cut, delete, paste, folder, rename
 * and details controls.
 */
package kotlinx.android.synthetic.main.activity_computer_style

import android.app.Activity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.cyvelia.computerfilemanager.R

// The views of layout/activity_computer_style.xml: one property per id, typed as the tag in the layout.
val Activity.rlAds: RelativeLayout get() = findViewById(R.id.rlAds)
/**
 * These names match the properties in the activity_all_type_of_data package, and a file gets
 * whichever set it imports.
 */
val Activity.ivBack: ImageView get() = findViewById(R.id.ivBack)
/**
 * Where the current layout lacks an id, findViewById returns null and the non-null type makes the
 * read throw.
 */
val Activity.tvDesktopMyPC: AppCompatTextView get() = findViewById(R.id.tvDesktopMyPC)
val Activity.tvDesktopDownload: TextView get() = findViewById(R.id.tvDesktopDownload)
val Activity.tvDesktopDocument: TextView get() = findViewById(R.id.tvDesktopDocument)
val Activity.tvDesktopPicture: TextView get() = findViewById(R.id.tvDesktopPicture)
val Activity.tvDesktopMusic: TextView get() = findViewById(R.id.tvDesktopMusic)
val Activity.tvDesktopVideo: TextView get() = findViewById(R.id.tvDesktopVideo)
/**
 * Text typed here filters the active tab's rows by name; an empty text shows every row again.
 */
val Activity.edtSearch: AppCompatEditText get() = findViewById(R.id.edtSearch)
val Activity.rlBgEdt: RelativeLayout get() = findViewById(R.id.rlBgEdt)
val Activity.ivMore: ImageView get() = findViewById(R.id.ivMore)
val Activity.ivShareData: ImageView get() = findViewById(R.id.ivShareData)
/**
 * Adds a tab that opens where the active tab is; a fourth tab is refused.
 */
val Activity.ivAddNewFragment: ImageView get() = findViewById(R.id.ivAddNewFragment)
/**
 * One item per open tab, each holding that tab's path label, its rows and its up and close
 * controls.
 */
val Activity.rvTab: RecyclerView get() = findViewById(R.id.rvTab)
val Activity.clFunctionView: ConstraintLayout get() = findViewById(R.id.clFunctionView)
val Activity.ivClose: ImageView get() = findViewById(R.id.ivClose)
/**
 * Each action is clickable both as an icon and as a label; the test copies through tvCopy in one
 * case and ivCopyNew in another.
 */
val Activity.ivCopyNew: ImageView get() = findViewById(R.id.ivCopyNew)
val Activity.tvCopy: TextView get() = findViewById(R.id.tvCopy)
val Activity.ivCutNew: ImageView get() = findViewById(R.id.ivCutNew)
val Activity.tvCut: TextView get() = findViewById(R.id.tvCut)
val Activity.ivDeleteNew: ImageView get() = findViewById(R.id.ivDeleteNew)
val Activity.tvDelete: TextView get() = findViewById(R.id.tvDelete)
/**
 * Pastes into the active tab's folder; a name already taken there gets (1) before the extension.
 */
val Activity.ivPasteNew: ImageView get() = findViewById(R.id.ivPasteNew)
val Activity.tvPaste: TextView get() = findViewById(R.id.tvPaste)
/**
 * While items are pending copy or cut, the new folder receives them.
 */
val Activity.ivCreateFolder: ImageView get() = findViewById(R.id.ivCreateFolder)
val Activity.ivDetails: ImageView get() = findViewById(R.id.ivDetails)
val Activity.tvDetails: TextView get() = findViewById(R.id.tvDetails)
/**
 * Rename keeps the extension and makes a taken name unique the same way paste does.
 */
val Activity.ivRenameFile: ImageView get() = findViewById(R.id.ivRenameFile)
val Activity.tvRename: TextView get() = findViewById(R.id.tvRename)
/**
 * Shown while work runs; it is read per access like the rest.
 */
val Activity.rlLoader: RelativeLayout get() = findViewById(R.id.rlLoader)
