/*
 * Shows nothing of its own and runs once per launch: it writes one flag to AppPref, passes the
 * launch extras unchanged to MainActivity, then closes.
 */
package com.cyvelia.computerfilemanager.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.common.module.storage.AppPref
import com.cyvelia.computerfilemanager.activities.main.MainActivity
import com.cyvelia.computerfilemanager.utils.dialogs.isInstalledFromTrustedStore

/**
 * The launcher screen. It records whether a trusted store installed the app, which decides if the
 * purchase and consent items show, and opens MainActivity with the extras it was started with
 * (such as launchedFromNotif).
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Written again on every launch, and always before MainActivity is started.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isInstalledFromTrustedStore())
        val mainIntent = Intent(this, MainActivity::class.java)
        // With no extras the let block is skipped and MainActivity starts with none.
        intent.extras?.let { mainIntent.putExtras(it) }
        startActivity(mainIntent)
        // finish takes the splash off the back stack, so back from MainActivity does not return to
        // it.
        finish()
    }
}
