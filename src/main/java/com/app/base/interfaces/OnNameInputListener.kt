/*
 * Receives the name the user typed, which is never null.
 */
package com.app.base.interfaces

interface OnNameInputListener {
    fun onNameInput(name: String)
}
