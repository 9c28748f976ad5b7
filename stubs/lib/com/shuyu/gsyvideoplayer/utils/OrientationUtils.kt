// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.utils

import android.app.Activity
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer

class OrientationUtils(activity: Activity, player: GSYBaseVideoPlayer) {

    fun setEnable(enable: Boolean) {
    }

    fun backToProtVideo(): Int = 0

    fun resolveByClick() {
    }

    fun releaseListener() {
    }
}
