/*
 * Centralizes the app's HTTP traffic over OkHttp: API GET and POST calls, cancelling queued
 * requests, switching the API host at runtime, and downloading files and APKs. Each API method
 * builds a request against HostConfig.apiHost with a fixed set of client headers. When a token is
 * stored it is sent as Authorization, and the request is enqueued on mClient with a Callback that
 * parses the body with fastjson. A body code of 401 triggers logout, which clears the session once
 * and returns to MainActivity; any other code is parsed into the caller's class and passed to
 * onSuccess. The Activity-bound callbacks hop to the main thread through runOnUiThread, while
 * getAsync and postAsync call back on OkHttp's worker thread.
 */
package com.meltabex.station01.net

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.mob.pushsdk.MobPush
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.login.LoginActivity

import app.shared.common.event.LoginEvent
import app.shared.common.listener.DownloadListener
import app.shared.common.net.ApiInterceptor
import app.attrs.util.AudioPathHelper
import app.shared.common.net.HostConfig
import app.shared.common.net.HttpCallback
import app.shared.common.util.ErrorLogger
import app.shared.common.util.LogUtil
import app.shared.common.util.TimeFormat
import app.shared.common.base.AppContextHolder

import com.alibaba.fastjson.JSON
import com.meltabex.station01.util.SpHelper
import lib.app.base.util.CacheUtils
import lib.common.ui.util.CommonUtils
import org.greenrobot.eventbus.EventBus

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit


/**
 * OkHttp 网络+ 文件下载 统一入口.
 * 所有请求的方法统一在这里.
 */
object OkClientHelper {

    /**
     * Shared client for all API calls and APK downloads, created on first use. ApiInterceptor runs
     * on every request it sends, both timeouts are 15 seconds, and Proxy.NO_PROXY makes it connect
     * directly, ignoring any system proxy.
     */
    val mClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(ApiInterceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .hostnameVerifier(OkHostnameVerifier)
            .build()
    }

