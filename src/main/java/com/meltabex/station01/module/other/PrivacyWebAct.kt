/*
 * Fills the title view and the WebView from the Intent extras in initView, and wires back to
 * finish; the class keeps no state of its own.
 */
package com.meltabex.station01.module.other

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseEmptyActivity

/**
 * Shows an agreement page: the title and the url it is started with.
 */
class PrivacyWebAct : BaseEmptyActivity() {

    override fun getLayoutId(): Int = R.layout.activity_privacy_web

    override fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title")
        // A missing "url" extra is passed on as "".
        findViewById<WebView>(R.id.webView).loadUrl(intent.getStringExtra("url").orEmpty())
    }

    override fun initListener() {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
    }
}
