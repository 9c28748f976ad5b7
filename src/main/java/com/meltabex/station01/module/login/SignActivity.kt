/*
 * Runs the phone registration screen: the user enters a phone number, password (twice) and a
 * verification code, ticks the agreement box, and submits. Click handlers wired in initListener
 * validate the fields and then call sendRequest with a type code: 1 loads a captcha image, 4
 * requests an SMS code, and 3 registers. The SMS path starts ResendTimer on success, and that
 * timer is what disables and later re-enables the send-code button. The timer is created in
 * initData and cancelled in onDestroy, so initData must run before any SMS request succeeds.
 */
package com.meltabex.station01.module.login

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.text.Html
import android.text.method.HideReturnsTransformationMethod
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import app.attrs.ViewIds
import app.common.attrs.session.UserSession
import app.attrs.core.utils.view.PasswordUtil
import app.shared.common.net.HttpCallback
import app.attrs.core.net.ResultParser

import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.entity.Base64ResultData
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.UserInfoData
import com.meltabex.station01.module.other.PrivacyWebAct
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.CustomCheckImageView

import app.display.core.metrics.DensityUtils
import org.jetbrains.anko.startActivity

import kotlin.random.Random

import okhttp3.FormBody

class SignActivity : BaseEmptyActivity() {

    /**
     * Created in initData with a 60-second span, started only after the server accepts an SMS
     * request, and cancelled in onDestroy.
     */
    lateinit var timer:ResendTimer

    fun onBackClick(view: View){
        finish()
    }

