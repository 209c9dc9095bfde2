/*
 * Builds and shows the app's dialogs, a bottom sheet and a storage drop-down. Each one is a
 * top-level or extension function that sets a layout, sizes the window, wires buttons to listeners
 * passed in by the caller and shows the result. Most centred dialogs share one sizing step: copy
 * the window attributes, make the background transparent and set the width to the screen width
 * less a tenth (one uses an eighth). Results go back through those listeners, usually after the
 * dialog is dismissed. The only shared state is storageDropDownPopup, which makes
 * showStorageDropDown a toggle and is exposed through storageDropDownPopUp; only the
 * create-directory dialog writes to storage.
 */
package com.cyvelia.computerfilemanager.utils.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SimpleAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import com.app.base.interfaces.ActivityCallback
import com.app.base.interfaces.ConsentClickListener
import com.app.base.interfaces.DirectoryUpdateListener
import com.app.base.interfaces.OnNameInputListener
import com.app.base.interfaces.StorageChangeListener
import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.activities.FileManagerActivity
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * Holds the storage drop-down while it is open and goes back to null when it closes.
 * showStorageDropDown reads a non-null value as already open and closes the popup instead of
 * opening a second one.
 */
private var storageDropDownPopup: ListPopupWindow? = null

/**
 * Shows a cancelable dialog whose OK text calls okListener with the clicked view and then
 * dismisses. activity must be non-null because of the !! on it.
 */
fun showSdCardPathDialog(
    activity: Activity?,
    okListener: View.OnClickListener
) {
    val dialog = Dialog(activity!!)
    dialog.setContentView(R.layout.dialog_sd_card_path)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        // The width that takes effect is the screen width less a tenth, using integer division: a
        // 1080 px screen gives 1080 - 108 = 972.
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }
    dialog.setCancelable(true)
    dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
    dialog.window!!.setWindowAnimations(R.style.DialogTheme)
    val tvOk = dialog.findViewById<AppCompatTextView>(R.id.tvOk)
    val llSdCard = dialog.findViewById<LinearLayout>(R.id.llSdCard)
    val llTitle = dialog.findViewById<LinearLayout>(R.id.llTitle)
    tvOk.setOnClickListener { v: View ->
        okListener.onClick(v)
        dialog.dismiss()
    }
    // Once shown, the SD card section's top padding is set to llTitle's height, its other three
    // paddings are kept, and only then is the section made visible.
    dialog.setOnShowListener {
        llSdCard.setPadding(
            llSdCard.paddingLeft,
            llTitle.height,//Add Padding as per title's height
            llSdCard.paddingRight,
            llSdCard.paddingBottom
        )
        llSdCard.visibility = View.VISIBLE
    }
    dialog.show()
}

/**
 * Fills a consent dialog from consent.data.account and routes its four clickable texts to
 * consentClick. When account is null, the layout's own texts stay and the click handlers are still
 * set.
 */
