/*
 * Launch screen that holds third-party SDK setup until the privacy agreement is accepted, then
 * asks the server for the chat room status and forwards to MainActivity. When the "privacy_status"
 * preference is not true, initWindow shows AgreeDialog: agreeing runs initSdks and then
 * handleLaunchIntent, and denying closes the task. When the preference is true, it goes straight
 * to handleLaunchIntent. That method captures the push payload, drops repeated launcher starts,
 * and calls checkChatStatus. Both of that method's callbacks end in openMainActivity, which passes
 * push and share data as extras and finishes the splash.
 */
package com.meltabex.station01.module

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.view.WindowManager

import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushUtils
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseEmptyActivity
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.AppChatStatusData
import com.meltabex.station01.net.OkClientHelper
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import app.shared.common.base.AppContextHolder
import app.attrs.common.dialog.AgreeDialog
import app.shared.common.net.HttpCallback
import app.attrs.common.startup.AppInitializer
import app.attrs.helper.ImageUrls
import lib.app.base.util.CacheUtils
import app.attrs.common.util.FileUtils
import com.meltabex.station01.util.SpHelper

import org.jetbrains.anko.startActivity

class SplashActivity : BaseEmptyActivity() {
    /**
     * Push payload parsed from the launch intent and forwarded to MainActivity as the "pushData"
     * extra. It stays null if parsing throws.
     */
    private var pushData: String? = null

    override fun initWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        // The default of false makes a missing preference count as not agreed.
        if (!SpHelper.getBoolean(this@SplashActivity, "privacy_status", false)) {
            AgreeDialog(this@SplashActivity).setOnButtonClickListener {
                when (it.id) {
                    // finishAndRemoveTask also removes the task from the recents list.
                    R.id.tvDenial -> finishAndRemoveTask()
                    R.id.tvAgree -> initSdks()
                }
            }.show()
        } else {
            handleLaunchIntent()
        }
    }

    private fun initSdks() {
        AppInitializer.init(this@SplashActivity.application)
        MobSDK.submitPolicyGrantResult(true, null)
        MobSDK.init(applicationContext)
        MobPush.setShowBadge(true)
        // The id arrives asynchronously, so App.pushRegistrationId may still be unset when
        // MainActivity starts.
        MobPush.getRegistrationId { id ->
            App.pushRegistrationId = id
        }
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = manager.runningAppProcesses
        // Matches only the entry whose pid is this process and whose name equals the package name.
        // Other processes, or a null process list, skip the database and image loader setup.
        appProcesses?.firstOrNull {
            it.pid == android.os.Process.myPid() && packageName == it.processName
        }?.let {
            if (App.instance != null) DbDao.init(applicationContext)
            ImageUrls.initImageLoader(applicationContext)
        }
        // Allows the X5 core to download on non-Wi-Fi networks. The init and download callbacks
        // are empty, so their results are ignored.
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.initX5Environment(applicationContext, object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(result: Boolean) {
            }

            override fun onCoreInitFinished() {
            }
        })
        QbSdk.setTbsListener(object : TbsListener {
            override fun onDownloadFinish(resultCode: Int) {
            }

            override fun onInstallFinish(resultCode: Int) {
            }

            override fun onDownloadProgress(progress: Int) {
            }
        })
        UMConfigure.init(this@SplashActivity, UMConfigure.DEVICE_TYPE_PHONE, "")
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        // Navigation starts only after every SDK init call above has returned.
        handleLaunchIntent()
    }

    private fun handleLaunchIntent() {
        try {
            // Any throwable is swallowed so that a malformed intent cannot block startup. pushData
            // then keeps its earlier value.
            pushData = MobPushUtils.parseMainPluginPushIntent(intent).toString()
        } catch (ignore: Throwable) {
        }
        // A MAIN/LAUNCHER start while this activity is not the task root means an existing task is
        // being brought forward. The splash then finishes without opening another MainActivity.
        if (!this@SplashActivity.isTaskRoot) {
            val intent = this@SplashActivity.intent
            if (intent != null) {
                val action = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && Intent.ACTION_MAIN == action
                ) {
                    finish()
                    return
                }
            }
        }
        checkChatStatus(0)
    }

    /***** 检测聊天室开关 *******/
    fun checkChatStatus(attempt: Int) {
        val channel = "android_01zb"
        // The request path becomes "chatroom_status?channel=android_01zb". A failed request still
        // opens MainActivity, so network errors do not stop launch.
        OkClientHelper.getAsync(
            applicationContext,
            "chatroom_status" + if (channel.isEmpty()) "" else "?channel=$channel",
            AppChatStatusData::class.java,
            object : HttpCallback {
                override fun onFailure(result: Any?) {
                    openMainActivity()
                }

                override fun onSuccess(result: Any?) {
                    (result as AppChatStatusData).let { data ->
                        if (data.code == 200) {
                            CacheUtils.save(applicationContext, "app_cache_status", data.data)
                            // Chat is disabled only when status is 1 and channels is non-zero. For
                            // example, status 1 with channels 2 gives false, status 1 with
                            // channels 0 gives true, and status 0 gives true. Codes other than 200
                            // leave the cache and the flag unchanged.
                            AppContextHolder.setChatEnabled(
                                data.data.status != 1 || data.data.channels == 0
                            )
                        }
                        openMainActivity()
                    }
                }
            })
    }

    private fun openMainActivity() {
        val intent = intent
        val action = intent.action
        val type = intent.type
        var path: String? = null
        var content: String? = null
        // For share intents, EXTRA_STREAM is resolved to a file path. EXTRA_TEXT is read only when
        // that resolution throws and the type is text/plain.
        if (Intent.ACTION_SEND == action && type != null) {
            try {
                val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                path = FileUtils.getFilePath(this, streamUri)
            } catch (ignore: Exception) {
                if ("text/plain" == type) {
                    content = intent.getStringExtra(Intent.EXTRA_TEXT)
                }
            }
        }
        startActivity<MainActivity>(
            "pushData" to pushData,
            "sharePath" to path,
            "type" to type,
            "shareText" to content
        )
        // Zero animation ids suppress the transition, and finish removes the splash from the back
        // stack.
        overridePendingTransition(0, 0)
        finish()
    }

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initView() {
    }

    override fun initListener() {
    }
}
