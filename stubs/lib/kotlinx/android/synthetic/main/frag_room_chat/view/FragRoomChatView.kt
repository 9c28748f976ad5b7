// Stand-in for kotlin-android-extensions' synthetic view accessors (kotlinx.android.synthetic), which
// kotlin-maven-plugin cannot load: hand-written, one property per view id.

package kotlinx.android.synthetic.main.frag_room_chat.view

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.meltabex.station01.R
import com.meltabex.station01.widget.EmojiLayout

/**
 * A missing id makes this getter throw, since its type is non-null, where the plugin's accessor
 * yields null.
 */
val View.etContent: EditText
    get() = findViewById(R.id.etContent)

val View.swipeRefresh: SwipeRefreshLayout
    get() = findViewById(R.id.swipeRefresh)

val View.recyclerView: RecyclerView
    get() = findViewById(R.id.recyclerView)

val View.ivAvatar: ImageView
    get() = findViewById(R.id.ivAvatar)

val View.tvNickname: TextView
    get() = findViewById(R.id.tvNickname)

val View.llAddAttention: View
    get() = findViewById(R.id.llAddAttention)

val View.ivJoinHint: View
    get() = findViewById(R.id.ivJoinHint)

val View.tvType: TextView
    get() = findViewById(R.id.tvType)

val View.tvNoMsgTip: View
    get() = findViewById(R.id.tvNoMsgTip)

val View.tvSend: View
    get() = findViewById(R.id.tvSend)

val View.emojiLayout: EmojiLayout
    get() = findViewById(R.id.emojiLayout)

val View.ivEmoji: View
    get() = findViewById(R.id.ivEmoji)
