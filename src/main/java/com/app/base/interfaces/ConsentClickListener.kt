/*
 * Implemented inside FileManagerActivity, where both consent choices set the same flag and then
 * complete the callback.
 */
package com.app.base.interfaces

import com.common.module.model.Consent

/**
 * The choices of the user-consent dialog.
 */
interface ConsentClickListener {
    fun onAccept(callback: ActivityCallback)
    fun onNonPersonalize(callback: ActivityCallback)
    fun onInApp()
    fun onLearnMore(consent: Consent)
    fun onDismiss()
}
