/*
 * Callbacks a media adapter sends when a row is tapped, selected or opened, plus two calls without
 * arguments for empty-state and data refresh.
 */
package app.listener

/**
 * Row events of the media adapters. position indexes the adapter's current list and path is the
 * item's file path.
 */
interface ItemSelectionListener {
    fun onItemClick(position: Int, path: String?)
    fun onItemSelected(position: Int, path: String?)
    fun onItemOpen(position: Int, path: String?)
    fun updateEmptyMessage()
    fun onDataRefresh()
}
