/*
 * Shows nothing: it starts MainActivity with comeFromDemo set and finishes at once.
 */
package com.cyvelia.computerfilemanager.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyvelia.computerfilemanager.activities.main.MainActivity

/**
 * Opened by MainActivity when "isStatusChanged" is set. It goes back to MainActivity with
 * "comeFromDemo", which stops MainActivity from sending the user here again.
 */
class DemoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("comeFromDemo", true)
        startActivity(intent)
        // Because finish follows startActivity, Back from MainActivity does not return to this
        // screen.
        finish()
    }
}
