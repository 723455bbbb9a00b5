package com.fenriren.zyon.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.Playlist
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.models.VodStream

// This part of the DatabaseHelper class holds the search queries, the saved-list readers
// and the selection updates. Members used here but declared in other parts:
//   private fun isLastWatched(cursor: Cursor, s: String): Boolean
//   private fun readLiveStream(cursor: Cursor): LiveStream
//   private fun categoryWhereClause(s: String): FilterClause<String, Array<String>>
//   private fun readSeriesStream(cursor: Cursor, s: String?): SeriesStream
//   private fun readVodStream(cursor: Cursor, s: String?): VodStream
//   fun getSeriesPage(s: String, i: Int, i1: Int): List<SeriesStream>
class DatabaseHelper(
    context: Context
) : SQLiteOpenHelper(
    context,
    DatabaseSchema.DATABASE_NAME,
    null,
    DatabaseSchema.DATABASE_VERSION
) {
    companion object {
        private const val COLUMN_TYPE = "type"
        private const val CATEGORY_ID = "category_id"
        private const val PANEL_ID = "panel_id"
        private const val STREAM_ID_COLUMN = "stream_id"
        private const val SERIES_ID_COLUMN = "series_id"
        private const val ADDED_COLUMN = "added"
        /**
         * This constant and ADDED_COLUMN name the same "added" column.
         */
        private const val ADDED_DATE_COLUMN = "added"
        private const val LAST_WATCHED = "last_watched"
        private const val CUSTOM_SID = "custom_sid"
        private const val DIRECT_SOURCE = "direct_source"
        private const val ITEM_COUNT = "item_count"
        private const val COLUMN_COVER = "cover"
        private const val RATING_5BASED = "rating_5based"
        private const val URL = "url"
        private const val STREAM_ICON = "stream_icon"
    }

    // Authentication Management
    fun getSavedAuths(): List<SavedAuth> {
        val auths = mutableListOf<SavedAuth>()
        val db = readableDatabase
        val cursor = db.query(
            "saved_auths",
            arrayOf(
                "id",
                "username",
                "password",
                "server_url",
                "message",
                "status",
                "exp_date",
                "is_last_selected",
                "created_at",
                "portal_id"
            ),
            null, null, null, null,
            "created_at DESC"
        )

        cursor.use {
            while (it.moveToNext()) {
                auths.add(
                    SavedAuth(
                        id = it.getLong(it.getColumnIndexOrThrow("id")),
                        username = it.getString(it.getColumnIndexOrThrow("username"))!!,
                        password = it.getString(it.getColumnIndexOrThrow("password"))!!,
                        serverUrl = it.getString(it.getColumnIndexOrThrow("server_url"))!!,
                        message = it.getString(it.getColumnIndexOrThrow("message")) ?: "",
                        status = it.getString(it.getColumnIndexOrThrow("status")) ?: "",
                        expDate = it.getString(it.getColumnIndexOrThrow("exp_date")) ?: "",
                        isLastSelected = it.getInt(it.getColumnIndexOrThrow("is_last_selected")) == 1,
                        createdAt = it.getLong(it.getColumnIndexOrThrow("created_at")),
                        portalId = it.getString(it.getColumnIndexOrThrow("portal_id"))
                    )
                )
            }
        }
        return auths
    }

    fun setLastSelectedAuth(id: Long) {
        val db = writableDatabase
        // All rows are cleared before the chosen one is set. Doing it in the other order would
        // clear the new choice too. If id matches no row, no auth is left marked.
        val cleared = ContentValues().apply {
            put("is_last_selected", 0)
        }
        db.update("saved_auths", cleared, null, null)

        val values = ContentValues().apply {
            put("is_last_selected", 1)
        }
        db.update(
            "saved_auths",
            values,
            "id = ?",
            arrayOf(id.toString())
        )
    }

    // Playlist Management
    fun getSavedPlaylists(): List<Playlist> {
        val playlists = mutableListOf<Playlist>()
        // Any failure, including a null required column, returns the playlists read before it. No
        // error is raised.
        try {
            val db = readableDatabase
            val cursor = db.query(
                "saved_playlists",
                null, null, null, null, null,
                "created_at DESC"
            )

            cursor.use {
                while (it.moveToNext()) {
                    val playlist = Playlist(
                        id = it.getLong(it.getColumnIndexOrThrow("id")),
                        name = it.getString(it.getColumnIndexOrThrow("name"))!!,
                        url = it.getString(it.getColumnIndexOrThrow("url"))!!,
                        username = it.getString(it.getColumnIndexOrThrow("username"))!!,
                        password = it.getString(it.getColumnIndexOrThrow("password"))!!
                    )
                    playlists.add(playlist)
                }
            }
        } catch (e: Exception) {
        }
        return playlists
    }

    fun setSelectedPlaylist(id: Long) {
        val db = writableDatabase
        // This works the same way as setLastSelectedAuth. At most one playlist keeps is_selected =
        // 1, and an unknown id leaves none selected.
        val cleared = ContentValues().apply {
            put("is_selected", 0)
        }
        db.update("saved_playlists", cleared, null, null)

        val values = ContentValues().apply {
            put("is_selected", 1)
        }
        db.update(
            "saved_playlists",
            values,
            "id = ?",
            arrayOf(id.toString())
        )
    }

    // Portal Management
    fun getSavedPortals(): List<Portal> {
        val portals = mutableListOf<Portal>()
        val db = readableDatabase

        val cursor = db.query(
            "saved_portals",
            null, null, null, null, null,
            "name ASC"
        )

        cursor.use {
            while (it.moveToNext()) {
                portals.add(
                    Portal(
                        it.getLong(it.getColumnIndexOrThrow("id")),
                        it.getString(it.getColumnIndexOrThrow("panel_id"))!!,
                        it.getString(it.getColumnIndexOrThrow("name"))!!,
                        it.getString(it.getColumnIndexOrThrow("url"))!!,
                        it.getLong(it.getColumnIndexOrThrow("last_updated"))
                    )
                )
            }
        }
        return portals
    }

    fun getSeriesStreamsByCategory(
        username: String,
        categoryId: String,
        limit: Int,
        offset: Int
    ): List<SeriesStream> {
        // "All" in any letter case skips the category filter and pages the whole series list for
        // the user.
        if (categoryId.equals("All", ignoreCase = true)) {
            return getSeriesPage(username, limit, offset)
        }

        val db = readableDatabase
        val series = mutableListOf<SeriesStream>()

        val clause = categoryWhereClause(categoryId)
        val selection = "username = ? AND (${clause.first})"
        // The username comes first, then the category arguments, in the same order as the
        // placeholders in the selection.
        val whereClause = arrayOf(username, *clause.second)
        return try {
            // SQLite reads "offset,limit" as LIMIT offset, count. For offset 40 and limit 20 this
            // is rows 41 to 60. isLastWatched is applied after that, so a page can hold fewer than
            // limit items.
            db.query(
                "series_items",
                null, selection, whereClause, null, null,
                "CAST(REPLACE(last_modified, '\"', '') AS INTEGER) DESC, num ASC, series_id ASC",
                "$offset,$limit"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    if (isLastWatched(cursor, categoryId)) {
                        series.add(readSeriesStream(cursor, categoryId))
                    }
                }
            }
            series
        } catch (e: Exception) {
            series
        }
    }

    /**
     * Returns one [SeriesStream] per requested id (only ids actually present in the DB),
     * preserving the caller's order.
     */
    fun getSeriesStreamsByIds(
        username: String,
        seriesIds: Collection<String>
    ): List<SeriesStream> {
        if (seriesIds.isEmpty()) return emptyList()
        // Ids are trimmed and blanks dropped. Duplicates collapse to their first position, so "
        // 7", "7" gives one query argument and one result.
        val ids = seriesIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (ids.isEmpty()) return emptyList()

        // One "?" per id. Three ids give "?,?,?".
        val placeholders = ids.joinToString(",") { "?" }
        val sql = """
            SELECT * FROM series_items
            WHERE username = ? AND series_id IN ($placeholders)
        """.trimIndent()
        val args = arrayOf(username, *ids.toTypedArray())

        val db = readableDatabase
        val byId = mutableMapOf<String, SeriesStream>()
        try {
            db.rawQuery(sql, args)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val item = readSeriesStream(cursor, null)
                    // Rows are matched back by seriesId.toString(). An id whose text differs from
                    // that form, such as "07", is never returned. If two rows share an id, the
                    // later row wins.
                    byId[item.seriesId.toString()] = item
                }
            }
        } catch (e: Exception) {
        }
        // Results follow the cleaned input order. Ids with no row are left out.
        return ids.mapNotNull { byId[it] }
    }

    // Search helpers
    fun searchLiveStreams(username: String, query: String, limit: Int): List<LiveStream> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        val db = readableDatabase
        val result = mutableListOf<LiveStream>()
        // The trimmed query is matched as a substring. Any % or _ in it still acts as a LIKE
        // wildcard, because nothing escapes them.
        val pattern = "%$q%"
        val sql = """
            SELECT * FROM live_items
            WHERE username = ? AND (
                name LIKE ? OR
                stream_id LIKE ? OR
                custom_sid LIKE ?
            )
            ORDER BY name COLLATE NOCASE ASC
            LIMIT ${if (limit < 1) 1 else limit}
        """.trimIndent()

        return try {
            db.rawQuery(sql, arrayOf(username, pattern, pattern, pattern))?.use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(readLiveStream(cursor))
                }
            }
            result
        } catch (e: Exception) {
            result
        }
    }

    fun searchVodStreams(username: String, query: String, limit: Int): List<VodStream> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        val db = readableDatabase
        val result = mutableListOf<VodStream>()
        val pattern = "%$q%"
        val sql = """
            SELECT * FROM vod_items
            WHERE username = ? AND (
                name LIKE ? OR
                genre LIKE ?
            )
            ORDER BY CAST(REPLACE(added, '\"', '') AS INTEGER) DESC, num ASC, stream_id ASC
            LIMIT ${if (limit < 1) 1 else limit}
        """.trimIndent()

        return try {
            db.rawQuery(sql, arrayOf(username, pattern, pattern))?.use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(readVodStream(cursor, null))
                }
            }
            result
        } catch (e: Exception) {
            result
        }
    }

    fun searchSeriesStreams(username: String, query: String, limit: Int): List<SeriesStream> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        val db = readableDatabase
        val result = mutableListOf<SeriesStream>()
        val pattern = "%$q%"
        val sql = """
            SELECT * FROM series_items
            WHERE username = ? AND (
                name LIKE ? OR
                title LIKE ? OR
                genre LIKE ? OR
                plot LIKE ?
            )
            ORDER BY CAST(REPLACE(last_modified, '\"', '') AS INTEGER) DESC, num ASC, series_id ASC
            LIMIT ${if (limit < 1) 1 else limit}
        """.trimIndent()

        return try {
            db.rawQuery(sql, arrayOf(username, pattern, pattern, pattern, pattern))?.use { cursor ->
                while (cursor.moveToNext()) {
                    result.add(readSeriesStream(cursor, null))
                }
            }
            result
        } catch (e: Exception) {
            result
        }
    }
}
