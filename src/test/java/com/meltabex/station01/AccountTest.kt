package com.meltabex.station01

import android.content.Intent
import android.net.Uri
import android.text.method.HideReturnsTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.shared.common.base.AppContextHolder
import app.shared.common.event.LoginEvent
import app.shared.common.net.HostConfig
import com.alibaba.fastjson.JSON
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.AppChatStatusData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.SplashActivity
import com.meltabex.station01.module.chat.ForwardActivity
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.module.login.LoginStatusCallActivity
import com.meltabex.station01.module.login.ResetPwdActivity
import com.meltabex.station01.module.login.SignActivity
import com.meltabex.station01.module.other.PrivacyWebAct
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.util.SpHelper
import lib.app.base.util.CacheUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration

class AccountTest : AppTest() {

    /**
     * The consent test ends with chat disabled by the seeded chatroom status. Because the app's
     * singletons outlive a single test, the flag is switched back on after every test so later
     * tests start with chat enabled.
     */
    @After
    fun chatBackOn() = AppContextHolder.setChatEnabled(true)

    private fun sms(phone: String) = JSON.parseObject(backend("standin/sms?phone=$phone")).getString("code")

    /**
     * Returns the intent the splash started and fails unless that intent targets MainActivity.
     */
    private fun mainIntent(splash: SplashActivity): Intent {
        var started: Intent? = null
        // Reading nextStartedActivity takes the intent off the shadow's queue. It is therefore
        // captured inside the predicate, on the same poll where it first appears, and not read a
        // second time.
        waitUntil("main screen") { shadowOf(splash).nextStartedActivity?.also { started = it } != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        return started!!
    }

    @Test
    fun acc1_firstStartAsksConsentThenOpensMain() {
        // Seeds a chatroom status and a channel list before the splash fetches them. The splash
        // then caches a Data whose channels reads back as 1, and chat ends up disabled.
        backend("standin/chatroom_status", mapOf("status" to "1", "channels" to "android_01zb"))
        val splash = start(SplashActivity::class.java)
        // On a first start the consent dialog is the latest dialog, and agreeing stores
        // privacy_status as true.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvAgree).performClick()
        assertTrue(SpHelper.getBoolean(app, "privacy_status", false))
        val main = mainIntent(splash)
        // With the elvis operator this is null only when the intent carries neither share extra,
        // as expected for a plain launch.
        assertNull(main.getStringExtra("sharePath") ?: main.getStringExtra("shareText"))
        assertEquals(1, CacheUtils.getObject(app, "app_cache_status", AppChatStatusData.Data::class.java)!!.channels)
        assertFalse(AppContextHolder.isChatEnabled())
        // The splash's finish is polled for, not asserted at once, after the hand-over to
        // MainActivity.
        waitUntil("splash finished") { splash.isFinishing }
    }

    @Test
    fun acc1_relaunchDeclineAndBackendDown() {
        SpHelper.putBoolean(app, "privacy_status", true)
        // The launcher intent plus setIsTaskRoot(false) model a launcher tap while the task
        // already holds activities. In that case the splash finishes during setup and starts
        // nothing.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val relaunch = Robolectric.buildActivity(SplashActivity::class.java, launcher)
        shadowOf(relaunch.get()).setIsTaskRoot(false)
        relaunch.setup()
        assertTrue(relaunch.get().isFinishing)
        assertNull(shadowOf(relaunch.get()).nextStartedActivity)
        // This controller was built directly and not through start, so closeApp does not track it
        // and it is destroyed here.
        relaunch.destroy()

        // Opening and closing a ServerSocket on port 0 yields a free port with nothing listening,
        // so the status fetch fails. With consent already stored, the splash must still reach main
        // without a dialog and without a cached status.
        HostConfig.apiHost = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        val splash = start(SplashActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())
        mainIntent(splash)
        assertNull(CacheUtils.getObject(app, "app_cache_status", AppChatStatusData.Data::class.java))

        // Clearing the flag brings the dialog back. Declining finishes the splash and leaves the
        // flag false.
        SpHelper.putBoolean(app, "privacy_status", false)
        val declined = start(SplashActivity::class.java)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDenial).performClick()
        assertTrue(declined.isFinishing)
        assertFalse(SpHelper.getBoolean(app, "privacy_status", false))
    }

