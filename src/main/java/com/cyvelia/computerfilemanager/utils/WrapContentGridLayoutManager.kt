/*
 * Grid layout manager that turns off predictive item animations and catches any exception from a
 * child layout pass, so a failing pass is dropped instead of crashing.
 */
package com.cyvelia.computerfilemanager.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapContentGridLayoutManager(context: Context?, spanCount: Int, orientation: Int) :
        GridLayoutManager(context, spanCount, orientation, false) {
    /**
     * Returning false means item changes get no pre-layout pass.
     */
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }


    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            // Layout errors are ignored
        }
    }
}
