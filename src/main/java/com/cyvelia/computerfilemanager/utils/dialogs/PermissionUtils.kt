/*
 * Checks and requests runtime permissions and shows a custom dialog that explains the request.
 * hasPermissions and shouldShowRationale read the current grant state. showPermissionDialog builds
 * a non-cancelable dialog kept in one shared field, and dismissPermissionDialog closes it and
 * clears that field. The allow and skip listeners passed in decide what follows, for example
 * calling requestPermissions.
 */
package com.cyvelia.computerfilemanager.utils.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.utils.logging.Logger

object PermissionUtils {

    /**
     * Holds only the latest dialog; calling showPermissionDialog again overwrites the reference.
     */
    private var permissionDialog: Dialog? = null

    /**
     * Checking given permissions are granted or not
     *
     * @return true or false
     */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // Returns false at the first denied permission, and an empty array gives true.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false
        }
        return true
    }

    /**
     * find first permission which is not given yet
     */
    private fun findFirstDeniedPermission(context: Context, requestingPermissions: Array<String>): String {
        for (perm in requestingPermissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return perm
            }
        }
        // An empty string means every permission is granted, and shouldShowRationale then returns
        // false.
        return ""
    }

    /**
     * if user denies the permissions then this will return true
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean {
        // Below API 23 permissions are granted at install time, so this returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val first_denied_permission = findFirstDeniedPermission(activity, permissions)
            // Only the first denied permission is checked: with READ granted and WRITE denied, the
            // result depends on WRITE alone.
            return !TextUtils.isEmpty(first_denied_permission) &&
                    activity.shouldShowRequestPermissionRationale(first_denied_permission)
        }
        return false
    }

    /**
     * Showing permission dialog
     */
    fun showPermissionDialog(
        activity: Activity,
        requestMessage: String,
        purposeMessage: String,
        allowListener: View.OnClickListener,
        skipListener: View.OnClickListener
    ) {
        permissionDialog = Dialog(activity)
        permissionDialog!!.setContentView(R.layout.dialog_external_permisions)

        val lp = WindowManager.LayoutParams()
        permissionDialog!!.window?.let { window ->
            lp.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            // This replaces the MATCH_PARENT width set above with 90% of screenWidth: 1080 − 108 =
            // 972 px. If screenWidth was never set, the width is 0.
            lp.width = AppConfig.screenWidth - AppConfig.screenWidth / 10
            window.attributes = lp
        }

        val cvMain: CardView = permissionDialog!!.findViewById(R.id.cvMain)
        val tvAllow = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvAllow)
        val tvSkip = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvSkip)
        val tvTitle =
            permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
        val tvMessage =
            permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionMessage)
        tvTitle.text = requestMessage
        tvMessage.text = purposeMessage

        val anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom_coustom)
        cvMain.startAnimation(anim)

        // Back presses and outside taps do not close the dialog; only the buttons or
        // dismissPermissionDialog do.
        permissionDialog!!.setCancelable(false)

        tvAllow.setOnClickListener {
            // The dialog is dismissed before allowListener runs, so the listener can request
            // permissions or open another dialog.
            permissionDialog!!.dismiss()
            allowListener.onClick(tvAllow)
        }

        tvSkip.setOnClickListener {
            val anim =
                AnimationUtils.loadAnimation(activity, R.anim.fade_out_transit)
            cvMain.startAnimation(anim)
            // Dismissal is delayed 206 ms so the fade-out animation can play, while skipListener
            // runs at once.
            Handler().postDelayed({ permissionDialog!!.dismiss() }, 206)
            skipListener.onClick(tvSkip)

        }

        permissionDialog!!.show()

    }

    /**
     * Requesting for permission
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, iRequestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, iRequestCode)
    }

    /**
     * dismissing permission dialog
     */
    fun dismissPermissionDialog() {
        try {
            // Dismisses only a dialog that is showing, but clears the field in every case.
            // Exceptions are caught and printed.
            if (permissionDialog != null && permissionDialog!!.isShowing)
                permissionDialog!!.dismiss()
            Logger.log("hideDialogWhenDeniedPermission", "dismiss")
            permissionDialog = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
