package com.meltabex.station01.util.emoji

import android.graphics.drawable.BitmapDrawable

object EmojiCache {

    val stakeDraw: MutableMap<String, BitmapDrawable> = HashMap()
}
