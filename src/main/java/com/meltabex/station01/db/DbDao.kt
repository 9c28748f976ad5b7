/*
 * SQLite singleton holding chat messages, recent chats, group details, friends, collected messages
 * and saved emoji. Reads go through msgs or beans, which run a raw query and parse the stored JSON
 * column back into beans; msgs also copies the row id onto each message. insertChatMsg is the
 * write path for conversations: it derives the chat key, skips mids already stored, and rewrites
 * that key's recent_chat row. Collected copies live in their own table, so updateMsg and
 * updateCollection touch different rows for the same message.
 */
package com.meltabex.station01.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.alibaba.fastjson.JSON
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.msg.RecentChatBean
import com.meltabex.station01.entity.user.BaseUserBean
import rx.Observable

/**
 * Local store. Each row keeps the bean as fastjson JSON beside the columns it is looked up by.
 * Chat messages are keyed by chat key: "group_<gid>" or "friend_<peer uid>".
 */
class DbDao private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "station01.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // mid is UNIQUE, so a second row with the same mid is rejected; insertChatMsg looks the
        // mid up before inserting.
        db.execSQL("CREATE TABLE msg (id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT UNIQUE, chat_key TEXT, timestamp INTEGER, content_type TEXT, json TEXT)")
        // The (chat_key, id) index serves the per-chat queries, which filter by key and bound or
        // order by id.
        db.execSQL("CREATE INDEX msg_chat_key ON msg (chat_key, id)")
        db.execSQL("CREATE TABLE recent_chat (chat_key TEXT PRIMARY KEY, name TEXT, timestamp INTEGER, json TEXT)")
        db.execSQL("CREATE TABLE group_details (gid TEXT PRIMARY KEY, json TEXT)")
        db.execSQL("CREATE TABLE friend (uid TEXT PRIMARY KEY, json TEXT)")
        // Collection rows have their own id and a non-unique mid, so collectMsg can store the same
        // message more than once.
        db.execSQL("CREATE TABLE collection (id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT, group_name TEXT, timestamp INTEGER, json TEXT)")
        db.execSQL("CREATE INDEX collection_mid ON collection (mid)")
        db.execSQL("CREATE TABLE emoji (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, width INTEGER, height INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Defers the query until list() is subscribed, through Observable.fromCallable, so it runs on
     * whatever scheduler the subscriber chooses.
     */
    class MsgPage(private val query: () -> List<MsgBean>) {
        fun list(): Observable<List<MsgBean>> = Observable.fromCallable { query() }
    }

    /**
     * Every argument is bound as its toString() text, including Long ids and Int limits; the
     * select must return id first and json second, because toMsg reads those positions.
     */
    private fun msgs(sql: String, vararg args: Any): ArrayList<MsgBean> {
        val list = ArrayList<MsgBean>()
        // use closes the cursor even if parsing a row throws.
        readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c ->
            while (c.moveToNext()) list.add(toMsg(c))
        }
        return list
    }

    /** Cursor columns: 0 = id, 1 = json. */
    private fun toMsg(c: Cursor): MsgBean = JSON.parseObject(c.getString(1), MsgBean::class.java).apply { id = c.getLong(0) }

    /**
     * Parses column 0 of each row as clazz; no rows gives an empty list, not null.
     */
    private fun <T> beans(sql: String, clazz: Class<T>, vararg args: String): MutableList<T> {
        val list = ArrayList<T>()
        readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) list.add(JSON.parseObject(c.getString(0), clazz))
        }
        return list
    }

    /**
     * Builds the IN list: n = 3 gives ?,?,?.
     */
    private fun placeholders(n: Int) = List(n) { "?" }.joinToString(",")

    fun getMessagesByIds(ids: List<String?>): List<MsgBean>? {
        // Null ids are dropped; if none remain, an empty list comes back without a query. Results
        // follow row id order, not the order of ids.
        val mids = ids.filterNotNull()
        if (mids.isEmpty()) return ArrayList()
        return msgs("SELECT id, json FROM msg WHERE mid IN (${placeholders(mids.size)}) ORDER BY id", *mids.toTypedArray())
    }

    /** The chat's messages with id up to [id] (inclusive), newest first, at most 20. */
    fun queryMsgList(key: String, id: Long): List<MsgBean>? =
        msgs("SELECT id, json FROM msg WHERE chat_key = ? AND id <= ? ORDER BY id DESC LIMIT 20", key, id)

    /**
     * Unlike queryMsgList, lastId is exclusive: passing the oldest id already shown, say 81,
     * continues with rows below 81 and repeats nothing.
     */
    fun queryMsgPage(key: String, lastId: Long, limit: Int): MsgPage = MsgPage {
        msgs("SELECT id, json FROM msg WHERE chat_key = ? AND id < ? ORDER BY id DESC LIMIT ?", key, lastId, limit)
    }

    /** Images and videos of a chat, newest first. */
    fun queryChatMedia(key: String): List<MsgBean> =
        msgs("SELECT id, json FROM msg WHERE chat_key = ? AND content_type IN (?, ?) ORDER BY id DESC", key, "img", "video")

    /**
     * Only content_type and the JSON are written here; insertChatMsg adds mid, chat_key and
     * timestamp, so an update keeps the message's chat and time.
     */
    private fun msgValues(bean: MsgBean) = ContentValues().apply {
        put("content_type", bean.content_type)
        put("json", JSON.toJSONString(bean))
    }

    /** Updates the message itself: by its unique mid when it has one (a collected copy's id is its collection row). */
    fun updateMsg(bean: MsgBean) {
        // mid is non-null in MsgBean, so an empty mid stands for no mid, and the row id is used
        // instead.
        if (bean.mid.isNotEmpty()) {
            writableDatabase.update("msg", msgValues(bean), "mid = ?", arrayOf(bean.mid))
        } else {
            writableDatabase.update("msg", msgValues(bean), "id = ?", arrayOf(bean.id.toString()))
        }
    }

    /**
     * All deletions share one transaction: an exception before setTransactionSuccessful rolls back
     * every row, and endTransaction in finally always ends it.
     */
    fun deleteMsgs(list: List<MsgBean>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            list.forEach {
                // A bean with a row id is matched by id, otherwise by mid.
                val id = it.id
                if (id != null) db.delete("msg", "id = ?", arrayOf(id.toString()))
                else db.delete("msg", "mid = ?", arrayOf(it.mid))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Removes the message with this mid from the chats and from the collections. */
    fun deleteByMid(mid: String?) {
        mid ?: return
        writableDatabase.delete("msg", "mid = ?", arrayOf(mid))
        writableDatabase.delete("collection", "mid = ?", arrayOf(mid))
    }

    /** Stores a conversation message once (by mid) and moves its chat to the top of the recent chats. */
    fun insertChatMsg(bean: MsgBean) {
        val me = App.userId
        val peer = if (bean.type == "group" || bean.from == me) bean.to else bean.from
        val key = chatKey(bean.type, peer)
        val db = writableDatabase
        // A mid already stored stops here, so neither the message nor its recent chat is touched a
        // second time.
        val exists = db.rawQuery("SELECT id FROM msg WHERE mid = ?", arrayOf(bean.mid)).use { it.moveToFirst() }
        if (exists) return
        db.insert("msg", null, msgValues(bean).apply {
            put("mid", bean.mid)
            put("chat_key", key)
            put("timestamp", bean.timestamp)
        })
        // The stored recent chat is loaded and only updated, so fields not set below, such as
        // is_top and topTime, survive; a new chat starts from a default bean.
        val chat = beans("SELECT json FROM recent_chat WHERE chat_key = ?", RecentChatBean::class.java, key)
            .firstOrNull() ?: RecentChatBean()
        chat.id = peer
        chat.type = bean.type
        if (bean.type == "group") {
            bean.to_name?.let { chat.name = it }
            queryGroupDetails(peer.orEmpty())?.avatar?.let { chat.avatar = it }
        } else if (bean.from == me) {
            bean.to_name?.let { chat.name = it }
        } else {
            (bean.from_name ?: bean.nickname)?.let { chat.name = it }
            bean.avatar?.let { chat.avatar = it }
        }
        // CONFLICT_REPLACE overwrites this key's row, and its timestamp becomes this message's,
        // which is what queryRecentChats sorts by.
        db.insertWithOnConflict("recent_chat", null, ContentValues().apply {
            put("chat_key", key)
            put("name", chat.name)
            put("timestamp", bean.timestamp)
            put("json", JSON.toJSONString(chat))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Turns the stored message into the withdrawn notice. */
    fun revokeMsg(mid: String?) {
        mid ?: return
        // The row and mid are kept, so updateMsg rewrites the same row by mid and the notice stays
        // at the message's place in the chat.
        val bean = msgs("SELECT id, json FROM msg WHERE mid = ?", mid).firstOrNull() ?: return
        bean.content_type = "notice"
        bean.sub_type = "notice"
        bean.content = "此消息已撤回"
        updateMsg(bean)
    }

    /** Recent chats, latest message first; [filter] (when non-null) must occur in the name. */
    fun queryRecentChats(filter: String?): List<RecentChatBean>? =
        if (filter == null) {
            beans("SELECT json FROM recent_chat ORDER BY timestamp DESC", RecentChatBean::class.java)
        } else {
            beans("SELECT json FROM recent_chat WHERE instr(name, ?) > 0 ORDER BY timestamp DESC", RecentChatBean::class.java, filter)
        }

    fun getAllGroups(): List<GroupDetailsBean>? = beans("SELECT json FROM group_details", GroupDetailsBean::class.java)

    /**
     * gid is the primary key, so there is at most one match.
     */
    fun queryGroupDetails(gid: String): GroupDetailsBean? =
        beans("SELECT json FROM group_details WHERE gid = ?", GroupDetailsBean::class.java, gid).firstOrNull()

    /**
     * Replaces the whole row for this gid, or inserts it if the gid is new.
     */
    fun insertGroupDetails(group: GroupDetailsBean) {
        writableDatabase.insertWithOnConflict("group_details", null, ContentValues().apply {
            put("gid", group.gid)
            put("json", JSON.toJSONString(group))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Unlike insertGroupDetails, this changes nothing when no row has this gid.
     */
    fun updateGroupDetails(group: GroupDetailsBean) {
        writableDatabase.update("group_details", ContentValues().apply { put("json", JSON.toJSONString(group)) }, "gid = ?", arrayOf(group.gid))
    }

    fun getFriends(): MutableList<BaseUserBean>? = beans("SELECT json FROM friend", BaseUserBean::class.java)

    /** Returns the collection row id, or -1 on failure. */
    fun collectMsg(bean: MsgBean, groupName: String?): Long = try {
        writableDatabase.insert("collection", null, ContentValues().apply {
            put("mid", bean.mid)
            put("group_name", groupName)
            // Stored in seconds: 12,345,678 ms becomes 12,345.
            put("timestamp", System.currentTimeMillis() / 1000)
            put("json", JSON.toJSONString(bean))
        })
    } catch (e: Exception) {
        -1L
    }

    /** Collected messages, latest first; each bean's id is its collection row id. */
    fun queryCollections(): List<MsgBean> = msgs("SELECT id, json FROM collection ORDER BY id DESC")

    /**
     * Matches by collection row id when set, as queryCollections sets it; otherwise every
     * collected copy with this mid is rewritten.
     */
    fun updateCollection(bean: MsgBean) {
        val values = ContentValues().apply { put("json", JSON.toJSONString(bean)) }
        val id = bean.id
        if (id != null) {
            writableDatabase.update("collection", values, "id = ?", arrayOf(id.toString()))
        } else {
            writableDatabase.update("collection", values, "mid = ?", arrayOf(bean.mid))
        }
    }

    fun addEmoji(path: String, w: Int, h: Int) {
        writableDatabase.insert("emoji", null, ContentValues().apply {
            put("path", path)
            put("width", w)
            put("height", h)
        })
    }

    companion object {
        /**
         * Built on the application context, so the helper does not hold on to an activity.
         */
        private var instance: DbDao? = null

        /**
         * Only creates the helper; SQLiteOpenHelper creates the file and tables on the first
         * readableDatabase or writableDatabase call.
         */
        fun init(ctx: Context) {
            getInstance(ctx)
        }

        /**
         * Synchronized, so two threads cannot create two helpers for the same file.
         */
        @Synchronized
        fun getInstance(ctx: Context): DbDao? {
            if (instance == null) instance = DbDao(ctx.applicationContext)
            return instance
        }

        /** The chat key of a conversation: [type] "group" or "friend", [id] the gid or the peer's uid. */
        fun chatKey(type: String?, id: String?): String = "${type}_$id"
    }
}
