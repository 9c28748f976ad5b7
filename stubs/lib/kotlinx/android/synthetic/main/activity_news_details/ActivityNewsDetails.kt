// Stand-in for kotlin-android-extensions' synthetic view accessors (kotlinx.android.synthetic), which
// kotlin-maven-plugin cannot load: hand-written, one property per view id.

package kotlinx.android.synthetic.main.activity_news_details

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.widget.MultipleLayout

/**
 * Every access calls findViewById anew; the plugin's Activity accessors keep found views in a
 * per-Activity cache.
 */
val Activity.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)

val Activity.rlBack: View
    get() = findViewById(R.id.rlBack)

val Activity.llComment: View
    get() = findViewById(R.id.llComment)

val Activity.llLike: View
    get() = findViewById(R.id.llLike)

val Activity.multipleLayout: MultipleLayout
    get() = findViewById(R.id.multipleLayout)

val Activity.tvLikeCount: TextView
    get() = findViewById(R.id.tvLikeCount)

val Activity.tvCommentCount: TextView
    get() = findViewById(R.id.tvCommentCount)
