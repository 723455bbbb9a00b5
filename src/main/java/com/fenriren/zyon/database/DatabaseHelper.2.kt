package com.fenriren.zyon.database

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.models.SavedAuth

/**
 * Holds the per-user content queries; every content query filters on username, so rows stored for
 * other users never leak into a result.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // --- Carregamento dos últimos selecionados ---

    fun getLastSelectedAuth(): SavedAuth? {
        val db = this.readableDatabase
        // If several rows are flagged as last selected, only the one with the newest created_at is
        // returned.
        val cursor = db.query(
            "saved_auths",
            null,
            "is_last_selected = ?",
            arrayOf("1"),
            null,
            null,
            "$COLUMN_CREATED_AT DESC",
            "1"
        )

        return cursor.use {
            if (it.moveToFirst()) {
                // message, status and expDate fall back to "" when NULL. The other text fields are
                // passed on exactly as the cursor returns them.
                SavedAuth(
                    id = it.getLong(it.getColumnIndexOrThrow(COLUMN_ID)),
                    username = it.getString(it.getColumnIndexOrThrow(COLUMN_USERNAME)),
                    password = it.getString(it.getColumnIndexOrThrow("password")),
                    serverUrl = it.getString(it.getColumnIndexOrThrow("server_url")),
                    message = it.getString(it.getColumnIndexOrThrow(COLUMN_MESSAGE)) ?: "",
                    status = it.getString(it.getColumnIndexOrThrow("status")) ?: "",
                    expDate = it.getString(it.getColumnIndexOrThrow("exp_date")) ?: "",
                    isLastSelected = it.getInt(it.getColumnIndexOrThrow(COLUMN_IS_LAST_SELECTED)) == 1,
                    createdAt = it.getLong(it.getColumnIndexOrThrow(COLUMN_CREATED_AT)),
                    portalId = it.getString(it.getColumnIndexOrThrow("portal_id"))
                )
            } else null
        }
    }

    fun countLiveItemsInCategory(username: String, categoryId: String): Int {
        val db = readableDatabase
        var count = 0
        // Any exception is swallowed, and the caller gets 0, which looks the same as an empty
        // category.
        try {
            val sql = "SELECT COUNT(*) FROM live_item_categories WHERE username = ? AND category_id = ?"

            db.rawQuery(sql, arrayOf(username, categoryId)).use { cursor ->
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return count
    }

    fun countSeriesModifiedSince(username: String, startGmt: Long): Int {
        val db = readableDatabase
        var count = 0
        // Double quotes are stripped before the cast, so a stored value like "1700000000" (with
        // quotes) compares as 1700000000. Text that does not parse casts to 0 and only counts when
        // startGmt <= 0.
        val query = """
        SELECT COUNT(*) FROM series_items
        WHERE username = ?
        AND CAST(REPLACE(last_modified, '"', '') AS INTEGER) >= ?
    """.trimIndent()

        try {
            // startGmt is bound as text, but the CAST gives the left side integer affinity, so the
            // comparison is still numeric.
            db.rawQuery(query, arrayOf(username, startGmt.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return count
    }

    fun countVodAddedSince(username: String, startGmt: Long): Int {
        val db = readableDatabase
        var count = 0
        // Same quote-stripping rule as for last_modified: "1700000000" with quotes becomes
        // 1700000000 before the >= check.
        val query = """
        SELECT COUNT(*) FROM vod_items
        WHERE username = ?
        AND CAST(REPLACE(added, '"', '') AS INTEGER) >= ?
    """.trimIndent()

        try {
            db.rawQuery(query, arrayOf(username, startGmt.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return count
    }

    fun getLiveCategoryCounts(username: String): Map<String, Int> {
        val db = readableDatabase
        val result = mutableMapOf<String, Int>()

        // On error the map holds whatever groups were read before the failure, and may be empty.
        try {
            val sql = """
            SELECT category_id, COUNT(*)
            FROM live_item_categories
            WHERE username = ?
            GROUP BY category_id
        """.trimIndent()

            db.rawQuery(sql, arrayOf(username)).use { cursor ->
                while (cursor.moveToNext()) {
                    val catId = cursor.getString(0)
                    val count = cursor.getInt(1)
                    result[catId] = count
                }
            }
        } catch (e: Exception) {
            e.message
        }

        return result
    }

    /**
     * Conta o número de séries em uma categoria específica para um usuário.
     *
     * @param username O usuário atual
     * @param categoryId A categoria a ser contada, ou "all" para contar todas
     * @return A contagem de itens
     */
    fun countSeriesInCategory(username: String, categoryId: String): Int {
        // "all" in any letter case skips the category filter and counts every series item for the
        // user.
        if (categoryId.equals("all", ignoreCase = true)) {
        return countSeriesItems(username)
        }

        val db = readableDatabase
        var count = 0

        // The SQL clause only narrows the rows. Each row is then checked again with hasCategoryId,
        // and only rows that pass both are counted.
        val clause = categoryWhereClause(categoryId)
        val selection = "username = ? AND (${clause.first})"
        val selectionArgs = arrayOf(username, *clause.second)

        // A failed query or a null cursor gives 0 instead of throwing.
        val cursor = try {
            db.query(
                "series_items",
                arrayOf("category_id", "category_ids_json"),
                selection,
                selectionArgs,
                null,
                null,
                null
            )
        } catch (e: Exception) {
            // Se a consulta falhar, retorna 0
            return 0
        } ?: return 0

        try {
            cursor.use {
                while (it.moveToNext()) {
                    if (hasCategoryId(it, categoryId)) {
                        count++
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while iterating returns 0, not the partial count reached so far.
            return 0
        }
        return count
    }


    /**
     * Busca streams ao vivo por categoria com paginação via SQL.
     */
    fun getLiveStreamsByCategory(username: String, categoryId: String, limit: Int, offset: Int): List<LiveStream> {
        val db = readableDatabase
        val streams = mutableListOf<LiveStream>()

        // The join matches on username as well as stream_id, so a category link owned by another
        // user never pulls in this user's stream.
        val query = """
            SELECT l.*
            FROM live_items l
            INNER JOIN live_item_categories lc
                ON l.stream_id = lc.stream_id
                AND l.username = lc.username
            WHERE lc.username = ? AND lc.category_id = ?
            ORDER BY l.name COLLATE NOCASE
            ${if (limit > 0) "LIMIT $offset,$limit" else ""}
        """.trimIndent()

        try {
            db.rawQuery(query, arrayOf(username, categoryId)).use { cursor ->
                while (cursor.moveToNext()) {
                    streams.add(readLiveStream(cursor))
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return streams
    }

    fun newUserQuery(username: String): UserQuery = UserQuery(username)

    fun newCategoryFilter(username: String, blacklistedCategories: Set<String>?): CategoryFilter = CategoryFilter(username, blacklistedCategories)

    /**
     * Fetches multiple LiveStream items by their stream IDs in a single query.
     */
    fun getLiveStreamsByIds(username: String, streamIds: Collection<String>): List<LiveStream> {
        // Returns before an IN list with no placeholders is built, so no query runs for an empty
        // input.
        if (streamIds.isEmpty()) return emptyList()
        val db = this.readableDatabase
        val streams = mutableListOf<LiveStream>()
        try {
            // Uses one "?" per id. A very large collection can exceed SQLite's bound-parameter
            // limit; that exception is caught and the list comes back empty. Duplicate ids still
            // match each row only once.
            val placeholders = streamIds.joinToString(",") { "?" }
            val selection = "username = ? AND stream_id IN ($placeholders)"
            val args = arrayOf(username) + streamIds.toTypedArray()
            
            // Note: This query might not maintain the order of streamIds.
            val query = """
                SELECT * FROM live_items
                WHERE $selection
            """.trimIndent()
            
            db.rawQuery(query, args).use { cursor ->
                while (cursor.moveToNext()) {
                    streams.add(readLiveStream(cursor))
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return streams
    }

    fun newContentFilter(username: String, categories: Set<String>?): ContentFilter = ContentFilter(username, categories)

    fun countVodItemsInCategory(username: String, categoryId: String): Int {
        val db = readableDatabase
        var count = 0
        try {
            val sql = "SELECT COUNT(*) FROM vod_items WHERE username = ? AND category_id = ?"

            db.rawQuery(sql, arrayOf(username, categoryId)).use { cursor ->
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0)
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return count
    }

    fun getAllLiveStreams(username: String): List<LiveStream> {
        val db = readableDatabase
        val streams = mutableListOf<LiveStream>()
        try {
            db.query(
                "live_items",
                null,
                "username = ?",
                arrayOf(username),
                null,
                null,
                "name COLLATE NOCASE ASC"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    streams.add(readLiveStream(cursor))
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return streams
    }

    fun getPortalByPanelId(panelId: String): Portal? {
        // Only the first matching row is used if several portals share a panel_id.
        val cursor = readableDatabase.query(
            "saved_portals",
            null,
            "panel_id = ?",
            arrayOf(panelId),
            null,
            null,
            null
        )

        return cursor.use {
            if (it.moveToFirst()) {
                Portal(
                    it.getLong(it.getColumnIndexOrThrow(COLUMN_ID)),
                    it.getString(it.getColumnIndexOrThrow(COLUMN_PANEL_ID)),
                    it.getString(it.getColumnIndexOrThrow("name")) ?: "",
                    it.getString(it.getColumnIndexOrThrow(COLUMN_URL)),
                    it.getLong(it.getColumnIndexOrThrow("last_updated"))
                )
            } else null
        }
    }

    fun removeVodsFromCategory(username: String, categoryId: String) {
        val db = writableDatabase
        try {
            // Deletes only rows whose category_id column equals categoryId exactly. The deleted
            // count is logged, and any error is logged rather than rethrown.
            val deleted = db.delete("vod_items", "username = ? AND category_id = ?", arrayOf(username, categoryId))
            AppLogger.log(context, "DatabaseHelper", "Removidos $deleted VODs da categoria $categoryId para $username")
        } catch (e: Exception) {
            AppLogger.logError(
                context,
                "DatabaseHelper",
                "Erro ao remover VODs da categoria $categoryId para $username: ${e.message}",
                e
            )
        }
    }

    companion object {
        /**
         * Changing this number makes SQLiteOpenHelper run its upgrade path on existing installs.
         */
        private const val DATABASE_VERSION = 18
        private const val COLUMN_ID = "id"
        private const val COLUMN_LAST_WATCHED = "last_watched"
        private const val COLUMN_USERNAME = "username"
        private const val TABLE_USER_FAVORITES = "user_favorites"
        private const val COLUMN_FAVORITE_ID = "id"
        private const val COLUMN_MESSAGE = "message"
        private const val COLUMN_CONTENT_TYPE = "content_type"
        private const val COLUMN_IS_LAST_SELECTED = "is_last_selected"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_CONTENT_NAME = "content_name"
        private const val COLUMN_ITEM_COUNT = "item_count"
        private const val COLUMN_TYPE = "type"
        private const val COLUMN_ADDED = "added"
        /**
         * COLUMN_ADDED and COLUMN_ITEM_ADDED name the same column, as do COLUMN_ID and
         * COLUMN_FAVORITE_ID.
         */
        private const val COLUMN_ITEM_ADDED = "added"
        private const val COLUMN_PANEL_ID = "panel_id"
        private const val COLUMN_URL = "url"
        private const val COLUMN_COVER = "cover"
    }

}
