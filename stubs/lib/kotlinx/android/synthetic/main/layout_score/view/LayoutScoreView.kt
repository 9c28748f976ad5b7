// Stand-in for kotlin-android-extensions' synthetic view accessors (kotlinx.android.synthetic), which
// kotlin-maven-plugin cannot load: hand-written, one property per view id.

package kotlinx.android.synthetic.main.layout_score.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.widget.MultipleLayout

/**
 * Throws on an absent id, where the plugin's synthetic accessor returns null instead.
 */
val View.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)

val View.ivHot: View
    get() = findViewById(R.id.ivHot)

val View.tvHot: TextView
    get() = findViewById(R.id.tvHot)

val View.swipeRefresh: SwipeRefreshLayout
    get() = findViewById(R.id.swipeRefresh)

val View.tabLayout: TabLayout
    get() = findViewById(R.id.tabLayout)

val View.emptyView: View
    get() = findViewById(R.id.emptyView)

val View.multipleLayout: MultipleLayout
    get() = findViewById(R.id.multipleLayout)
