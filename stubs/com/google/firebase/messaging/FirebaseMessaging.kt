// Stands in for Firebase Cloud Messaging's FirebaseMessaging. There is no messaging server here, so
// no registration token is ever issued and deleting it has nothing to remove.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    /**
     * Returns nothing here, while Firebase's deleteToken returns a Task to await.
     */
    fun deleteToken() {}

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
