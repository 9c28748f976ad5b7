/*
 * Download callbacks: progress with the url it belongs to, then finished or failed.
 */
package app.shared.common.listener

interface DownloadListener {

    fun onProgress(progress: Float, url: String)

    fun onFinished()

    fun onFailed()
}
