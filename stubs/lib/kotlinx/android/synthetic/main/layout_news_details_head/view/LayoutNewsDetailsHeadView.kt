// Stand-in for kotlin-android-extensions' synthetic view accessors (kotlinx.android.synthetic), which
// kotlin-maven-plugin cannot load: hand-written, one property per view id.

package kotlinx.android.synthetic.main.layout_news_details_head.view

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.meltabex.station01.R

/**
 * Throws when the id is absent, unlike the plugin's accessors, which give null.
 */
val View.lwv_webview: WebView
    get() = findViewById(R.id.lwv_webview)

val View.clLike: View
    get() = findViewById(R.id.clLike)

val View.tvHeadLikeCount: TextView
    get() = findViewById(R.id.tvHeadLikeCount)

val View.tvTitle: TextView
    get() = findViewById(R.id.tvTitle)

val View.tvTime: TextView
    get() = findViewById(R.id.tvTime)

val View.tvNickname: TextView
    get() = findViewById(R.id.tvNickname)

val View.ivAvatar: ImageView
    get() = findViewById(R.id.ivAvatar)

val View.clRecommend: View
    get() = findViewById(R.id.clRecommend)
