// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.video

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer

open class NormalGSYVideoPlayer : StandardGSYVideoPlayer {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun getTitleTextView(): TextView = mTitleTextView!!

    fun getBackButton(): ImageView = mBackButton!!

    fun getFullscreenButton(): ImageView = mFullscreenButton!!

    /**
     * This always gives null, and startWindowFullscreen returns this player unchanged, whereas
     * GSYVideoPlayer creates and returns a separate full-screen player.
     */
    fun getFullWindowPlayer(): GSYVideoPlayer? = null

    fun startWindowFullscreen(context: Context, actionBar: Boolean, statusBar: Boolean): GSYBaseVideoPlayer = this

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration, orientationUtils: OrientationUtils?, hideActionBar: Boolean, hideStatusBar: Boolean) {
    }
}
