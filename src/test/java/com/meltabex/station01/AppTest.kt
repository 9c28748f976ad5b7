package com.meltabex.station01

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.shared.common.net.HostConfig
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.util.SpHelper
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import app.attrs.common.startup.AppInitializer
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.net.SocketClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.android.controller.ActivityController
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIn

/**
 * Base of the app's tests: the stand-in backend runs in-process on a free port, is re-seeded before
 * each test, and the app is pointed at it through HostConfig.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStandIn() {
        val url = StandIn.start(0)
        HostConfig.apiHost = url
        HostConfig.wsHost = url.replace("http://", "ws://") + "ws"
        HostConfig.matchWsHost = url.replace("http://", "ws://") + "match_ws"
        HostConfig.webBaseUrl = url + "h5/"
        backend("standin/reset", mapOf())
    }

    /** GET (no form) or POST (form) against the stand-in; the answer's text. */
    protected fun backend(path: String, form: Map<String, String>? = null): String {
        val request = Request.Builder().url(HostConfig.apiHost + path)
        if (form != null) request.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    protected fun dump(): JSONObject = JSON.parseObject(backend("standin/dump"))

    /** Logs a seeded user in the way LoginActivity stores it (token, cached user). */
    protected fun loginAs(phone: String = "13800000001") {
        val answer = JSON.parseObject(backend("v1/login", mapOf("phone" to phone, "password" to "123456")))
        val user = answer.getJSONObject("data")
        SpHelper.putString(app, "token", user.getString("token"))
        com.meltabex.station01.core.App.userInfo =
            JSON.parseObject(user.toJSONString(), com.meltabex.station01.entity.user.ExtUserBean::class.java)
    }

    /** Runs the main looper until [done] holds (answers arrive from OkHttp threads). */
    protected fun waitUntil(what: String = "condition", timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Waits until no request of the app is running, then lets their answers land. */
    protected fun awaitAnswers(what: String = "answers") {
        waitUntil(what) { OkClientHelper.mClient.dispatcher.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val controllers = ArrayList<ActivityController<*>>()

    /** The app's singletons live as long as the test JVM's sandbox: each test starts them afresh. */
    @After
    fun closeApp() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        SocketClient.stop()
        listOf(DbDao::class.java to "instance", AppInitializer::class.java to "done").forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "done") false else null)
        }
    }

    protected fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent? = null): T {
        val controller = if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)
        controllers.add(controller)
        return controller.setup().get()
    }

    /** Starts the activity [from] asked for, after checking that it is a [cls]. */
    protected fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from ${from.javaClass.simpleName}")
        assertEquals(cls.name, intent.component!!.className)
        return start(cls, intent)
    }

    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    protected fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    companion object {
        val http = OkHttpClient()
    }
}
