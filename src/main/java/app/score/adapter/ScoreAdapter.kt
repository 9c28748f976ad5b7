/*
 * Binds football and basketball match rows from a list of BallEntity items into a RecyclerView.
 * getItemViewType and onCreateViewHolder choose the football layout for type 1 and the basketball
 * layout for any other value. onBindViewHolder then runs bindFoot or bindBasket, followed by the
 * subclass's bindCommon. Many of the bind decisions read shared module-level switches: cardEnable,
 * rankEnable, cornerEnable, basketHomeAway and matchLanguage. Each row view stores its position in
 * its tag, and onClick reads that tag back to report clicks to the optional listener.
 */
package app.score.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.attrs.status.ScoreStateFormatter
import com.meltabex.station01.R
import com.meltabex.station01.entity.score.BallEntity
import com.meltabex.station01.module.match.cardEnable
import com.meltabex.station01.module.match.rankEnable
import com.meltabex.station01.module.match.cornerEnable
import com.meltabex.station01.module.match.basketHomeAway
import com.meltabex.station01.module.match.matchLanguage
import com.meltabex.station01.widget.ExpendTextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import lib.common.ui.util.CommonUtils
import org.jetbrains.anko.textColor

/**
 * Subclasses supply bindCommon. A null items list shows an empty list, and the adapter itself is
 * the click listener for every row view it inflates.
 */
