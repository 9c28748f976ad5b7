/*
 * Shows every member of one group in a list and lets the group's owners and supervisors act on
 * members by long press. loadMembers builds mData in a fixed order: the manager list tagged
 * identity 1, then the supervise list tagged identity 2, then the remaining members. mData is what
 * the adapter shows, while originalRes keeps the full list so that search can filter from it and
 * an empty query can restore it. The admin, removal and search paths change both lists in place
 * and then redraw. After a load, a one-minute CountdownHandler redraws the rows so the offline
 * times stay current, and onDestroy stops it.
 */
package com.meltabex.station01.module.chat.group

import android.annotation.SuppressLint
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.group.AllGroupUserData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.module.chat.addAdmin
import com.meltabex.station01.module.chat.cancelAdmin
import com.meltabex.station01.module.chat.findFirst
import com.meltabex.station01.module.chat.forbidMember
import com.meltabex.station01.module.chat.removeMembers
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.net.OkClientHelper

import kotlinx.android.synthetic.main.activity_group_all_user.*

import com.meltabex.station01.dialog.ConfirmDialog
import lib.app.base.dialog.MenuDialog
import lib.app.base.event.MemberEvent
import app.shared.common.net.HttpCallback
import app.attrs.helper.ImageUrls
import app.score.adapter.BaseCommentAdapter
import app.score.adapter.ViewHolder
import lib.app.base.util.CountdownHandler
import com.app.base.util.TimeUtils
import com.app.base.widget.SectionDecoration
import com.meltabex.station01.impl.SimpleTextWatcher
import app.display.core.metrics.DensityUtils

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class GroupAllUserActivity : BaseAct() {

    override fun getLayoutId(): Int {
        return R.layout.activity_group_all_user
    }

    //我的角色
    private var myRole = 0

    //管理员或群主
    private var isManager = false

    //是否允许添加对象
    private var isAllowAdd = false

    /**
     * Read from the intent in initData. deleteAdmin, forbidden, setAdmin and putUser dereference
     * it with !!, so it must be set before any of them runs.
     */
    private var gid: String? = null

    /**
     * Rows currently shown. The adapter is built over this same list, so it is only changed in
     * place and then followed by notifyDataSetChanged. Its order must stay identity 1, then 2,
     * then 0, because the divider and header logic compares neighbouring rows.
     */
    private val mData by lazy {
        ArrayList<ExtUserBean>()
    }

    //数据总和，用于搜索时使用，因为搜索后列表会变化
    private val originalRes by lazy {
        // Full loaded list, kept in the same identity order as mData, so that clearing a search
        // can copy it back.
        ArrayList<ExtUserBean>()
    }

    //用来存放群主、管理员的id
    private val uids = arrayListOf<String>()

    /**
     * Assigned in initData. initListener and the timer both use it, so initData must run before
     * either of them.
     */
    private lateinit var adapter: BaseCommentAdapter<ExtUserBean>

    override fun initData() {
        // Defaults to true when the extra is absent. It is only passed on to UserDetailsActivity.
        isAllowAdd = intent.getBooleanExtra("isAllowAdd", true)
        gid = intent.getStringExtra("gid")

        adapter = object : BaseCommentAdapter<ExtUserBean>(this, R.layout.item_contact, mData) {
            @SuppressLint("SetTextI18n")
            override fun convert(holder: ViewHolder?, bean: ExtUserBean?) {
                Glide.with(this@GroupAllUserActivity)
                    .asBitmap()
                    .load(ImageUrls.fullUrl(bean!!.avatar))
                    .apply(
                        RequestOptions()
                            .circleCrop()
                            .placeholder(R.mipmap.icon_default_avatar)
                    ).into(holder!!.getImageView(R.id.ivAvatar))
                // The first non-empty field wins: name, then remarks, then user_remark. Otherwise
                // nickname is shown even if it is empty.
                holder.getTextView(R.id.tvName).text = when {
                    !TextUtils.isEmpty(bean.name) -> bean.name
                    !TextUtils.isEmpty(bean.remarks) -> bean.remarks
                    !TextUtils.isEmpty(bean.user_remark) -> bean.user_remark
                    else -> bean.nickname
                }
                // Offline rows get the dimming layer and a selected online indicator. Online rows
                // get neither.
                holder.getView(R.id.viewLayer).visibility =
                    if (bean.state == "online") View.GONE else View.VISIBLE

                holder.getView(R.id.viewOnline).isSelected =
                    bean.state != "online"
                holder.getView(R.id.viewOnline).visibility = View.VISIBLE

                holder.getTextView(R.id.tvOriginalName).visibility = View.VISIBLE
                // Offline rows show the seconds elapsed since logout_timestamp. For example, now =
                // 1,000,600 s and logout = 1,000,000 s passes 600 to TimeUtils.format. The timer
                // and onResume redraws keep this current.
                holder.getTextView(R.id.tvOriginalName).text =
                    if (bean.state == "online") "在线"
                    else TimeUtils.format(System.currentTimeMillis() / 1000 - bean.logout_timestamp)

                holder.getTextView(R.id.tvIdentity).text =
                    if (bean.identity == 1) "群主"
                    else if (bean.identity == 2) "管理员"
                    else ""

                // Depends on the adapter having stored the row position as an Int tag on itemView,
                // or the cast throws.
                val pos = holder.itemView.tag as Int
                try {
                    //可能会list为空
                    when {
                        // The top line marks the first row and the first ordinary row after a
                        // privileged one. With identities [1,2,0,0], rows 0 and 2 show it and rows
                        // 1 and 3 do not.
                        pos == 0 -> {
                            holder.getView(R.id.viewTopLine).visibility =
                                View.VISIBLE
                        }
                        mData[pos - 1].identity != 0 &&
                                bean.identity == 0 -> {
                            holder.getView(R.id.viewTopLine).visibility =
                                View.VISIBLE
                        }
                        else -> {
                            holder.getView(R.id.viewTopLine).visibility =
                                View.GONE
                        }
                    }
                } catch (ignore: Exception) {
                }

                try {
                    when {
                        // The divider goes under the last privileged row before ordinary members.
                        // With [1,2,0], only row 1 shows it. On the last row, pos + 1 is out of
                        // range, and the catch below hides the divider.
                        mData[pos + 1].identity == 0 &&
                                bean.identity != 0 -> {
                            holder.getView(R.id.viewSbDividing).visibility =
                                View.VISIBLE
                        }
                        else -> {
                            holder.getView(R.id.viewSbDividing).visibility =
                                View.GONE
                        }
                    }
                } catch (ignore: Exception) {
                    holder.getView(R.id.viewSbDividing).visibility =
                        View.GONE
                }

                // An owner (myRole 1) may act on anyone except identity 1. A supervisor (myRole 2)
                // may act only on identity 0. The listener returns true even when no menu opens,
                // so the long press is always consumed.
                holder.itemView.setOnLongClickListener {

                    // 群主可操作除群主外的成员，管理员只能操作普通成员
                    if (myRole != 0 && bean.identity != 1 && (
                        myRole == 2 && bean.identity == 0 ||
                        myRole == 1)
                    ) {
                        MenuDialog(this@GroupAllUserActivity)
                            .configure(0)
                            .setMemberMenu(true, myRole, false)
                            .setOnMenuClickListener { view ->
                                when (view.id) {
                                    R.id.tvSetAdmin -> {
                                        setAdmin(bean)
                                    }
                                    R.id.tvForbidden -> {
                                        // Int.MAX_VALUE is passed as the mute duration, and 0 is
                                        // used below to lift the mute.
                                        forbidden(bean.uid, Int.MAX_VALUE)
                                    }
                                    R.id.tvCancelForbidden -> {
                                        forbidden(bean.uid, 0)
                                    }
                                    R.id.tvPutUser -> {
                                        showRemoveDialog(bean)
                                    }
                                    R.id.tvDeleteAdmin -> {
                                        deleteAdmin(bean)
                                    }
                                }
                            }.show()
                    }

                    true
                }
            }
        }

        findViewById<RecyclerView>(R.id.rvMembers).layoutManager = LinearLayoutManager(this)
        // Identities 1 and 2 share one header and all others share the second. An index outside
        // mData yields null.
        val decoration = object : SectionDecoration(this) {
            override fun getHeaderText(position: Int): String? {
                return try {
                    when (mData[position].identity) {
                        2, 1 -> {
                            "群主、管理员"
                        }
                        else -> {
                            "群成员"
                        }
                    }
                } catch (ignore: Exception) {
                    null
                }
            }

        }
        decoration.setHeaderColor(ContextCompat.getColor(this, R.color.colorWhite))
        decoration.setTextColor(ContextCompat.getColor(this, R.color.color_737d92))

        findViewById<RecyclerView>(R.id.rvMembers).adapter = adapter
        findViewById<RecyclerView>(R.id.rvMembers).addItemDecoration(decoration)

        loadMembers(0)
    }

    //删除管理员
    private fun deleteAdmin(member: ExtUserBean) {
        // On success, the member becomes identity 0 and is moved to the end of both lists, so it
        // ends up as the last ordinary member. A failure only shows the server message.
        cancelAdmin(this, member.uid, gid!!) { code, msg ->
            if (code == 200) {
                showToast("取消管理员成功")
                mData.remove(member)
                member.identity = 0
                mData.add(member)
                originalRes.remove(member)
                originalRes.add(member)
                adapter.notifyDataSetChanged()
            } else {
                showToast(msg)
            }
        }
    }

    //禁言
    private fun forbidden(uid: String, time: Int) {
        // Whatever the result, only the returned message is shown. No row changes here.
        forbidMember(this, gid!!, uid, time) { msg, code ->
            showToast(msg)
        }
    }

    //设置管理员
    private fun setAdmin(member: ExtUserBean) {
        // On success, the member is reinserted just before the first identity-0 row, at the end of
        // the supervisor block.
        addAdmin(this, member.uid, gid!!) { code, msg ->
            if (code == 200) {
                showToast("成功设置管理员")

                //删除原来的
                mData.remove(member)
                //添加为管理员
                val firstMember = mData.findFirst {
                    it.identity == 0
                }

                firstMember?.let {
                    val index = mData.indexOf(firstMember)
                    member.identity = 2
                    mData.add(index, member)
                } ?: let {
                    mData.add(member)
                    member.identity = 2
                }
                originalRes.remove(member)
                // The same placement is repeated on originalRes. A missing identity-0 row (-1)
                // falls back to appending.
                originalRes.add(originalRes.indexOfFirst { it.identity == 0 }.takeIf { it >= 0 } ?: originalRes.size, member)

                adapter.notifyDataSetChanged()

            } else {
                showToast(msg)
            }
        }
    }

    //踢出群聊
    private fun putUser(activity: GroupAllUserActivity, member: ExtUserBean, view: View) {
        // The uid list is sent as a JSON array string holding one element. On success, the member
        // leaves both lists and a MemberEvent is posted on the default EventBus for other
        // subscribers. The message is shown in either case.
        removeMembers(this, gid!!, "[\"${member.uid}\"]") { code, msg ->
            if (code == 200) {
                mData.remove(member)
                originalRes.remove(member)
                adapter.notifyDataSetChanged()
                EventBus.getDefault().post(MemberEvent())
            }

            showToast(msg)
        }
    }

    /**
     * Removal only happens after the user confirms in this dialog.
     */
    private fun showRemoveDialog(bean: ExtUserBean) {
        ConfirmDialog(this).setMessage("是否将用户踢出群聊", "确定")
            .setOnConfirm { view ->
                putUser(this@GroupAllUserActivity, bean, view)
            }
            .show()
    }

    override fun initView() {
        tvTitle.visibility = View.GONE
        rlContent.visibility = View.VISIBLE
    }

    override fun initListener() {
        //返回
        rlBack.setOnClickListener {
            finish()
        }

        // The index refers to mData, so after a search it points into the filtered rows. A member
        // without a uid only shows a toast.
        adapter.setOnItemClickListener { view, i ->
            if (mData[i].uid == null) {
                showToast("用户不存在")
                return@setOnItemClickListener
            }

            startActivity<UserDetailsActivity>(
                "uid" to mData[i].uid,
                "isManager" to isManager,
                "isAllowAdd" to isAllowAdd
            )
        }

        // Retry lives in transLayout's error view and repeats the same load.
        transLayout.findViewById<View>(R.id.tvRetry).setOnClickListener {
            loadMembers(0)
        }

        // A search runs only on the IME search action with non-empty input, and returning true
        // consumes that action. Typing alone does not filter.
        etContent.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!DensityUtils.isEmpty(etContent, 0)) {
                    search(etContent.text.toString().trim())
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        etContent.addTextChangedListener(object : SimpleTextWatcher() {
            // Only an emptied field acts here: it hides the clear icon and restores the full list.
            // Non-empty text only shows the icon.
            override fun afterTextChanged(editable: Editable?) {
                try {
                    ivClear.visibility =
                        if (editable!!.isEmpty()) View.GONE else View.VISIBLE
                    if (editable.isEmpty()) {
                        mData.clear()
                        mData.addAll(originalRes)
                        tvSearchEmpty.visibility = View.GONE
                        adapter.notifyDataSetChanged()
                    }
                } catch (ignore: Exception) {
                }
            }
        })
        // Does the same restore directly, whatever the text watcher does in response to setText.
        ivClear.setOnClickListener {
            etContent.setText("")

            tvSearchEmpty.visibility = View.GONE

            mData.clear()
            mData.addAll(originalRes)

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Case-insensitive substring match on nickname, remarks and user_remark; name is not checked.
     * Matches keep their order from originalRes.
     */
    fun search(key: String) {
        val visibles = ArrayList<ExtUserBean>()

        originalRes.forEach {
            try {
                if (it.nickname?.contains(key, true) == true ||
                    it.remarks?.contains(key, true) == true ||
                    it.user_remark?.contains(key, true) == true
                )
                    visibles.add(it)
            } catch (ignore: Exception) {
            }
        }

        mData.clear()
        mData.addAll(visibles)
        adapter.notifyDataSetChanged()

        if (mData.isEmpty()) {
            tvSearchEmpty.visibility = View.VISIBLE
            // The key is HTML-escaped before it is formatted into the resource and parsed by
            // Html.fromHtml, so any markup in the query shows as text.
            tvSearchEmpty.text =
                Html.fromHtml(
                    String.format(
                        resources.getString(R.string.string_search_empty_user_regex),
                        TextUtils.htmlEncode(key)
                    )
                )
        } else
            tvSearchEmpty.visibility = View.GONE
    }


    /**
     * On success, the three response lists are appended to mData and then copied into originalRes.
     * isManager is true when App.userId is in either privileged list.
     */
    fun loadMembers(page: Int) {
        OkClientHelper.get2(
            this,
            "lists_member_group/$gid",
            AllGroupUserData::class.java,
            object : HttpCallback {
                @SuppressLint("SetTextI18n")
                override fun onSuccess(data: Any?) {
                    transLayout.showContent()

                    (data as AllGroupUserData).data?.let { res ->
                        try {
                            res?.manager?.let {
                                uids.addAll(it.map { d ->
                                    d.uid
                                })

                                it.forEach { b ->
                                    b.identity = 1
                                }

                                mData.addAll(
                                    it
                                )

                                isManager = it.map { d ->
                                    d.uid
                                }.contains(App.userId)
                            }

                            res?.supervise?.let {
                                uids.addAll(it.map { d ->
                                    d.uid
                                })

                                it.forEach { b ->
                                    b.identity = 2
                                }

                                mData.addAll(it)

                                if (!isManager)
                                    isManager = it.map { d ->
                                        d.uid
                                    }.contains(App.userId)
                            }

                            // Shows the total reported by the server, not the size of mData.
                            findViewById<TextView>(R.id.tvMemberCount).text =
                                "群组成员(${res!!.total})"

                            res.lists?.let {
                                // The caller's role is 1 if they are in the manager list, and 2 if
                                // they are only in the supervise list. Supervise ids are merged
                                // into adminIds only when a manager list exists.
                                var adminIds = res.manager?.map { m -> m.uid }
                                if (adminIds?.contains(App.userId) == true) myRole = 1
                                if (!res.supervise.isNullOrEmpty()) {
                                    if (adminIds != null) {
                                        adminIds = adminIds + res.supervise.map { d -> d.uid }
                                    }
                                    if (myRole == 0 && adminIds?.contains(App.userId) == true)
                                        myRole = 2
                                }
                                // Example: manager [u1], supervise [u2] and lists [u1,u2,u3] give
                                // adminIds [u1,u2], so only u3 is appended.
                                if (!adminIds.isNullOrEmpty())
                                    mData.addAll(it.filter { d ->
                                        !(adminIds?.contains(d.uid) ?: false)
                                    })
                                else mData.addAll(it)
                            }
                        } catch (e: Exception) {
                        }

                        // Runs even if the block above threw partway, so originalRes gets whatever
                        // was appended.
                        originalRes.addAll(mData)

                        adapter.notifyDataSetChanged()

                        // The timer is started after each successful load.
                        timer.start()
                    }
                }

                // The error layout appears only when there is no network. Other failures leave the
                // screen unchanged.
                override fun onFailure(e: Any?) {
                    if (!DensityUtils.isNetworkAvailable(this@GroupAllUserActivity))
                        transLayout.showError()
                }
            })
    }

    /**
     * The delay is 1 × 60 × 1000 = 60,000 ms. Each message it handles redraws all rows so the
     * offline durations advance.
     */
    private val timer = object : CountdownHandler(1 * 60 * 1000L) {
        override fun handleMessage(msg: Message) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Stopped before super.onDestroy so no redraw reaches a destroyed screen.
        timer.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Redraws on return only when rows exist, which refreshes the elapsed times and any
        // changes made on other screens.
        if (mData.isNotEmpty())
            adapter.notifyDataSetChanged()
    }

}