fun Context.showUserConsentDialog(
    isDialogCancelable: Boolean,
    activityCallback: ActivityCallback?,
    consent: Consent,
    consentClick: ConsentClickListener
) {
    val consentDialog = Dialog(this, R.style.TransparentBackground)
    consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    consentDialog.setContentView(R.layout.dialog_user_consent)
    consentDialog.setCancelable(isDialogCancelable)
    val tvTitle = consentDialog.findViewById<TextView>(R.id.tvTitle)
    val tvCareData = consentDialog.findViewById<TextView>(R.id.tvCare)
    val tvNonPersonalize = consentDialog.findViewById<TextView>(R.id.tvNonPersonalize)
    val tvAskContinue = consentDialog.findViewById<TextView>(R.id.tvAskToContinue)
    val tvDesc = consentDialog.findViewById<TextView>(R.id.tvDesc)
    val tvLearnMore = consentDialog.findViewById<TextView>(R.id.tvLearnMore)
    val tvPrivacyTitle = consentDialog.findViewById<TextView>(R.id.tvPrivacyTitle)
    val tvContinue = consentDialog.findViewById<TextView>(R.id.tvContinue)
    val tvInApp = consentDialog.findViewById<TextView>(R.id.tvInApp)
    val cvNonPersonalize: CardView = consentDialog.findViewById(R.id.cvNonPersonalize)
    val cvContinue: CardView = consentDialog.findViewById(R.id.cvInApp)
    if (consent.data?.account != null) {
        //Underlined Learn More Message
        tvLearnMore.paintFlags = tvLearnMore.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // A button whose text in the account data is null or empty has its card removed. button3
        // belongs to the in-app card and button2 to the non-personalized card.
        if (TextUtils.isEmpty(consent.data?.account?.button3)) {
            cvContinue.visibility = View.GONE
        }
        if (TextUtils.isEmpty(consent.data?.account?.button2)) {
            cvNonPersonalize.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(consent.data?.account?.button3)) {
            tvInApp.text = consent.data!!.account!!.button3
        }
        tvTitle.text = consent.data?.account?.title
        tvCareData.text = consent.data?.account?.careData
        tvAskContinue.text = consent.data?.account?.askContinueData
        tvDesc.text = consent.data?.account?.description
        if (!TextUtils.isEmpty(consent.data?.account?.button2)) {
            tvNonPersonalize.text = consent.data!!.account!!.button2
        }
        if (!TextUtils.isEmpty(consent.data?.account?.learnMore)) {
            // learnMore is split at '#': the part before it becomes the privacy title and the part
            // after it the link text. For example, 'Privacy Policy#Learn more' gives 'Privacy
            // Policy' and 'Learn more'.
            tvPrivacyTitle.text = consent.data?.account?.learnMore?.split("#".toRegex())!!.toTypedArray()[0]
            tvLearnMore.text = consent.data?.account?.learnMore?.split("#".toRegex())!!.toTypedArray()[1]
        }
        tvContinue.text = consent.data?.account?.button1
    }
    // cancel() also dismisses, so each button path below also reaches the onDismiss callback
    // registered at the end. Accept cancels before calling back, while non-personalize calls back
    // first. Both need a non-null activityCallback because of the !!.
    tvContinue?.setOnClickListener {
        consentDialog.cancel()
        consentClick.onAccept(activityCallback!!)
    }
    tvNonPersonalize?.setOnClickListener {
        consentClick.onNonPersonalize(activityCallback!!)
        consentDialog.cancel()
    }
    tvInApp?.setOnClickListener {
        consentDialog.cancel()
        consentClick.onInApp()
    }
    // Learn More only reports the consent and leaves the dialog open.
    tvLearnMore?.setOnClickListener {
        consentClick.onLearnMore(consent)
    }
    // The receiver is cast to Activity, so calling this on any other Context throws
    // ClassCastException. The dialog is not shown once the Activity is finishing.
    if (!(this as Activity).isFinishing) {
        consentDialog.show()
    }
    // Registered after show(), but still reached on every later dismissal, including the cancel()
    // calls above.
    consentDialog.setOnDismissListener {
        consentClick.onDismiss()
    }
}

/**
 * Shows a non-cancelable info dialog and returns it, so the caller keeps a handle to it. It closes
 * only through OK, which passes the OK view itself to okClickListener and then dismisses. A null
 * title or description keeps the layout's default text.
 */
fun Activity.showBackupInfoDialog(
    okClickListener: View.OnClickListener,
    title: String?, description: String?
): Dialog {
    val dialogGetBackUp = Dialog(this)
    dialogGetBackUp.setContentView(R.layout.dialog_backup_info)
    dialogGetBackUp.setCancelable(false)

    val lp = WindowManager.LayoutParams()
    val window = dialogGetBackUp.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }

    val tvOk = dialogGetBackUp.findViewById<TextView>(R.id.tvOk)
    val tvTitle = dialogGetBackUp.findViewById<TextView>(R.id.tvTitle)
    val tvDescription = dialogGetBackUp.findViewById<TextView>(R.id.tvDescription)
    if (title != null) {
        tvTitle.text = title
    }
    if (description != null) {
        tvDescription.text = description
    }
    tvOk.setOnClickListener { v: View? ->
        okClickListener.onClick(tvOk)
        dialogGetBackUp.dismiss()
    }
    dialogGetBackUp.show()
    return dialogGetBackUp
}

