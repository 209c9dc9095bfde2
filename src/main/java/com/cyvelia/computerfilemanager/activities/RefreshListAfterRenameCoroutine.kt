package com.cyvelia.computerfilemanager.activities

import android.view.View
import android.widget.RelativeLayout
import app.common.core.ViewIds

/**
 * Resets selection and loader after a move; search mode and query stay as they were.
 */
internal suspend fun refreshListAfterRename(
    activity: ComputerStyleActivity,
) {
    activity.resetSelection()
    activity.setLoading(false)
    activity.findViewById<RelativeLayout>(ViewIds.rlLoader)?.visibility = View.GONE
    activity.selectedFiles.clear()
    activity.adapter?.notifyDataSetChanged()
    activity.setBusy(false)
}
