/*
 * requireLogin treats a non-empty stored token as logged in and returns true. Otherwise it returns
 * false, opening LoginActivity first only when toLogin is true.
 */
package app.common.base.module.login

import android.content.Context
import com.meltabex.station01.module.login.LoginActivity
import com.meltabex.station01.util.SpHelper
import org.jetbrains.anko.startActivity

fun Context.requireLogin(toLogin: Boolean = false): Boolean {
    if (!SpHelper.getString(this, "token", "").isNullOrEmpty()) return true
    if (toLogin) startActivity<LoginActivity>()
    return false
}
