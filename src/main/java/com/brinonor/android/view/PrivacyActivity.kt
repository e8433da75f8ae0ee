/*
 * Shows a web page in a WebView under a title bar. The intent's "Type" extra decides which URL
 * from PreferenceUtil.sysParam is loaded and which title is shown.
 */
package com.brinonor.android.view

import android.os.Bundle
import android.webkit.WebView
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.PreferenceUtil
import com.brinonor.android.view.widget.TopActionBar

/**
用户隐私协议页
 **/

class PrivacyActivity:BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        // A missing "Type" extra falls back to 1, the "隐私政策" branch; any other value takes the
        // "用户协议" branch with privacy_url.
        val type=intent.getIntExtra("Type",1)
        findViewById<TopActionBar>(R.id.topBar).setOnLeftClickCallBack {
            finish()
        }
        val webView = findViewById<WebView>(R.id.webView)

        val webSettings = webView.settings

        // Turns on script execution and DOM storage for the loaded page, and keeps the WebView's
        // app cache under the app's own cache directory.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        val cacheDir = applicationContext.cacheDir
        webSettings.setAppCachePath(cacheDir.absolutePath)
        webSettings.setAppCacheEnabled(true)
        val url:String?
        if (type==1){
             url= PreferenceUtil.sysParam?.yinsi_url
            findViewById<TopActionBar>(R.id.topBar).setTitle("隐私政策")
        }else{
             url= PreferenceUtil.sysParam?.privacy_url
            findViewById<TopActionBar>(R.id.topBar).setTitle("用户协议")
        }

        // If sysParam or the chosen field is null, no URL is loaded and the WebView stays blank
        // under the title.
        if (url != null) {
            findViewById<WebView>(R.id.webView).loadUrl(url)
        }



    }
}
