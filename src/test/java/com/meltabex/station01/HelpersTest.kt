/*
 * Exercises the app's HTTP helper, host switching, file downloads, the logout on an unauthorized
 * answer, notification channels and mode-dependent tab titles under Robolectric. Network tests
 * point HostConfig.apiHost at a MockWebServer built by recorder, or at a closed local port from
 * deadHost. They fire calls through OkClientHelper with callbacks that write into the shared
 * answers map, then poll that map with waitUntil before asserting. Every server a test starts is
 * collected in servers and shut down after the test, and the same hook clears the two
 * AppContextHolder mode flags so one test's mode cannot leak into the next.
 */
package com.meltabex.station01

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ActivityInfo
import android.os.Looper
import app.shared.common.base.AppContextHolder
import app.shared.common.event.LoginEvent
import app.shared.common.listener.DownloadListener
import app.attrs.common.startup.AppInitializer
import app.shared.common.net.HostConfig
import app.shared.common.net.HttpCallback
import chat.getTabTitles
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.NotificationImportance
import com.meltabex.station01.module.createNotificationForChannel
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.util.SpHelper
import lib.app.base.util.CacheUtils
import okhttp3.FormBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HelpersTest : AppTest() {

    /**
     * Every MockWebServer made by recorder lands here so stopServers can shut all of them down,
     * even when a test fails before reaching its end.
     */
    private val servers = ArrayList<MockWebServer>()

    @After
    fun stopServers() {
        servers.forEach { it.shutdown() }
        // The mode flags live on a shared holder, so a test that sets them would otherwise leave
        // them set for later tests in the same process.
        AppContextHolder.simpleMode = false
        AppContextHolder.minimalMode = false
    }

    /** A server that records what the app sends; paths ending in "slow" wait for [gate]. */
    private fun recorder(body: String, gate: CountDownLatch? = null) = MockWebServer().apply {
        // Every request gets the same body. The only branch is a path ending in "slow", whose
        // server thread blocks on gate, so a test can hold calls open and queue more behind them
        // before releasing them all.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // With no gate there is no wait. If the gate is never opened, await gives up after
                // 10 seconds and the response still goes out, so such a test runs slowly instead
                // of hanging.
                if (request.path!!.endsWith("slow")) gate?.await(10, TimeUnit.SECONDS)
                return MockResponse().setBody(body)
            }
        }
        start()
        // start binds a free port before the test reads url("/") from it.
        servers.add(this)
    }

    /**
     * A concurrent map, because callbacks can run on OkHttp worker threads while the test thread
     * polls it (the getAsync case records "ok:false").
     */
    private val answers: MutableMap<String, String> = ConcurrentHashMap()

    /** Records "ok:<called on the main thread>" or "fail:<message>". */
    private fun callback(name: String) = object : HttpCallback {
        override fun onSuccess(result: Any?) {
            // Stores whether the success callback ran on the main looper, so "ok:true" shows that
            // the helper posted the result back to the main thread.
            answers[name] = "ok:" + (Looper.myLooper() == Looper.getMainLooper())
        }

        override fun onFailure(result: Any?) {
            // The failure text is stored as given, and tests compare it exactly.
            answers[name] = "fail:$result"
        }
    }

    /**
     * Binding port 0 gets a free port from the OS, and use closes the socket at once, so nothing
     * listens there and connections to this host are refused.
     */
    private fun deadHost() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    @Test
    fun hlp1_requestsCarryAppHeadersAndToken() {
        // The gate stays closed until after the cancel in the last section, which keeps the five
        // slow calls in flight.
        val gate = CountDownLatch(1)
        val server = recorder("""{"code":200,"msg":"ok","data":[]}""", gate)
        // The host ends in "/", and the helper adds "v1/" to the relative path, as the expected
        // "/v1/lists_group" shows.
        HostConfig.apiHost = server.url("/").toString()
        // The token stored under "token" must come back in the Authorization header.
        SpHelper.putString(app, "token", "tk123")
        val act = start(LoginActivity::class.java)
        OkClientHelper.get2(act, "lists_group", BaseResData::class.java, callback("get2"))
        waitUntil("get2") { "get2" in answers }
        // takeRequest blocks until the server has recorded a request; only one call is in flight
        // here, so it is the get2 call.
        val get = server.takeRequest()
        val expected = mapOf("path" to "/v1/lists_group", "Content-Type" to "application/x-www-form-urlencoded", "versionType" to "1", "version" to "1.0.4",
            "clientType" to "android", "channel" to "channel_app", "Authorization" to "tk123")
        // The key doubles as the assertion message. "path" is checked against the request path,
        // and every other key against the header of that name.
        expected.forEach { (k, v) -> assertEquals(k, v, if (k == "path") get.path else get.getHeader(k)) }
        assertEquals("ok:true", answers["get2"])

        OkClientHelper.post2(act, "tag/create_title", FormBody.Builder().add("title", "球迷").build(), BaseResData::class.java, callback("post2"))
        waitUntil("post2") { "post2" in answers }
        val post = server.takeRequest()
        // Unlike get2, post2 is expected to send no versionType header.
        assertEquals("POST" to null, post.method to post.getHeader("versionType"))
        // The form body percent-encodes the UTF-8 bytes of the title.
        assertEquals("tk123" to "title=%E7%90%83%E8%BF%B7", post.getHeader("Authorization") to post.body.readUtf8())

        OkClientHelper.getWithHeaders(act, "lists_group", mapOf("X-Trace" to "1"), BaseResData::class.java, callback("map"))
        // getAsync takes the Application instead of an activity and is expected to deliver its
        // callback off the main thread.
        OkClientHelper.getAsync(app, "lists_group", BaseResData::class.java, callback("async"))
        waitUntil("getWithHeaders, getAsync") { "map" in answers && "async" in answers }
        assertEquals("ok:false", answers["async"])
        // The two requests can arrive in either order, so the check only needs one of them to
        // carry X-Trace.
        assertTrue((1..2).map { server.takeRequest().getHeader("X-Trace") }.contains("1"))

        // The five slow calls block on gate, so the delete posted after them is expected to be
        // still unsent when cancelByTag runs.
        repeat(5) { OkClientHelper.get2(act, "slow", BaseResData::class.java, callback("slow$it")) }
        OkClientHelper.post2(act, "tag/delete", FormBody.Builder().add("id", "1").build(), BaseResData::class.java, callback("delete"))
        OkClientHelper.cancelByTag("tag/delete")
        // The gate opens only after the cancel, so the cancelled delete cannot reach the server
        // first.
        gate.countDown()
        waitUntil("queued calls done") { (0..4).all { "slow$it" in answers } && "delete" in answers }
        // A cancelled call reaches onFailure with OkHttp's "Canceled" message.
        assertEquals("fail:Canceled", answers["delete"])
        assertEquals(List(5) { "/v1/slow" }, List(5) { server.takeRequest().path })
        // No sixth request within 200 ms shows the cancelled delete never left the client.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun hlp1_unreachableBackendReachesOnFailure() {
        HostConfig.apiHost = deadHost()
        val act = start(LoginActivity::class.java)
        OkClientHelper.get2(act, "lists_group", BaseResData::class.java, callback("get2"))
        OkClientHelper.post2(act, "send_sms", FormBody.Builder().build(), BaseResData::class.java, callback("post2"))
        OkClientHelper.postAsync(app, "send_sms", FormBody.Builder().build(), BaseResData::class.java, callback("async"))
        // The test waits for all three callbacks, whatever their outcome, before it reads any of
        // them.
        waitUntil("failures") { answers.size == 3 }
        // get2 reports exactly "fail:" with nothing after it, post2 must add some text, and
        // postAsync is only checked for the prefix.
        assertEquals("fail:", answers["get2"])
        assertTrue(answers["post2"]!!.length > "fail:".length && answers["async"]!!.startsWith("fail:"))
    }

    /**
     * Parses the host config that updateHosts caches under "host_cached".
     */
    private fun cachedHosts() = org.json.JSONObject(SpHelper.getString(app, "host_cached", "")!!)

    @Test
    fun hlp2_updateHostsSwitchesEveryHost() {
        // Starting the app fetches the host config and caches it; waiting for the cache keeps that
        // fetch from racing the updateHosts call below.
        AppInitializer.init(app)
        waitUntil("the app's start fetched the host config") { SpHelper.getString(app, "host_cached", "") != "" }
        val base = HostConfig.apiHost
        // Rewriting the host to "localhost" means the next assertion only passes if updateHosts
        // really replaced apiHost from host.json.
        HostConfig.apiHost = base.replace("127.0.0.1", "localhost")
        assertTrue(OkClientHelper.updateHosts(base + "host.json"))
        val ws = base.replace("http://", "ws://")
        assertEquals(listOf(base, ws + "ws", ws + "match_ws", base + "h5/"),
            listOf(HostConfig.apiHost, HostConfig.wsHost, HostConfig.matchWsHost, HostConfig.webBaseUrl))
        // Cached keys carry an "android_" prefix.
        assertEquals(ws + "match_ws", cachedHosts().getString("android_match_ws"))
    }

    @Test
    fun hlp2_updateHostsKeepsHostsWhenTheNewOneFails() {
        val base = HostConfig.apiHost
        // This config names an API host nobody listens on, so updateHosts must refuse it and keep
        // the current hosts.
        val dead = recorder("""{"android_api":"${deadHost()}","android_ws":"ws://nowhere/ws"}""")
        assertFalse(OkClientHelper.updateHosts(dead.url("/host.json").toString()))
        // A URL that does not answer with a host config is refused as well.
        assertFalse(OkClientHelper.updateHosts(base + "v1/get_version"))
        assertEquals(base to base.replace("http://", "ws://") + "ws", HostConfig.apiHost to HostConfig.wsHost)
        // This test never starts the app, so after the two refusals nothing may have been cached.
        assertEquals("", SpHelper.getString(app, "host_cached", ""))
        // A valid config succeeds and is written to the cache.
        assertTrue(OkClientHelper.updateHosts(base + "host.json"))
        assertEquals(base, cachedHosts().getString("android_api"))
    }

    /**
     * Records progress values and the final outcome. Download callbacks can come from other
     * threads while the test thread polls, hence the copy-on-write list and the volatile result.
     */
    private class Download : DownloadListener {
        val progress = CopyOnWriteArrayList<Float>()
        /**
         * Stays null until onFinished or onFailed runs.
         */
        @Volatile var result: Boolean? = null
        override fun onProgress(progress: Float, url: String) {
            this.progress.add(progress)
        }

        override fun onFinished() {
            result = true
        }

        override fun onFailed() {
            result = false
        }
    }

    @Test
    fun hlp3_downloadFileAndApkWithProgress() {
        val file = Download()
        OkClientHelper.downloadFile(HostConfig.apiHost + "files/doc/readme.txt", file)
        val apk = Download()
        OkClientHelper.downloadApk(app, HostConfig.apiHost + "files/app-1.0.4.apk", "1.0.5", apk)
        val missing = Download()
        OkClientHelper.downloadFile(HostConfig.apiHost + "files/none.pdf", missing)
        val bad = Download()
        // A malformed URL fails synchronously, so its result is asserted before any wait.
        OkClientHelper.downloadFile("not a url", bad)
        assertEquals(false, bad.result)
        waitUntil("downloads") { listOf(file, apk, missing).all { it.result != null } }
        assertEquals(listOf(true, true, false), listOf(file.result, apk.result, missing.result))
        // Progress must never go down and must end at exactly 1.
        assertEquals(file.progress.sorted(), file.progress.toList())
        assertEquals(1f, file.progress.last())
        // The file is saved under the external "downFile" directory, named after the last segment
        // of the URL.
        assertTrue(File(app.getExternalFilesDir("downFile"), "readme.txt").readText().startsWith("Stand-in document"))
        val apks = app.getExternalFilesDir("apk")!!.list()!!.toList()
        // The APK is named from the version argument "1.0.5" (app_1_0_5_…), not from the "1.0.4"
        // in the URL. single() also requires that exactly one APK exists.
        assertTrue(apks.toString(), apks.single().matches(Regex("app_1_0_5_.+\\.apk")))
    }

    /**
     * Collects isLogin from every LoginEvent delivered while this test instance is registered on
     * the bus.
     */
    private val logins = CopyOnWriteArrayList<Boolean>()

    @Subscribe
    fun onLogin(event: LoginEvent) {
        logins.add(event.isLogin)
    }

    @Test
    fun hlp4_unauthorizedAnswerLogsOut() {
        // Registration is undone in finally, so a failing assertion cannot leave this instance
        // subscribed to the default bus.
        EventBus.getDefault().register(this)
        try {
            val login = start(LoginActivity::class.java)
            SpHelper.putString(app, "token", "tk123")
            SpHelper.putString(app, "group_tags", "p_g1")
            CacheUtils.save(app, "userCache", mapOf("uid" to "1001"))
            App.userInfo = ExtUserBean()
            // This call is expected to end in a full logout: user info, token, group tags and the
            // cached user are all cleared.
            OkClientHelper.get2(login, "lists_group", BaseResData::class.java, callback("401"))
            waitUntil("401") { "401" in answers }
            assertEquals("fail:", answers["401"])
            assertNull(App.userInfo)
            // The default "x" tells a stored empty token apart from a removed key.
            assertEquals("" to "", SpHelper.getString(app, "token", "x") to SpHelper.getString(app, "group_tags", ""))
            assertNull(CacheUtils.getObject(app, "userCache", Map::class.java))
            // The logout starts its next activity from the screen that was open, here the login
            // activity.
            val main = shadowOf(login).nextStartedActivity.component!!
            assertEquals(MainActivity::class.java.name, main.className)
            // One MainActivity: a second start reaches the running one through onNewIntent.
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.packageManager.getActivityInfo(main, 0).launchMode)
            // Exactly one LoginEvent, carrying false.
            assertEquals(listOf(false), logins)
            assertTrue(login.isFinishing)

            // A second unauthorized answer while already logged out clears the user again but
            // starts no activity and posts no further event.
            App.userInfo = ExtUserBean()
            OkClientHelper.getAsync(app, "lists_group", BaseResData::class.java, callback("again"))
            waitUntil("second 401") { "again" in answers }
            assertNull(App.userInfo)
            assertNull(shadowOf(login).nextStartedActivity)
            assertEquals(listOf(false), logins)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun hlp5_notificationOnSilentChannel() {
        // The block configures the builder before the notification is built on the named channel.
        val n = app.createNotificationForChannel("download", NotificationImportance.HIGH) {
            setContentTitle("下载中")
            setSmallIcon(R.mipmap.ic_launcher)
        }
        val manager = app.getSystemService(NotificationManager::class.java)
        val channel = manager.getNotificationChannel("download")
        assertEquals("01直播" to NotificationManager.IMPORTANCE_HIGH, channel.name to channel.importance)
        // The channel has no sound, even at high importance.
        assertNull(channel.sound)
        assertEquals("download" to "下载中", n.channelId to n.extras.getString(Notification.EXTRA_TITLE))
        // Each remaining importance value must map to its platform constant on its own channel.
        mapOf(NotificationImportance.NORMAL to NotificationManager.IMPORTANCE_DEFAULT, NotificationImportance.LOW to NotificationManager.IMPORTANCE_LOW)
            .forEach { (importance, expected) ->
                app.createNotificationForChannel("c_$importance", importance) { setSmallIcon(R.mipmap.ic_launcher) }
                assertEquals(expected, manager.getNotificationChannel("c_$importance").importance)
            }
    }

    @Test
    fun hlp6_tabTitlesFollowTheMode() {
        // The full mode shows six tabs, and simple mode or minimal mode each cut the list to
        // three.
        assertEquals(listOf("聊天室", "直播", "指数", "分析", "主播", "私信"), app.getTabTitles())
        AppContextHolder.simpleMode = true
        assertEquals(listOf("聊天室", "直播", "主播"), app.getTabTitles())
        // simpleMode is switched off first, so the last assertion checks minimalMode alone.
        AppContextHolder.simpleMode = false
        AppContextHolder.minimalMode = true
        assertEquals(listOf("聊天室", "直播", "主播"), app.getTabTitles())
    }
}