abstract class ScoreAdapter(val context: Context, var items: List<BallEntity>?) :
    View.OnClickListener, RecyclerView.Adapter<ViewHolder>() {
    /**
     * Receives row clicks from onClick; while it is null, clicks are ignored.
     */
    var listener: OnItemClickListener? = null
    val typeFoot = 1//足球
    val typeBasket = 2//篮球


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entity = getItem(position)
        // onClick reads this tag to find the clicked row, so it must be refreshed on every bind
        // because holders are recycled.
        holder.itemView.tag = position

        // Only types 1 and 2 get sport-specific binding. Any other type, or a null entity, still
        // gets the basketball layout from getItemViewType, but only bindCommon runs for it.
        when (entity?.type) {
            typeFoot -> {
                bindFoot(holder, getItem(position))
            }
            typeBasket -> {
                bindBasket(holder, getItem(position))

            }
        }
        // bindCommon runs last, so it can override anything the sport binders set, and it is also
        // called for null entities.
        bindCommon(holder, entity)
    }

    @SuppressLint("SetTextI18n")
    fun bindFoot(holder: ViewHolder, entity: BallEntity?) {

        // ivAttention is marked selected on every bind, whatever the entity holds.
        holder.getView(R.id.ivAttention).isSelected = true
        holder.getTextView(R.id.tvTypeName)?.text = entity?.getLeagueName(matchLanguage)

        holder.getImageView(R.id.ivHomeLogo)?.let {
            Glide.with(context).asBitmap().load(entity?.home_logo)
                .placeholder(R.mipmap.icon_no_img_football)
                .error(R.mipmap.icon_no_img_football).into(it)
        }

        holder.getImageView(R.id.ivAwayLogo)?.let {
            Glide.with(context).asBitmap().load(entity?.away_logo)
                .placeholder(R.mipmap.icon_no_img_football)
                .error(R.mipmap.icon_no_img_football).into(it)
        }

        holder.getView(R.id.viewRoundBg)?.let {
            val gd = GradientDrawable()
            // If parseColor throws on a null or malformed color string, the badge falls back to
            // the color_ed6262 resource.
            gd.color = try {
                ColorStateList.valueOf(Color.parseColor(entity?.color))
            } catch (e: Exception) {
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        R.color.color_ed6262
                    )
                )
            }
            // only the right-hand corners are rounded
            gd.cornerRadii = floatArrayOf(
                0f, 0f,
                CommonUtils.dp2px(context, 96f),
                CommonUtils.dp2px(context, 96f),
                CommonUtils.dp2px(context, 96f),
                CommonUtils.dp2px(context, 96f),
                0f, 0f
            )
            it.background = gd
        }

        holder.getTextView(R.id.tvTypeName)?.let {
            // This uses the same color string as the badge, but a failed parse falls back to
            // colorPrimeText instead.
            it.textColor = try {
                    Color.parseColor(entity?.color)
                } catch (e: Exception) {
                    ContextCompat.getColor(context, R.color.colorPrimeText)
                }
        }

        // the row stays highlighted for 10 seconds after a goal
        val currentTime = System.currentTimeMillis()
        // A missing ballEnterTime counts as 0, which puts the sum far in the past so the
        // background is not selected. Example: entering at 1,000,000 ms and binding at 1,005,000
        // ms gives 1,010,000 > 1,005,000, so the row is selected.
        val ballEnterTime: Long = entity?.ballEnterTime ?: 0
        holder.getView(R.id.viewBg)?.isSelected = ballEnterTime + 10 * 1000 > currentTime

        holder.getTextView(R.id.tvHomeName)?.text = entity?.getHomeName(matchLanguage)
        holder.getTextView(R.id.tvAwayName)?.text = entity?.getAwayName(matchLanguage)
        holder.getTextView(R.id.tvTime)?.text = entity?.match_time


        val textStatus: TextView? = holder.getTextView(R.id.tvStatus)
        val state = entity?.state
        // States 1 and 3 show on_time with a trailing apostrophe, so on_time 37 gives "37'". Every
        // other state, with null treated as 0, takes its label from
        // ScoreStateFormatter.footStatus.
        textStatus?.text = if (state == 1 || state == 3) "${entity?.on_time}'" else
            ScoreStateFormatter.footStatus(entity?.state ?: 0)
        // State 2 is blue and states 0 and -1 are grey. Every other value, including null, uses
        // color_ed6262.
        holder.getTextView(R.id.tvStatus)?.setTextColor(
            when (state) {
                2 -> Color.parseColor("#4A87CA")
                0, -1 -> {
                    Color.parseColor("#B5B5B5")
                }
                else -> {
                    ContextCompat.getColor(context, R.color.color_ed6262)
                }
            }
        )

        holder.getTextView(R.id.tvVs)?.let {
            // A null state counts as not 0 here, so it gets color_e64545.
            it.textColor = ContextCompat.getColor(
                    context, if (state != 0)
                        R.color.color_e64545
                    else
                        R.color.color_181818
                )
        }

        // The text joins two optional parts. The home_score_up/away_score_up part appears only
        // when state is above 1 or exactly -1; null counts as 0, which hides it. The corner part
        // appears when state is positive or -1 and cornerEnable is on. Example: state 1 with
        // corners enabled shows only the corner part, while state 2 shows both.
        holder.getTextView(R.id.tvCorner)?.text =
            (if ((state ?: 0) <= 1 && state != -1) "" else "半:${entity?.home_score_up}-${entity?.away_score_up} ") + if (((state
                    ?: 0) > 0 || state == -1) && cornerEnable
            ) "角:${entity?.home_corner}-${entity?.away_corner}" else ""


        // Only state 0 shows "VS"; every other value, including null, shows home_score:away_score.
        holder.getTextView(R.id.tvVs)?.text =
            if (state != 0) "${entity?.home_score}:${entity?.away_score}" else "VS"

        holder.getView(R.id.ivVideo)?.visibility =
            if (entity?.is_tv == 1) View.VISIBLE else View.GONE
        // The football ranking views depend only on rankEnable; no rank text is checked or set
        // here.
        holder.getView(R.id.tvAwayRanking)?.visibility =
            if (rankEnable) View.VISIBLE else View.GONE
        holder.getView(R.id.tvHomeRanking)?.visibility =
            if (rankEnable) View.VISIBLE else View.GONE

        // Each card badge shows only when cardEnable is on and its count is above zero. A null
        // count is treated as 0, so the badge is hidden.
        holder.getView(R.id.tvHomeRedCard)?.visibility =
            if (cardEnable && (entity?.home_red ?: 0) > 0) View.VISIBLE else View.GONE
        holder.getView(R.id.tvHomeYellowCard)?.visibility =
            if (cardEnable && (entity?.home_yellow ?: 0) > 0) View.VISIBLE else View.GONE
        holder.getView(R.id.tvAwayYellowCard)?.visibility =
            if (cardEnable && (entity?.away_yellow ?: 0) > 0) View.VISIBLE else View.GONE
        holder.getView(R.id.tvAwayRedCard)?.visibility =
            if (cardEnable && (entity?.away_red ?: 0) > 0) View.VISIBLE else View.GONE
        // The text is set regardless of visibility.
        holder.getTextView(R.id.tvHomeRedCard)?.text =
            entity?.home_red?.toString()
        holder.getTextView(R.id.tvHomeYellowCard)?.text =
            entity?.home_yellow?.toString()
        holder.getTextView(R.id.tvAwayYellowCard)?.text =
            entity?.away_yellow?.toString()
        holder.getTextView(R.id.tvAwayRedCard)?.text =
            entity?.away_red?.toString()
        // The explain panel is hidden for null or empty text, but setTvShowText still receives the
        // value either way.
        holder.getView(R.id.expandView)?.visibility =
            if (entity?.explain.isNullOrEmpty()) View.GONE else View.VISIBLE
        (holder.getView(R.id.expandView) as ExpendTextView?)?.setTvShowText(entity?.explain)
    }

    @SuppressLint("SetTextI18n")
    fun bindBasket(holder: ViewHolder, entity: BallEntity?) {
        holder.getView(R.id.ivAttention).isSelected = true
        val textTypeName: TextView? = holder.getTextView(R.id.tvTypeName)
        // Basketball rows have no colored badge; only the league name is tinted, and a failed
        // parse falls back to colorPrimeText.
        textTypeName?.text = entity?.getLeagueName(matchLanguage)
        textTypeName?.let {
            it.textColor = try {
                    Color.parseColor(entity?.color)
                } catch (e: Exception) {
                    ContextCompat.getColor(context, R.color.colorPrimeText)
                }
        }


        // Team names come from the basketball-specific getters.
        holder.getTextView(R.id.tvHomeName)?.text = entity?.getBasketHomeName(matchLanguage)
        holder.getTextView(R.id.tvAwayName)?.text = entity?.getBasketAwayName(matchLanguage)
        holder.getTextView(R.id.tvTime)?.text = entity?.match_time


        holder.getTextView(R.id.tvStatus)?.let {
            // The surplus_time with an apostrophe is appended only for states 1 through 49. For
            // example, state 2 with surplus_time 5 gives the basketStatus label followed by "5'".
            // A null state is treated as 0 and shows only the label.
            it.text = ScoreStateFormatter.basketStatus(entity?.state ?: 0) + if (((entity?.state
                    ?: 0) > 0 && (entity?.state ?: 0) < 50)
            ) "${entity?.surplus_time}'" else
                ""

            // State 50 is blue and states -1 and 0 are grey. Every other value, including null,
            // uses color_ed6262.
            it.textColor = when (entity?.state) {
                    50 -> {
                        Color.parseColor("#4A87CA")
                    }
                    -1,0 -> {
                        Color.parseColor("#B5B5B5")
                    }
                    else -> {
                        ContextCompat.getColor(context, R.color.color_ed6262)
                    }
                }
        }





        // Both home and away markers follow only the basketHomeAway switch.
        holder.getView(R.id.tvIsHome).visibility = if (basketHomeAway) {
            View.VISIBLE
        } else {
            View.GONE
        }
        holder.getView(R.id.tvIsAway).visibility =
            if (basketHomeAway) View.VISIBLE else View.GONE
        val homeRank = entity?.home_rank
        // A rank shows only when rankEnable is on and the rank string is non-empty. The bracketed
        // text is set either way, so a null rank becomes "[null]" inside a hidden view.
        holder.getTextView(R.id.tvRankingHome)?.visibility =
            if (rankEnable && !homeRank.isNullOrEmpty()) View.VISIBLE else View.GONE
        holder.getTextView(R.id.tvRankingHome)?.text =
            "[${entity?.home_rank}]"
        val awayRank = entity?.away_rank
        holder.getTextView(R.id.tvRankingAway)?.visibility =
            if (rankEnable && !awayRank.isNullOrEmpty()) View.VISIBLE else View.GONE
        holder.getTextView(R.id.tvRankingAway)?.text =
            "[${entity?.away_rank}]"
        holder.getView(R.id.ivVideo)?.visibility =
            if (entity?.is_tv == 1) View.VISIBLE else View.GONE

        // odds is a string compared lexicographically with "0". "3.5" sorts above it and goes to
        // the home side, while "-3.5" sorts below because '-' precedes '0', so it goes to the away
        // side with the minus removed. A null odds value or exactly "0" leaves both sides empty.
        val isHomeHighOdds = (entity?.odds ?: "0").compareTo("0") > 0
        holder.getTextView(R.id.tvHomeOdds)?.text =
            (if (isHomeHighOdds) entity?.odds else "")

        val isAwayHighOdds = (entity?.odds ?: "0").compareTo("0") < 0
        holder.getTextView(R.id.tvAwayOdds)?.text =
            if (isAwayHighOdds) entity?.odds?.replace("-", "") else ""

        // Missing scores count as 0. For example, home 80 and away 75 give a difference of 5 and a
        // total of 155. Only state 0 leaves this line empty.
        holder.getTextView(R.id.tvAllScore)?.text =
            if (entity?.state != 0)
                "分差:${(entity?.home_score ?: 0) - (entity?.away_score ?: 0)}  总分:${(entity?.home_score
                    ?: 0) + (entity?.away_score ?: 0)}"
            else
                ""
        holder.getTextView(R.id.tvHomeScoreAll)?.text =
            "${entity?.home_score}"
        holder.getTextView(R.id.tvAwayScoreAll)?.text =
            "${entity?.away_score}"

        holder.getTextView(R.id.tvHomeScore1)?.text =
            "${entity?.home_one_score}"
        holder.getTextView(R.id.tvHomeScore2)?.text =
            "${entity?.home_two_score}"
        holder.getTextView(R.id.tvHomeScore3)?.text =
            "${entity?.home_three_score}"
        holder.getTextView(R.id.tvHomeScore4)?.text =
            "${entity?.home_four_score}"
        // The fifth column sums the three overtime scores, treating null as 0. For example, 10, 8
        // and null show "18".
        holder.getTextView(R.id.tvHomeScore5)?.text =
            "${(entity?.home_overtime_one_score ?: 0) + (entity?.home_overtime_two_score
                ?: 0) + (entity?.home_overtime_three_score ?: 0)}"

        holder.getTextView(R.id.tvAwayScore1)?.text =
            "${entity?.away_one_score}"
        holder.getTextView(R.id.tvAwayScore2)?.text =
            "${entity?.away_two_score}"
        holder.getTextView(R.id.tvAwayScore3)?.text =
            "${entity?.away_three_score}"
        holder.getTextView(R.id.tvAwayScore4)?.text =
            "${entity?.away_four_score}"
        holder.getTextView(R.id.tvAwayScore5)?.text =
            "${(entity?.away_overtime_one_score ?: 0) + (entity?.away_overtime_two_score
                ?: 0) + (entity?.away_overtime_three_score ?: 0)}"

        // orEmpty makes null and empty remarks both hide the panel.
        val remarkIsEmpty = entity?.remark.orEmpty().isEmpty()
        holder.getView(R.id.tvRemark)?.visibility =
            if (remarkIsEmpty) View.GONE else View.VISIBLE

        (holder.getView(R.id.tvRemark) as ExpendTextView?)
            ?.setTvShowText(entity?.remark)
    }

    /**
     * Returns null when items is null or the position is out of range, because the exception is
     * swallowed. The local copy keeps the null check and the index on the same list even if items
     * is reassigned in between.
     */
    fun getItem(position: Int): BallEntity? {
        var itemData: BallEntity? = null
        try {
            val listData = items
            if (listData != null) {
                itemData = listData[position]
            }
        } catch (e: Exception) {
        }
        return itemData
    }

    abstract fun bindCommon(holder: ViewHolder, entity: BallEntity?)

    override fun getItemCount(): Int {
        // A null list reports zero rows.
        return if (items != null) items!!.size else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any view type other than typeFoot gets the basketball layout.
        val view = if (viewType == typeFoot) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_score_foot, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_score_basket, parent, false)
        }
        // Every row's click goes to this adapter, which resolves the position from the tag set in
        // onBindViewHolder.
        view.setOnClickListener(this)
        return ViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        val entity = getItem(position)
        // A null entity maps to typeBasket.
        return if (entity?.type == typeFoot) typeFoot else typeBasket
    }

    override fun onClick(view: View?) {
        if (listener != null) {
            // If the tag is missing or is not an Int, the cast throws and position stays 0, so the
            // listener receives 0.
            var position = 0
            try {
                position = view?.tag as Int
            } catch (e: Exception) {
            }
            listener!!.onItemClick(view, position)
        }
    }

    /**
     * Callers implement this to receive the clicked view and the position read from its tag.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }
}
