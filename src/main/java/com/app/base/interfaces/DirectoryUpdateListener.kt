/*
 * Has a single method, called with the new folder's path, which may be null.
 */
package com.app.base.interfaces

interface DirectoryUpdateListener {
    /**
     * Gets the path of the folder that was just created.
     */
    fun onDirectoryUpdated(path: String?)
}
