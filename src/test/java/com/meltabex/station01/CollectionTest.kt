/*
 * Exercises the collection detail screen: items are collected through DbDao as the chat does, then
 * CollectionDetailsActivity is opened with the stored MsgBean. The tests check how each content
 * type shows, voice download and playback, the picture, video and file viewers, copy, delete, edit
 * and forward, saving to the gallery, and fallbacks for bad data. collect writes an item and reads
 * back the stored form, and open passes that form as the "data" extra. fromMain instead reaches
 * the screen through MainActivity's second tab, so changes to the list row can be checked too.
 * menu opens the more dialog and taps one item, and Deleted records MessageDeleteEvents while
 * registered.
 */
package com.meltabex.station01

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Environment
import android.os.Parcelable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.attrs.common.startup.AppInitializer
import app.common.base.util.AudioPlayer
import app.shared.common.net.HostConfig
import app.station.attrs.event.MessageDeleteEvent
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.chat.FileBrowserActivity
import com.meltabex.station01.module.chat.ForwardActivity
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.module.chat.ShowVideoActivity
import com.meltabex.station01.module.chat.toLocalPath
import com.meltabex.station01.module.user.collection.CollectionDetailsActivity
import com.meltabex.station01.module.user.collection.EditCollectionTxtActivity
import com.meltabex.station01.util.SpHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

class CollectionTest : AppTest() {

    /**
     * A standalone EventBus subscriber, registered only around a delete, that records each
     * MessageDeleteEvent as "type:content". A deleted item m10 of type 0 is recorded as "0:m10".
     */
    class Deleted {
        val events = ArrayList<String>()

        @Subscribe
        fun on(e: MessageDeleteEvent) {
            events += "${e.type}:${e.content}"
        }
    }

    private val pic get() = HostConfig.apiHost + "files/image/sample.jpg"
    private val video get() = HostConfig.apiHost + "files/video/sample.mp4"
    /**
     * The DbDao singleton, whose instance field closeApp clears after every test so each test gets
     * a fresh one.
     */
    private val dao get() = DbDao.getInstance(app)!!

    /** Collects a message as the chat does and reads it back as the collection list does. */
    private fun collect(type: String, content: String, remark: String? = null, mid: String = "m10"): MsgBean {
        // Reading back through queryCollections returns the row as stored, not the bean built
        // here. Tests that collect several items pass distinct mids, because first picks by mid.
        dao.collectMsg(MsgBean().also { it.mid = mid; it.content_type = type; it.content = content; it.remark = remark }, "球迷一群")
        return dao.queryCollections().first { it.mid == mid }
    }

    /**
     * The cast to Parcelable selects the putExtra overload that stores the bean as a parcelable
     * under "data".
     */
    private fun open(bean: MsgBean) = start(CollectionDetailsActivity::class.java,
        Intent(app, CollectionDetailsActivity::class.java).putExtra("data", bean as Parcelable))

    /** Logged in, MainActivity's page 2, and the screen its "收藏：[content]" row opens for a collected text or picture. */
    private fun fromMain(type: String, content: String): Pair<MainActivity, CollectionDetailsActivity> {
        loginAs()
        collect(type, content)
        val main = start(MainActivity::class.java)
        main.click(R.id.tvMainTab2)
        // Taps the row labelled with the collected content, then follow checks that this opened
        // the detail screen.
        main.viewShowing("收藏：$content")!!.performClick()
        return main to follow(main, CollectionDetailsActivity::class.java)
    }

    /**
     * Opens the detail screen's more dialog with the ivMore button, then taps the given item in
     * the latest dialog.
     */
    private fun Activity.menu(item: Int) {
        click(R.id.ivMore)
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
    }

