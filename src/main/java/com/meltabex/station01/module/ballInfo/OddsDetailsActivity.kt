/*
 * Shows how one kind of odds changed over time for a tournament, with a company list above the
 * rows to switch between. initData reads the intent extras, sets the column headers and title from
 * matchType and oddsType, builds one adapter over companyData and another over data, and then
 * calls loadData. loadData requests odds/detail using the current field values. On success it
 * replaces the rows every time, but fills the company list only while that list is still empty.
 * Clicking a company or pulling to refresh calls loadData again.
 */
package com.meltabex.station01.module.ballInfo

import android.annotation.SuppressLint
import android.graphics.Color
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.shared.common.net.HttpCallback
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BallOddSData
import com.meltabex.station01.entity.OddsDetailsData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout

class OddsDetailsActivity : BaseAct() {

    private var tournamentId: String? = null
    private var matchType: String? = null
    /**
     * Defaults to 0 when the "id" extra is missing. It is the selected company: it goes into each
     * request and decides which company row is highlighted.
     */
    private var companyId: Long = 0L
    /**
     * Defaults to 1. Only 2 and 3 change the headers; any other value keeps the layout's own
     * header text and gets the else title.
     */
    private var oddsType: Int = 1
    private val companyData: ArrayList<BallOddSData> by lazy {
        arrayListOf()
    }
    /**
     * Filled by loadData with clear and addAll on the same list, and the row adapter built over it
     * is then notified.
     */
    private val data: ArrayList<BallOddSData> by lazy {
        arrayListOf()
    }
    private lateinit var _companyAdapter: BaseCommentAdapter<BallOddSData>
    private lateinit var _adapter: BaseCommentAdapter<BallOddSData>

    override fun getLayoutId(): Int {
        return R.layout.activity_odds_details
    }

    override fun initData() {
        tournamentId = intent.getStringExtra("tournamentId")
        matchType = intent.getStringExtra("matchType")
        companyId = intent.getLongExtra("id", 0)
        oddsType = intent.getIntExtra("oddsType", 1)

        // Any matchType other than "1", including null, takes the else branch. In that branch,
        // oddsType 2 blanks the middle header.
        if (matchType == "1") {
            if (oddsType == 2) findViewById<TextView>(R.id.tvOddsPan).text = "平局"
            else if (oddsType == 3) {
                findViewById<TextView>(R.id.tvOddsHomeWin).text = "大球"
                findViewById<TextView>(R.id.tvOddsAwayWin).text = "小球"
            }
        } else {
            if (oddsType == 2) findViewById<TextView>(R.id.tvOddsPan).text = ""
            else if (oddsType == 3) {
                findViewById<TextView>(R.id.tvOddsHomeWin).text = "大分"
                findViewById<TextView>(R.id.tvOddsAwayWin).text = "小分"
            }
        }

        findViewById<TextView>(R.id.tvTitle).text = when (oddsType) {
            2 -> "欧指变化"
            3 -> "大小变化"
            else -> "让球变化"
        }

        // A row whose company_id equals companyId gets the gradient background and white text.
        // Every other row gets background resource 0 and the brown hex colour.
        _companyAdapter = object :
            BaseCommentAdapter<BallOddSData>(this, R.layout.item_odds_title, companyData) {
            override fun convert(holder: ViewHolder?, data: BallOddSData?) {
                holder!!.getTextView(R.id.tvCompanyName).text = data!!.name
                holder.getView(R.id.tvCompanyName)
                    .setBackgroundResource(if (data.company_id == companyId) R.drawable.shape_r_21_gradient else 0)
                holder.getTextView(R.id.tvCompanyName)
                    .setTextColor(if (data.company_id == companyId) Color.WHITE else Color.parseColor("#9F8B66"))
            }
        }
        findViewById<RecyclerView>(R.id.mRecyclerView).adapter = _companyAdapter


        _adapter = object :
            BaseCommentAdapter<BallOddSData>(this, R.layout.item_odds_data, data) {
            override fun convert(holder: ViewHolder?, data: BallOddSData?) {
                // Each '#' in change_time becomes a line break, so the time wraps inside the cell.
                // A null change_time leaves the cell empty.
                holder!!.getTextView(R.id.tvTimes).text = data!!.change_time?.replace("#", "\n")
                // Field b fills the home column, a the middle column and c the away column, so the
                // field order differs from the column order. The text "seal" is replaced in each
                // value.
                holder.getTextView(R.id.tvHomeWin).text = data.b.replace("seal", "封")
                holder.getTextView(R.id.tvOdds).text = data.a.replace("seal", "封")
                holder.getTextView(R.id.tvAwayWin).text = data.c.replace("seal", "封")

                // The cast expects an Int in itemView.tag and throws if the tag is missing or
                // another type. Even positions are white and odd ones gray, giving striped rows:
                // position 3 is gray.
                val index = holder.itemView.tag as Int
                holder.itemView.setBackgroundColor(if (index % 2 == 0) Color.WHITE else ContextCompat.getColor(this@OddsDetailsActivity,R.color.colorGrayContent))
            }
        }
        findViewById<RecyclerView>(R.id.mRecyclerView2).adapter = _adapter
        loadData(0)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun initListener() {
        findViewById<RelativeLayout>(R.id.ivBack).setOnClickListener {
            this.finish()
        }
        // companyData is not cleared here, so the company list stays as it is. Notifying every row
        // moves the highlight from the old company to the new one.
        _companyAdapter.setOnItemClickListener { _, index ->
            companyId = companyData[index].company_id
            loadData(0)
            _companyAdapter.notifyDataSetChanged()
        }

        findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            loadData(0)
        }
    }

    override fun initView() {
        findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.mRecyclerView2).layoutManager = LinearLayoutManager(this)
    }

    private fun loadData(page: Int) {
        findViewById<MultipleLayout>(R.id.mLayout).showLoading()
        // The query takes the field values as they are at call time, so a company click must set
        // companyId before calling this.
        OkClientHelper.get2(
            this,
            "odds/detail?tournament_id=$tournamentId&match_type=$matchType&company_id=$companyId&odds_type=$oddsType",
            OddsDetailsData::class.java,
            object : HttpCallback {
                // On failure the loading state and refresh spinner are cleared, but the rows
                // already shown are kept.
                override fun onFailure(t: Any?) {
                    findViewById<MultipleLayout>(R.id.mLayout).showContent()
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                }

                override fun onSuccess(result: Any?) {
                    findViewById<MultipleLayout>(R.id.mLayout).showContent()
                    findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
                    val report = result as OddsDetailsData
                    // A code other than 200 leaves both lists unchanged. So does a null data list.
                    if (report.code == 200) {
                        report.data.data?.let {
                            this@OddsDetailsActivity.data.clear()
                            this@OddsDetailsActivity.data.addAll(it)
                            _adapter.notifyDataSetChanged()
                        }
                        report.data.company?.let {
                            // The company list is filled from the first successful response only.
                            // Later reloads for another company do not change it.
                            if (this@OddsDetailsActivity.companyData.isEmpty()) {
                                this@OddsDetailsActivity.companyData.addAll(it)
                                _companyAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
            })
    }
}
