// Stand-in for Tencent X5 (com.tencent.smtt.sdk.TbsListener, browser engine): the system WebView is used instead.
package com.tencent.smtt.sdk

interface TbsListener {
    fun onDownloadFinish(resultCode: Int)

    fun onInstallFinish(resultCode: Int)

    fun onDownloadProgress(progress: Int)
}
