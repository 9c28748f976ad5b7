/*
 * Plays one audio source at a time with MediaPlayer and reports through a PlayListener. Each play
 * releases the previous player, prepares the new one asynchronously and starts it once prepared.
 * Completion, errors and stop all release it. The last path and the stream type are kept, so
 * setOutput can restart the same source on another stream.
 */
package app.common.base.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import app.common.base.listener.PlayListener
import com.meltabex.station01.entity.msg.MsgBean

class AudioPlayer(context: Context) {

    val audioRoute: AudioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var player: MediaPlayer? = null
    private var listener: PlayListener? = null
    private var current: MsgBean? = null
    private var streamType = AudioManager.STREAM_MUSIC
    private var path: String? = null

    val isPlaying: Boolean
        get() = player?.isPlaying == true

    fun setListener(l: PlayListener) {
        listener = l
    }

    fun current(): MsgBean? = current

    fun setCurrent(bean: MsgBean) {
        current = bean
    }

    /** The stream is fixed when a player is prepared: one already started plays again on the new stream. */
    fun setOutput(streamType: Int) {
        if (this.streamType == streamType) return
        this.streamType = streamType
        if (player != null) play(path)
    }

    fun play(path: String?) {
        // Releasing first leaves at most one player alive. onStart fires even when the path then
        // fails.
        release()
        this.path = path
        listener?.onStart()
        if (path.isNullOrEmpty()) {
            listener?.onError("文件不存在")
            return
        }
        val mp = MediaPlayer()
        player = mp
        try {
            // Audio attributes must be set before the data source is prepared to take effect, so
            // the stream chosen by setOutput is applied here.
            mp.setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(streamType).build())
            mp.setDataSource(path)
            mp.setOnPreparedListener {
                listener?.onPrepared()
                it.start()
            }
            mp.setOnCompletionListener {
                release()
                listener?.onCompletion()
            }
            mp.setOnErrorListener { _, what, extra ->
                release()
                listener?.onError("播放失败($what,$extra)")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            release()
            listener?.onError(e.message ?: "播放失败")
        }
    }

    fun stop() {
        release()
        listener?.onStop()
    }

    private fun release() {
        player?.let {
            try {
                it.stop()
            } catch (ignored: IllegalStateException) {
            }
            it.release()
        }
        player = null
    }
}
