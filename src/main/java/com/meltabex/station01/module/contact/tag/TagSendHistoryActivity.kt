/*
 * Shows the history of messages sent to tags in a MultipleLayout that switches between loading,
 * content, empty and error states. initData shows loading, fetches "tag/send_history" and picks
 * the final state from the result.
 */
package com.meltabex.station01.module.contact.tag

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import app.shared.common.net.HttpCallback
import app.shared.common.util.TimeFormat
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.TagSendHistoryData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout

class TagSendHistoryActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_tag_send_history

    /**
     * Filled only on a 200 response; the empty-or-content choice reads its size.
     */
    private val list = arrayListOf<TagSendHistoryData.Item>()
    private lateinit var adapter: BaseCommentAdapter<TagSendHistoryData.Item>

    override fun initData() {
        adapter = object : BaseCommentAdapter<TagSendHistoryData.Item>(this, R.layout.item_send_history, list) {
            override fun convert(holder: ViewHolder, item: TagSendHistoryData.Item?) {
                holder.getTextView(R.id.tvTagName).text = item?.title
                // A null timestamp is formatted as 0.
                holder.getTextView(R.id.tvTime).text = TimeFormat.format(item?.timestamp ?: 0)
                holder.getTextView(R.id.tvContent).text = item?.content
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        val multipleLayout = findViewById<MultipleLayout>(R.id.multipleLayout)
        multipleLayout.showLoading()
        OkClientHelper.get2(this, "tag/send_history", TagSendHistoryData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as TagSendHistoryData
                // A non-200 code keeps the list as it was and shows no message; on the first load
                // that leads to the empty state.
                if (res.code == 200) {
                    list.clear()
                    list.addAll(res.data)
                    adapter.notifyDataSetChanged()
                }
                // The choice is made after any refill; for example, code 200 with zero items shows
                // empty.
                if (list.isEmpty()) multipleLayout.showEmpty() else multipleLayout.showContent()
            }

            override fun onFailure(result: Any?) {
                // A failed request shows the error state and leaves the list untouched.
                multipleLayout.showError()
            }
        })
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }
}
