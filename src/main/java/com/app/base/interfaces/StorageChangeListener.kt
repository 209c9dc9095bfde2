/*
 * Reports a change of storage selection through a single Int argument.
 */
package com.app.base.interfaces

/**
 * A fun interface, so callers can build one from a lambda. position is the storage row picked.
 */
fun interface StorageChangeListener {
    fun onStorageChanged(position: Int)
}
