package com.cyvelia.computerfilemanager.activities

import android.view.View
import android.widget.RelativeLayout
import app.common.core.ViewIds

/**
 * Resets selection and loader after a paste, and clears search before the adapter redraws.
 */
internal suspend fun refreshListAfterPaste(
    activity: ComputerStyleActivity,
) {
    activity.resetSelection()
    activity.setLoading(false)
    activity.findViewById<RelativeLayout>(ViewIds.rlLoader)?.visibility = View.GONE
    activity.selectedFiles.clear()
    activity.setSearchMode(false)
    activity.searchQuery = ""
    activity.adapter?.notifyDataSetChanged()
    activity.setBusy(false)
}
