/*
 * Resets the file grid after a delete by dropping the selection, hiding the loader, emptying
 * copyList, clearing search, redrawing and hiding the function bar; callers need the main thread.
 */
package com.cyvelia.computerfilemanager.activities

import android.view.View
import android.widget.RelativeLayout
import app.ViewIds

internal suspend fun refreshListAfterDelete(
    activity: ComputerStyleActivity,
) {
    activity.clearSelection()
    activity.findViewById<RelativeLayout>(ViewIds.rlLoader)?.visibility = View.GONE
    activity.copyList.clear()
    activity.clearSearch()
    activity.gridAdapter?.notifyDataSetChanged()
    activity.setFunctionViewVisible(false)
}
