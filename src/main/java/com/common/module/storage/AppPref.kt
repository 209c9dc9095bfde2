/*
 * Wraps one private SharedPreferences file in a single instance for the whole process, which init
 * creates and getInstance returns. setValue commits through apply, so the disk write is
 * asynchronous. Reads may use getValue or sharedPreferences directly.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one preference file. init must run first (BaseApplication.onCreate does it).
 */
class AppPref private constructor(context: Context) {

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_pref", Context.MODE_PRIVATE)

    /**
     * Stores String, Int or Boolean values; null removes the key.
     */
    fun setValue(key: String, value: Any?) {
        val editor = sharedPreferences.edit()
        when (value) {
            // Types other than String, Int and Boolean write nothing, although apply still runs.
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
        }
        editor.apply()
    }

    /**
     * The type of defaultValue (String or Int) picks how the value is read.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, defaultValue: T): T {
        // A Boolean default falls to the else branch and is returned without reading the file.
        return when (defaultValue) {
            is String -> sharedPreferences.getString(key, defaultValue)
            is Int -> sharedPreferences.getInt(key, defaultValue)
            else -> defaultValue
        } as T
    }

    companion object {
        private var instance: AppPref? = null

        /**
         * Each call binds a new instance to this application context.
         */
        fun init(context: Context) {
            instance = AppPref(context.applicationContext)
        }

        /**
         * Throws NullPointerException if init has not run.
         */
        fun getInstance(): AppPref = instance!!
    }
}
