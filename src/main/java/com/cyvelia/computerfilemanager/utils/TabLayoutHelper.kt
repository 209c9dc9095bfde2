/*
 * Turns every tab view of a TabLayout on or off by walking the children of its first child.
 */
package com.cyvelia.computerfilemanager.utils

import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout

object TabLayoutHelper {
    /**
     * Enables or disables taps on every tab of tabLayout. A null layout is ignored.
     */
    fun setTabsEnabled(tabLayout: TabLayout?, enabled: Boolean) {
        // The first child is taken as the strip of tab views. If it is missing or is not a
        // ViewGroup, the call returns and nothing changes.
        val tabStrip = tabLayout?.getChildAt(0) as? ViewGroup ?: return
        for (i in 0 until tabStrip.childCount) {
            tabStrip.getChildAt(i).isEnabled = enabled
            tabStrip.getChildAt(i).isClickable = enabled
        }
    }
}
