/*
 * One-button message dialog. setMessage fills the text and the button label.
 */
package app.common.base.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.meltabex.station01.R

class TipDialog(context: Context) : Dialog(context) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_tip)
        // The button keeps this dismiss action after setMessage renames it.
        findViewById<View>(R.id.tvConfirm).setOnClickListener { dismiss() }
    }

    fun setMessage(msg: String, buttonText: String): TipDialog {
        findViewById<TextView>(R.id.tvMessage).text = msg
        findViewById<TextView>(R.id.tvConfirm).text = buttonText
        return this
    }
}
