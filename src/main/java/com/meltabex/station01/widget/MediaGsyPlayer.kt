/*
 * Customises the GSY standard video player with its own layout and a cover image that shows before
 * playback and again after playback completes. It also sets its own play and pause images on the
 * start button. The mobile-network confirmation hooks are overridden to return false or do
 * nothing, and network state is released on detach.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.meltabex.station01.R

import app.attrs.ViewIds

import com.bumptech.glide.Glide

class MediaGsyPlayer : StandardGSYVideoPlayer{

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun getLayoutId(): Int {
        return R.layout.media_gsy_player
    }

    /**
     * Returning false here, together with the empty showWifiDialog, keeps the player from asking
     * before it plays over a mobile network.
     */
    override fun isShowNetConfirm(): Boolean {
        return false
    }

    override fun showWifiDialog() {

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releases the player's network state handling each time the view leaves the window.
        releaseNetWorkState()
    }

    override fun prepareVideo() {
        super.prepareVideo()
        // Hides the cover once preparation starts; the layout must contain ivCover or the cast
        // throws.
        findCachedView(ViewIds.ivCover).let {
            (it as ImageView).visibility = GONE
        }

    }
    override fun resolveUIState(state: Int) {
        super.resolveUIState(state)
        // The cover reappears only for CURRENT_STATE_AUTO_COMPLETE. Every other state leaves it hidden once
        // prepareVideo has run.
        if (state == CURRENT_STATE_AUTO_COMPLETE){
            findCachedView(ViewIds.ivCover).let {
                (it as ImageView).visibility = VISIBLE
            }
        }
    }

    /**
     * Loads the cover through Glide from path, which can be any source Glide accepts, such as a
     * URL or a file path.
     */
    fun setCover(path :String){
        findCachedView(ViewIds.ivCover).let {
            Glide.with(context).load(path).into(it as ImageView)
        }
    }

    override fun updateStartImage() {
        // Only an ImageView start button is updated: playing shows the pause selector, and error
        // or any other state shows the play selector.
        if (mStartButton is ImageView) {
            var imageView = mStartButton as ImageView
            when (mCurrentState) {
                CURRENT_STATE_PLAYING -> imageView.setImageResource(R.drawable.video_click_pause_selector)
                CURRENT_STATE_ERROR -> imageView.setImageResource(R.drawable.video_click_play_selector)
                else -> imageView.setImageResource(R.drawable.video_click_play_selector)
            }
        }
    }


	private val viewCache = mutableMapOf<Int, View>()

	/**
	 * Caches each found view per id, while ids that are not found return null and are searched
	 * again on the next call.
	 */
	fun findCachedView(res: Int): View? {
		var cachedView = viewCache[res]
		if (cachedView==null){
			cachedView = findViewById(res)
			if (null==cachedView) return null
			viewCache[res] = cachedView
		}
		return cachedView
	}
}