    /**
     * Fetches the served bytes with the base's shared client, so downloaded or saved files can be
     * compared with the original.
     */
    private fun bytes(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /**
     * Reads a private field by reflection, letting the test observe player and animation state the
     * screens do not expose.
     */
    private fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    @Config(qualifiers = "xxhdpi")
    fun col1_collectedItemsShowByType() {
        val txt = fromMain("txt", "明晚8点看球").second
        assertTrue(txt.findViewById<View>(R.id.tvContent).isShown && txt.text(R.id.tvContent) == "明晚8点看球")
        // For a voice item the remark holds the duration in seconds, so a remark of "7" shows as
        // 00:07.
        assertEquals("00:07", open(collect("voice", HostConfig.apiHost + "files/v1.amr", "7", "m11")).text(R.id.tvVoiceDuration))
        // For a file item the remark is JSON giving name, size and type. The pdf type selects the
        // pdf icon, checked by the icon's resource id.
        val file = open(collect("file", HostConfig.apiHost + "files/schedule.pdf", """{"fileName":"赛程.pdf","fileSize":"1.2MB","fileType":"pdf"}""", "m12"))
        assertEquals("赛程.pdf 1.2MB", file.text(R.id.tvFileName) + " " + file.text(R.id.tvFileSize))
        assertEquals(R.mipmap.icon_pdf, shadowOf(file.findViewById<ImageView>(R.id.ivFileType).drawable).createdFromResId)
        val img = open(collect("img", pic, null, "m13"))
        waitUntil("image") { img.findViewById<View>(R.id.rlImage).isShown && img.findViewById<ImageView>(R.id.ivImage).drawable != null }
        // At this density the image shows in the regular image block, and the large-image view
        // stays hidden.
        assertFalse(img.findViewById<View>(R.id.nsvLargeImage).isShown)
        val cover = open(collect("video", video, "$video?vframe/jpg/offset/0", "m14"))
        waitUntil("cover") { cover.findViewById<ImageView>(R.id.ivVideoCover).drawable != null }
    }

    @Test
    fun col2_playCollectedVoice() {
        loginAs()
        // Initialising the app pulls the seeded chats into the database. The test waits until the
        // friend chat holds its three messages.
        AppInitializer.init(app)
        waitUntil("the seeded chats") { dao.queryMsgList("friend_1002", Long.MAX_VALUE)!!.size == 3 }
        val greeting = dao.queryMsgList("group_2001", Long.MAX_VALUE)!!.last()
        val voice = dao.queryMsgList("friend_1002", Long.MAX_VALUE)!!.first()
        // Collects the stored voice message itself, with null as the second argument.
        dao.collectMsg(voice, null)
        val url = voice.content!!
        val act = open(dao.queryCollections().single())
        // Invokes the screen's private getAudioPlayer through reflection so the test can watch
        // playback state.
        val player = act.javaClass.getDeclaredMethod("getAudioPlayer").apply { isAccessible = true }.invoke(act) as AudioPlayer
        val local = File(toLocalPath(url))
        // The first tap only downloads. It finishes when the message's localAudioPath equals the
        // toLocalPath target, and the file length matches the served bytes.
        act.click(R.id.rlVoice)
        waitUntil("downloaded") { dao.getMessagesByIds(listOf(voice.mid))!!.single().localAudioPath == local.path }
        assertEquals(bytes(url).size.toLong(), local.length())
        // The group greeting's content is unchanged, so the download updated only the voice
        // message.
        assertEquals(greeting.content, dao.getMessagesByIds(listOf(greeting.mid))!!.single().content)
        assertFalse(player.isPlaying)
        // Registers 12000 ms of media info for the downloaded file so the shadow MediaPlayer can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.path), ShadowMediaPlayer.MediaInfo(12000, 0))
        // Turning on ear mode for this user makes playback use the voice-call stream, as asserted
        // below.
        SpHelper.putBoolean(app, "modelEar" + App.userId, true)
        act.click(R.id.rlVoice)
        waitUntil("playing") { player.isPlaying }
        assertEquals(true, act.findViewById<View>(R.id.playVoiceView).field("animating"))
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(player.field("player") as MediaPlayer).audioAttributes.volumeControlStream)
        // A third tap on the playing voice stops it.
        act.click(R.id.rlVoice)
        assertFalse(player.isPlaying)
    }

    @Test
    fun col3_openImageVideoAndFileViewers() {
        // Although the bean carries a local path, the picture viewer is handed the remote content
        // URL.
        val img = open(collect("img", pic).apply { localAudioPath = "/sdcard/DCIM/pic1.jpg" })
        img.click(R.id.ivImage)
        assertEquals(pic, follow(img, ShowPicActivity::class.java).intent.getStringExtra("path"))
        val vid = open(collect("video", video, null, "m11"))
        vid.click(R.id.cvVideo)
        assertEquals(video, follow(vid, ShowVideoActivity::class.java).intent.getStringExtra("video"))
        val doc = HostConfig.apiHost + "files/doc/readme.txt"
        val file = open(collect("file", doc, """{"fileName":"readme.txt","fileSize":"1KB","fileType":"txt"}""", "m12"))
        file.click(R.id.rlFile)
        val browser = follow(file, FileBrowserActivity::class.java)
        assertEquals("readme.txt 1KB", browser.text(R.id.tvFileName) + " " + browser.text(R.id.tvFileSize))
        // Open hands the document's URL on as the data of an outgoing intent.
        browser.click(R.id.tvOpen)
        assertEquals(doc, shadowOf(browser).nextStartedActivity.data.toString())
    }

