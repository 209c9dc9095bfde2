/*
 * Runs after moveFilesToDestination: clears isCut, removes the selected tab's entry from the
 * adapter's map list, hides the loader and empties copyList; unlike the delete refresh it keeps
 * selection and search.
 */
package com.cyvelia.computerfilemanager.activities

import android.view.View
import android.widget.RelativeLayout
import app.ViewIds
import com.cyvelia.computerfilemanager.utils.dialogs.AppConfig

internal suspend fun refreshListAfterRename(
    activity: ComputerStyleActivity,
) {
    activity.isCut = false
    activity.gridAdapter?.getMapList()?.remove(AppConfig.selectedTab)
    activity.findViewById<RelativeLayout>(ViewIds.rlLoader)?.visibility = View.GONE
    activity.copyList.clear()
    activity.gridAdapter?.notifyDataSetChanged()
    activity.setFunctionViewVisible(false)
}