    /**
     * Client without ApiInterceptor, used by downloadFile and updateHosts, so host lookups and
     * file downloads are not passed through the interceptor applied to API traffic.
     */
    val downClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .hostnameVerifier(OkHostnameVerifier)
            .build()
    }

    /**
     * Third client with shorter 10-second connect and read timeouts and no interceptor; like the
     * others it is built lazily on first access.
     */
    val socketClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .hostnameVerifier(OkHostnameVerifier)
            .build()
    }

    /** Map 版 GET — 带自定义 headers */
    fun getWithHeaders(activity: Activity?, uri: String, headers: Map<String, String>?, clazz: Class<*>, okResponse: HttpCallback) {
        // addHeader appends rather than replaces, so a caller header that shares a name with one
        // of these fixed headers is sent as an extra value.
        val builder = Request.Builder().url(uri.buildUrl())
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("versionType", "1")
                .addHeader("version", "1.0.4")
                .addHeader("channel", "channel_app")
                .addHeader("clientType", "android")

        // A null or empty map adds nothing; otherwise every entry is appended after the fixed
        // headers.
        if (headers != null && !headers.isEmpty()) {
            for (key in headers.keys) {
                builder.addHeader(key, headers[key].toString())
            }
        }

        if ("android_app" == "and_hightRes") {
            builder.addHeader("livetype", "only_gqy")
        }
        // An empty stored token means no session, so no Authorization header is sent; logout
        // resets this key to "".
        val token = SpHelper.getString(activity, "token", "")
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization", token!!)
        }

        // ActivityMapGetCallback delivers results on the activity's UI thread, and delivers
        // nothing when activity is null.
        mClient.newCall(builder.build()).enqueue(ActivityMapGetCallback(activity, okResponse, clazz))
    }

    /**
     * 异步 GET，回调在请求线程中执行
     */
    fun getAsync(context: Context, uri: String, clazz: Class<*>, okResponse: HttpCallback) {
        // The try also covers request building, so a malformed URL (Request.Builder.url throws
        // IllegalArgumentException) is reported through onException on the caller's thread instead
        // of escaping.
        try {
            val builder = Request.Builder()
                .url(uri.buildUrl())
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("versionType", "1")
                .addHeader("channel", "channel_app")
                .addHeader("version", "1.0.4")
                .addHeader("clientType", "android")

            if ("android_app" == "and_hightRes") {
                builder.addHeader("livetype", "only_gqy")
            }

            val token = SpHelper.getString(context, "token", "")
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("Authorization", token!!)
            }

            // GetCallback calls okResponse directly on OkHttp's dispatcher thread, so callers must
            // switch threads themselves before touching views.
            mClient.newCall(builder.build()).enqueue(GetCallback(okResponse, context, clazz))

        } catch (e: Exception) {
            okResponse.onException(e)
        }
    }

    /** Activity.get 请求 */
    fun get2(activity: Activity?, uri: String, clazz: Class<*>, okResponse: HttpCallback) {
        // uri.buildUrl() prefixes HostConfig.apiHost plus "v1/", so "user/info" becomes apiHost +
        // "v1/user/info"; apiHost therefore needs a trailing slash.
        val builder = Request.Builder()
                .url(uri.buildUrl())
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("versionType", "1")
                .addHeader("version", "1.0.4")
                .addHeader("clientType", "android")
                .addHeader("channel", "channel_app")
        if ("android_app" == "and_hightRes") {
            builder.addHeader("livetype", "only_gqy")
        }
        val token = SpHelper.getString(activity, "token", "")
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization", token!!)
        }
        mClient.newCall(builder.build()).enqueue(ActivityGetCallback(activity, okResponse, clazz))
    }

    /** Activity.post 请求 */
    fun post2(activity: Activity?, uri: String, body: FormBody, clazz: Class<*>, okResponse: HttpCallback) {
        // tag(uri) stores the relative path as given, not the full URL, and cancelByTag compares
        // against that same string.
        val builder = Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("clientType", "android")
                .addHeader("version", "1.0.4")
                .addHeader("channel", "channel_app")
                .url(uri.buildUrl())
                .tag(uri)
                .post(body)

        val token = SpHelper.getString(activity, "token", "")
        if ("android_app" == "and_hightRes") {
            builder.addHeader("livetype", "only_gqy")
        }
        if (!TextUtils.isEmpty(token)) {
            builder.addHeader("Authorization", token!!)
        }
        // ActivityPostCallback reports parse failures with the server's msg when the base envelope
        // could be read.
        mClient.newCall(builder.build()).enqueue(ActivityPostCallback(activity, okResponse, clazz))
    }

    /**
     * 异步 POST
     */
    @JvmStatic
    fun postAsync(context: Context?, uri: String, body: FormBody, clazz: Class<*>, okResponse: HttpCallback) {
        // As in getAsync, exceptions thrown while building or enqueuing reach onException
        // synchronously.
        try {
            val builder = Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("clientType", "android")
                .addHeader("channel", "channel_app")
                .addHeader("version", "1.0.4")

            val request = builder.url(uri.buildUrl()).post(body)

            val token = SpHelper.getString(context, "token", "")
            if ("android_app" == "and_hightRes") {
                request.addHeader("livetype", "only_gqy")
            }
            if (!TextUtils.isEmpty(token)) {
                request.addHeader("Authorization", token!!)
            }
            // This inline callback runs on OkHttp's worker thread; no result is posted to the main
            // thread.
            mClient.newCall(request.build()).enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    try {
                        okResponse.onException(e)
                        // The exception is passed to the caller first and logged afterwards; a
                        // throw from onException skips the log.
                        ErrorLogger.write("post : request:url:" + call.request().url.toString() + ",reason : " + e.message, System.currentTimeMillis())
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The HTTP status is not checked, so any body, including an error page, goes
                    // through the same JSON parse below.
                    val result = response.body!!.string()
                    LogUtil.d("NetLgo", "postSync : url " + call.request().url + " :  " + result)

                        try {
                            val baseResData = JSON.parseObject(result, BaseResData::class.java)
                            // code comes from the JSON body. 401 logs out and sends onFailure("");
                            // every other code, error codes included, reaches onSuccess parsed
                            // into clazz.
                            when (baseResData.code) {
                                401 -> {
                                    logout(context)
                                    okResponse.onFailure("")
                                }
                                else -> {
                                    okResponse.onSuccess(JSON.parseObject(result, clazz))
                                }
                            }
                        } catch (e: Exception) {
                            // Parse failures and exceptions thrown by onSuccess both land here and
                            // send the raw body to onFailure. If that throws, the error is logged
                            // and onFailure is tried once more, with any further exception
                            // swallowed.
                            try {
                                e.printStackTrace()
                                okResponse.onFailure(result)
                            } catch (e2: Exception) {
                                ErrorLogger.write("postAsync : request:url:" + call.request().url.toString() + ",reason : " + e2.message, System.currentTimeMillis())
                                try {
                                    okResponse.onFailure(result)
                                } catch (e3: Exception) {
                                }
                            }
                        } finally {
                            // Closes the response on every path through the parsing block.
                            response.close()
                        }
                }
            })
        } catch (e: Exception) {
            okResponse.onException(e)
        }
    }

    /** 取消指定 tag 的排队请求 */
    fun cancelByTag(tag: String) {
        // Only calls still waiting in the dispatcher queue are searched; calls already running are
        // left alone. It stops after the first match, so when two queued requests share a tag only
        // the earlier one is cancelled.
        for (call in mClient.dispatcher.queuedCalls()) {
            // Compared by string equality; post2 is the only method here that sets a tag.
            if (tag == call.request().tag()) {
                call.cancel()
                break
            }
        }
    }

    /** 更新动态 HOST */
    fun updateHosts(url: String): Boolean {
        // The current time in milliseconds is appended as the query, giving "<url>?<millis>", so
        // each lookup uses a distinct URL.
        val request = Request.Builder()
            .url(url + "?" + System.currentTimeMillis())
            .get()
            .build()

        // execute() blocks the calling thread, so this must run off the main thread. An
        // IOException from this first call is outside the try and propagates to the caller.
        val response = downClient.newCall(request).execute()
        try {
            // A non-2xx response, or JSON without "android_api", falls through to return false.
            if (response.isSuccessful) {
                val result = response.body?.string() ?: ""
                val obj = JSONObject(result)
                if (obj.has("android_api")) {
                    val hostApi = obj.getString("android_api")
                    // A different host is adopted only after a HEAD request to its
                    // "v1/get_version" succeeds; if the probe fails, the old hosts stay and
                    // nothing is cached.
                    if (hostApi != HostConfig.apiHost) {
                        // hostApi is concatenated directly, so like apiHost it must end with "/".
                        val head = Request.Builder().url(hostApi + "v1/get_version").head().build()
                        if (downClient.newCall(head).execute().use { it.isSuccessful }) {
                            // The WebSocket, match WebSocket and h5 hosts change only if their
                            // keys are present; missing keys keep the previous values.
                            HostConfig.apiHost = hostApi
                            if (obj.has("android_ws")) {
                                HostConfig.wsHost = obj.getString("android_ws")
                            }
                            if (obj.has("android_match_ws")) {
                                HostConfig.matchWsHost = obj.getString("android_match_ws")
                            }
                            if (obj.has("h5")) {
                                HostConfig.webBaseUrl = obj.getString("h5")
                            }
                            // The whole JSON is cached under "host_cached", including keys that
                            // were not applied.
                            SpHelper.putString(AppContextHolder.getContext(), "host_cached", obj.toString())
                            return true
                        }
                        return false
                    }
                    // When the advertised API host equals the current one, no probe is made; the
                    // JSON is cached and the call reports success.
                    SpHelper.putString(AppContextHolder.getContext(), "host_cached", obj.toString())
                    return true
                }
            }
        } catch (e: Exception) {
            // Malformed JSON or a failed probe request ends up here and yields false.
            e.printStackTrace()
        } finally {
            response.close()
        }
        return false
    }

    /** 下载文件 */
    @JvmStatic
    fun downloadFile(url: String, listener: DownloadListener) {
        // URLs that AudioPathHelper does not treat as remote fail through the listener without any
        // request.
        if (!AudioPathHelper.isRemoteUrl(url)) {
            listener.onFailed()
            return
        }

        // "identity" stops OkHttp's transparent gzip, so the bytes read match Content-Length and
        // the progress ratio lines up with the body size.
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept-Encoding", "identity")
            .addHeader("referer", "https://cdn.example")
            .build()

        // Listener callbacks run on OkHttp's worker thread.
        downClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onFailed()
            }

            override fun onResponse(call: Call, response: Response) {
                var fileOutputStream: FileOutputStream? = null
                try {
                    // Only status 200 counts; any other code, including other 2xx responses,
                    // reports onFailed.
                    if (response.code == 200) {
                        // When external storage is unavailable the listener fails and the method
                        // returns; the finally block still closes the response.
                        val outerDir = AppContextHolder.getContext().getExternalFilesDir("downFile") ?: return listener.onFailed()
                        if (!outerDir.exists()) {
                            outerDir.mkdirs()
                        }
                        // The file name comes from the URL alone, and FileOutputStream truncates,
                        // so downloading the same URL again overwrites the previous file.
                        fileOutputStream = FileOutputStream(outerDir.absolutePath + "/" +
                                CommonUtils.getFileName(url))
                        val contentLength = response.body!!.contentLength()
                        val inputStream = response.body!!.byteStream()
                        val tmp = ByteArray(1024)
                        var count = inputStream.read(tmp)
                        var progress = 0
                        // Progress counts the bytes actually read in each chunk of up to 1024. For
                        // contentLength 3000 the reports are 1024/3000 ≈ 0.34, 2048/3000 ≈ 0.68,
                        // then 3000/3000 = 1.0.
                        while (count > 0) {
                            fileOutputStream.write(tmp, 0, count)
                            progress += count
                            fileOutputStream.flush()
                            listener.onProgress(progress * 1.0f / contentLength, url)
                            count = inputStream.read(tmp)
                        }
                        // A final 1f is sent after the loop, even when the last chunk already
                        // reported 1.0.
                        listener.onProgress(1f, url)
                        fileOutputStream.close()
                        listener.onFinished()
                    } else {
                        listener.onFailed()
                    }
                } catch (e: Exception) {
                    // On any exception the stream is closed quietly and onFailed is reported;
                    // bytes already written remain in the file.
                    runCatching { fileOutputStream?.close() }
                    listener.onFailed()
                } finally {
                    response.close()
                }
            }
        })
    }

    /** 下载 APK */
    fun downloadApk(context: Context, url: String, version: String, listener: DownloadListener) {
        // Same remote-URL check as downloadFile.
        if (!AudioPathHelper.isRemoteUrl(url)) {
            listener.onFailed()
            return
        }
        // Unlike downloadFile this request has no Accept-Encoding header and goes through mClient,
        // so ApiInterceptor also handles it.
        val request = Request.Builder()
            .url(url)
            .addHeader("referer", "https://cdn.example")
            .build()
        // The APK file is named and written by DownloadCallback using version.
        mClient.newCall(request).enqueue(DownloadCallback(listener, context, version, url))
    }

    /** 登出，会发通知 */
    @Synchronized
    fun logout(context: Context?) {
        // The in-memory user is cleared on every call, even when no token is stored.
        App.userInfo = null
        try {
            // The token check makes the rest run once per session. The first caller clears the
            // token, so later 401 handlers, serialized by @Synchronized, find it empty and skip
            // the navigation and event.
            if (!TextUtils.isEmpty(SpHelper.getString(context, "token", ""))) {
                try {
                    // Push cleanup failures are ignored so the local logout still proceeds.
                    MobPush.cleanTags()
                    MobPush.deleteAlias()
                } catch (ignored: Exception) {
                }

                SpHelper.putString(context, "group_tags", null)
                SpHelper.putString(context, "league_tag", null)
                SpHelper.putString(context, "token", "")
                CacheUtils.clear(context, "userCache")
                // With a null context no activity is started, but the event below is still posted.
                context?.startActivity(Intent(context, MainActivity::class.java))
                EventBus.getDefault().post(LoginEvent(false))
                // When logout is triggered from the login screen itself, that screen is finished.
                if (context is LoginActivity) {
                    context.finish()
                }
            }
        } catch (ignored: Exception) {
        }
    }

    // --- 以下为请求回调实现 ---

    /** 请求构建 */
    fun String.buildUrl(): String = HostConfig.apiHost + "v1/" + this

    /** Activity.POST 回调 */
    internal class ActivityPostCallback(private val activity: Activity?, private val okResponse: HttpCallback,
                                        private val clazz: Class<*>) : Callback {

        /**
         * With a null activity nothing is posted, so okResponse is never called and the failure is
         * only logged.
         */
        override fun onFailure(call: Call, e: IOException) {
            LogUtil.d("NetLgo", call.request().url.toString() + ": " + e.message)
            try {
                // deliverError runs later on the main thread, while the log entry below is written
                // right away on the worker thread.
                activity?.runOnUiThread { deliverError(okResponse, e) }
                ErrorLogger.write("post : request:url:" + call.request().url.toString() + ",reason : " + e.toString(), System.currentTimeMillis())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read fully on the worker thread before hopping, so the posted block only
            // handles a String.
            val result = response.body!!.string()
            LogUtil.d("NetLgo", "result--> post  " + response.request.url + "   " + result)

                try {
                    // Called from a worker thread, runOnUiThread posts the block. Exceptions from
                    // handleResult therefore occur later on the main thread and are handled inside
                    // it; this catch only sees failures from posting.
                    activity?.runOnUiThread { handleResult(result, activity, okResponse, clazz) }
                } catch (e: Exception) {
                    ErrorLogger.write("postAsync : request:url:" + call.request().url.toString() + "post  runOnUiThread ,reason : " + e.message, System.currentTimeMillis())
                    try {
                        activity?.runOnUiThread { deliverRaw(okResponse, result) }
                    } catch (e1: Exception) {
                    }
                } finally {
                    // The body was already read into result, so closing here does not affect the
                    // posted block.
                    response.close()
                }
        }

        companion object {
            /**
             * 401 logs out from the activity and sends onFailure(""); any other code is parsed
             * into clazz and sent to onSuccess.
             */
            private fun handleResult(result: String, activity: Activity?, okResponse: HttpCallback, clazz: Class<*>) {
                var baseResData: BaseResData? = null
                try {
                    baseResData = JSON.parseObject(result, BaseResData::class.java)
                    when (baseResData.code) {
                        401 -> {
                            OkClientHelper.logout(activity)
                            okResponse.onFailure("")
                        }
                        else -> {
                            okResponse.onSuccess(JSON.parseObject(result, clazz))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If the envelope parsed but clazz parsing or onSuccess threw, the caller gets
                    // the server's msg; otherwise it gets the raw body. For example,
                    // {"code":500,"msg":"x"} with a failing clazz parse yields onFailure("x").
                    okResponse.onFailure(if (baseResData != null) baseResData.msg else result)
                }
            }

            private fun deliverError(okResponse: HttpCallback, e: IOException) {
                okResponse.onException(e)
            }

            private fun deliverRaw(okResponse: HttpCallback, result: String) {
                okResponse.onFailure(result)
            }
        }
    }

    /** Activity.GET 回调 */
    internal class ActivityGetCallback(private val activity: Activity?, private val okResponse: HttpCallback,
                                        private val clazz: Class<*>) : Callback {

        /**
         * A SocketTimeoutException maps to the fixed network-trouble message, and any other
         * IOException to onFailure(""). As in the POST callback, a null activity means only the
         * log entry is written.
         */
        override fun onFailure(call: Call, e: IOException) {
            try {
                if (e is java.net.SocketTimeoutException) {
                    activity?.runOnUiThread { deliverNetworkError(okResponse) }
                } else {
                    activity?.runOnUiThread { deliverEmpty(okResponse) }
                }
                ErrorLogger.write("get : request:url:" + call.request().url.toString() + ",reason : " + e.message, System.currentTimeMillis())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            val result = response.body!!.string()
            // Logged before the hop so the raw response is recorded even when no activity is
            // available.
            LogUtil.d("NetLgo", response.request.url.toString() + "      result--> get " + result)

                try {
                    // The block is posted, so this catch only covers failures from posting, not
                    // from handleResult.
                    activity?.runOnUiThread { handleResult(result, activity, okResponse, clazz) }
                } catch (e: Exception) {
                    ErrorLogger.write("get : request:url:" + call.request().url.toString() + " runOnUiThread ,reason : " + e.message, System.currentTimeMillis())
                    try {
                        activity?.runOnUiThread { deliverRaw(okResponse, result) }
                    } catch (e1: Exception) {
                    }
                } finally {
                    // result already holds the body, so the response can be closed before the
                    // posted block runs.
                    response.close()
                }
        }

        companion object {
            /**
             * Unlike the POST variant, parse failures and exceptions from onSuccess go to
             * onException rather than onFailure.
             */
            private fun handleResult(result: String, activity: Activity?, okResponse: HttpCallback, clazz: Class<*>) {
                try {
                    val baseResData = JSON.parseObject(result, BaseResData::class.java)
                    when (baseResData.code) {
                        401 -> {
                            OkClientHelper.logout(activity)
                            okResponse.onFailure("")
                        }
                        else -> {
                            okResponse.onSuccess(JSON.parseObject(result, clazz))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    okResponse.onException(e)
                }
            }

            private fun deliverNetworkError(okResponse: HttpCallback) {
                okResponse.onFailure("亲，您的手机网络不太顺畅喔~")
            }

            private fun deliverEmpty(okResponse: HttpCallback) {
                okResponse.onFailure("")
            }

            private fun deliverRaw(okResponse: HttpCallback, result: String) {
                okResponse.onFailure(result)
            }
        }
    }

    /** Activity. Map GET 回调 */
    internal class ActivityMapGetCallback(private val activity: Activity?, private val okResponse: HttpCallback,
                                          private val clazz: Class<*>) : Callback {

        /**
         * Same mapping as ActivityGetCallback: a timeout gives the fixed network-trouble message,
         * any other IOException gives onFailure(""), and a null activity gets nothing.
         */
        override fun onFailure(call: Call, e: IOException) {
            try {
                if (e is java.net.SocketTimeoutException) {
                    activity?.runOnUiThread { deliverNetworkError(okResponse) }
                } else {
                    activity?.runOnUiThread { deliverEmpty(okResponse) }
                }
                ErrorLogger.write("get : request:url:" + call.request().url.toString() + ",reason : " + e.message, System.currentTimeMillis())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read on the worker thread; only the parsed outcome is posted to the UI
            // thread.
            val result = response.body!!.string()
            LogUtil.d("NetLgo", call.request().url.toString() + "      result--> get " + result)

                try {
                    // As in the other Activity callbacks, exceptions from handleResult surface on
                    // the main thread and are handled there.
                    activity?.runOnUiThread { handleResult(result, activity, okResponse, clazz) }
                } catch (e: Exception) {
                    ErrorLogger.write("get : request:url:" + call.request().url.toString() + "map  runOnUiThread ,reason : " + e.message, System.currentTimeMillis())
                    try {
                        activity?.runOnUiThread { deliverRaw(okResponse, result) }
                    } catch (e1: Exception) {
                    }
                } finally {
                    response.close()
                }
        }

        companion object {
            /**
             * Same flow as ActivityGetCallback.handleResult: 401 logs out, other codes go to
             * onSuccess, and any exception goes to onException.
             */
            private fun handleResult(result: String, activity: Activity?, okResponse: HttpCallback, clazz: Class<*>) {
                try {
                    val baseResData = JSON.parseObject(result, BaseResData::class.java)
                    when (baseResData.code) {
                        401 -> {
                            OkClientHelper.logout(activity)
                            okResponse.onFailure("")
                        }
                        else -> {
                            okResponse.onSuccess(JSON.parseObject(result, clazz))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    okResponse.onException(e)
                }
            }

            private fun deliverNetworkError(okResponse: HttpCallback) {
                okResponse.onFailure("亲，您的手机网络不太顺畅喔~")
            }

            private fun deliverEmpty(okResponse: HttpCallback) {
                okResponse.onFailure("")
            }

            private fun deliverRaw(okResponse: HttpCallback, result: String) {
                okResponse.onFailure(result)
            }
        }
    }

    /** 通用异步 GET 回调 — 供 getAsync 使用 */
    internal class GetCallback(private val okResponse: HttpCallback,
                                private val context: Context?, private val clazz: Class<*>) : Callback {

        /**
         * Runs on the worker thread with the same message mapping as the Activity GET callbacks,
         * but without a UI hop, so okResponse is always called here.
         */
        override fun onFailure(call: Call, e: IOException) {
            LogUtil.d("NetLgo", call.request().url.toString() + ": " + e.message)
            try {
                if (e is java.net.SocketTimeoutException) {
                    okResponse.onFailure("亲，您的手机网络不太顺畅喔~")
                } else {
                    okResponse.onFailure("")
                }
                ErrorLogger.write("get : request:url:" + call.request().url.toString() + ",reason : " + e.message, System.currentTimeMillis())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            // The HTTP status is not checked; the body is parsed whatever the status.
            val result = response.body!!.string()
            LogUtil.d("NetLgo", response.request.url.toString() + ": " + result)

                try {
                    val baseResData = JSON.parseObject(result, BaseResData::class.java)
                    when (baseResData.code) {
                        401 -> {
                            // context may be a non-Activity Context here; logout starts
                            // MainActivity from it.
                            OkClientHelper.logout(context)
                            okResponse.onFailure("")
                        }
                        else -> {
                            okResponse.onSuccess(JSON.parseObject(result, clazz))
                        }
                    }
                } catch (e: Exception) {
                    // Parse failures and exceptions from onSuccess go to onException. If that
                    // throws, it is called again with the second exception, which is then logged,
                    // and a third failure is swallowed.
                    try {
                        okResponse.onException(e)
                    } catch (e2: Exception) {
                        try {
                            okResponse.onException(e2)
                        } catch (e3: Exception) {
                        }
                        ErrorLogger.write("getAsync : request:url:" + call.request().url.toString() + " runOnUiThread ,reason : " + e2.message, System.currentTimeMillis())
                    }
                } finally {
                    // Closes the response whether parsing succeeded or not.
                    response.close()
                }
        }
    }

    /** APK 下载回调 */
    private class DownloadCallback(private val listener: DownloadListener, private val context: Context, private val version: String, private val url: String) : Callback {

        /**
         * A connection or I/O failure before any response only signals onFailed, with no logging.
         */
        override fun onFailure(call: Call, e: IOException) {
            listener.onFailed()
        }

        override fun onResponse(call: Call, response: Response) {
            var fileOutputStream: FileOutputStream? = null
            try {
                // As in downloadFile, only status 200 is written to disk; anything else reports
                // onFailed.
                if (response.code == 200) {
                    val outerDir = context.getExternalFilesDir("apk")
                    if (outerDir != null && !outerDir.exists()) {
                        outerDir.mkdirs()
                    }
                    // Version "1.0.4" gives "app_1_0_4_<formatted time>.apk"; the timestamp makes
                    // each download a new file instead of overwriting an earlier one.
                    val file = File(outerDir, "app_" + version.replace(".", "_") + "_" + TimeFormat.format(System.currentTimeMillis()) + ".apk")
                    fileOutputStream = FileOutputStream(file)

                    val inputStream = response.body!!.byteStream()
                    val tmp = ByteArray(1024)

                    var count = inputStream.read(tmp)
                    // contentLength is read after the first chunk, but it comes from the response
                    // headers, so the order does not change the ratio.
                    val contentLength = response.body!!.contentLength()
                    var progress = 0

                    // Same byte-counting progress as downloadFile: with contentLength 2048 and two
                    // full 1024-byte reads, it reports 0.5, then 1.0, then the extra 1f below.
                    while (count > 0) {
                        fileOutputStream.write(tmp, 0, count)
                        progress += count
                        fileOutputStream.flush()
                        listener.onProgress(progress * 1.0f / contentLength, url)
                        count = inputStream.read(tmp)
                    }
                    listener.onProgress(1f, url)
                    fileOutputStream.close()
                    listener.onFinished()
                } else {
                    listener.onFailed()
                }
            } catch (e: Exception) {
                // The stream is closed quietly and onFailed is reported; a partially written APK
                // is left in the apk directory.
                runCatching { fileOutputStream?.close() }
                listener.onFailed()
            } finally {
                response.close()
            }
        }
    }
}
