/*
 * Builds its screen in code, with no layout file: one padded TextView inside a ScrollView shows a
 * fixed text naming each library with its licence.
 */
package com.cyvelia.computerfilemanager.activities

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Licences and credits of the libraries the app is built with.
 */
class LicenseDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 16 dp converted to pixels and truncated, e.g. at density 2.75 this gives 44 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val textView = TextView(this)
        textView.setPadding(padding, padding, padding, padding)
        textView.text = LICENSES
        // The ScrollView lets the text scroll once it is taller than the screen.
        val scrollView = ScrollView(this)
        scrollView.addView(textView)
        setContentView(scrollView)
    }

    companion object {
        private const val LICENSES = "AndroidX libraries - Apache License 2.0\n\n" +
                "Material Components for Android - Apache License 2.0\n\n" +
                "Kotlin and kotlinx.coroutines - Apache License 2.0\n\n" +
                "Glide - BSD, part MIT and Apache License 2.0\n\n" +
                "PowerSpinner - Apache License 2.0"
    }
}