/**
 * Shows a confirm dialog stretched to full width; both buttons dismiss first and then call their
 * listener with the clicked view. An iconRes above 0 puts that drawable at the start of the title
 * and relabels OK with R.string.yes. 0 leaves both as the layout defines them.
 */
fun showDeleteFileDialogWithIcon(
    activity: Activity?,
    title: String?,
    content: String?,
    iconRes: Int,
    okClickListener: View.OnClickListener,
    cancelClickListener: View.OnClickListener
) {
    val dialog = Dialog(activity!!)
    dialog.setContentView(R.layout.dialog_delete_file)
    dialog.setCancelable(true)
    dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
    dialog.window!!.setWindowAnimations(R.style.DialogTheme)
    val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
    val btnOk = dialog.findViewById<Button>(R.id.btnOk)
    val tvContent = dialog.findViewById<TextView>(R.id.tvContent)
    val tvTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
    dialog.window!!
        .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    tvContent.text = content
    tvTitle.text = title
    if (iconRes > 0) {
        tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        btnOk.setText(R.string.yes)
    }
    btnOk.setOnClickListener { view: View? ->
        dialog.dismiss()
        okClickListener.onClick(view)
    }
    btnCancel.setOnClickListener { view: View? ->
        dialog.dismiss()
        cancelClickListener.onClick(view)
    }
    dialog.show()
}

fun showDeleteFileDialog(
    activity: Activity?,
    title: String?,
    content: String?,
    okClickListener: View.OnClickListener,
    cancelClickListener: View.OnClickListener
) {
    // Passes iconRes 0, so there is no title icon and the OK label keeps its layout text.
    showDeleteFileDialogWithIcon(
        activity,
        title,
        content,
        0,
        okClickListener,
        cancelClickListener
    )
}

/**
 * Shows a non-cancelable notice that only the tvBuy text closes; nothing is reported back to the
 * caller.
 */
fun showBuyAdFreeDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }
    dialog.setCancelable(false)

    val tvBuy: AppCompatTextView = dialog.findViewById(R.id.tvBuy)
    tvBuy.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Allow calls onClickListenerOfAllow and then cancels, while the close icon only cancels. context
 * must be non-null because of the !!.
 */
fun showPermissionDialog(
    context: Context?, onClickListenerOfAllow: View.OnClickListener
) {
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_for_open_permission_dialog)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This dialog subtracts an eighth instead of a tenth, so a 1080 px screen gives 1080 - 135
        // = 945.
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 8
        window.attributes = lp
    }

    val cvAllow = dialog.findViewById<CardView>(R.id.cvAllow)
    val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)

    cvAllow.setOnClickListener {
        onClickListenerOfAllow.onClick(it)
        dialog.cancel()
    }

    ivClose.setOnClickListener {
        dialog.cancel()
    }
    dialog.show()
}

/**
 * Update Now calls rateApp() on this Context and then cancels. The close icon only cancels.
 */
fun Context.showUpdateCheckDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }

    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)
    tvUpdateNow.setOnClickListener { v: View? ->
        rateApp()
        dialog.cancel()
    }
    ivClose.setOnClickListener { v: View? ->
        dialog.cancel()
    }
    // Outside touches do not close this dialog, but it stays cancelable, so back still does.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

/**
 * Asks for a folder name under path and creates that folder when Create is pressed. Success hides
 * the keyboard, dismisses, shows a toast and passes the new path string to updateDirectory. Each
 * failure keeps the dialog open and sets an error on the name field.
 */
