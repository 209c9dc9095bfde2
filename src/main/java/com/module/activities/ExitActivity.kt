/*
 * Shows nothing: when created, it finishes itself and the screens below it in the task that share
 * its affinity.
 */
package com.module.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Opened by back on the home screen: it closes every screen of the app.
 */
class ExitActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAffinity()
    }
}
