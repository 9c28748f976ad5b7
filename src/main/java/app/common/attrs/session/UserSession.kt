/*
 * update replaces App.userInfo with the ExtUserBean cached under userCache, read through the
 * application context.
 */
package app.common.attrs.session

import app.shared.common.base.AppContextHolder
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.user.ExtUserBean
import lib.app.base.util.CacheUtils

object UserSession {

    fun update() {
        App.userInfo = CacheUtils.getObject(AppContextHolder.getContext(), "userCache", ExtUserBean::class.java)
    }
}
