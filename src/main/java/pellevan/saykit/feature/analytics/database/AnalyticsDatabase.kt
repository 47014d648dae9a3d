/*
 * Stores analytics events as rows of one SQLite table holding a byte body and a creation time
 * under an autoincrement id, so newest first means highest id first. EventsDao runs every
 * statement on the helper's writable database and binds each query argument as its string.
 */
package pellevan.saykit.feature.analytics.database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class EventEntity(
    val body: ByteArray,
    val created: Long,
    val id: Int = 0
)

class AnalyticsDatabase(context: Context) : SQLiteOpenHelper(context, "sk_analytics.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, body BLOB NOT NULL, created INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun eventsDao() = EventsDao(this)
}

class EventsDao(private val helper: SQLiteOpenHelper) {
    /**
     * SQLiteOpenHelper keeps the opened database, so only the first access creates the file and
     * runs onCreate.
     */
    private val db get() = helper.writableDatabase

    /** Opens the database, creating the events table on first use. */
    fun initPending() {
        db
    }

    /**
     * The id is left out so AUTOINCREMENT assigns the next one, never reusing the id of a deleted
     * row.
     */
    fun insertEvent(entity: EventEntity) =
        db.execSQL("INSERT INTO events (body, created) VALUES (?, ?)", arrayOf(entity.body, entity.created))

    fun deleteEvents(ids: List<Int>) =
        db.execSQL("DELETE FROM events WHERE id IN (${marks(ids)})", ids.toTypedArray())

    fun getLatestEventIds(limit: Int): List<Int> =
        ids("SELECT id FROM events ORDER BY id DESC LIMIT ?", limit)

    /**
     * Excluded ids fill the first placeholders and the limit the last: excludeIds [4, 2] with
     * limit 3 binds "4", "2", "3".
     */
    fun getLatestEventIdsWithExclusions(limit: Int, excludeIds: List<Int>): List<Int> =
        ids("SELECT id FROM events WHERE id NOT IN (${marks(excludeIds)}) ORDER BY id DESC LIMIT ?", *excludeIds.toTypedArray(), limit)

    fun getEventById(id: Int): EventEntity? =
        first("SELECT body, created, id FROM events WHERE id = ?", id) { EventEntity(it.getBlob(0), it.getLong(1), it.getInt(2)) }

    /** The event's id and time without its body, which may be too big for the cursor window. */
    fun getNoBodyEvent(id: Int): EventEntity? =
        first("SELECT created, id FROM events WHERE id = ?", id) { EventEntity(ByteArray(0), it.getLong(0), it.getInt(1)) }

    /**
     * length of a blob counts bytes, and a missing row gives 0; substr on a blob in
     * getEventBodyChunk also counts bytes, so a 10-byte body read from position 9 with size 4
     * gives its last 2 bytes.
     */
    fun getEventBodySize(id: Int): Long =
        first("SELECT length(body) FROM events WHERE id = ?", id) { it.getLong(0) } ?: 0L

    /** [size] bytes of the body from the 1-based [position]. */
    fun getEventBodyChunk(id: Int, position: Long, size: Long): ByteArray =
        checkNotNull(first("SELECT substr(body, ?, ?) FROM events WHERE id = ?", position, size, id) { it.getBlob(0) }) {
            "Event $id is gone"
        }

    /**
     * One placeholder per id: [1, 3] gives "?,?".
     */
    private fun marks(ids: List<Int>) = ids.joinToString(",") { "?" }

    private fun ids(sql: String, vararg args: Any): List<Int> =
        query(sql, args) { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getInt(0)) } }

    private fun <T> first(sql: String, vararg args: Any, read: (Cursor) -> T): T? =
        query(sql, args) { cursor -> if (cursor.moveToFirst()) read(cursor) else null }

    private fun <T> query(sql: String, args: Array<out Any>, read: (Cursor) -> T): T =
        db.rawQuery(sql, Array(args.size) { args[it].toString() }).use(read)
}
