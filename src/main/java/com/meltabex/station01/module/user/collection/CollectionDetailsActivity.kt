/*
 * Shows one collected message in full, picking a single content panel (voice, image, text, video
 * or file) from the MsgBean passed as the "data" intent extra in initData. That bean, held in
 * msgBean, is the state every click handler reads; if the extra is absent, each handler's let
 * block is skipped. The "more" sheet routes the tapped item through onMenuAction to copy, delete,
 * edit, forward or save, and delete goes through onDeleteConfirm, which removes the row, posts a
 * MessageDeleteEvent and closes the screen. Voice playback runs through a lazily built AudioPlayer
 * whose listener drives the wave animation, and views are reached through findViewCached, which
 * keeps each found view by id.
 */
package com.meltabex.station01.module.user.collection

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.media.AudioManager
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseSensorActivity
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.extension.canSaveFiles
import com.meltabex.station01.extension.saveImage
import com.meltabex.station01.extension.saveVideo
import com.meltabex.station01.module.chat.FileBrowserActivity
import com.meltabex.station01.module.chat.ForwardActivity
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.module.chat.ShowVideoActivity
import com.meltabex.station01.module.chat.downloadMsg
import com.meltabex.station01.module.chat.readOrientation
import com.meltabex.station01.module.chat.toLocalPath
import com.meltabex.station01.widget.CustomRoundImageView
import com.meltabex.station01.widget.EmojiTextView
import com.meltabex.station01.widget.MultipleLayout
import com.meltabex.station01.widget.PlayVoiceWaveView
import com.meltabex.station01.widget.RectRelativeView

import app.display.core.metrics.DensityUtils
import app.attrs.ViewIds
import app.station.attrs.dialog.BottomSheetMenu
import com.meltabex.station01.dialog.ConfirmDialog
import app.station.attrs.event.MessageDeleteEvent
import app.common.base.util.AudioPlayer
import com.meltabex.station01.util.SpHelper
import app.common.base.listener.PlayListener
import app.attrs.util.AudioPathHelper

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * Overrides the BaseSensorActivity hooks getLayoutId, initView, initData and initListener, plus
 * that class's audio focus and headset checks; EventBus registration in initData is paired with
 * unregistration in onDestroy.
 */
class CollectionDetailsActivity : BaseSensorActivity() {

    /**
     * Set once in initData from the intent; onDeleteEvent may later replace its content, so the
     * copy and forward actions use the edited text.
     */
    private var msgBean: MsgBean? = null
    /**
     * Only successful lookups are stored, so an id that findViewById cannot resolve is looked up
     * again on every call.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Built on first access with this activity as context, so onStop or isHeadsetConnected may be
     * the call that creates it if nothing touched it earlier.
     */
    private val audioPlayer: AudioPlayer by lazy { AudioPlayer(this) }

    override fun getLayoutId(): Int = R.layout.activity_collection_details

    fun onBackClick(view: View) {
        finish()
    }

