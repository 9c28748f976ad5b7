// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): not served by the registries here. Keeps player state only, decodes nothing.
// Parts are found by android:tag ("surface_container", "start", "title", "back", "fullscreen") in the layout of
// getLayoutId(), or built in code when getLayoutId() is 0.
package com.shuyu.gsyvideoplayer.video

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer

open class StandardGSYVideoPlayer : GSYVideoPlayer {

    protected var mTextureViewContainer: FrameLayout? = null

    protected var mTitleTextView: TextView? = null

    protected var mBackButton: ImageView? = null

    protected var mFullscreenButton: ImageView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    init {
        val layoutId = getLayoutId()
        if (layoutId != 0) View.inflate(context, layoutId, this) else buildParts()
        mTextureViewContainer = findViewWithTag("surface_container")
        mStartButton = findViewWithTag("start")
        mTitleTextView = findViewWithTag("title")
        mBackButton = findViewWithTag("back")
        mFullscreenButton = findViewWithTag("fullscreen")
        mStartButton?.setOnClickListener {
            when (mCurrentState) {
                CURRENT_STATE_PLAYING -> onVideoPause()
                CURRENT_STATE_PAUSE -> onVideoResume()
                else -> startPlayLogic()
            }
        }
    }

    private fun buildParts() {
        setBackgroundColor(Color.BLACK)
        addView(FrameLayout(context).apply { tag = "surface_container" }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(ImageView(context).apply {
            tag = "start"
            setImageResource(android.R.drawable.ic_media_play)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(ImageView(context).apply {
            tag = "back"
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(TextView(context).apply {
            tag = "title"
            setTextColor(Color.WHITE)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        addView(ImageView(context).apply {
            tag = "fullscreen"
            setImageResource(android.R.drawable.ic_menu_zoom)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
    }

    /**
     * Returning 0 makes init build the parts in code, whereas GSYVideoPlayer's
     * StandardGSYVideoPlayer returns its own standard layout resource.
     */
    open fun getLayoutId(): Int = 0

    /**
     * This is always false here, whereas GSYVideoPlayer checks for a non-Wi-Fi network before
     * playback.
     */
    open fun isShowNetConfirm(): Boolean = false

    open fun showWifiDialog() {
    }

    protected open fun prepareVideo() {
        mCurrentState = CURRENT_STATE_PREPAREING
    }

    fun releaseNetWorkState() {
    }

    fun setUp(url: String, cacheWithPlay: Boolean, title: String): Boolean {
        mUrl = url
        mTitleTextView?.text = title
        return true
    }

    /**
     * This goes straight to playing and calls onPrepared at once, with nothing loaded, whereas in
     * GSYVideoPlayer the state change and onPrepared follow real media preparation.
     */
    fun startPlayLogic() {
        prepareVideo()
        setStateAndUi(CURRENT_STATE_PLAYING)
        mVideoAllCallBack?.onPrepared(mUrl)
    }

    internal fun setThumbImageView(view: View) {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        (mTextureViewContainer ?: this).addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