fun FileManagerActivity.showCreateDirectoryDialog(
    title: String?,
    directoryName: String,
    path: String,
    storageType: Int,
    sdCardUri: Uri?,
    updateDirectory: DirectoryUpdateListener,
    destinationFile: File
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_create_directory)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }

    dialog.setCancelable(true)
    dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
    dialog.window!!.setWindowAnimations(R.style.DialogTheme)
    val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
    val btnCreate = dialog.findViewById<Button>(R.id.btnCreate)
    val edtDirectoryName = dialog.findViewById<EditText>(R.id.edtDirectoryName)
    val tvDialogTitle = dialog.findViewById<TextView>(R.id.tvDialogTitle)
    tvDialogTitle.text = title
    // setText runs before the watcher is added, so the prefilled name does not change the Create
    // button; its starting state comes from the layout.
    edtDirectoryName.setText(directoryName)
    edtDirectoryName.setSelection(directoryName.length)
    edtDirectoryName.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}
        // Trims every character up to the space code point, so a name made only of spaces or tabs
        // leaves Create disabled and dimmed to 0.3 alpha.
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val value = s.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(value)) {
                btnCreate.isEnabled = false
                btnCreate.alpha = 0.3f
            } else {
                btnCreate.isEnabled = true
                btnCreate.alpha = 1.0f
            }
        }
    })
    // Listed once when the dialog is built, not on each click. Only the document-tree branch uses
    // the list, for its name check. A null result skips that check.
    val files = destinationFile.listFiles()
    btnCreate.setOnClickListener {
        // An empty path makes Create do nothing, and the dialog stays open.
        if (!TextUtils.isEmpty(path)) {
            val directoryPath = edtDirectoryName.text.toString().trim { it <= ' ' }
            // Both forms name the same child of path. The string goes to FileUtils and to the
            // listener, while the File gives resolveDocumentFile its target and createDirectory
            // its name.
            val newDirectoryPath = path + File.separator + directoryPath
            val newDirectoryFile = File(path, directoryPath)
            //For create new Directory
            val dir: File
            // storageType 0, or isOutsideLegacyRange() returning true, uses plain File paths.
            // Every other case goes through the document tree saved in AppPref.
            if (storageType == 0 || isOutsideLegacyRange()) {
                val dataPath =
                    Environment.getExternalStorageDirectory().absolutePath + AppConfig.androidDataPath
                val obbPath =
                    Environment.getExternalStorageDirectory().absolutePath + AppConfig.androidObbPath
                // Refuses to create a folder directly inside the external storage data or obb
                // folder. The match is on the exact absolute path, so subfolders of those are not
                // caught.
                if (!(destinationFile.absolutePath == dataPath || destinationFile.absolutePath == obbPath)) {
                    dir = File(newDirectoryPath)
                    // An existing entry is reported as folder_exist before the dot check. So a
                    // '.cache' that already exists shows that error, not the hidden-name one.
                    if (!dir.exists()) {
                        if (directoryPath.startsWith(".")) {
                            edtDirectoryName.error =
                                getString(R.string.hidden_folder_name_validation_msg)
                            edtDirectoryName.requestFocus()
                            return@setOnClickListener
                        }
                        // A false result from createDirectory is also shown as folder_exist,
                        // whatever the cause.
                        if (FileUtils.createDirectory(this, newDirectoryPath)) {
                            hideKeyboard(this, edtDirectoryName)
                            dialog.dismiss()
                            showToast(
                                getString(R.string.folder_created),
                                true
                            )
                            updateDirectory.onDirectoryUpdated(newDirectoryPath)
                        } else {
                            edtDirectoryName.error = getString(R.string.folder_exist)
                            edtDirectoryName.requestFocus()
                        }
                    } else {
                        edtDirectoryName.error = getString(R.string.folder_exist)
                        edtDirectoryName.requestFocus()
                    }
                } else {
                    edtDirectoryName.error =
                        getString(R.string.data_and_obb_folder_validation_msg)
                    edtDirectoryName.requestFocus()
                }
            } else {
                val pref = AppPref.getInstance().sharedPreferences
                // The SD card root comes from the sdcardPath preference, and the data/obb guard is
                // built from it the same way as in the File branch.
                val sdCard = pref.getString("sdcardPath", "")
                val dataPath = sdCard + AppConfig.androidDataPath
                val obbPath = sdCard + AppConfig.androidObbPath
                if (!(destinationFile.absolutePath == dataPath || destinationFile.absolutePath == obbPath)) {
                    // This branch rejects a trailing dot as well as a leading one. For example,
                    // 'notes.' is refused here but would pass the File branch.
                    if (directoryPath.startsWith(".")) {
                        edtDirectoryName.error =
                            getString(R.string.hidden_folder_name_validation_msg)
                        edtDirectoryName.requestFocus()
                        return@setOnClickListener
                    } else if (directoryPath.endsWith(".")) {
                        edtDirectoryName.error =
                            getString(R.string.hidden_folder_name_validation_msg_at_the_end)
                        edtDirectoryName.requestFocus()
                        return@setOnClickListener
                    }
                    val treeUri = pref.getString("TREEURI", "")
                    // The tree URI stored as TREEURI is opened as the base folder.
                    // resolveDocumentFile then gets the new File, that base and the SD root, and
                    // returns the DocumentFile under which the folder is made.
                    val baseFolder =
                        DocumentFile.fromTreeUri(this, Uri.parse(treeUri)!!)
                    val baseDocumentFile = resolveDocumentFile(
                        newDirectoryFile, baseFolder, sdCard
                    )
                    //For Check Directory is Exist
                    if (files != null) {
                        // Names are lowercased on both sides, so 'Photos' is refused when 'photos'
                        // already exists in the listing taken at dialog creation.
                        val filesName: MutableList<String?> = ArrayList(files.size)
                        for (file in files) {
                            filesName.add(file.name.lowercase())
                        }
                        if (filesName.contains(directoryPath.lowercase())) {
                            edtDirectoryName.error =
                                getString(R.string.folder_exist)
                            edtDirectoryName.requestFocus()
                            return@setOnClickListener
                        }
                    }
                    // A null base and a null result from createDirectory both end in the
                    // folder_exist error.
                    val docFile = baseDocumentFile?.createDirectory(newDirectoryFile.name)
                    if (docFile != null) {
                        hideKeyboard(this, edtDirectoryName)
                        dialog.dismiss()
                        showToast(
                            getString(R.string.folder_created),
                            true
                        )
                        updateDirectory.onDirectoryUpdated(newDirectoryPath)
                    } else {
                        edtDirectoryName.error =
                            getString(R.string.folder_exist)
                        edtDirectoryName.requestFocus()
                    }
                } else {
                    edtDirectoryName.error =
                        getString(R.string.data_and_obb_folder_validation_msg)
                    edtDirectoryName.requestFocus()
                }
            }
        }
    }
    // Cancel hides the keyboard before dismissing and calls nothing back.
    btnCancel.setOnClickListener {
        hideKeyboard(this, edtDirectoryName)
        dialog.dismiss()
    }
    // On show, the whole name is selected so typing replaces it, and toggleKeyboard is called for
    // the field. Any exception here is swallowed, so the dialog still stays up.
    dialog.setOnShowListener {
        try {
            edtDirectoryName.setSelection(0, edtDirectoryName.text.toString().length) // Select All Text
            toggleKeyboard(this, edtDirectoryName) //To Show Keyboard
            edtDirectoryName.requestFocus()
        } catch (ignored: Exception) {
        }
    }
    dialog.show()
}

