/*
 * Stores server rows in one SQLite table and exposes them through ProxyDao, whose queries return
 * rows ordered by userOrder and then id. The helper is opened lazily on SagerNet.application and
 * rebuilt whenever that application object changes. Each DAO call asks the synchronized db getter
 * for the writable database.
 */
package net.evraren.atom.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import net.evraren.atom.SagerNet

/** The server table in SQLite. */
object SagerDatabase {

    private class Helper(val context: Context) : SQLiteOpenHelper(context, "sager_net.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // read fetches columns by position, so this order, id at 0 up to testMessage at 14,
            // must stay in step with read and with the ProxyEntity constructor.
            db.execSQL(
                "CREATE TABLE proxy_entities (id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER NOT NULL, " +
                    "userOrder INTEGER NOT NULL, type INTEGER NOT NULL, name TEXT NOT NULL, country TEXT NOT NULL, " +
                    "premiumLevel INTEGER NOT NULL, serverCode TEXT NOT NULL, serverId INTEGER NOT NULL, " +
                    "load INTEGER NOT NULL, status INTEGER NOT NULL, link TEXT NOT NULL, testStatus INTEGER NOT NULL, " +
                    "testLatency INTEGER NOT NULL, testMessage TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    private var helper: Helper? = null

    private val db: SQLiteDatabase
        @Synchronized get() {
            val app = SagerNet.application
            // A new Helper is made when none exists or when the application object differs, so a
            // different application never reuses an older helper.
            val current = helper?.takeIf { it.context === app } ?: Helper(app).also { helper = it }
            return current.writableDatabase
        }

    val proxyDao = ProxyDao()

    fun proxyDao(): ProxyDao = proxyDao

    val database: ProxyDao get() = proxyDao

    class ProxyDao {
        /**
         * Null columns select every column in table order, which read relies on. generateSequence
         * stops at the first null, which comes when the cursor runs out, and use then closes the
         * cursor.
         */
        private fun query(where: String?, vararg args: String): List<ProxyEntity> =
            db.query("proxy_entities", null, where, args, null, null, "userOrder, id").use { c ->
                generateSequence { if (c.moveToNext()) read(c) else null }.toList()
            }

        /**
         * Null when no row has that id.
         */
        fun getById(id: Long): ProxyEntity? = query("id = ?", id.toString()).firstOrNull()

        /** The group's servers, without its chain rows. */
        fun getByGroup(groupId: Long): List<ProxyEntity> =
            query("groupId = ? AND type != ?", groupId.toString(), ProxyEntity.TYPE_CHAIN.toString())

        fun getChainByType(): List<ProxyEntity> = query("type = ?", ProxyEntity.TYPE_CHAIN.toString())

        fun loadAll(): List<ProxyEntity> = query(null)

        /**
         * The id is removed so SQLite assigns the next AUTOINCREMENT value, and the new id is
         * written back into the entity. insertOrThrow throws on failure instead of returning -1.
         */
        fun insert(entity: ProxyEntity): Long =
            db.insertOrThrow("proxy_entities", null, values(entity).apply { remove("id") }).also { entity.id = it }

        /**
         * Matches by id and returns the number of changed rows, which is 0 if no row has that id.
         */
        fun update(entity: ProxyEntity): Int =
            db.update("proxy_entities", values(entity), "id = ?", arrayOf(entity.id.toString()))

        fun delete(id: Long): Int = db.delete("proxy_entities", "id = ?", arrayOf(id.toString()))

        private fun values(e: ProxyEntity) = ContentValues().apply {
            put("id", e.id); put("groupId", e.groupId); put("userOrder", e.userOrder); put("type", e.type)
            put("name", e.name); put("country", e.country); put("premiumLevel", e.premiumLevel)
            put("serverCode", e.serverCode); put("serverId", e.serverId); put("load", e.load)
            put("status", e.status); put("link", e.link); put("testStatus", e.testStatus)
            put("testLatency", e.testLatency); put("testMessage", e.testMessage)
        }

        private fun read(c: Cursor) = ProxyEntity(
            c.getLong(0), c.getLong(1), c.getLong(2), c.getInt(3), c.getString(4), c.getString(5),
            c.getInt(6), c.getString(7), c.getLong(8), c.getInt(9), c.getInt(10), c.getString(11),
            c.getInt(12), c.getInt(13), c.getString(14)
        )
    }
}
