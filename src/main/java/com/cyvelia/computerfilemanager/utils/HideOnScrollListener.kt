/*
 * Calls onHide once downward scrolling passes two pixels while controls show, and onShow once
 * upward scrolling does while they are hidden.
 */
package com.cyvelia.computerfilemanager.utils

import androidx.recyclerview.widget.RecyclerView

abstract class HideOnScrollListener : RecyclerView.OnScrollListener() {

	override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
		super.onScrolled(recyclerView, dx, dy)
		if (scrolledDistance > 2 && controlsVisible) {
			onHide()
			controlsVisible = false
			scrolledDistance = 0
		} else if (scrolledDistance < -2 && !controlsVisible) {
			onShow()
			controlsVisible = true
			scrolledDistance = 0
		}
        // Only motion toward the pending toggle accumulates, and the check above acts on it at the
        // next event.
        if ( controlsVisible && dy > 0 || ((!controlsVisible) && dy < 0)) {
			scrolledDistance += dy;
		}
	}

	abstract fun onHide()

	abstract fun onShow()

	private var scrolledDistance = 0
	private var controlsVisible = true

}