    /**
     * Acts as a toggle: a click while audio plays only stops it, and a click while idle tries to
     * start the bean's audio.
     */
    fun onVoiceClick(view: View) {
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()
        } else {
            msgBean?.let {
                // A remote URL is mapped to its local cache path, and only an existing cached file
                // is played.
                if (AudioPathHelper.isRemoteUrl(it.content)) {
                    val localAudioPath = toLocalPath(it.content)
                    if (File(localAudioPath).exists()) {
                        audioPlayer.play(toLocalPath(it.content))
                        // The preference key is per user; when true, audio goes to the call
                        // stream, otherwise to music. The default is false.
                        if (SpHelper.getBoolean(this, "modelEar" + App.userId, false)) {
                            audioPlayer.setOutput(AudioManager.STREAM_VOICE_CALL)
                        } else {
                            audioPlayer.setOutput(AudioManager.STREAM_MUSIC)
                        }
                    } else {
                        // When the cached file is missing, the message is handed to downloadMsg
                        // and this click starts no playback.
                        downloadMsg(it)
                    }
                } else {
                    // Any content that is not a remote URL is treated as a local file path and
                    // played directly.
                    val file = File(it.content)
                    if (file.exists()) {
                        audioPlayer.play(it.content)
                        if (SpHelper.getBoolean(this, "modelEar" + App.userId, false)) {
                            audioPlayer.setOutput(AudioManager.STREAM_VOICE_CALL)
                        } else {
                            audioPlayer.setOutput(AudioManager.STREAM_MUSIC)
                        }
                    } else {
                        showToast("文件不存在")
                    }
                }
            }
        }
    }

    /**
     * The preview source is localAudioPath only when it is non-empty and a remote URL; otherwise
     * content is used, so with an empty localAudioPath the preview opens content.
     */
    fun onPreviewImageClick(view: View) {
        msgBean?.let {
            val path = if (!TextUtils.isEmpty(it.localAudioPath) && AudioPathHelper.isRemoteUrl(it.localAudioPath)) {
                it.localAudioPath
            } else {
                it.content
            }
            startActivity<ShowPicActivity>("path" to path)
            // The enter animation fades in; 0 as the exit animation means the outgoing screen has
            // none.
            overridePendingTransition(R.anim.act_enter_alpha, 0)
        }
    }

    /**
     * Same path choice and launch as onPreviewImageClick, but bound to the tiled large-image view
     * rather than ivImage.
     */
    fun onPreviewScaleImageClick(view: View) {
        msgBean?.let {
            val path = if (!TextUtils.isEmpty(it.localAudioPath) && AudioPathHelper.isRemoteUrl(it.localAudioPath)) {
                it.localAudioPath
            } else {
                it.content
            }
            startActivity<ShowPicActivity>("path" to path)
            overridePendingTransition(R.anim.act_enter_alpha, 0)
        }
    }

    /**
     * The sheet's items depend on content_type, and the tapped item's view is passed on so
     * onMenuAction can switch on its id.
     */
    fun onMoreClick(view: View) {
        msgBean?.let { bean ->
            val sheet = BottomSheetMenu(this)
            sheet.setMenuType(bean.content_type).setOnItemClick {
                onMenuAction(bean, it)
            }.show()
        }
    }

    /**
     * Dispatches on the id of the tapped menu item; ids that match no branch do nothing.
     */
    private fun onMenuAction(bean: MsgBean, view: View) {
        when (view.id) {
            R.id.tvCopy -> {
                val clipboard =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData: ClipData = ClipData.newPlainText("Label", bean.content)
                clipboard.setPrimaryClip(clipData)
                showToast("文本复制成功")
            }
            R.id.tvDelete -> {
                // Deletion runs only after the confirm dialog's confirm callback fires.
                ConfirmDialog(this).setMessage("是否确定删除？").setOnConfirm {
                    onDeleteConfirm(bean, it)
                }.show()
            }
            R.id.tvEdit -> {
                startActivity<EditCollectionTxtActivity>("data" to bean)
            }
            R.id.tvForward -> {
                startActivity<ForwardActivity>("data" to bean)
            }
            // Without the storage write permission the request is issued with code 4081 and this
            // call returns without saving, so the save must be chosen again after the grant.
            R.id.tvSave -> {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        4081
                    )
                    return
                }
                // Only remote content is saved; content that is already a local path just shows a
                // toast.
                if (AudioPathHelper.isRemoteUrl(bean.content)) {
                    if (!canSaveFiles(this)) return
                    // Images go through saveImage and its message is shown as a toast; every other
                    // type goes the video route.
                    if (bean.content_type == "img") {
                        saveImage(this, bean.content) {
                            showToast(it)
                        }
                    } else {
                        if (AudioPathHelper.isRemoteUrl(bean.content)) {
                            // The loading state covers the screen until the save callback restores
                            // the content state.
                            findViewCached<MultipleLayout>(ViewIds.multipleLayout).showLoading()
                            try {
                                saveVideo(this, bean.content!!) {
                                    // The callback's view and toast work is posted to the UI
                                    // thread before running.
                                    runOnUiThread {
                                        findViewCached<MultipleLayout>(ViewIds.multipleLayout).showContent()
                                        this.showToast(it)
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        } else {
                            showToast("视频已存在本地")
                        }
                    }
                } else {
                    showToast("视频已存在本地")
                }
            }
            R.id.tvSend -> {
                // Forwards whatever msgBean holds at that moment, including text updated by
                // onDeleteEvent.
                startActivity<ForwardActivity>("data" to msgBean)
            }
        }
    }

    /**
     * The DbDao row is deleted only when getInstance returns non-null, but the event is posted and
     * the screen closes either way.
     */
    private fun onDeleteConfirm(bean: MsgBean, view: View) {
        val dao = DbDao.getInstance(applicationContext)
        dao?.deleteByMid(bean.mid)
        // Posted with type 0, which this activity's own onDeleteEvent ignores since it only acts
        // on type 1.
        EventBus.getDefault().post(MessageDeleteEvent(0, bean.mid))
        finish()
    }

    fun onVideoClick(view: View) {
        msgBean?.let {
            // The content value is passed as the "video" extra for playback.
            startActivity<ShowVideoActivity>("video" to it.content)
        }
    }

    fun onFileClick(view: View) {
        msgBean?.let {
            // The file browser receives the stored path plus the remark, which initData parses as
            // file metadata JSON.
            startActivity<FileBrowserActivity>(
                "path" to it.content,
                "remark" to it.remark
            )
        }
    }

    override fun initData() {
        // Registered before the bean is read so edit events can reach onDeleteEvent while this
        // screen is open.
        EventBus.getDefault().register(this)
        msgBean = intent.getParcelableExtra("data")
        msgBean?.let { bean ->
            when (bean.content_type) {
                "voice" -> {
                    findViewCached<RelativeLayout>(ViewIds.rlVoice).visibility = View.VISIBLE
                    // remark holds the duration in seconds: empty or null gives "00:01", "5" gives
                    // "00:05" and "12" gives "00:12".
                    findViewCached<TextView>(ViewIds.tvVoiceDuration).text = if (bean.remark.isNullOrEmpty()) {
                        "00:01"
                    } else {
                        if (bean.remark!!.length == 1) {
                            "00:0${bean.remark}"
                        } else {
                            "00:${bean.remark}"
                        }
                    }
                }
                "img" -> {
                    findViewCached<FrameLayout>(ViewIds.flImage).visibility = View.VISIBLE
                    // Content containing ".gif" anywhere, in any letter case, is loaded straight
                    // into ivImage so the animation is kept; error(0) sets no error drawable.
                    if (bean.content!!.contains(".gif", true)) {
                        Glide.with(this)
                            .applyDefaultRequestOptions(RequestOptions().error(0))
                            .load(bean.content)
                            .into(findViewCached<CustomRoundImageView>(ViewIds.ivImage))
                    } else {
                        // Non-GIF images use the same source rule as the preview handlers and are
                        // fetched as a File so their pixel size can be read before any view is
                        // chosen.
                        val path = if (!TextUtils.isEmpty(bean.localAudioPath) && AudioPathHelper.isRemoteUrl(bean.localAudioPath)) {
                            bean.localAudioPath
                        } else {
                            bean.content
                        }
                        val fileRequest = Glide.with(this).applyDefaultRequestOptions(
                            RequestOptions()
                        ).asFile().load(path)
                        fileRequest.listener(object : RequestListener<File> {
                            override fun onResourceReady(
                                resource: File?,
                                model: Any?,
                                target: Target<File>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // The size check and view changes are posted to the UI thread
                                // because they change visibility and set images on views.
                                runOnUiThread {
                                val options = BitmapFactory.Options()
                                // 不加载bitmap到内存中
                                options.inJustDecodeBounds = true
                                BitmapFactory.decodeFile(resource?.absolutePath, options)
                                // Both bounds must hold for the normal view; otherwise the tiled
                                // view is used. For example, with px 1080 and density 3 the width
                                // must stay under 3240, and with a screen height of 1920 the height must stay
                                // under 3840. A failed bounds decode leaves both sizes at -1,
                                // which passes this test.
                                if (options.outWidth < DensityUtils.getScreenWidth(this@CollectionDetailsActivity) * DensityUtils.density(this@CollectionDetailsActivity)
                                    && options.outHeight < DensityUtils.getScreenHeight(this@CollectionDetailsActivity) * 2
                                ) {
                                    // The normal view is shown and the tiled scroll view hidden,
                                    // so only one of the two panels is visible.
                                    findViewCached<RectRelativeView>(ViewIds.rlImage).visibility = View.VISIBLE
                                    findViewCached<NestedScrollView>(ViewIds.nsvLargeImage).visibility = View.GONE
                                    Glide.with(this@CollectionDetailsActivity)
                                        .asBitmap()
                                        .apply(
                                            RequestOptions()
                                                .placeholder(R.drawable.drawable_default_empty)
                                                .error(R.drawable.drawable_default_empty)
                                        )
                                        .load(resource)
                                        .into(findViewCached<CustomRoundImageView>(ViewIds.ivImage))
                                } else {
                                    // Images too large for the normal view go to the subsampling
                                    // view, which decodes tiles on demand instead of one full
                                    // bitmap.
                                    findViewCached<NestedScrollView>(ViewIds.nsvLargeImage).visibility = View.VISIBLE
                                    findViewCached<RectRelativeView>(ViewIds.rlImage).visibility = View.GONE
                                    // The state passed has scale 0, a center at (0, 0) and the
                                    // orientation read from the file, and tiling(true) turns tiled
                                    // decoding on.
                                    findViewCached<SubsamplingScaleImageView>(ViewIds.ivLargeImage).setImage(
                                        ImageSource.uri(resource!!.absolutePath).tiling(true),
                                        ImageViewState(
                                            0f,
                                            PointF(),
                                            readOrientation(resource.absolutePath)
                                        )
                                    )
                                }
                                }
                                // Returning false leaves the resource unconsumed, so Glide
                                // continues its normal handling.
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<File>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // A failed load is left to Glide's default handling; neither image
                                // panel is made visible here.
                                return false
                            }
                        })
                        // The request has no view target, so the downloaded file reaches this
                        // screen only through the listener above.
                        fileRequest.submit()
                    }
                }
                "txt" -> {
                    findViewCached<EmojiTextView>(ViewIds.tvContent).visibility = View.VISIBLE
                    // The view is made visible first, then content is rendered through its
                    // emoji-aware setter.
                    findViewCached<EmojiTextView>(ViewIds.tvContent).setEmojiText(bean.content)
                }
                "video" -> {
                    findViewCached<CardView>(ViewIds.cvVideo).visibility = View.VISIBLE
                    // For video, remark holds the cover image source, not the duration.
                    Glide.with(this).load(bean.remark).into(findViewCached<ImageView>(ViewIds.ivVideoCover))
                }
                "file" -> {
                    findViewCached<RelativeLayout>(ViewIds.rlFile).visibility = View.VISIBLE
                    try {
                        // remark is parsed as a JSON object; a key missing from it renders as the
                        // text "null" through the string templates.
                        val jsonObject = JSON.parseObject(bean.remark)
                        findViewCached<TextView>(ViewIds.tvFileName).text = "${jsonObject["fileName"]}"
                        findViewCached<TextView>(ViewIds.tvFileSize).text = "${jsonObject["fileSize"]}"
                        // Known fileType values pick a matching icon and any other value,
                        // including a missing one, falls back to icon_undefine; a parse failure
                        // skips all of this, leaving the panel visible with layout defaults.
                        when (jsonObject["fileType"]) {
                            "word" -> findViewCached<ImageView>(ViewIds.ivFileType).setImageResource(R.mipmap.icon_word)
                            "excel" -> findViewCached<ImageView>(ViewIds.ivFileType).setImageResource(R.mipmap.icon_excel)
                            "ppt" -> findViewCached<ImageView>(ViewIds.ivFileType).setImageResource(R.mipmap.icon_ppt)
                            "pdf" -> findViewCached<ImageView>(ViewIds.ivFileType).setImageResource(R.mipmap.icon_pdf)
                            "zip" -> findViewCached<ImageView>(ViewIds.ivFileType).setImageResource(R.mipmap.icon_zip)
                            "txt" -> findViewCached<ImageView>(ViewIds.ivFileType).setImageResource(R.mipmap.icon_txt)
                            else -> findViewCached<ImageView>(ViewIds.ivFileType).setImageResource(R.mipmap.icon_undefine)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Wires every click handler and the player listener; the listener is set on the player here,
     * so playback started before this call would not animate.
     */
    override fun initListener() {
        findViewCached<RelativeLayout>(ViewIds.rlBack).setOnClickListener {
            onBackClick(it)
        }
        findViewCached<ImageView>(ViewIds.ivMore).setOnClickListener {
            onMoreClick(it)
        }
        findViewCached<CardView>(ViewIds.cvVideo).setOnClickListener {
            onVideoClick(it)
        }
        findViewCached<RelativeLayout>(ViewIds.rlFile).setOnClickListener {
            onFileClick(it)
        }
        findViewCached<RelativeLayout>(ViewIds.rlVoice).setOnClickListener { onVoiceClick(it) }
        // onPrepared starts the wave animation, while onCompletion and onStart both call
        // setAnimating(false, false).
        audioPlayer.setListener(object : PlayListener {
            override fun onPrepared() {
                findViewCached<PlayVoiceWaveView>(ViewIds.playVoiceView).startAnimating(true)
            }

            override fun onCompletion() {
                findViewCached<PlayVoiceWaveView>(ViewIds.playVoiceView).setAnimating(false, false)
            }

            override fun onStart() {
                findViewCached<PlayVoiceWaveView>(ViewIds.playVoiceView).setAnimating(false, false)
            }

        })
        // Both the normal image and the tiled image open the same preview screen.
        findViewCached<CustomRoundImageView>(ViewIds.ivImage).setOnClickListener {
            onPreviewImageClick(
                it
            )
        }
        findViewCached<SubsamplingScaleImageView>(ViewIds.ivLargeImage).setOnClickListener {
            onPreviewScaleImageClick(
                it
            )
        }
    }

    /**
     * Tints the voice wave and its duration label with the accent color.
     */
    override fun initView() {
        findViewCached<PlayVoiceWaveView>(ViewIds.playVoiceView).setColor(ContextCompat.getColor(this, R.color.colorAccent))
        findViewCached<TextView>(ViewIds.tvVoiceDuration).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
    }

    /**
     * Acts only while audio plays: playback stops, then the output becomes music when focusChange
     * equals 1 and the call stream for any other value.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == 1) {
            if (audioPlayer.isPlaying) {
                audioPlayer.stop()
                audioPlayer.setOutput(AudioManager.STREAM_MUSIC)
            }
        } else {
            if (audioPlayer.isPlaying) {
                audioPlayer.stop()
                audioPlayer.setOutput(AudioManager.STREAM_VOICE_CALL)
            }
        }
    }

    /**
     * Returns true if a wired headset, Bluetooth A2DP or Bluetooth SCO route is on; any exception
     * while reading the route falls back to the base implementation.
     */
    override fun isHeadsetConnected(): Boolean {
        // 检测三种耳机类型
        return try {
            audioPlayer.audioRoute.isWiredHeadsetOn || audioPlayer.audioRoute.isBluetoothA2dpOn || audioPlayer.audioRoute.isBluetoothScoOn
        } catch (e: Exception) {
            super.isHeadsetConnected()
        }
    }

    /**
     * Delivered on the main thread; only type 1 events apply, replacing the shown text and the
     * bean's content so later copy or forward actions use it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteEvent(event: MessageDeleteEvent) {
        if (event.type == 1) {
            findViewCached<EmojiTextView>(ViewIds.tvContent).text = event.content
            msgBean?.content = event.content
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initData so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }

    override fun onStop() {
        super.onStop()
        // Playback stops whenever the screen leaves the foreground, so audio does not run in the
        // background.
        if (audioPlayer.isPlaying) {
            audioPlayer.stop()
        }
    }

    // Looks a view up by id and keeps it for later calls.
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findViewCached(id: Int): T {
        // The cache is checked first; on a miss, findViewById runs and only a non-null result is
        // stored.
        var view: View? = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        // The cast is unchecked, so asking for the wrong view type fails only where the result is
        // used as that type.
        return view as T
    }

}
