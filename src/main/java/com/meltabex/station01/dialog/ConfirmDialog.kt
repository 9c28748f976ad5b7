/*
 * Title-less confirm dialog: confirm runs the stored callback and then dismisses, while cancel
 * dismisses without it. setMessage and setOnConfirm return the dialog, so calls can be chained.
 */
package com.meltabex.station01.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.meltabex.station01.R

class ConfirmDialog(context: Context) : Dialog(context) {

    private var onConfirm: ((View) -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm)
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tvConfirm).setOnClickListener {
            onConfirm?.invoke(it)
            dismiss()
        }
    }

    fun setMessage(msg: CharSequence?, confirmText: String? = null): ConfirmDialog {
        findViewById<TextView>(R.id.tvMessage).text = msg
        // A null confirmText keeps the label from the layout.
        if (confirmText != null) findViewById<TextView>(R.id.tvConfirm).text = confirmText
        return this
    }

    fun setOnConfirm(l: (View) -> Unit): ConfirmDialog {
        onConfirm = l
        return this
    }
}
