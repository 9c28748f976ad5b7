/*
 * Builds the emoji picker as rows of COLUMNS image cells taken from EMOJIS. It also holds the
 * shared helpers that turn "[name]" tags in text into images. initEmojis must be called to fill
 * the panel, and each cell passes its tag and asset path to the listener from setOnEmojiListener.
 * emojiDrawable decodes each asset once into EmojiCache. applyEmojiSpans finds tags in text and
 * spans them with copies of those cached bitmaps.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.text.Spannable
import android.text.Spanned
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.meltabex.station01.listener.EmojiSelectListener
import com.meltabex.station01.util.emoji.EmojiCache
import com.meltabex.station01.util.emoji.EmojiSpan

/**
 * The emoji panel of the room chat: a grid of the emoji assets; a tap hands "[name]" and the asset
 * path to the listener.
 */
class EmojiLayout @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {
    private var listener: EmojiSelectListener? = null

    init {
        orientation = VERTICAL
    }

    fun initEmojis() {
        // Clearing first lets initEmojis run again without duplicating rows.
        removeAllViews()
        // Sizes in px from dp. At density 2 the icon area is 80 px and the padding 16 px, so each
        // cell is 112 px tall.
        val size = (40 * resources.displayMetrics.density).toInt()
        val pad = (8 * resources.displayMetrics.density).toInt()
        EMOJIS.entries.chunked(COLUMNS).forEach { rowEmojis ->
            val row = LinearLayout(context)
            rowEmojis.forEach { (text, uri) ->
                val iv = ImageView(context)
                iv.setPadding(pad, pad, pad, pad)
                iv.setImageDrawable(emojiDrawable(context, uri))
                iv.setOnClickListener { listener?.onEmojiSelected(text, uri) }
                row.addView(iv, LayoutParams(0, size + pad * 2, 1f))
            }
            // Pads a short last row with blank weighted cells so its icons keep full-row widths.
            // The 8 emoji give a row of 6 and a row of 2 plus 4 blanks.
            repeat(COLUMNS - rowEmojis.size) { row.addView(View(context), LayoutParams(0, 1, 1f)) }
            row.gravity = Gravity.CENTER_VERTICAL
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setOnEmojiListener(l: EmojiSelectListener) {
        listener = l
    }

    internal companion object {
        private const val COLUMNS = 6

        /** Emoji text ↔ asset path; the panel, EmojiTextView and EmojiSplitTextView share it. */
        val EMOJIS = linkedMapOf(
            "[微笑]" to "emoji/e01.png",
            "[大笑]" to "emoji/e02.png",
            "[流泪]" to "emoji/e03.png",
            "[生气]" to "emoji/e04.png",
            "[点赞]" to "emoji/e05.png",
            "[鼓掌]" to "emoji/e06.png",
            "[加油]" to "emoji/e07.png",
            "[再见]" to "emoji/e08.png"
        )

        /**
         * Matches a bracketed run with no brackets inside, such as "[微笑]". In "[[a]" it matches
         * only "[a]".
         */
        private val TAG = Regex("\\[[^\\[\\]]+]")

        /** Loaded once per asset path and kept in EmojiCache, the same cache ChatRoomFrag uses. */
        fun emojiDrawable(context: Context, uri: String): BitmapDrawable? {
            EmojiCache.drawables[uri]?.let { return it }
            return try {
                // A failed open or decode returns null without caching, so the next call tries the
                // asset again.
                val bitmap = context.assets.open(uri).use { BitmapFactory.decodeStream(it) } ?: return null
                BitmapDrawable(context.resources, bitmap).also { EmojiCache.drawables[uri] = it }
            } catch (e: Exception) {
                null
            }
        }

        /** Draws every known "[name]" in `text` as its emoji, `size` px square. */
        fun applyEmojiSpans(context: Context, text: Spannable, size: Int) {
            TAG.findAll(text).forEach { match ->
                val uri = EMOJIS[match.value] ?: return@forEach
                val cached = emojiDrawable(context, uri) ?: return@forEach
                // A new BitmapDrawable over the cached bitmap keeps setBounds below from resizing
                // the cached drawable that the panel shows.
                val drawable = BitmapDrawable(context.resources, cached.bitmap)
                drawable.setBounds(0, 0, size, size)
                // Tags not in EMOJIS stay plain text. range.last is inclusive, hence the +1 for
                // the exclusive span end.
                text.setSpan(EmojiSpan(drawable), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
