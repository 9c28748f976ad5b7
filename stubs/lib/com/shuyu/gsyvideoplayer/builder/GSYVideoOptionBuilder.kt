// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.builder

import android.view.View
import com.shuyu.gsyvideoplayer.listener.LockClickListener
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

class GSYVideoOptionBuilder {

    private var thumbImageView: View? = null
    private var url: String? = null
    private var cacheWithPlay = false
    private var videoAllCallBack: VideoAllCallBack? = null

    fun setThumbImageView(view: View) = apply { thumbImageView = view }

    /**
     * This setter, like the others here that only return this, ignores its argument, whereas
     * GSYVideoPlayer's builder stores it and applies it in build.
     */
    fun setIsTouchWiget(isTouchWiget: Boolean) = this

    fun setRotateViewAuto(rotateViewAuto: Boolean) = this

    fun setLockLand(lockLand: Boolean) = this

    fun setAutoFullWithSize(autoFullWithSize: Boolean) = this

    fun setShowFullAnimation(showFullAnimation: Boolean) = this

    fun setNeedLockFull(needLockFull: Boolean) = this

    fun setHideKey(hideKey: Boolean) = this

    fun setUrl(url: String?) = apply { this.url = url }

    fun setMapHeadData(mapHeadData: Map<String, String>?) = this

    fun setCacheWithPlay(cacheWithPlay: Boolean) = apply { this.cacheWithPlay = cacheWithPlay }

    fun setVideoAllCallBack(callBack: VideoAllCallBack?) = apply { videoAllCallBack = callBack }

    fun setLockClickListener(listener: LockClickListener?) = this

    fun build(player: StandardGSYVideoPlayer) {
        thumbImageView?.let { player.setThumbImageView(it) }
        player.setUp(url ?: "", cacheWithPlay, "")
        player.setVideoAllCallBack(videoAllCallBack)
    }
}