/**
 * Read-only access to the open drop-down; it is null when none is showing.
 */
val storageDropDownPopUp: ListPopupWindow?
    get() = storageDropDownPopup

/**
 * Non-cancelable notice that only OK closes.
 */
fun Context.showDirNotAccessDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_for_dir_not_access)
    dialog.setCancelable(false)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }

    val tvOk = dialog.findViewById<AppCompatTextView>(R.id.tvOk)
    tvOk.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Closed by the close icon and, since it stays cancelable, by back as well.
 */
fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }

    val cardClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)
    cardClose.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Shows the name, size, last-modified time and absolute path of file, each prefixed with ': '.
 * Size is getFolderSize passed through formatBytes and runs on the calling thread before the
 * dialog shows. OK calls onClickListener and then dismisses; outside touches do not close the
 * dialog.
 */
fun Activity.showFileDetailsDialog(
    file: File,
    onClickListener: View.OnClickListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_file_details)
    dialog.setCanceledOnTouchOutside(false)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }
    dialog.findViewById<AppCompatTextView>(R.id.tvFileName).text = ": ${file.name}"
    dialog.findViewById<AppCompatTextView>(R.id.tvSize).text =
        ": ${formatBytes(getFolderSize(file))}"
    dialog.findViewById<AppCompatTextView>(R.id.tvLastModified).text =
        ": ${DateUtils.formatDateTime(file.lastModified(), this)}"
    dialog.findViewById<AppCompatTextView>(R.id.tvPath).text = ": ${file.absolutePath}"
    dialog.findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Prefills the name field from fileName, read as a path. A directory on disk keeps its full name;
 * anything else loses its extension via FileUtils. isFolder only changes the title. The dialog is
 * not cancelable, so it closes only through its buttons.
 */
