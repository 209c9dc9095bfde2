/*
 * Sets up app-wide state once per process. It keeps itself as a static instance, initializes
 * AppPref and then the app-open ad manager, supplies WorkManager's configuration, and hands out
 * increasing notification ids.
 */
package com.cyvelia.computerfilemanager.application

import android.app.Application
import androidx.work.Configuration
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.utils.ads.AppOpenAdManager

class BaseApplication : Application(), Configuration.Provider {

    /**
     * Ids handed out by getNotificationId start above the fixed ids the file service uses.
     */
    private var lastNotificationId = 1000

    override fun onCreate() {
        super.onCreate()
        // Stored first, so getInstance works for everything that runs after this point.
        instance = this
        AppPref.init(this)
        AppOpenAdManager.getInstance(this)
    }

    /**
     * A default Configuration, which WorkManager reads from this provider when it initializes.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * A new id on every call, so notifications do not replace each other.
     */
    @Synchronized
    fun getNotificationId(): Int = ++lastNotificationId

    companion object {
        /**
         * lateinit: calling getInstance before onCreate throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: BaseApplication

        fun getInstance(): BaseApplication = instance
    }
}
