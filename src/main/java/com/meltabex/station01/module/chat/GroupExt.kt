/*
 * Helpers for chat screens: storing emoji entries in DbDao, sending group admin and mute requests
 * through one shared postGroup callback, reporting deleted group messages, downloading message
 * files, reading EXIF rotation and releasing video players. toLocalPath is the one rule for where
 * downloaded files live, used by downloadMsg here and by saveVideo in Ext.kt.
 */
package com.meltabex.station01.module.chat

import android.app.Activity
import android.content.Context
import androidx.exifinterface.media.ExifInterface
import app.attrs.core.net.ResultParser
import app.shared.common.base.AppContextHolder
import app.shared.common.listener.DownloadListener
import app.shared.common.net.HttpCallback
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.net.OkClientHelper
import com.shuyu.gsyvideoplayer.GSYVideoManager
import lib.common.ui.util.CommonUtils
import okhttp3.FormBody
import java.io.File

fun addImageEmoji(ctx: Context, url: String, width: Int, height: Int) {
    DbDao.getInstance(ctx)?.addEmoji(url, width, height)
}

fun addLocalImageEmoji(ctx: Context, path: String, width: Int, height: Int) {
    // Makes the same database call as addImageEmoji; only the string differs, a local path instead
    // of a url.
    DbDao.getInstance(ctx)?.addEmoji(path, width, height)
}

private fun postGroup(act: Activity, uri: String, body: FormBody, cb: (code: Int, msg: String?) -> Unit) {
    OkClientHelper.post2(act, uri, body, BaseResData::class.java, object : HttpCallback {
        override fun onSuccess(result: Any?) {
            val data = result as BaseResData
            cb(data.code, data.msg)
        }

        override fun onFailure(result: Any?) {
            // Network failures are reported as code 201 with the parsed message, so callers that
            // check for 200 treat them as unsuccessful.
            cb(201, ResultParser.parseMessage(result))
        }
    })
}

fun addAdmin(act: Activity, uid: String, gid: String, cb: (code: Int, msg: String?) -> Unit) {
    postGroup(act, "add_admin_group", FormBody.Builder().add("gid", gid).add("uid", uid).build(), cb)
}

fun cancelAdmin(act: Activity, uid: String, gid: String, cb: (code: Int, msg: String?) -> Unit) {
    postGroup(act, "cancel_admin_group", FormBody.Builder().add("gid", gid).add("uid", uid).build(), cb)
}

fun forbidMember(act: Activity, gid: String, uid: String, time: Int, cb: (msg: String?, code: Int) -> Unit) {
    // The callback arguments are reordered to (msg, code); GroupForbiddenUserActivity calls this
    // with time 0.
    postGroup(
        act, "forbid_member_group",
        FormBody.Builder().add("gid", gid).add("uid", uid).add("time", time.toString()).build()
    ) { code, msg -> cb(msg, code) }
}

fun removeMembers(act: Activity, gid: String, uids: String, cb: (code: Int, msg: String?) -> Unit) {
    postGroup(act, "remove_member_group", FormBody.Builder().add("gid", gid).add("uids", uids).build(), cb)
}

fun <T> List<T>.findFirst(predicate: (T) -> Boolean): T? = firstOrNull(predicate)

fun checkBeforeForward(act: Activity, msgs: List<MsgBean>, onOk: () -> Unit) {
    // Runs onOk at once, on the caller's thread, without looking at act or msgs.
    onOk()
}

fun deleteGroupMsgOnOtherDevices(ctx: Context, gid: String, mid: String?) {
    // Both the result and any failure are ignored; a null mid is sent as an empty string.
    OkClientHelper.postAsync(
        ctx, "del_group_msg", FormBody.Builder().add("gid", gid).add("mid", mid ?: "").build(),
        BaseResData::class.java, object : HttpCallback {
            override fun onSuccess(result: Any?) {}

            override fun onFailure(result: Any?) {}
        })
}

fun toLocalPath(url: String?): String =
    File(AppContextHolder.getContext().getExternalFilesDir("downFile"), CommonUtils.getFileName(url ?: "")).path

fun downloadMsg(bean: MsgBean) {
    // A message without content is skipped.
    val url = bean.content ?: return
    OkClientHelper.downloadFile(url, object : DownloadListener {
        override fun onProgress(progress: Float, url: String) {}

        override fun onFinished() {
            // On success, localAudioPath is set to toLocalPath of the url and the stored message
            // is updated; a failed download changes nothing.
            bean.localAudioPath = toLocalPath(url)
            DbDao.getInstance(AppContextHolder.getContext())?.updateMsg(bean)
        }

        override fun onFailed() {}
    })
}

fun readOrientation(path: String): Int = try {
    // Only the three plain rotations map to degrees. Normal, mirrored, transposed or unknown
    // values give 0, and so does any error reading the file.
    when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
} catch (e: Exception) {
    0
}

fun releaseFloatVideo() {
    GSYVideoManager.releaseAllVideos()
}
