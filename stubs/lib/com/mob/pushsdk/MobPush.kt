// Stand-in for MobPush (com.mob.pushsdk.MobPush): not served by the registries here. No push service; the
// registration id is a fixed local one.
package com.mob.pushsdk

object MobPush {

    fun setShowBadge(show: Boolean) {
    }

    fun getRegistrationId(callback: MobPushCallback<String>) {
        callback.onCallback("local-registration-id")
    }

    fun cleanTags() {
    }

    fun deleteAlias() {
    }

    fun addTags(tags: Array<String>) {
    }

    fun deleteTags(tags: Array<String>) {
    }
}
