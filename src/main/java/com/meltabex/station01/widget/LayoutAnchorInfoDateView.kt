/*
 * Shows a list of upcoming matches, under an inflated header, inside a RecyclerView, and switches
 * a TransLayout between its empty and content states. The caller pushes matches through setData,
 * which replaces the contents of the backing list that KotlinPreMatchAdapter shares by reference
 * and then refreshes the adapter. Tapping a row opens BallInfoActivity with that match's type, id,
 * state and url plus this view's memberId. The tvOtherVideo button clears any stored floating
 * video and returns to MainActivity, while findCachedView keeps lookups from repeating
 * findViewById.
 */
package com.meltabex.station01.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.colorful.library.widget.BaseLayout
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.chat.releaseFloatVideo

import app.attrs.ViewIds
import app.shared.common.util.TimeFormat
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.orhanobut.hawk.Hawk

import org.jetbrains.anko.startActivity

class LayoutAnchorInfoDateView  @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseLayout(context, attrs, defStyleAttr){
    /**
     * Passed as the memberId extra on every row tap, and it stays null unless the caller sets it
     * before a tap.
     */
    var memberId : String ?= null
   /**
    * This is the same list instance handed to the adapter, so setData changes it in place, and the
    * adapter only sees those changes after notifyDataSetChanged.
    */
   private val  dataHolder :ArrayList<LiveDetailsBean> by lazy { ArrayList() }
   private lateinit var  headerView : View
    private lateinit var adapter: BaseCommentAdapter<LiveDetailsBean>
	/**
	 * Declared before init because Kotlin runs initializers and init blocks in source order, and
	 * init already calls findCachedView.
	 */
	private val viewCache = mutableMapOf<Int, View>()
    init {
        // The layout from getLayoutId must contain this view, because a null lookup fails the
        // RecyclerView cast and stops construction.
        findCachedView(ViewIds.recyclerView).let {
            (it as RecyclerView).layoutManager = LinearLayoutManager(context)
            // Inflated with the RecyclerView as parent but not attached, so it gets layout params
            // from the list while the adapter decides where the header goes.
            headerView = LayoutInflater.from(context).inflate(R.layout.layout_anchor_info_schedule_head,it, false)
            adapter = KotlinPreMatchAdapter(context,dataHolder,headerView)
            it.adapter = adapter
            adapter.setOnItemClickListener(object :BaseCommentAdapter.OnItemClickListener{
                override fun onItemClick(view: View?,position : Int) {
                    // Anko turns each Pair into an intent extra, and every field except memberId
                    // comes from the tapped row.
                    context.startActivity<BallInfoActivity>(
                        Pair("type",dataHolder[position].tournament_type),
                        Pair("id",dataHolder[position].tournament_id),
                        Pair("state",dataHolder[position].state),
                        Pair("memberId",memberId),
                        Pair("url",dataHolder[position].url)
                    )
                }
            })
        }
        findViewById<View>(R.id.tvOtherVideo).setOnClickListener {
            // The stored entry is deleted right after releaseFloatVideo, so a later tap skips the
            // release when nothing is stored.
            if (Hawk.get<Any?>("float_window_video")!=null){
                releaseFloatVideo()
                Hawk.delete("float_window_video")
            }
            // Starts MainActivity with turnR set to true and then finishes the host, which must be
            // an Activity or the cast throws.
            context.startActivity<MainActivity>(
                Pair("turnR",true)
            )
            (context as Activity).finish()
        }
    }
     /**
      * Replaces the rows rather than appending, so setData(null) leaves zero rows and shows the
      * empty state.
      */
     fun  setData(list : List<LiveDetailsBean>?){
        dataHolder.clear()
        list?.let {
            dataHolder.addAll(it)
        }
        adapter.notifyDataSetChanged()
        // The state is picked after the refresh, so three items show content and zero items show
        // empty.
        if (dataHolder.isEmpty()){
            findCachedView(ViewIds.transLayout).let {
                (it as TransLayout).showEmpty()
            }
        } else {
            (findCachedView(ViewIds.transLayout) as TransLayout).showContent()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_anchor_info_child_view
    }

    class KotlinPreMatchAdapter(
        private val context : Context,
        data : ArrayList<LiveDetailsBean>,
        headerView : View
    ) : BaseCommentAdapter<LiveDetailsBean>(
        context,
        R.layout.item_anchor_pre_match,
        data,
        headerView
    ){
        /**
         * Binds one match: the start time formatted by TimeFormat, both team logos and names, and
         * the league name.
         */
        override fun convert(helper: ViewHolder, item: LiveDetailsBean) {
            helper.getTextView(R.id.tvMatchState).setText(TimeFormat.format(item.start_time_int))
            helper.getTextView(R.id.tvMatchState).setTextColor(Color.parseColor("#222222"))
            // A tournament_type of "1" uses the football image as placeholder and error fallback,
            // and any other value uses the basketball image.
            Glide.with(context).load(item.home_logo).apply(
                RequestOptions()
                .placeholder(if (item.tournament_type=="1") R.mipmap.icon_no_img_football else R.mipmap.icon_no_img_basketball)
                .error(if (item.tournament_type=="1") R.mipmap.icon_no_img_football else R.mipmap.icon_no_img_basketball)
            ).into(helper.getImageView(R.id.ivHomeLogo))
            helper.getTextView(R.id.tvHomeName).setText(item.home_team_zh)
            Glide.with(context).load(item.away_logo).apply(
                RequestOptions()
                .placeholder(if (item.tournament_type=="1") R.mipmap.icon_no_img_football else R.mipmap.icon_no_img_basketball)
                .error(if (item.tournament_type=="1") R.mipmap.icon_no_img_football else R.mipmap.icon_no_img_basketball)
            ).into(helper.getImageView(R.id.ivAwayLogo))
            helper.getTextView(R.id.tvAwayName).setText(item.away_team_zh)
            helper.getTextView(R.id.tvLeagueName).setText(item.league_name_zh)

        }

    }

	/**
	 * Looks an id up once and then returns the cached view; a missing id is not cached, so each
	 * later call searches again and returns null.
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