    @Test
    fun acc2_sharedPictureAndTextReachForward() {
        SpHelper.putBoolean(app, "privacy_status", true)
        val uri = Uri.parse("content://media/external/images/media/42")
        // Serves the bytes "JPEG" behind a content Uri. Reading the same text back from sharePath
        // below shows that the splash copied the stream to a local file instead of passing the Uri
        // on.
        shadowOf(app.contentResolver).registerInputStream(uri, "JPEG".byteInputStream())
        val picture = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
        val splash = start(SplashActivity::class.java, picture)
        val toMain = mainIntent(splash)
        val path = toMain.getStringExtra("sharePath")!!
        assertEquals("JPEG", java.io.File(path).readText())
        assertEquals("image/jpeg", toMain.getStringExtra("type"))
        assertNull(toMain.getStringExtra("shareText"))
        // MainActivity turns sharePath and type into a MsgBean with content_type img and starts
        // ForwardActivity with it as "data".
        val main = start(MainActivity::class.java, toMain)
        val toForward = shadowOf(main).nextStartedActivity
        val bean = toForward.getParcelableExtra<MsgBean>("data")!!
        assertEquals(path to "img", bean.content to bean.content_type)
        assertFalse(start(ForwardActivity::class.java, toForward).isFinishing)

        val text = "梅西又进球了 https://x.example/n/1"
        val shared = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        val toMain2 = mainIntent(start(SplashActivity::class.java, shared))
        // A text/plain share yields shareText and no sharePath.
        assertEquals(text to null, toMain2.getStringExtra("shareText") to toMain2.getStringExtra("sharePath"))

        // An ACTION_SEND without a MIME type still reaches main, but it carries no shareText, so
        // the declared type decides whether the text is passed on.
        val untyped = mainIntent(start(SplashActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)))
        assertNull(untyped.getStringExtra("shareText"))
    }

    @Test
    fun acc3_registerWithSmsCode() {
        val sign = start(SignActivity::class.java)
        sign.type(R.id.etPhone, "13812345678")
        sign.click(R.id.ivCaptcha)
        // Tapping the captcha image loads it over the network, so the test waits until a drawable
        // has been set.
        waitUntil("captcha") { sign.findViewById<ImageView>(R.id.ivCaptcha).drawable != null }
        sign.click(R.id.tvSendCode)
        waitUntil("sms sent") { lastToast() == "发送成功" }
        // After a successful send the button stays disabled while its countdown runs.
        assertFalse(sign.findViewById<TextView>(R.id.tvSendCode).isEnabled)
        // Advances the paused main looper clock by 61 seconds so the countdown runs out and the
        // button text resets.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("重新获取", sign.text(R.id.tvSendCode))
        sign.type(R.id.etPwd, "abc12345")
        sign.type(R.id.etConfirmPwd, "abc12345")
        sign.type(R.id.etVerifyCode, sms("13812345678"))
        // Ticking the agreement is required, as the validation test below shows.
        sign.click(R.id.ivAgree)
        sign.click(R.id.tvRegister)
        waitUntil("registered") { sign.isFinishing }
        val status = follow(sign, LoginStatusCallActivity::class.java)
        assertEquals("恭喜你,注册成功", status.text(R.id.statusText))
        assertTrue(backend("standin/dump").contains("\"13812345678\""))
    }

    @Test
    fun acc3_signChecksFieldsInOrderBeforeAnyRequest() {
        val sign = start(SignActivity::class.java)
        // Each pair names the field to fill after the register click that reports it missing. A
        // null value means the view is clicked, as for the agreement toggle, instead of typed
        // into.
        val steps = listOf(
            R.id.etPhone to "12812345678", R.id.etPwd to "abc12345", R.id.etConfirmPwd to "abc99999",
            R.id.etVerifyCode to "123456", R.id.ivAgree to null
        )
        val toasts = listOf("请输入手机号", "请输入密码", "请再次输入密码", "请输入验证码", "请先同意使用协议和隐私政策")
        // Every round clicks register, expects the toast for the first missing field, then fills
        // that field. For example, the first click with everything empty reports the phone, and
        // once the phone is typed the next click reports the password.
        steps.forEachIndexed { i, (id, value) ->
            sign.click(R.id.tvRegister)
            assertEquals(toasts[i], lastToast())
            if (value == null) sign.click(id) else sign.type(id, value)
        }
        // With every field filled but the confirmation differing, the mismatch toast comes next.
        // After that is fixed, the phone starting with 128 fails the format check, both on
        // register and on send code.
        sign.click(R.id.tvRegister)
        assertEquals("两次密码不一致", lastToast())
        sign.type(R.id.etConfirmPwd, "abc12345")
        sign.click(R.id.tvRegister)
        assertEquals("手机号错误", lastToast())
        sign.click(R.id.tvSendCode)
        assertEquals("手机号错误", lastToast())
        // Zero running calls on the app's client show that every check above happened locally,
        // before any request was made.
        assertEquals(0, OkClientHelper.mClient.dispatcher.runningCallsCount())

        // The eye toggle switches the password field to visible text.
        sign.click(R.id.ivPwdEye)
        assertTrue(sign.findViewById<EditText>(R.id.etPwd).transformationMethod is HideReturnsTransformationMethod)
        sign.click(R.id.tvUserAgreement)
        val web = follow(sign, PrivacyWebAct::class.java)
        assertEquals("https://agreement.example/user_protocol.html", web.intent.getStringExtra("url"))
        assertEquals("用户协议", web.text(R.id.tvTitle))
    }

    @Test
    fun acc4_resetPasswordThenLogIn() {
        val reset = start(ResetPwdActivity::class.java)
        reset.type(R.id.etPhone, "13800000002")
        reset.click(R.id.tvGetCode)
        waitUntil("sms sent") { lastToast() == "发送成功" }
        reset.type(R.id.etVerifyCode, sms("13800000002"))
        reset.type(R.id.etPwd, "newPass88")
        reset.type(R.id.etConfirmPwd, "newPass88")
        reset.click(R.id.tvSubmit)
        waitUntil("reset") { reset.isFinishing }
        assertEquals("重置密码成功", follow(reset, LoginStatusCallActivity::class.java).text(R.id.statusText))

        val login = logIn("13800000002", "newPass88")
        waitUntil("logged in") { login.isFinishing }
        assertEquals("1002", App.userInfo!!.uid)
    }

    @Test
    fun acc4_resetRejectsMismatchBadPhoneAndWrongCode() {
        val reset = start(ResetPwdActivity::class.java)
        // A ten-digit phone is rejected locally before any code is requested.
        reset.type(R.id.etPhone, "1290000000")
        reset.click(R.id.tvGetCode)
        assertEquals("手机号格式错误", lastToast())
        reset.type(R.id.etPhone, "13800000002")
        reset.type(R.id.etVerifyCode, "000000")
        reset.type(R.id.etPwd, "newPass88")
        reset.type(R.id.etConfirmPwd, "newPass89")
        reset.click(R.id.tvSubmit)
        assertEquals("两次密码输入不一致", lastToast())
        // The password mismatch is caught locally, so no request runs.
        assertEquals(0, OkClientHelper.mClient.dispatcher.runningCallsCount())
        reset.type(R.id.etConfirmPwd, "newPass88")
        reset.click(R.id.tvSubmit)
        // The fixed wrong code reaches the server, which refuses it, and the screen stays open.
        waitUntil("server refusal") { lastToast() == "验证码错误或已过期" }
        assertFalse(reset.isFinishing)
    }

    @Test
    fun acc5_resultScreenTextByTypeAndClose() {
        // An extra type of 2 selects the reset-success text. Without any extra, as below, the
        // screen shows the registration text, and both close controls finish it.
        val reset = start(LoginStatusCallActivity::class.java, Intent(app, LoginStatusCallActivity::class.java).putExtra("type", 2))
        assertEquals("重置密码成功", reset.text(R.id.statusText))
        reset.click(R.id.confirmText)
        assertTrue(reset.isFinishing)
        val plain = start(LoginStatusCallActivity::class.java)
        assertEquals("恭喜你,注册成功", plain.text(R.id.statusText))
        plain.click(R.id.backLayout)
        assertTrue(plain.isFinishing)
    }

    /**
     * Collects isLogin from each LoginEvent received while this test instance is registered on
     * EventBus.
     */
    private val logins = ArrayList<Boolean>()

    @Subscribe
    fun onLogin(event: LoginEvent) {
        logins.add(event.isLogin)
    }

    /**
     * Starts the login screen, fills phone and password and taps login, then returns at once.
     * Callers wait for the result themselves.
     */
    private fun logIn(phone: String, password: String): LoginActivity {
        val login = start(LoginActivity::class.java)
        login.type(R.id.etPhone, phone)
        login.type(R.id.etPwd, password)
        login.click(R.id.tvLogin)
        return login
    }

    @Test
    fun login_storesTokenPostsEventAndFinishes() {
        // Registers on the default bus only for this test. The finally block unregisters so the
        // instance is not left subscribed after the test.
        EventBus.getDefault().register(this)
        try {
            val wrong = logIn("13800000001", "654321")
            // A wrong password brings the server's refusal toast, and the screen stays open.
            waitUntil("refusal") { lastToast() == "手机号或密码错误" }
            assertFalse(wrong.isFinishing)
            val login = logIn("13800000001", "123456")
            waitUntil("logged in") { login.isFinishing }
            val token = SpHelper.getString(app, "token", "")!!
            assertTrue(dump().getJSONObject("users").getJSONObject("1001").getJSONArray("tokens").contains(token))
            assertEquals("Alice", App.userInfo!!.nickname)
            // Exactly one event with true: the refused attempt posted none.
            assertEquals(listOf(true), logins)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }
}
