/*
 * Full-screen image viewer: Glide loads the path extra, made into a full url by ImageUrls.fullUrl,
 * and tapping the picture closes the screen.
 */
package com.meltabex.station01.module.chat

import android.widget.ImageView
import app.attrs.helper.ImageUrls
import com.bumptech.glide.Glide
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct

class ShowPicActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_show_pic

    override fun initData() {
        Glide.with(this).load(ImageUrls.fullUrl(intent.getStringExtra("path"))).into(findViewById<ImageView>(R.id.ivPic))
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivPic).setOnClickListener { finish() }
    }
}
