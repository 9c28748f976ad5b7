package com.meltabex.station01.core

import android.app.Application
import app.attrs.common.startup.AppInitializer
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.module.match.alertAttention
import com.meltabex.station01.module.match.showAnalysis
import com.meltabex.station01.module.match.showFilter
import com.meltabex.station01.module.match.showLive
import com.meltabex.station01.module.match.showResults
import com.meltabex.station01.module.match.tabIndex
import com.meltabex.station01.util.SpHelper
import com.orhanobut.hawk.Hawk
import lib.app.base.util.CacheUtils

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Not setEncryption(NoEncryption()): Hawk's Encryption type is package-private, and the cast
        // Kotlin emits for the argument fails at run time. Without conceal's native library Hawk falls
        // back to NoEncryption by itself.
        Hawk.init(this).build()
        userInfo = CacheUtils.getObject(this, "userCache", ExtUserBean::class.java)
        tabIndex = SpHelper.getInt(this, "match_language", tabIndex)
        showFilter = SpHelper.getBoolean(this, "match_rank_enable", showFilter)
        showLive = SpHelper.getBoolean(this, "match_corner_enable", showLive)
        showAnalysis = SpHelper.getBoolean(this, "match_card_enable", showAnalysis)
        showResults = SpHelper.getBoolean(this, "match_basket_home_away", showResults)
        alertAttention = SpHelper.getBoolean(this, "match_alert_attention", alertAttention)
        if (SpHelper.getBoolean(this, "privacy_status", false)) AppInitializer.init(this)
    }

    companion object {
        var instance: App? = null
        var userInfo: ExtUserBean? = null
        val userId: String?
            get() = userInfo?.uid
        var pushRegistrationId: String? = null
    }
}
