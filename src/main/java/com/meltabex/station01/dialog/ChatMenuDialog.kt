/*
 * Title-less menu dialog whose forbidden and delete rows both call one shared callback with the
 * tapped view and then close; cancel only closes. The setters return the dialog so calls can be
 * chained before show().
 */
package com.meltabex.station01.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.meltabex.station01.R

class ChatMenuDialog(context: Context) : Dialog(context) {

    private var onItemClick: ((View) -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_chat_menu)
        for (id in intArrayOf(R.id.tvForbidden, R.id.tvDelete)) {
            findViewById<View>(id).setOnClickListener {
                // The callback gets the clicked view and can tell the two items apart by its id;
                // with no callback set, the tap only dismisses.
                onItemClick?.invoke(it)
                dismiss()
            }
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
    }

    fun setTitle(title: String?): ChatMenuDialog {
        findViewById<TextView>(R.id.tvMenuTitle).text = title
        return this
    }

    fun setOnItemClick(l: (View) -> Unit): ChatMenuDialog {
        onItemClick = l
        return this
    }
}
