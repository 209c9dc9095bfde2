/*
 * Two Context extension helpers build modal dialogs from layouts and show them. One is a
 * rate-the-app prompt with zoom animations, and the other is a buy-ad-free prompt sized to the
 * screen width. In both, touches outside are ignored, so only the dialog's own views close it, and
 * the caller's listener runs only from the accept actions.
 */
package com.module.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.utils.SCREEN_WIDTH
import com.module.R

fun Context.showRateAppDialog(rateNowClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dg_dialog_for_rate_us)
    val window = dialog.window
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val mPanel = dialog.findViewById<ImageView>(R.id.ivRatePanel)
    val animation = AnimationUtils.loadAnimation(this, R.anim.ad_zoom)
    mPanel.clearAnimation()
    mPanel.startAnimation(animation)
    // Tapping the animated panel acts like the rate-now button: the dialog closes first, then the
    // listener gets the tapped view.
    mPanel.setOnClickListener { v ->
        dialog.dismiss()
        rateNowClickListener.onClick(v)
    }

    val mAppName = dialog.findViewById<TextView>(R.id.tvAppName)
    val anim = AnimationUtils.loadAnimation(this, R.anim.zoom_in)
    // The duration is set to 1000 ms after loading, replacing the one from the zoom_in resource.
    anim.duration = 1000
    mAppName.clearAnimation()
    mAppName.startAnimation(anim)

    val mNoThanx = dialog.findViewById<TextView>(R.id.tvNoThanx)
    val mReateNow = dialog.findViewById<TextView>(R.id.tvRateNow)
    mNoThanx.setOnClickListener {
        dialog.dismiss()
    }
    mReateNow.setOnClickListener { v ->
        dialog.dismiss()
        rateNowClickListener.onClick(v)
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

fun Context.showDialogBuyAdFree(onClickListener: View.OnClickListener) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dg_dialog_buy_adfree)
    val layoutParams = WindowManager.LayoutParams()
    dialog.window?.let {
        layoutParams.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // This replaces the MATCH_PARENT width set two lines above. Integer division leaves nine
        // tenths of the width, so 1080 becomes 1080 - 108 = 972.
        layoutParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        it.attributes = layoutParams
    }

    val cancelView = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val okView = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    // Unlike the rate dialog, here the listener runs before the dialog is dismissed.
    okView.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    cancelView.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}
