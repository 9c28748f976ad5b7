/*
 * Chat message that is passed between screens as a Parcelable, is also Serializable, and is stored
 * by DbDao as fastjson JSON. writeToParcel and CREATOR must keep the same order: the nullable id
 * through writeValue, the strings, four ints, textColor, then eight flags packed into one boolean
 * array. Any field added to the parcel needs a write and a read at the same position, or every
 * later field comes back shifted.
 */
package com.meltabex.station01.entity.msg

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class MsgBean : Parcelable, Serializable {
    /**
     * Set by DbDao from the row id when read from the store; it stays null until then.
     */
    var id: Long? = null
    /**
     * Empty rather than null when absent; DbDao's updateMsg treats an empty mid as no mid.
     */
    var mid: String = ""
    var from: String = ""
    var from_name: String? = null
    var from_name_remark: String? = null
    var nickname: String? = null
    var avatar: String? = null
    var to: String? = null
    var to_name: String? = null
    var type: String? = null
    var uid: String? = null
    var content: String? = null
    var content_type: String? = null
    var sub_type: String? = null
    var remark: String? = null
    var localAudioPath: String? = null
    var platform: String? = null
    var roomId: String? = null
    var timestamp: Int = 0
    var time: Int = 0
    var msgStatus: Int = 0
    var orientation: Int = 0
    var textColor: String? = null
    var isChecked: Boolean = false
    var isVoicePlay: Boolean = false
    var isPlay: Boolean = false
    var anchor: Boolean = false
    var manager: Boolean = false
    var customServer: Boolean = false
    var assistant: Boolean = false
    var self: Boolean = false

    fun isAnchor(): Boolean = anchor

    fun isManager(): Boolean = manager

    fun isCustomServer(): Boolean = customServer

    fun isAssistant(): Boolean = assistant

    fun isSelf(): Boolean = self

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeValue records null, so a missing id reads back as null rather than 0.
        dest.writeValue(id)
        dest.writeString(mid)
        dest.writeString(from)
        dest.writeString(from_name)
        dest.writeString(from_name_remark)
        dest.writeString(nickname)
        dest.writeString(avatar)
        dest.writeString(to)
        dest.writeString(to_name)
        dest.writeString(type)
        dest.writeString(uid)
        dest.writeString(content)
        dest.writeString(content_type)
        dest.writeString(sub_type)
        dest.writeString(remark)
        dest.writeString(localAudioPath)
        dest.writeString(platform)
        dest.writeString(roomId)
        dest.writeInt(timestamp)
        dest.writeInt(time)
        dest.writeInt(msgStatus)
        dest.writeInt(orientation)
        dest.writeString(textColor)
        // The eight flags travel as one array in the order CREATOR unpacks them, from flags[0]
        // isChecked through flags[7] self.
        dest.writeBooleanArray(booleanArrayOf(isChecked, isVoicePlay, isPlay, anchor, manager, customServer, assistant, self))
    }

    companion object {
        private const val serialVersionUID = 1L

        @JvmField
        val CREATOR = object : Parcelable.Creator<MsgBean> {
            override fun createFromParcel(source: Parcel): MsgBean = MsgBean().apply {
                // Reads must mirror writeToParcel field for field, in the same order.
                id = source.readValue(Long::class.java.classLoader) as Long?
                mid = source.readString() ?: ""
                from = source.readString() ?: ""
                from_name = source.readString()
                from_name_remark = source.readString()
                nickname = source.readString()
                avatar = source.readString()
                to = source.readString()
                to_name = source.readString()
                type = source.readString()
                uid = source.readString()
                content = source.readString()
                content_type = source.readString()
                sub_type = source.readString()
                remark = source.readString()
                localAudioPath = source.readString()
                platform = source.readString()
                roomId = source.readString()
                timestamp = source.readInt()
                time = source.readInt()
                msgStatus = source.readInt()
                orientation = source.readInt()
                textColor = source.readString()
                // readBooleanArray expects an array of the written length, 8; a different length
                // makes it throw.
                val flags = BooleanArray(8)
                source.readBooleanArray(flags)
                isChecked = flags[0]
                isVoicePlay = flags[1]
                isPlay = flags[2]
                anchor = flags[3]
                manager = flags[4]
                customServer = flags[5]
                assistant = flags[6]
                self = flags[7]
            }

            override fun newArray(size: Int): Array<MsgBean?> = arrayOfNulls(size)
        }
    }
}
