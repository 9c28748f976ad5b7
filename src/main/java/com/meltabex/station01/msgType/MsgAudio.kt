package com.meltabex.station01.msgType

import android.content.Context
import android.widget.TextView
import app.common.base.util.AudioPlayer
import com.colorful.library.widget.BaseLayout
import com.meltabex.station01.R
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.downloadMsg
import com.meltabex.station01.module.chat.toLocalPath
import com.meltabex.station01.widget.PlayVoiceWaveView
import java.io.File

/**
 * 语音类型
 */
class MsgAudio(
    context: Context,
    val msgBean: MsgBean,
    private val audioPlayer: AudioPlayer,
    adminBean: AdminBean? = null
) : BaseLayout(context) {

    init {
        findViewById<TextView>(R.id.tvVoiceDuration).text =
            if (msgBean.remark.isNullOrEmpty()) "1\"" else "${msgBean.remark}\""
        refreshPlayStatus()
        // A received voice is downloaded when first shown, so that auto-play finds its local file.
        if (msgBean.orientation == 0 && !File(toLocalPath(msgBean.content)).exists()) {
            downloadMsg(msgBean)
        }
        setOnClickListener { onVoiceClick() }
        setOnLongClickListener { showMsgMenu(context, this, msgBean, adminBean) }
    }

    fun refreshPlayStatus() {
        val wave = findViewById<PlayVoiceWaveView>(R.id.playVoiceView)
        if (msgBean.isPlay) wave.startAnimating(false) else wave.setAnimating(false, true)
    }

    /**
     * A tap on the clip that is playing stops it; any other tap stops the playing clip, marks
     * this one played and plays it (the local file when it exists, else the content address).
     */
    private fun onVoiceClick() {
        if (audioPlayer.isPlaying) {
            val playing = audioPlayer.current()
            audioPlayer.stop()
            if (playing == msgBean) return
        }
        msgBean.isVoicePlay = true
        DbDao.getInstance(context)?.updateMsg(msgBean)
        audioPlayer.setCurrent(msgBean)
        val local = msgBean.localAudioPath
        audioPlayer.play(if (!local.isNullOrEmpty() && File(local).exists()) local else msgBean.content)
    }

    override fun getLayoutId(): Int = R.layout.msg_chat_audio
}
