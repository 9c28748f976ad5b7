/*
 * Request result callbacks. By default, an exception goes to onFailure with its message.
 */
package app.shared.common.net

interface HttpCallback {

    fun onSuccess(result: Any?)

    fun onFailure(result: Any?)

    fun onException(e: Exception) = onFailure(e.message)
}
