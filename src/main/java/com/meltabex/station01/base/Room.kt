/*
 * Room counts as closed whenever chat is disabled; the login role falls back to 0 when no user is
 * cached.
 */
package com.meltabex.station01.base

import app.shared.common.base.AppContextHolder
import com.meltabex.station01.core.App

fun isRoomClosed(): Boolean = !AppContextHolder.isChatEnabled()

fun loginRole(): Int = App.userInfo?.role ?: 0
