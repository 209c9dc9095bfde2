/*
 * Keeps an empty view in step with the adapter. Every adapter swap, empty-view change and loading
 * change calls updateEmptyView, which shows the view only when the adapter has no rows and no load
 * is running. The observer moves with the adapter: it is unregistered from the old adapter before
 * the new one is set.
 */
package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvelia.computerfilemanager.R

/**
 * A RecyclerView that shows an empty view, with a title in its tvEmptyTitle, while the adapter
 * has no rows and no load is running.
 */
class CustomRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private var emptyTitle = ""
    private var isLoading = false

    /**
     * Only full onChanged notifications refresh the empty view; range notifications such as
     * notifyItemInserted leave it as it was.
     */
    private val emptyObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyView()
        }
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        this.adapter?.unregisterAdapterDataObserver(emptyObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(emptyObserver)
        updateEmptyView()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyView()
    }

    fun setEmptyData(isLoading: Boolean) {
        this.isLoading = isLoading
        updateEmptyView()
    }

    fun setEmptyData(title: String, isLoading: Boolean) {
        emptyTitle = title
        setEmptyData(isLoading)
    }

    /**
     * The empty views have no description or icon view, so only the title is shown.
     */
    fun setEmptyData(title: String, description: String, iconRes: Int, isLoading: Boolean) {
        setEmptyData(title, isLoading)
    }

    fun setGrid(spanCount: Int) {
        layoutManager = GridLayoutManager(context, spanCount)
    }

    private fun updateEmptyView() {
        val view = emptyView ?: return
        // A missing adapter counts as empty.
        val isEmpty = (adapter?.itemCount ?: 0) == 0
        view.visibility = if (isEmpty && !isLoading) View.VISIBLE else View.GONE
        // The title is rewritten on every update, including while the view is hidden.
        view.findViewById<TextView>(R.id.tvEmptyTitle)?.text = emptyTitle
    }
}
