/*
 * A TextView whose setEmojiText shows emoji tags as images 1.2 times the text size; null text
 * shows as empty.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class EmojiTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs) {

    fun setEmojiText(text: String?) {
        val spannable = SpannableString(text.orEmpty())
        EmojiLayout.applyEmojiSpans(context, spannable, (textSize * 1.2f).toInt())
        setText(spannable)
    }
}
