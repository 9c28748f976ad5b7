/*
 * Shows a privacy consent dialog. Agreeing stores privacy_status as true through SpHelper. Either
 * button then dismisses and passes the clicked view to one callback, which can tell the choice by
 * the view's id.
 */
package app.attrs.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import com.meltabex.station01.R
import com.meltabex.station01.util.SpHelper

class AgreeDialog(context: Context) : Dialog(context) {

    private var onButtonClick: ((View) -> Unit)? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_agree)
        // Back presses and outside touches are ignored, so only the two buttons close the dialog.
        setCancelable(false)
        findViewById<View>(R.id.tvAgree).setOnClickListener {
            SpHelper.putBoolean(context, "privacy_status", true)
            dismiss()
            onButtonClick?.invoke(it)
        }
        findViewById<View>(R.id.tvDenial).setOnClickListener {
            dismiss()
            onButtonClick?.invoke(it)
        }
    }

    fun setOnButtonClickListener(l: (View) -> Unit): AgreeDialog {
        onButtonClick = l
        return this
    }
}
