package com.meltabex.station01

import android.app.Dialog
import app.shared.common.base.AppContextHolder
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.SplashActivity
import com.meltabex.station01.util.SpHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {

    @Test
    fun acc1_firstStartAsksConsentThenOpensMain() {
        backend("standin/chatroom_status", mapOf("status" to "1", "channels" to "android_01zb"))
        val splash = start(SplashActivity::class.java)
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.view.View>(R.id.tvAgree).performClick()
        assertTrue(SpHelper.getBoolean(app, "privacy_status", false))
        waitUntil("main screen") { shadowOf(splash).nextStartedActivity?.also { started = it } != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        assertFalse(AppContextHolder.isChatEnabled())
        assertTrue(splash.isFinishing)
    }

    private var started: android.content.Intent? = null
}
