// Stand-in for kotlin-android-extensions' synthetic view accessors (kotlinx.android.synthetic), which
// kotlin-maven-plugin cannot load: hand-written, one property per view id.

package kotlinx.android.synthetic.main.frag_live

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.colorful.library.widget.TransLayout
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R

/**
 * requireView() throws IllegalStateException when the fragment has no view, whereas the plugin's
 * Fragment accessors yield null then; these also skip the plugin's view cache.
 */
val Fragment.viewPager: ViewPager
    get() = requireView().findViewById(R.id.viewPager)

val Fragment.tvTabFirst: TextView
    get() = requireView().findViewById(R.id.tvTabFirst)

val Fragment.tvTabSecond: TextView
    get() = requireView().findViewById(R.id.tvTabSecond)

val Fragment.tvTabThird: TextView
    get() = requireView().findViewById(R.id.tvTabThird)

val Fragment.tvTabFourth: TextView
    get() = requireView().findViewById(R.id.tvTabFourth)

val Fragment.rlTabFourth: View
    get() = requireView().findViewById(R.id.rlTabFourth)

val Fragment.indicatorFirst: View
    get() = requireView().findViewById(R.id.indicatorFirst)

val Fragment.indicatorSecond: View
    get() = requireView().findViewById(R.id.indicatorSecond)

val Fragment.indicatorThird: View
    get() = requireView().findViewById(R.id.indicatorThird)

val Fragment.indicatorFourth: View
    get() = requireView().findViewById(R.id.indicatorFourth)

val Fragment.dateTabLayout: TabLayout
    get() = requireView().findViewById(R.id.dateTabLayout)

val Fragment.transLayout: TransLayout
    get() = requireView().findViewById(R.id.transLayout)

val Fragment.tvOtherCount: TextView
    get() = requireView().findViewById(R.id.tvOtherCount)

val Fragment.clRefresh: View
    get() = requireView().findViewById(R.id.clRefresh)
