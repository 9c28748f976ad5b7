// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
package com.shuyu.gsyvideoplayer.video.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack

abstract class GSYVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    protected var mCurrentState: Int = CURRENT_STATE_NORMAL

    protected var mStartButton: View? = null

    protected var mUrl: String? = null

    protected var mVideoAllCallBack: VideoAllCallBack? = null

    internal fun setVideoAllCallBack(callBack: VideoAllCallBack?) {
        mVideoAllCallBack = callBack
    }

    protected open fun resolveUIState(state: Int) {
    }

    protected open fun updateStartImage() {
    }

    protected fun setStateAndUi(state: Int) {
        mCurrentState = state
        resolveUIState(state)
        updateStartImage()
    }

    /**
     * Only flips playing to pause and runs the UI hooks, while the library's version also pauses
     * the playing media.
     */
    open fun onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) setStateAndUi(CURRENT_STATE_PAUSE)
    }

    open fun onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) setStateAndUi(CURRENT_STATE_PLAYING)
    }

    open fun release() {
        setStateAndUi(CURRENT_STATE_NORMAL)
    }

    companion object {
        const val CURRENT_STATE_NORMAL = 0
        const val CURRENT_STATE_PREPAREING = 1
        const val CURRENT_STATE_PLAYING = 2
        const val CURRENT_STATE_PAUSE = 5
        const val CURRENT_STATE_AUTO_COMPLETE = 6
        const val CURRENT_STATE_ERROR = 7
    }
}
