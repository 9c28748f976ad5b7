// Stand-in for MobPush (com.mob.pushsdk.MobPushUtils): not served by the registries here. There is no push
// service, so no Intent carries a push payload.
package com.mob.pushsdk;

import android.content.Intent;

import org.json.JSONArray;

public class MobPushUtils {

    public static JSONArray parseMainPluginPushIntent(Intent intent) {
        return null;
    }
}
