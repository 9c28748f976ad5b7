// Stand-in for Umeng analytics (com.umeng.commonsdk.UMConfigure): not served by the registries here. No-op.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {

    const val DEVICE_TYPE_PHONE = 1

    fun init(context: Context, deviceType: Int, pushSecret: String?) {
    }
}
