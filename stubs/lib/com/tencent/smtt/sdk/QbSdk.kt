// Stand-in for Tencent X5 (com.tencent.smtt.sdk.QbSdk, browser engine): the system WebView is used instead.
package com.tencent.smtt.sdk

import android.content.Context

object QbSdk {

    fun setDownloadWithoutWifi(enable: Boolean) {
    }

    fun initX5Environment(context: Context, callback: PreInitCallback) {
        callback.onCoreInitFinished()
        callback.onViewInitFinished(false)
    }

    fun setTbsListener(listener: TbsListener) {
    }

    interface PreInitCallback {
        fun onViewInitFinished(isX5: Boolean)

        fun onCoreInitFinished()
    }
}
