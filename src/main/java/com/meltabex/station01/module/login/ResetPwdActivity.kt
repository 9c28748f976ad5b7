/*
 * Runs a password reset by phone. A code button sends an SMS request and, on success, starts a
 * 60-second countdown that locks the button. A submit button checks the four fields and posts the
 * reset. Both requests go through submitRequest, which shows a loading layer and hides it again in
 * each callback. timer is lateinit, so initData must have run before onDestroy or a successful SMS
 * reply touches it.
 */
package com.meltabex.station01.module.login

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.text.Html
import android.text.method.HideReturnsTransformationMethod
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.attrs.ViewIds
import app.attrs.core.utils.view.PasswordUtil
import app.shared.common.net.HttpCallback
import app.attrs.core.net.ResultParser
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.net.OkClientHelper
import app.display.core.metrics.DensityUtils
import kotlin.random.Random
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

class ResetPwdActivity : BaseEmptyActivity() {

    private var smsSent = false
    private lateinit var timer: ResendTimer

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_pwd
    }

    override fun initData() {
        // 定时器倒计时为1分钟
        timer = ResendTimer(60 * 1000, 1000)
    }

    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    /**
     * Ticks about once a second while it runs and disables the code button on each tick; onFinish
     * re-enables it and restores its red background.
     */
    inner class ResendTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Shows the whole seconds left, e.g. 59500 ms gives "(59s)", inside the resend string;
            // the string goes through Html.fromHtml, so the resource may carry markup.
            findViewById<TextView>(ViewIds.tvGetCode).text =
                Html.fromHtml(
                    String.format(
                        getString(R.string.string_resend_sms_code),
                        "(" + millisUntilFinished / 1000 + "s)"
                    )
                )
            findViewById<TextView>(ViewIds.tvGetCode)
                .setBackgroundResource(0)
            findViewById<TextView>(ViewIds.tvGetCode)
                .isEnabled = false
        }

        override fun onFinish() {
            findViewById<TextView>(ViewIds.tvGetCode)
                .isEnabled = true
            findViewById<TextView>(ViewIds.tvGetCode)
                .text = "重新获取"
            findViewById<TextView>(ViewIds.tvGetCode).setBackgroundResource(R.drawable.shape_r_12_round_red)
        }
    }

    override fun initListener() {
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(ViewIds.tvSubmit)
            .setOnClickListener {
                // The checks run in field order and stop at the first failure, so each tap shows
                // at most one toast.
                if (DensityUtils.isEmpty(findViewById(ViewIds.etPhone), 0)) {
                    showToast("请输入手机号")
                    return@setOnClickListener
                }
                if (DensityUtils.isEmpty(findViewById(ViewIds.etPwd), 0)) {
                    showToast("请输入密码")
                    return@setOnClickListener
                }
                if (DensityUtils.isEmpty(findViewById(ViewIds.etConfirmPwd), 0)) {
                    showToast("请再次输入密码")
                    return@setOnClickListener
                }
                if (DensityUtils.isEmpty(findViewById(ViewIds.etVerifyCode), 0)) {
                    showToast("请输入验证码")
                    return@setOnClickListener
                }
                // Both passwords are compared after trimming, so surrounding spaces are not a
                // mismatch, and the same trimmed password is sent.
                if (findViewById<EditText>(ViewIds.etConfirmPwd).text.toString().trim() !=
                    findViewById<EditText>(ViewIds.etPwd).text.toString().trim()) {
                    showToast("两次密码输入不一致")
                    return@setOnClickListener
                }
                submitRequest(1)
            }
        findViewById<ImageView>(ViewIds.ivPwdEye)
            .setOnClickListener {
                // A selected icon means the text is shown plainly: the tap passes the current
                // state as masked and then flips it, so the first tap reveals the text and the
                // next one masks it again.
                setPasswordMasked(findViewById(ViewIds.etPwd), it.isSelected)
                it.isSelected = !it.isSelected
            }
        findViewById<ImageView>(ViewIds.ivConfirmPwdEye)
            .setOnClickListener {
                setPasswordMasked(findViewById(ViewIds.etConfirmPwd), it.isSelected)
                it.isSelected = !it.isSelected
            }
        findViewById<TextView>(ViewIds.tvGetCode).setOnClickListener {
            // An empty phone field makes the tap do nothing and shows no toast.
            if (!DensityUtils.isEmpty(findViewById(ViewIds.etPhone), 0)) {
                val phone = findViewById<EditText>(ViewIds.etPhone).text.toString().trim()
                // The number must be 11 digits: 1, then a digit from 3 to 9, then nine more. For
                // example, 13800000000 passes and 12800000000 fails.
                if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
                    showToast("手机号格式错误")
                    return@setOnClickListener
                }
                submitRequest(0)
            }
        }
        // Both fields start masked, which matches the unselected eye icons.
        PasswordUtil.mask(findViewById<EditText>(ViewIds.etPwd))
        PasswordUtil.mask(findViewById<EditText>(ViewIds.etConfirmPwd))
    }

    override fun initWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // Each time this runs, it picks one of the two backgrounds at random.
        findViewById<ImageView>(ViewIds.ivBg)
            .setImageResource(if (Random.nextInt(2) == 0) R.drawable.draw_login_bg_1 else R.drawable.draw_login_bg_2)
    }

    /**
     * masked true masks the text, false shows it plainly.
     */
    fun setPasswordMasked(editText: EditText, masked: Boolean) {
        if (masked) {
            PasswordUtil.mask(editText)
        } else {
            editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
        // Puts the cursor after the last character once the display changes; any exception from
        // setSelection is swallowed, so the toggle still completes.
        try {
            editText.setSelection(editText.text.toString().length)
        } catch (e: Exception) {

        }
    }

    /**
     * Type 0 requests an SMS code and type 1 posts the reset; any other value does nothing.
     */
    fun submitRequest(type: Int) {
        when (type) {
            0 -> {
                findViewById<TransLayout>(ViewIds.transLayout).showLoading()
                OkClientHelper.post2(
                    this, "send_sms",
                    FormBody.Builder()
                        .add("img_code", "")
                        .add("key", "")
                        .add("phone", findViewById<EditText>(ViewIds.etPhone).text.toString().trim())
                        .build()
                    , BaseResData::class.java, object : HttpCallback {
                        // Hides the loading layer and toasts whatever message ResultParser
                        // extracts from the failure result.
                        override fun onFailure(result: Any?) {
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                            showToast(ResultParser.parseMessage(result))
                        }

                        override fun onSuccess(result: Any?) {
                            result as BaseResData
                            // Only code 200 starts the countdown, so a rejected send leaves the
                            // button enabled for an immediate retry.
                            if (result.code == 200) {
                                showToast("发送成功")
                                smsSent = true
                                timer.start()
                            } else {
                                showMessage(result.msg, true)
                            }
                            // The loading layer is hidden in both branches, after the toast or
                            // message.
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                        }
                    })
            }
            1 -> {
                findViewById<TransLayout>(ViewIds.transLayout).showLoading()
                OkClientHelper.post2(
                    this, "reset_password",
                    FormBody.Builder()
                        .add("phone", findViewById<EditText>(ViewIds.etPhone).text.toString().trim())
                        .add("code", findViewById<EditText>(ViewIds.etVerifyCode).text.toString().trim())
                        .add("password", findViewById<EditText>(ViewIds.etPwd).text.toString().trim())
                        .build()
                    , BaseResData::class.java, object : HttpCallback {
                        override fun onFailure(result: Any?) {
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                            showToast(ResultParser.parseMessage(result))
                        }

                        override fun onSuccess(result: Any?) {
                            // Unlike the SMS branch, this hides loading before checking the code.
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                            result as BaseResData
                            if (result.code == 200) {
                                // Opens the login screen with the extra "type" set to 2, then
                                // finishes this screen so Back does not return to it.
                                startActivity<LoginStatusCallActivity>("type" to 2)
                                finish()
                            } else {
                                showMessage(result.msg, true)
                            }

                        }
                    })

            }
        }
    }
}
