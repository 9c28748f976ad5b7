// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer

import android.content.Context

object GSYVideoManager {

    @JvmStatic
    fun backFromWindowFull(context: Context): Boolean = false

    @JvmStatic
    fun releaseAllVideos() {
    }
}
