/*
 * Playback callbacks with empty defaults, so an implementer overrides only the ones it needs.
 */
package app.common.base.listener

interface PlayListener {
    fun onPrepared() {}
    fun onStart() {}
    fun onStop() {}
    fun onCompletion() {}
    fun onError(errorMsg: String) {}
}
