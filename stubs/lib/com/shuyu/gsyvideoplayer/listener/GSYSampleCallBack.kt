// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.listener

open class GSYSampleCallBack : VideoAllCallBack {
    override fun onPrepared(url: String?, vararg objects: Any?) {
    }

    override fun onPlayError(url: String?, vararg objects: Any?) {
    }

    override fun onQuitFullscreen(url: String?, vararg objects: Any?) {
    }
}
