/*
 * A WebView whose setUrlAddress turns on JavaScript and DOM storage and sets a plain
 * WebViewClient, so navigation stays inside the view, then loads the URL.
 */
package com.meltabex.station01.widget.webView

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

class LoadWebView(context: Context?) : WebView(context) {

    @SuppressLint("SetJavaScriptEnabled")
    fun setUrlAddress(url: String) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = WebViewClient()
        loadUrl(url)
    }
}
