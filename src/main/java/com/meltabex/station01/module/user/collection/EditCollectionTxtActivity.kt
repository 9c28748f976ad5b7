/*
 * Edits the text of a saved collection message passed as the Parcelable "data" extra. Save writes
 * the text into the bean, updates it in DbDao, posts MessageDeleteEvent(1, text) and closes.
 */
package com.meltabex.station01.module.user.collection

import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.station.attrs.event.MessageDeleteEvent
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import org.greenrobot.eventbus.EventBus

class EditCollectionTxtActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_edit_collection_txt

    private var bean: MsgBean? = null

    override fun initData() {
        // Null when the extra is missing; the text field then starts empty.
        bean = intent.getParcelableExtra("data")
        findViewById<EditText>(R.id.etContent).setText(bean?.content)
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvSave).setOnClickListener {
            val text = findViewById<EditText>(R.id.etContent).text.toString()
            bean?.let {
                it.content = text
                DbDao.getInstance(this)?.updateCollection(it)
            }
            // Posted even when bean is null and nothing was written, carrying the edited text.
            EventBus.getDefault().post(MessageDeleteEvent(1, text))
            finish()
        }
    }
}
