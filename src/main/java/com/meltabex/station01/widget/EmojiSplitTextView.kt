/*
 * A TextView for chat lines that colors the leading sender name and shows emoji tags as images 1.2
 * times the text size.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class EmojiSplitTextView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : AppCompatTextView(ctx, attrs) {

    /**
     * `text` starts with `prefix` (the sender name), which is drawn in `prefixColor`; the line
     * wraps at `maxWidth` px.
     */
    fun setContent(maxWidth: Int, text: String, prefix: String, prefixColor: Int) {
        setMaxWidth(maxWidth)
        val spannable = SpannableString(text)
        // The color span is skipped when prefix is empty or text does not begin with it, for
        // example prefix "A:" with text "B: hi".
        if (prefix.isNotEmpty() && text.startsWith(prefix)) {
            spannable.setSpan(ForegroundColorSpan(prefixColor), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // textSize is in px, so 42 px text gives 50 px emoji squares after truncation.
        EmojiLayout.applyEmojiSpans(context, spannable, (textSize * 1.2f).toInt())
        setText(spannable)
    }
}
