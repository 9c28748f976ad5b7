// Stand-in for kotlin-android-extensions' synthetic view accessors (kotlinx.android.synthetic), which
// kotlin-maven-plugin cannot load: hand-written, one property per view id.

package kotlinx.android.synthetic.main.activity_group_all_user

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R

/**
 * Each read calls findViewById again, whereas the plugin's accessors for an Activity cache views
 * they have found.
 */
val Activity.tvTitle: View
    get() = findViewById(R.id.tvTitle)

val Activity.rlContent: View
    get() = findViewById(R.id.rlContent)

val Activity.rlBack: View
    get() = findViewById(R.id.rlBack)

val Activity.transLayout: TransLayout
    get() = findViewById(R.id.transLayout)

val Activity.etContent: EditText
    get() = findViewById(R.id.etContent)

val Activity.ivClear: View
    get() = findViewById(R.id.ivClear)

val Activity.tvSearchEmpty: TextView
    get() = findViewById(R.id.tvSearchEmpty)
