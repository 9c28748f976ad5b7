// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.listener

interface VideoAllCallBack {
    fun onPrepared(url: String?, vararg objects: Any?)

    fun onPlayError(url: String?, vararg objects: Any?)

    fun onQuitFullscreen(url: String?, vararg objects: Any?)
}
