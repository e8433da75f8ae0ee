/*
 * Shows the page whose URL arrives in the "GameUrl" intent extra, in a WebView with JavaScript,
 * DOM storage and an app cache under the app's cache directory. The top bar's left button closes
 * the screen.
 */
package com.brinonor.android.view

import android.os.Bundle
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity_game.*

class GameActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        val gameUrl = intent.getStringExtra("GameUrl")
        topBar.setOnLeftClickCallBack {
            finish()
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        val dir = applicationContext.cacheDir
        settings.setAppCachePath(dir.absolutePath)
        settings.setAppCacheEnabled(true)

        webView.loadUrl(gameUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is released when the activity is destroyed.
        webView.destroy()
    }
}
