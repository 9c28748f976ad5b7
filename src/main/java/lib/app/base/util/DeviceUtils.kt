/*
 * Each check compares Build.MANUFACTURER with a maker name, ignoring case. isFsgNavBarDevice gives
 * the same answer as isXiaomiDevice.
 */
package lib.app.base.util

import android.os.Build

object DeviceUtils {

    fun isFsgNavBarDevice(): Boolean = isXiaomiDevice()

    fun isXiaomiDevice(): Boolean = isMaker("xiaomi")

    fun isOppoDevice(): Boolean = isMaker("oppo")

    fun isVivoDevice(): Boolean = isMaker("vivo")

    fun isHuaweiDevice(): Boolean = isMaker("huawei")

    private fun isMaker(name: String): Boolean = Build.MANUFACTURER.equals(name, ignoreCase = true)
}
