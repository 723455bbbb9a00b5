package unnamed

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.VodStream
import java.io.File

/**
 * A single shared instance is used per process; callers get it through getInstance, never by
 * constructing it.
 */
class DatabaseHelper private constructor(context: Context) : SQLiteOpenHelper(context, "zyon.db", null, 8) {

    companion object {
        private const val ADDED_COLUMN = "added"
        private const val COLUMN_ADDED = "added"
        private const val COLUMN_ITEM_COUNT = "item_count"
        private const val COLUMN_LAST_UPDATED_ALT = "last_updated"
        private const val COLUMN_SERIES_ID = "series_id"
        private const val COLUMN_STREAM_ID = "stream_id"
        private const val COLUMN_TYPE = "type"
        private const val TYPE_COLUMN = "type"
        private const val PANEL_ID = "panel_id"
        private const val URL = "url"
        private const val passwordColumn = "password"
        private var instance: DatabaseHelper? = null

        /**
         * On the first failure the database files are deleted and the open is tried once more, so
         * a damaged local cache is rebuilt rather than blocking startup. A second failure is
         * rethrown to the caller.
         */
        private fun openDatabase(context: Context): DatabaseHelper {
            var last: Exception? = null
            repeat(2) { attempt ->
                var db: DatabaseHelper? = null
                try {
                    val helper = DatabaseHelper(context)
                    db = helper
                    helper.setWriteAheadLoggingEnabled(true)
                    // Forcing the open here makes corruption or upgrade errors surface inside the
                    // retry loop instead of on the first later query.
                    helper.readableDatabase
                    return helper
                } catch (e: Exception) {
                    last = e
                    try {
                        db?.close()
                    } catch (_: Exception) {
                    }
                    if (attempt == 0) {
                        deleteDatabaseFiles(context)
                    } else {
                        throw e
                    }
                }
            }
            // Only reached if the loop ends without returning or throwing, which the second
            // attempt's rethrow prevents.
            throw last ?: IllegalStateException("Falha ao inicializar banco local")
        }

        private fun deleteDatabaseFiles(context: Context) {
            try {
                // The -journal, -shm and -wal files are removed along with the main file, so
                // leftover journal or WAL data cannot be replayed into the fresh file.
                val dbFile = context.getDatabasePath("zyon.db") ?: return
                deleteFile(dbFile)
                deleteFile(File(dbFile.path + "-journal"))
                deleteFile(File(dbFile.path + "-shm"))
                deleteFile(File(dbFile.path + "-wal"))
            } catch (_: Exception) {
            }
        }

        /**
         * Delete failures are swallowed; a file that stays behind only shows up when the next open
         * attempt fails.
         */
        private fun deleteFile(file: File) {
            try {
                if (file.exists() && !file.delete()) {
                    file.absolutePath
                }
            } catch (_: Exception) {
                file.absolutePath
            }
        }

        fun getInstance(context: Context): DatabaseHelper {

            // The null check is repeated inside the lock so two threads racing here still open the
            // database once. The application context is stored so the singleton holds no Activity.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Retorna a instância inicializada
                    instance = openDatabase(context.applicationContext)
                    instance!!
                }
            }
        }
    }

    /**
     * Returns the newest last_updated for the pair, or 0 when no row exists.
     */
    fun getLastUpdated(username: String, type: String): Long {
        val db = readableDatabase
        val cursor = db.query(
            "saved_categories",
            arrayOf(COLUMN_LAST_UPDATED_ALT),
            "${COLUMN_TYPE} = ? AND username = ?",
            arrayOf(type, username),
            null,
            null,
            "$COLUMN_LAST_UPDATED_ALT DESC",
            "1"
        )
        cursor.use {
            if (it.moveToFirst()) {
                return it.getLong(it.getColumnIndexOrThrow(COLUMN_LAST_UPDATED_ALT))
            }
        }
        return 0L
    }

    fun getStreamsByIds(username: String, ids: Collection<String>): List<VodStream> {
        if (ids.isEmpty()) return emptyList()
        val db = readableDatabase
        val streams = mutableListOf<VodStream>()
        try {
            // Uses one "?" per id, with username bound first to match the SQL order. For ids {a,
            // b} this gives "?,?" and args [username, a, b].
            val placeholders = ids.joinToString(",") { "?" }
            val args = mutableListOf(username).apply { addAll(ids) }.toTypedArray()
            val query = """
                SELECT * FROM vod_items
                WHERE username = ? AND stream_id IN ($placeholders)
                ORDER BY CAST(REPLACE(added, '\"', '') AS INTEGER) DESC, num ASC, stream_id ASC
            """.trimIndent()
            db.rawQuery(query, args).use { c ->
                while (c.moveToNext()) streams += cursorToVodStream(c, null)
            }
        } catch (e: Exception) {
            e.message
        }
        return streams
    }

    /**
     * Null means no row or a query error; 0 means a stored count of zero.
     */
    fun getCategoryItemCount(username: String, type: String, categoryId: String): Int? {
        val db = readableDatabase
        var result: Int? = null
        try {
            db.query(
                "category_counts",
                arrayOf(COLUMN_ITEM_COUNT),
                "username = ? AND $COLUMN_TYPE = ? AND category_id = ?",
                arrayOf(username, type, categoryId),
                null, null, null
            ).use {
                if (it.moveToFirst()) result = it.getInt(0)
            }
        } catch (e: Exception) {
            e.message
            return null
        }
        return result
    }

    fun getVodStreamsPage(username: String, limit: Int, offset: Int): List<VodStream> {
        val database = readableDatabase
        val streams = mutableListOf<VodStream>()
        // SQLite's "offset,limit" form is used, so offset 40 with limit 20 yields "40,20", rows 41
        // to 60. A limit of 0 or less returns every row.
        val limitClause = if (limit > 0) "$offset,$limit" else null
        try {
            val cursor = database.query(
                "vod_items",
                null,
                "username = ?",
                arrayOf(username),
                null,
                null,
                "CAST(REPLACE(added, '\"', '') AS INTEGER) DESC, num ASC, stream_id ASC",
                limitClause
            )
            cursor.use { c ->
                while (c.moveToNext()) {
                    streams.add(cursorToVodStream(c, null))
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return streams
    }

    fun closeDatabase() {
        try {
            val database = writableDatabase
            // endTransaction without a prior success mark rolls back, so unfinished writes are
            // discarded before closing.
            if (database != null && database.inTransaction()) {
                database.endTransaction()
            }
            close()
        } catch (_: Exception) {
        }
    }

    /**
     * The deletes run without a surrounding transaction, so a failure partway leaves the earlier
     * tables already cleared. saved_portals is not touched.
     */
    fun deleteUserData(username: String) {
        val database = writableDatabase
        database.delete("saved_categories", "username = ?", arrayOf(username))
        database.delete("category_counts", "username = ?", arrayOf(username))
        database.delete("vod_items", "username = ?", arrayOf(username))
        database.delete("series_items", "username = ?", arrayOf(username))
        database.delete("live_items", "username = ?", arrayOf(username))
        database.delete("live_item_categories", "username = ?", arrayOf(username))
    }

    fun getCategoryCounts(username: String, type: String): Map<String, Int> {
        val db = readableDatabase
        val map = mutableMapOf<String, Int>()
        try {
            db.query(
                "category_counts",
                arrayOf("category_id", COLUMN_ITEM_COUNT),
                "username = ? AND $COLUMN_TYPE = ?",
                arrayOf(username, type),
                null, null, null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows with a null category_id are skipped.
                    val categoryId = cursor.getString(0) ?: continue
                    map[categoryId] = cursor.getInt(1)
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return map
    }

    fun clearSavedPortals() {
        writableDatabase.delete("saved_portals", null, null)
    }

    fun getLastUpdatedMax(username: String, type: String, categoryId: String?): Long {
        val db = readableDatabase
        val normalizedType = type.lowercase()
        // A blank id or "*" means all categories.
        val category = categoryId?.takeIf { !it.isBlank() && it != "*" }
        return try {
            when (normalizedType) {
                "vod" -> {
                    val where = StringBuilder("username = ?")
                    val args = mutableListOf(username)
                    if (category != null) {
                        where.append(" AND category_id = ?")
                        args += category
                    }
                    db.rawQuery(
                        "SELECT MAX(last_updated) FROM vod_items WHERE $where",
                        args.toTypedArray()
                    ).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                    }
                }
                "series" -> {
                    val where = StringBuilder("username = ?")
                    val args = mutableListOf(username)
                    if (category != null) {
                        where.append(" AND (category_id = ? OR category_ids_json LIKE ?)")
                        // The quotes in the LIKE pattern keep id 12 from matching "123" inside the
                        // JSON array.
                        args += category
                        // Also matches the id inside the JSON array of category ids
                        args += "%\"$category\"%"
                    }
                    db.rawQuery(
                        "SELECT MAX(last_updated) FROM series_items WHERE $where",
                        args.toTypedArray()
                    ).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                    }
                }
                "live" -> {
                    val where = StringBuilder("username = ?")
                    val args = mutableListOf(username)
                    if (category != null) {
                        where.append(" AND category_id = ?")
                        args += category
                    }
                    db.rawQuery(
                        "SELECT MAX(last_updated) FROM live_items WHERE $where",
                        args.toTypedArray()
                    ).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                    }
                }
                else -> 0L
            }
        } catch (e: Exception) {
            e.message
            0L
        }
    }

    fun countLiveItems(username: String): Int {
        val db = readableDatabase
        var count = 0
        try {
            db.rawQuery("SELECT COUNT(*) FROM live_items WHERE username = ?", arrayOf(username))
                .use { cursor ->
                    if (cursor.moveToFirst()) count = cursor.getInt(0)
                }
        } catch (e: Exception) {
            e.message
        }
        return count
    }

}
