/*
 * Shows one user's profile for the "uid" extra and offers an add-friend button. initData reads the
 * uid and the permission extras, shows the ID at once and calls loadUser. loadUser fills the
 * avatar, the name and the button's visibility from "user/detail". canAdd is set before loadUser
 * is called, because the callback reads it. addFriend posts the same uid to "add_friend" and hides
 * the button on code 200.
 */
package com.meltabex.station01.module.contact

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.attrs.core.net.ResultParser
import app.attrs.helper.ImageUrls
import app.shared.common.net.HttpCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.net.OkClientHelper
import okhttp3.FormBody

class UserDetailsActivity : BaseAct() {
    override fun getLayoutId() = R.layout.activity_user_details

    private var uid: String = ""
    /**
     * Whether the add button may appear at all; the response still decides the final visibility.
     */
    private var canAdd = false

    override fun initData() {
        uid = intent.getStringExtra("uid").orEmpty()
        // isAllowAdd defaults to true, so a plain launch allows adding, and isManager=true allows
        // it even when adding is off. For example, isAllowAdd=false with isManager=false gives
        // false.
        canAdd = intent.getBooleanExtra("isAllowAdd", true) || intent.getBooleanExtra("isManager", false)
        findViewById<TextView>(R.id.tvUid).text = "ID: $uid"
        loadUser()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvAddFriend).setOnClickListener { addFriend() }
    }

    private fun loadUser() {
        OkClientHelper.get2(this, "user/detail?uid=$uid", UserInfoData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as UserInfoData
                val user = res.data
                // Both a 200 code and non-null data are required; otherwise the screen keeps its
                // initial views and shows the message.
                if (res.code != 200 || user == null) {
                    showMessage(res.msg)
                    return
                }
                Glide.with(this@UserDetailsActivity).load(ImageUrls.fullUrl(user.avatar))
                    .apply(RequestOptions().circleCrop().placeholder(R.mipmap.icon_default_avatar).error(R.mipmap.icon_default_avatar))
                    .into(findViewById(R.id.ivAvatar))
                // A null or empty remark falls back to nickname.
                findViewById<TextView>(R.id.tvNickname).text = if (user.remark.isNullOrEmpty()) user.nickname else user.remark
                // Shown only when all three hold: adding is allowed, is_friend is 0 and the
                // profile is not the signed-in user. Any other is_friend value hides it.
                findViewById<TextView>(R.id.tvAddFriend).visibility =
                    if (canAdd && user.is_friend == 0 && user.uid != App.userId) View.VISIBLE else View.GONE
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }

    private fun addFriend() {
        // Sends the uid from the Intent, not the uid in the response.
        OkClientHelper.post2(this, "add_friend", FormBody.Builder().add("uid", uid).build(), BaseResData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {
                val res = result as BaseResData
                showMessage(res.msg)
                // On a non-200 code the button stays visible, so the user can try again.
                if (res.code == 200) findViewById<TextView>(R.id.tvAddFriend).visibility = View.GONE
            }

            override fun onFailure(result: Any?) {
                showMessage(ResultParser.parseMessage(result))
            }
        })
    }
}