    /**
     * Validates the phone before asking for an SMS code; if the isEmpty check reports the phone
     * field as empty, the method returns without a message.
     */
    fun onSendCodeClick(view: View){
        if (!DensityUtils.isEmpty(findViewById(ViewIds.etPhone),0)) {
            var phone = findViewById<EditText>(ViewIds.etPhone).text.toString().trim()
            // The pattern needs exactly 11 digits: a 1, then one of 3–9, then nine more. For
            // example, "13812345678" passes, while "12812345678" and a 10-digit number fail.
            if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
                showToast("手机号错误")
                return
            }
            sendRequest(4)
        }
    }

    /**
     * Same phone check as the SMS path, but it shows the error toast for an empty field too, and
     * then fetches a new captcha image.
     */
    fun onCaptchaClick(view: View){
        if (!DensityUtils.isEmpty(findViewById(ViewIds.etPhone),0)) {
            var phone = findViewById<EditText>(ViewIds.etPhone).text.toString().trim()
            if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
                showToast("手机号错误")
                return
            }
            sendRequest(1)
        }else{
            showToast("手机号错误")
            return
        }
    }

    /**
     * Each check returns on its first failure, so the user sees only one message per tap. Order:
     * the four fields, the agreement box, matching passwords, then the phone pattern.
     */
    fun onRegisterClick(view: View){
        if (DensityUtils.isEmpty(findViewById(ViewIds.etPhone),0)) {
            showToast("请输入手机号")
            return
        }
        if (DensityUtils.isEmpty(findViewById(ViewIds.etPwd),0)) {
            showToast("请输入密码")
            return
        }
        if (DensityUtils.isEmpty(findViewById(ViewIds.etConfirmPwd),0)) {
            showToast("请再次输入密码")
            return
        }
        if (DensityUtils.isEmpty(findViewById(ViewIds.etVerifyCode),0)) {
            showToast("请输入验证码")
            return
        }
        // The agreement box's selected state is set by toggleSelected, so the box starts unticked
        // unless the layout says otherwise.
        if (!findViewById<CustomCheckImageView>(ViewIds.ivAgree).isSelected){
            showToast("请先同意使用协议和隐私政策")
            return
        }
        if (DensityUtils.isEmpty(findViewById(ViewIds.etPwd),0)) {
            return
        }
        if (DensityUtils.isEmpty(findViewById(ViewIds.etConfirmPwd),0)) {
            return
        }
        if (DensityUtils.isEmpty(findViewById(ViewIds.etPhone),0)) {
            return
        }
        if (DensityUtils.isEmpty(findViewById(ViewIds.etVerifyCode),0)) {
            return
        }
        // Both passwords are trimmed before comparing, so "abc " and "abc" count as equal.
        if (findViewById<EditText>(ViewIds.etPwd).text.toString().trim()!=findViewById<EditText>(ViewIds.etConfirmPwd).text.toString().trim()){
            showToast("两次密码不一致")
            return
        }
        var phone = findViewById<EditText>(ViewIds.etPhone).text.toString().trim()
        if (!phone.matches(Regex("[1][3456789]\\d{9}"))) {
            showToast("手机号错误")
            return
        }
        sendRequest(3)
    }

    /**
     * The eye's selected state means "currently shown in clear". At the first tap isSelected is
     * false, so the field is unmasked, and then the flag flips to true. The next tap masks it
     * again.
     */
    fun onPasswordToggleClick(view: View){
        setPasswordMasked(findViewById(ViewIds.etPwd),view.isSelected)
        view.isSelected=!view.isSelected
    }

    fun onConfirmPasswordToggleClick(view: View){
        setPasswordMasked(findViewById(ViewIds.etConfirmPwd),view.isSelected)
        view.isSelected=!view.isSelected
    }

    fun toggleSelected(view: View){
        view.isSelected=!view.isSelected
    }

    fun onAgreementClick(view: View){
        startActivity<PrivacyWebAct>(Pair("title","用户协议"), Pair("url","https://agreement.example/user_protocol.html"))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sign
    }

    override fun initData() {
        // 60 * 1000 ms total with a 1000 ms tick, so onTick fires about once a second for a
        // minute.
        timer=ResendTimer(60*1000,1000)
    }

    /**
     * Cancelling stops pending ticks that would otherwise keep touching this activity's views
     * after it is gone.
     */
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }

    override fun initListener() {
        findViewById<ImageView>(ViewIds.ivBack).setOnClickListener(this::onBackClick)
        findViewById<TextView>(ViewIds.tvSendCode).setOnClickListener(this::onSendCodeClick)
        findViewById<ImageView>(ViewIds.ivCaptcha).setOnClickListener(this::onCaptchaClick)
        findViewById<TextView>(ViewIds.tvRegister).setOnClickListener(this::onRegisterClick)
        findViewById<ImageView>(ViewIds.ivPwdEye).setOnClickListener(this::onPasswordToggleClick)
        findViewById<ImageView>(ViewIds.ivConfirmPwdEye).setOnClickListener(this::onConfirmPasswordToggleClick)
        findViewById<CustomCheckImageView>(ViewIds.ivAgree).setOnClickListener(this::toggleSelected)
        findViewById<TextView>(ViewIds.tvUserAgreement).setOnClickListener(this::onAgreementClick)
        // Both password fields start masked, which matches the eye icons starting unselected.
        PasswordUtil.mask(findViewById(ViewIds.etPwd))
        PasswordUtil.mask(findViewById(ViewIds.etConfirmPwd))
    }

    override fun initWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // nextInt(2) returns 0 or 1, so each of the two backgrounds is picked about half the time.
        findViewById<ImageView>(ViewIds.ivBg).setImageResource(if (Random.nextInt(2)==0)R.drawable.draw_login_bg_1
        else R.drawable.draw_login_bg_2)
    }

    /**
     * Countdown for the send-code button. Each tick shows the remaining seconds and keeps the
     * button disabled and without a background. The finish restores the text, background and
     * clickability.
     */
    inner class ResendTimer(time:Long,interval:Long):CountDownTimer(time,interval){
        @SuppressLint("SetTextI18n")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59999 ms left shows as "(59s)". The formatted
            // resource string is parsed as HTML.
            findViewById<TextView>(ViewIds.tvSendCode).text=Html.fromHtml(String.format(getString(R.string.string_resend_sms_code),
                "("+millisUntilFinished / 1000+"s)"))
            findViewById<TextView>(ViewIds.tvSendCode).setBackgroundResource(0)
            findViewById<TextView>(ViewIds.tvSendCode).isEnabled=false
        }

        override fun onFinish() {
            findViewById<TextView>(ViewIds.tvSendCode).isEnabled=true
            findViewById<TextView>(ViewIds.tvSendCode).text="重新获取"
            findViewById<TextView>(ViewIds.tvSendCode).setBackgroundResource(R.drawable.shape_r_12_round_red)
        }
    }

    /**
     * Set to true when an SMS request succeeds. Nothing in this class reads it.
     */
    private var smsSent=false

    /**
     * Expects a data-URI style string with a comma before the Base64 payload. Input with no comma
     * makes index 1 throw IndexOutOfBoundsException.
     */
    fun decodeBase64Image(base64Data: String): Bitmap {
        // 裁剪掉前缀，只保留Base64编码的部分
        val base64String = base64Data.split(",")[1]
        val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
        // BitmapFactory returns null if the bytes are not a decodable image, even though the
        // declared return type is non-null.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    /**
     * Type codes: 1 loads the captcha, 3 registers, 4 sends an SMS. Any other value does nothing.
     */
    fun sendRequest(type: Int){
        when(type){
            1->{
                // Neither callback calls showLoading() here, but both call showContent().
                OkClientHelper.get2(this,"get_captcha",Base64ResultData::class.java,object:HttpCallback{
                    override fun onFailure(error: Any?) {
                        showToast(ResultParser.parseMessage(error))
                        findViewById<TransLayout>(ViewIds.transLayout).showContent()
                    }

                    override fun onSuccess(result: Any?) {
                        var data=result as Base64ResultData
                        findViewById<TransLayout>(ViewIds.transLayout).showContent()
                        // Only code 200 replaces the captcha image. Any other code just shows the
                        // server's message.
                        if (data.code==200){
                            findViewById<ImageView>(ViewIds.ivCaptcha).setImageBitmap(decodeBase64Image(data.data.img))
                        }else{
                            showToast(data.msg)
                        }
                    }

                })
            }

            3->{
                // showLoading() is called before the request, and showContent() is called on both callback paths.
                findViewById<TransLayout>(ViewIds.transLayout).showLoading()
                // Sends the trimmed phone, password and verification code. The confirm-password
                // field is only compared locally and is never posted.
                OkClientHelper.post2(this, "register",
                    FormBody.Builder()
                        .add("phone", findViewById<EditText>(ViewIds.etPhone).text.toString().trim())
                        .add("password", findViewById<EditText>(ViewIds.etPwd).text.toString().trim())
                        .add("code",findViewById<EditText>(ViewIds.etVerifyCode).text.toString().trim()).build(),
                    UserInfoData::class.java,object : HttpCallback {
                        override fun onFailure(error: Any?) {
                            showToast(ResultParser.parseMessage(error))
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                        }

                        override fun onSuccess(result: Any?) {
                            val data = result as UserInfoData
                            if (data.code == 200) {
                                // The session is updated before the next screen opens, and this
                                // screen then finishes. showContent() still runs after finish() is called.
                                UserSession.update()
                                // The next screen receives type = 1 as an extra.
                                startActivity<LoginStatusCallActivity>(Pair("type",1))
                                finish()
                            } else {
                                showMessage(data.msg, true)
                            }
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                        }
                    })
            }

            4->{
                findViewById<TransLayout>(ViewIds.transLayout).showLoading()
                OkClientHelper.post2(this, "send_sms",
                    FormBody.Builder()
                        .add("phone", findViewById<EditText>(ViewIds.etPhone).text.toString().trim()).build(),
                    BaseResData::class.java,object : HttpCallback {
                        override fun onFailure(error: Any?) {
                            showToast(ResultParser.parseMessage(error))
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                        }

                        override fun onSuccess(result: Any?) {
                            val data = result as BaseResData
                            if (data.code == 200) {
                                smsSent=true
                                // Starting the timer here, rather than at click time, keeps the
                                // button enabled when the request fails, so the user can retry
                                // right away.
                                timer.start()
                                showToast("发送成功")
                            } else {
                                // Server-side rejections use showMessage, while transport failures
                                // in onFailure use showToast with the parsed error.
                                showMessage(data.msg, true)
                            }
                            findViewById<TransLayout>(ViewIds.transLayout).showContent()
                        }
                    })
            }
        }
    }

    /**
     * Used by both eye toggles. When masked is true, masking is delegated to PasswordUtil.mask.
     * Otherwise HideReturnsTransformationMethod shows the text as typed.
     */
    fun setPasswordMasked(text: EditText,masked:Boolean){
        if (masked) {
            PasswordUtil.mask(text)
        } else {
            text.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
        }
        // Changing the transformation method can move the cursor, so the cursor is put back at the
        // end of the text. Any exception from setSelection is ignored.
        try {
            text.setSelection(text.getText().toString().length)
        }catch (e:Exception){}
    }
}
