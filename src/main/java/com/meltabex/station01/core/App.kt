/*
 * Application subclass that keeps process-wide state in its companion: the running instance, the
 * cached logged-in user and a push registration id. onCreate sets instance first, starts Hawk,
 * then reloads the user from CacheUtils and the match settings from SpHelper. AppInitializer runs
 * only when the stored privacy_status flag is true.
 */
package com.meltabex.station01.core

import android.app.Application
import app.attrs.common.startup.AppInitializer
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.module.match.alertAttention
import com.meltabex.station01.module.match.cardEnable
import com.meltabex.station01.module.match.rankEnable
import com.meltabex.station01.module.match.cornerEnable
import com.meltabex.station01.module.match.basketHomeAway
import com.meltabex.station01.module.match.matchLanguage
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
        // userId reads through this field on every access, so reassigning userInfo changes userId
        // too.
        userInfo = CacheUtils.getObject(this, "userCache", ExtUserBean::class.java)
        // Each setting passes its current value as the fallback, so a key that was never saved
        // leaves the setting at the value it was declared with.
        matchLanguage = SpHelper.getInt(this, "match_language", matchLanguage)
        rankEnable = SpHelper.getBoolean(this, "match_rank_enable", rankEnable)
        cornerEnable = SpHelper.getBoolean(this, "match_corner_enable", cornerEnable)
        cardEnable = SpHelper.getBoolean(this, "match_card_enable", cardEnable)
        basketHomeAway = SpHelper.getBoolean(this, "match_basket_home_away", basketHomeAway)
        alertAttention = SpHelper.getBoolean(this, "match_alert_attention", alertAttention)
        if (SpHelper.getBoolean(this, "privacy_status", false)) AppInitializer.init(this)
    }

    companion object {
        /**
         * Assigned at the very start of onCreate and null before that.
         */
        var instance: App? = null
        var userInfo: ExtUserBean? = null
        /**
         * Computed from userInfo on each read, not stored.
         */
        val userId: String?
            get() = userInfo?.uid
        var pushRegistrationId: String? = null
    }
}
