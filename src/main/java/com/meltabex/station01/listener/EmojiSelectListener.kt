/*
 * Callbacks for toggling an emoji panel and for reporting a chosen emoji's text and uri.
 */
package com.meltabex.station01.listener

interface EmojiSelectListener {
    fun onEmojiToggle(show: Boolean)

    fun onEmojiSelected(result: String, uri: String)
}
