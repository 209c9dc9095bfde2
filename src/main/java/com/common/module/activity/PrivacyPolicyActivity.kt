/*
 * Builds a WebView in code as the whole content view, with no layout file, and loads the url that
 * onLearnMore passes in.
 */
package com.common.module.activity

import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the privacy-policy page given by the "url" extra. Without a url the page stays blank.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        val url = intent.getStringExtra("url")
        if (!TextUtils.isEmpty(url)) {
            // The !! holds because TextUtils.isEmpty is false only for a string that is neither
            // null nor empty.
            webView.loadUrl(url!!)
        }
    }
}