fun Activity.showRenameFileDialog(
    isFolder: Boolean, fileName: String, clickOfRenameFile: OnNameInputListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_rename_files)
    dialog.setCancelable(false)

    val lp = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        lp.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(0))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
        window.attributes = lp
    }

    if (isFolder) {
        dialog.findViewById<AppCompatTextView>(R.id.tvTitle)?.apply {
            text = this@showRenameFileDialog.getString(R.string.folder)
        }
    }
    val file = File(fileName)
    dialog.findViewById<AppCompatEditText>(R.id.edtName)
        .setText(if (file.isDirectory) file.name else FileUtils.getFileNameWithoutExtension(File(fileName)))
    dialog.findViewById<AppCompatEditText>(R.id.edtName)
        .setSelection(dialog.findViewById<AppCompatEditText>(R.id.edtName).getText()?.length ?: 0)
    dialog.findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener {
        dialog.dismiss()
    }

    // A blank or space-only name sets an error and keeps the dialog open. Otherwise it dismisses
    // and passes the trimmed name to clickOfRenameFile.
    dialog.findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener {
        if (dialog.findViewById<AppCompatEditText>(R.id.edtName).text.toString().trim().isEmpty()) {
            dialog.findViewById<AppCompatEditText>(R.id.edtName)
                .error = getString(R.string.please_enter_name)
        } else {
            dialog.dismiss()
            clickOfRenameFile.onNameInput(
                dialog.findViewById<AppCompatEditText>(R.id.edtName).text.toString().trim()
            )
        }
    }

    dialog.show()
}

/**
 * Shows a bottom sheet built from the activity parameter, not the receiver, with an internal
 * storage row and an SD card row. Each enabled row dismisses the sheet before calling its
 * listener. A null or empty title keeps the layout's title.
 */
