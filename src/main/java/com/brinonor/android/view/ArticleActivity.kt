/*
 * Shows one article in a WebView. The article id comes from the launching intent, and the WebView
 * is configured before any content loads. The article detail is then fetched. A type 1 article has
 * its content fragment wrapped by getHtmlData and rendered inline; any other type loads its url.
 * The WebView is destroyed in onDestroy.
 */
package com.brinonor.android.view

import android.os.Build
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brinonor.android.R
import com.brinonor.android.base.BaseActivity
import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.toast
import com.brinonor.android.network.ProductService
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_article.*

class ArticleActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)
        // -1 is the fallback when the extra is missing; the check further down then skips the
        // request, leaving only the top bar with no title.
        val id = intent.getIntExtra("ArticleId", -1)
        topBar.setOnLeftClickCallBack { finish() }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets this WebView load every clicked link itself instead of
                // handing it to another app.
                return false
            }
        }
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false
        webView.settings.setSupportZoom(false)//不支持缩放(有些网页会强制缩放)
        webView.settings.javaScriptEnabled = true//支持js
        webView.settings.useWideViewPort = true//将图片调整到适合webview的大小
        webView.settings.loadWithOverviewMode = true// 缩放至屏幕的大小
        webView.settings.defaultTextEncodingName = "utf-8"//设置编码格式
        //适应手机字体
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Text autosizing is only chosen from API 19 (KITKAT) on; older devices fall back to
            // the normal layout algorithm.
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        } else {
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        }

        if (id != -1) {
            ProductService.get
                .getArticleDetail(id)
                .bindThreadAndLifeCycle(this)
                .subscribe(Consumer {
                    // On success the title and content come from data; a null data does nothing,
                    // and a failed response only shows the server's errMsg.
                    if (it.isSuccess) {
                        it.data?.let {
                            topBar.setTitle(it.name)
                            if (it.type == 1) {
                                // The fragment is wrapped into a full document first so the
                                // viewport meta and image style apply; the base URL and history
                                // URL are left null.
                                webView.loadDataWithBaseURL(null, getHtmlData(it.content), "text/html", "utf-8", null)

                            } else {
                                webView.loadUrl(it.url)
                            }
                        }
                    } else {
                        toast(it.errMsg)
                    }
                }, Consumer {
                    // Request errors are only logged, so the user sees an empty page with no
                    // message.
                    it.printStackTrace()
                })
        }
    }

    // Builds a complete HTML page around the body: the viewport meta pins the width to the device
    // width and disables user zoom, and the style caps images at 100% width so wide images shrink
    // instead of overflowing.
    private fun getHtmlData(bodyHTML: String?): String {
        val head =
            "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> <style>img{max-width: 100%; width:auto; height:auto;}</style></head><body>"
        val end = "</body></html>"
        return head + bodyHTML + end
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the WebView once the activity is torn down.
        webView.destroy()
    }
}
