/*
 * An ImageSpan subtype, so emoji spans set by EmojiLayout.applyEmojiSpans can be told apart from
 * other image spans.
 */
package com.meltabex.station01.util.emoji

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class EmojiSpan(d: Drawable) : ImageSpan(d)
