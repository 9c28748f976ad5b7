// Stand-in for MobSDK (com.mob.MobSDK, push service SDK): not served by the registries here. No-ops.
package com.mob

import android.content.Context

object MobSDK {

    fun submitPolicyGrantResult(granted: Boolean, callback: Any?) {
    }

    fun init(context: Context) {
    }
}
