/*
 * Bottom-aligned action menu. Six action entries share one callback that receives the clicked
 * view, and then the menu closes. setMenuType shows or hides the copy, edit and save entries by
 * content type.
 */
package app.station.attrs.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window
import com.meltabex.station01.R

class BottomSheetMenu(context: Context) : Dialog(context) {

    private var onItemClick: ((View) -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_bottom_menu)
        window?.setGravity(Gravity.BOTTOM)
        for (id in intArrayOf(R.id.tvCopy, R.id.tvEdit, R.id.tvForward, R.id.tvSend, R.id.tvSave, R.id.tvDelete)) {
            findViewById<View>(id).setOnClickListener {
                // The callback runs before dismiss; the view's id tells the action apart.
                onItemClick?.invoke(it)
                dismiss()
            }
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
    }

    fun setMenuType(contentType: String?): BottomSheetMenu {
        // For example, "txt" shows copy and edit but hides save, and "img" shows save only.
        // Forward, send and delete are never changed here.
        val isText = contentType == "txt"
        val isMedia = contentType == "img" || contentType == "video"
        findViewById<View>(R.id.tvCopy).visibility = if (isText) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvEdit).visibility = if (isText) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvSave).visibility = if (isMedia) View.VISIBLE else View.GONE
        return this
    }

    fun setOnItemClick(l: (View) -> Unit): BottomSheetMenu {
        onItemClick = l
        return this
    }
}