fun Activity.showStorageChooserDialog(
    activity: Activity,
    isSdCardAvailable: Boolean,
    title: String?,
    onClickOfInternal: View.OnClickListener,
    onClickOfSdCard: View.OnClickListener
) {
    val dialog = BottomSheetDialog(activity, R.style.DialogStyle)
    val view: View = activity.layoutInflater.inflate(R.layout.dialog_choose_storage, null)
    dialog.setContentView(view)
    dialog.setCancelable(true)
    dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
    dialog.window!!.setWindowAnimations(R.style.DialogTheme)
    val llSdCard = view.findViewById<LinearLayout>(R.id.llSdCard)
    val tvTitle: AppCompatTextView = view.findViewById(R.id.tvTitle)
    val tvSdCardTitle = view.findViewById<TextView>(R.id.tvSdCard)
    val llInternal = view.findViewById<LinearLayout>(R.id.llInternal)
    dialog.window!!
        .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    if (!TextUtils.isEmpty(title)) {
        tvTitle.text = title
    }
    llInternal.setOnClickListener { view1: View? ->
        dialog.dismiss()
        onClickOfInternal.onClick(view1)
    }
    //If SdCard is Exist
    if (isSdCardAvailable) {
        llSdCard.setOnClickListener { view1: View? ->
            dialog.dismiss()
            onClickOfSdCard.onClick(view1)
        }
    } else {
        // Without an SD card, the row is dimmed and disabled, gets no listener and shows
        // sdcard_notfound.
        llSdCard.alpha = 0.3f
        llSdCard.isEnabled = false
        tvSdCardTitle.setText(R.string.sdcard_notfound)
    }
    dialog.show()
}

/**
 * Toggles a storage list popup under anchor; a call while it is open only closes it. Items are
 * internal storage at position 0, SD card at 1 and, when isContainAll is true, All at 2. The
 * chosen position goes to storageChangeListener. ivDropDown is rotated 180 degrees while the popup
 * is open and back to 0 when it closes.
 */
fun Activity.showStorageDropDown(
    ivDropDown: AppCompatImageView,
    anchor: View,
    isContainAll: Boolean,
    storageChangeListener: StorageChangeListener
) {
    //Checking File Manager PopUp is Exist
    storageDropDownPopup?.let { popup ->
        try {
            popup.dismiss() //Dismissing
        } catch (ignored: Exception) {
        }
        // The dismiss listener also clears the field. Clearing it here too means the return below
        // leaves it null either way.
        storageDropDownPopup = null
        return
    }
    val list = ArrayList<HashMap<String, Any>>()
    var map = HashMap<String, Any>()
    map["TITLE"] = getString(R.string.internal_storage)
    map["ICON"] = R.drawable.ic_internal_storage
    list.add(map)
    map = HashMap()
    map["TITLE"] = getString(R.string.sd_card_storage)
    map["ICON"] = R.drawable.ic_sd_card_green
    list.add(map)
    if (isContainAll) {
        map =
            HashMap()
        map["TITLE"] = getString(R.string.all)
        map["ICON"] = R.drawable.ic_folder_big
        list.add(map)
    }
    ivDropDown.rotation = 180f
    // SimpleAdapter binds each map's TITLE to tvTitleStorage and its ICON, a drawable id, to
    // ivIcon.
    val adapter = SimpleAdapter(
        this,
        list,
        R.layout.item_storage_drop_down,
        arrayOf("TITLE", "ICON"),
        intArrayOf(R.id.tvTitleStorage, R.id.ivIcon)
    )
    storageDropDownPopup = ListPopupWindow(this)
    storageDropDownPopup?.apply {
        setBackgroundDrawable(
            ContextCompat.getDrawable(this@showStorageDropDown, R.drawable.drawable_drop_down_pop_up_bg)
        )
        setAnchorView(anchor)
        setAdapter(adapter)
        // Each pick resets the arrow, reports the index into list and closes the popup, which also
        // runs the dismiss listener set below.
        setOnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
            ivDropDown.rotation = 0f
            storageChangeListener.onStorageChanged(position)
            dismiss()
        }
        setVerticalOffset(10)
        setHorizontalOffset(0)
        // Modal, so a touch outside closes the popup rather than reaching the views behind it.
        setModal(true)
        setDropDownGravity(Gravity.CENTER)
        show()
    }
    // Set after show(). Every way of closing, whether a pick, an outside touch or the toggle
    // above, restores the arrow and clears the field, so the next call opens a fresh popup.
    storageDropDownPopup?.setOnDismissListener {
        ivDropDown.rotation = 0f
        storageDropDownPopup = null
    }
}
