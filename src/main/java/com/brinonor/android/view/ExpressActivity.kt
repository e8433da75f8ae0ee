/*
 * Opens the page passed in the "ExpressUrl" extra in a WebView with JavaScript, DOM storage and an
 * app cache in the app's cache directory enabled, and destroys the WebView with the activity.
 */
package com.brinonor.android.view

import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity_express.*

class ExpressActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_express)

        val url = intent.getStringExtra("ExpressUrl")

        topBar.setOnLeftClickCallBack {
            finish()
        }

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        webSettings.setAppCacheEnabled(true)
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the WebView frees its page and resources together with the activity.
        webView.destroy()
    }
}
