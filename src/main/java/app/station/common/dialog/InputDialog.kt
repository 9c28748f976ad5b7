/*
 * Single-field text dialog. withHint sets the hint and a length cap. Confirm hands the current
 * text to the callback before dismissing; cancel dismisses without calling it.
 */
package app.station.common.dialog

import android.app.Dialog
import android.content.Context
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import com.meltabex.station01.R

class InputDialog(context: Context) : Dialog(context) {

    private var callback: InputCallback? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_input)
        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tvConfirm).setOnClickListener {
            callback?.onInput(findViewById<EditText>(R.id.etInput).text.toString())
            dismiss()
        }
    }

    fun withHint(hint: String, maxLength: Int): InputDialog {
        val input = findViewById<EditText>(R.id.etInput)
        input.hint = hint
        // Replaces any other input filters. For example, maxLength 20 stops input after 20
        // characters.
        input.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        return this
    }

    fun setCallback(cb: InputCallback): InputDialog {
        callback = cb
        return this
    }
}
