/*
 * Shows live streams in a two-column grid, where each card has a cover, anchor name, viewer count
 * and match line, and switches a TransLayout to empty when no streams are held. setData appends
 * the given list to the backing list that KotlinLiveListAdapter shares and then refreshes the
 * adapter. Tapping a card opens BallInfoActivity with that stream's id, member id, state, type and
 * url. The tvOtherVideo button clears any stored floating video and returns to MainActivity.
 */
package com.meltabex.station01.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.colorful.library.widget.BaseLayout
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.chat.releaseFloatVideo

import app.attrs.ViewIds
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder

import com.bumptech.glide.Glide
import com.meltabex.station01.extension.formatCount
import lib.common.ui.util.CommonUtils
import com.orhanobut.hawk.Hawk

import org.jetbrains.anko.startActivity

class LayoutAnchorInfoLiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseLayout(context, attrs, defStyleAttr){
    /**
     * Shared by reference with the adapter; each setData call adds to it, and nothing here removes
     * rows.
     */
    private val  dataHolder :ArrayList<LiveDetailsBean> by lazy { ArrayList() }
    private lateinit var adapter: BaseCommentAdapter<LiveDetailsBean>
	private val viewCache = mutableMapOf<Int, View>()
    init {
        findCachedView(ViewIds.recyclerView).let {
            (it as RecyclerView).layoutManager = GridLayoutManager(context, 2)
            adapter = KotlinLiveListAdapter(context,dataHolder)
            it.adapter = adapter
            adapter.setOnItemClickListener(object :BaseCommentAdapter.OnItemClickListener{
                override fun onItemClick(view: View?, position : Int) {
                    // Unlike the schedule list, memberId and type here are read from the tapped
                    // row itself.
                    context.startActivity<BallInfoActivity>(
                        Pair("id",dataHolder[position].tournament_id),
                        Pair("memberId",dataHolder[position].member_id),
                        Pair("state",dataHolder[position].state),
                        Pair("type",dataHolder[position].type),
                        Pair("url",dataHolder[position].url)
                    )
                }
            })
        }
        findViewById<View>(R.id.tvOtherVideo).setOnClickListener {
            if (Hawk.get<Any?>("float_window_video")!=null){
                releaseFloatVideo()
                Hawk.delete("float_window_video")
            }
            context.startActivity<MainActivity>(
                Pair("turnR",true)
            )
            (context as Activity).finish()
        }
    }

    /**
     * A null list changes nothing, an empty first list leaves zero rows and shows the empty state,
     * and a non-empty list does not switch the TransLayout back to content here.
     */
    fun  setData(list : List<LiveDetailsBean>?){
        list?.let {
            dataHolder.addAll(it)
            adapter.notifyDataSetChanged()
        }
        if (dataHolder.isEmpty()){
            findCachedView(ViewIds.transLayout).let {
                (it as TransLayout).showEmpty()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_anchor_info_child_view
    }

    class KotlinLiveListAdapter(
        private val context: Context,
        data: ArrayList<LiveDetailsBean>,
    ) : BaseCommentAdapter<LiveDetailsBean>(context, R.layout.item_live_list, data){
        @SuppressLint("SetTextI18n")
        override fun convert(helper: ViewHolder?, item: LiveDetailsBean) {
            // The row index is read from the item view's tag, which must be a non-null Int, and
            // helper must not be null.
            val index : Int = helper!!.itemView.tag as Int
            val  layoutParam = helper.getView(R.id.relativeContent).layoutParams as LinearLayout.LayoutParams
            // Odd indexes get 8dp start and 12dp end, and even indexes get 12dp start and 8dp end;
            // when even indexes fill the left column, the outer edges get 12dp and each side of
            // the middle gap gets 8dp.
            if (index%2==1){
                layoutParam.marginStart = CommonUtils.dp2px(context,8f).toInt()
                layoutParam.marginEnd = CommonUtils.dp2px(context,12f).toInt()
            }else{
                layoutParam.marginEnd = CommonUtils.dp2px(context, 8f).toInt()
                layoutParam.marginStart = CommonUtils.dp2px(context, 12f).toInt()
            }
            // The params are reassigned so the changed margins take effect on the recycled view.
            helper.getView(R.id.relativeContent).setLayoutParams(layoutParam)
            Glide.with(context).load(item.cover).into(helper.getImageView(R.id.ivLiveCover))
            helper.getView(R.id.anchorLiveView).setVisibility(View.VISIBLE)
            helper.getTextView(R.id.tvName).setText(item.username)
            // viewer is turned into a string before formatCount, so the count is formatted from
            // its text form.
            helper.getTextView(R.id.tvCount).setText(item.viewer.toString().formatCount())
            // Joins the league, home and away names into one line; for example, league L with
            // teams A and B gives "L A VS B".
            helper.getTextView(R.id.tvDesc).setText(item.league_name_zh+" "+item.home_team_zh+" VS "+item.away_team_zh)
        }

    }

	/**
	 * Same lookup as the schedule view: each found view is cached per id, while ids that are not
	 * found return null and are searched again next time.
	 */
	fun findCachedView(res: Int): View? {
		var cachedView = viewCache[res]
		if (cachedView==null){
			cachedView = findViewById(res)
			if (null==cachedView) return null
			viewCache[res] = cachedView
		}
		return cachedView
	}
}
