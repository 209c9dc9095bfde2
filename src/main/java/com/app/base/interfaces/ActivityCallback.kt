/*
 * FileManagerActivity calls onComplete once consent or purchase handling is done.
 */
package com.app.base.interfaces

/**
 * Told when an activity's consent and ads setup has finished.
 */
interface ActivityCallback {
    fun onComplete()
}