    @Test
    fun col4_copyCollectedText() {
        val act = open(collect("txt", "明晚8点看球"))
        act.menu(R.id.tvCopy)
        assertEquals("明晚8点看球", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("文本复制成功", lastToast())
        val shown = ShadowDialog.getShownDialogs().size
        // A detail screen started without "data" opens no dialog on the more button, so the count
        // of shown dialogs stays the same.
        start(CollectionDetailsActivity::class.java).click(R.id.ivMore)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun col5_deleteCollectedItem() {
        val (main, act) = fromMain("img", pic)
        // Registers the recorder only for the delete and unregisters it right after the
        // confirmation.
        val deleted = Deleted().also { EventBus.getDefault().register(it) }
        act.menu(R.id.tvDelete)
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals("是否确定删除？", confirm.findViewById<TextView>(R.id.tvMessage).text.toString())
        confirm.findViewById<View>(R.id.tvConfirm).performClick()
        EventBus.getDefault().unregister(deleted)
        // One event for m10 of type 0. The database is then empty, the screen finishes and the row
        // is gone from the main list.
        assertEquals(listOf("0:m10"), deleted.events)
        assertTrue(dao.queryCollections().isEmpty())
        assertTrue(act.isFinishing)
        assertEquals(null, main.viewShowing("收藏：$pic"))
    }

    @Test
    fun col6_editCollectedTextThenForwardIt() {
        val (main, act) = fromMain("txt", "明晚8点看球")
        act.menu(R.id.tvEdit)
        val edit = follow(act, EditCollectionTxtActivity::class.java)
        assertEquals("明晚8点看球", edit.text(R.id.etContent))
        edit.type(R.id.etContent, "明晚9点看球")
        edit.click(R.id.tvSave)
        assertTrue(edit.isFinishing)
        // The saved edit shows at once on the detail screen, in the database and in MainActivity's
        // row.
        assertEquals("明晚9点看球", act.text(R.id.tvContent))
        assertEquals("明晚9点看球", dao.queryCollections().single().content)
        assertTrue(main.viewShowing("收藏：明晚9点看球")!!.isShown)
        act.menu(R.id.tvForward)
        val forward = shadowOf(act).nextStartedActivity
        assertEquals(ForwardActivity::class.java.name, forward.component!!.className)
        // Forward carries the edited bean, not the one collected originally.
        assertEquals("明晚9点看球", forward.getParcelableExtra<MsgBean>("data")!!.content)
    }

    @Test
    fun col7_saveCollectedImageAndVideo() {
        val img = open(collect("img", pic))
        img.menu(R.id.tvSave)
        // The first Save only asks for the storage permission. The request code is asserted
        // exactly as the screen sends it.
        assertEquals(4081, shadowOf(img).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // What lands in the gallery (a real MediaStore stream needs JVM module access the test run lacks).
        val saved = listOf("images", "video").map { kind ->
            ByteArrayOutputStream().also { out ->
                (1..3).forEach { shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/$kind/media/$it"), out) }
            }
        }
        // Each kind's buffer is registered under three media ids, so whichever id the gallery
        // insert gets, image bytes land in the first buffer and video bytes in the second.
        img.menu(R.id.tvSave)
        waitUntil("image saved") { lastToast() == "图片已保存" }
        assertArrayEquals(bytes(pic), saved[0].toByteArray())
        val vid = open(collect("video", video, null, "m11"))
        vid.menu(R.id.tvSave)
        // The loading view inside multipleLayout shows while the video downloads and hides again
        // once the save is done.
        val loading = vid.findViewById<View>(R.id.multipleLayout).findViewWithTag<View>("loading")
        assertTrue(loading.isShown)
        waitUntil("video saved") { lastToast() == "视频已保存" }
        assertFalse(loading.isShown)
        assertArrayEquals(bytes(video), saved[1].toByteArray())
    }

    @Test
    fun colRules_fallbacksAndRefusalsKeepThings() {
        // An empty remark falls back to 00:01. Because the path does not exist, tapping shows the
        // missing-file toast.
        val voice = open(collect("voice", "/sdcard/none.amr", ""))
        assertEquals("00:01", voice.text(R.id.tvVoiceDuration))
        voice.click(R.id.rlVoice)
        assertEquals("文件不存在", lastToast())
        // A remark that is not JSON leaves the file name and size blank.
        val file = open(collect("file", "/sdcard/a.bin", "a.bin 3KB", "m11"))
        assertEquals("", file.text(R.id.tvFileName) + file.text(R.id.tvFileSize))
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A video whose content is already a local path triggers the exists-locally toast, and
        // nothing is downloaded.
        open(collect("video", "/sdcard/Movies/a.mp4", null, "m12")).menu(R.id.tvSave)
        assertEquals("视频已存在本地", lastToast())
        val act = open(collect("txt", "明晚8点看球", null, "m13"))
        act.menu(R.id.tvDelete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        // After a cancelled delete, an event posted from outside with this item's mid still leaves
        // the screen open with its text.
        EventBus.getDefault().post(MessageDeleteEvent(0, "m13"))
        assertEquals("明晚8点看球", act.text(R.id.tvContent))
        // Four items remain, m10 to m13, since nothing here was actually deleted.
        assertEquals(4, dao.queryCollections().size)
        assertFalse(act.isFinishing)
    }
}
