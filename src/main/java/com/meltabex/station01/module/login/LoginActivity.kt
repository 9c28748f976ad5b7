/*
 * Checks that both fields are filled, then posts phone and password to "login". Other buttons open
 * the sign-up and reset-password screens. A successful reply is stored in a fixed order: token,
 * in-memory user, then the cache. Only after that are listeners told through LoginEvent(true) and
 * the screen closed.
 */
package com.meltabex.station01.module.login

import android.view.View
import android.widget.EditText
import app.attrs.core.net.ResultParser
import app.shared.common.event.LoginEvent
import app.shared.common.net.HttpCallback
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.util.SpHelper
import lib.app.base.util.CacheUtils
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

/**
 * Phone + password login; stores the token and the user where OkClientHelper and App read them.
 */
class LoginActivity : BaseEmptyActivity() {

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initListener() {
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tvToSign).setOnClickListener { startActivity<SignActivity>() }
        findViewById<View>(R.id.tvForgetPwd).setOnClickListener { startActivity<ResetPwdActivity>() }
        findViewById<View>(R.id.tvLogin).setOnClickListener { login() }
    }

    private fun login() {
        // The phone is trimmed but the password is sent exactly as typed, spaces included.
        val phone = findViewById<EditText>(R.id.etPhone).text.toString().trim()
        val password = findViewById<EditText>(R.id.etPwd).text.toString()
        // Either field empty stops here with a toast and sends no request.
        if (phone.isEmpty() || password.isEmpty()) {
            showToast("请输入手机号和密码")
            return
        }
        OkClientHelper.post2(this, "login", FormBody.Builder()
            .add("phone", phone).add("password", password).build(),
            UserInfoData::class.java,
            object : HttpCallback {
                override fun onFailure(result: Any?) {
                    showToast(ResultParser.parseMessage(result))
                }

                override fun onSuccess(result: Any?) {
                    val data = result as UserInfoData
                    val user = data.data
                    // Needs both a 200 code and a user object; anything else shows the server
                    // message and stores nothing.
                    if (data.code != 200 || user == null) {
                        showToast(data.msg)
                        return
                    }
                    SpHelper.putString(this@LoginActivity, "token", user.token)
                    App.userInfo = user
                    CacheUtils.save(this@LoginActivity, "userCache", user)
                    // Posted after everything is stored, so subscribers read the new token and
                    // user.
                    EventBus.getDefault().post(LoginEvent(true))
                    finish()
                }
            })
    }
}
