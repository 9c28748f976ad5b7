// Stand-in for MobPush (com.mob.pushsdk.MobPushCallback): not served by the registries here.
package com.mob.pushsdk

fun interface MobPushCallback<T> {
    fun onCallback(data: T?)
}
