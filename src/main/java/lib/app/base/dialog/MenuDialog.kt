package lib.app.base.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import com.meltabex.station01.R

class MenuDialog(context: Context) : Dialog(context) {

    private var onMenuClick: ((View) -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_member_menu)
        for (id in MEMBER_ITEMS) {
            findViewById<View>(id).setOnClickListener {
                onMenuClick?.invoke(it)
                dismiss()
            }
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
    }

    fun configure(type: Int): MenuDialog {
        window?.setGravity(if (type == 0) Gravity.BOTTOM else Gravity.CENTER)
        return this
    }

    /**
     * role is the viewer's group role: 1 (owner) may also set and remove admins. The caller does not
     * know whether the member is muted, so unmuting is always offered; muted = true drops the mute item.
     */
    fun setMemberMenu(show: Boolean, role: Int, muted: Boolean): MenuDialog {
        visible(R.id.tvSetAdmin, show && role == 1)
        visible(R.id.tvDeleteAdmin, show && role == 1)
        visible(R.id.tvForbidden, show && !muted)
        visible(R.id.tvCancelForbidden, show)
        visible(R.id.tvPutUser, show)
        return this
    }

    fun setOnMenuClickListener(l: (View) -> Unit): MenuDialog {
        onMenuClick = l
        return this
    }

    private fun visible(id: Int, show: Boolean) {
        findViewById<View>(id).visibility = if (show) View.VISIBLE else View.GONE
    }

    private companion object {
        val MEMBER_ITEMS = intArrayOf(R.id.tvSetAdmin, R.id.tvDeleteAdmin, R.id.tvForbidden, R.id.tvCancelForbidden, R.id.tvPutUser)
    }
}
