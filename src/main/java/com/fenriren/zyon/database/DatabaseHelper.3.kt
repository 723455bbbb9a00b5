package com.fenriren.zyon.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.Playlist
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.models.SeriesEpisode
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.models.VodStream

class DatabaseHelper(
    private val context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    companion object {
        private val USERNAME2 = "username"
        private val ID_COLUMN2 = "id"
        private val JSON_DATA = "json_data"

        private val ADDED_AT = "added_at"
        private val CONTENT_ICON = "content_icon"

        private val STREAM_ID = "stream_id"
        private val PANEL_ID = "panel_id"
        private val NUM = "num"
        private val ADDED_COLUMN = "added"

        private val ADDED_DATE_COLUMN = "added"

        private val ID_FIELD = "id"
    }

    /**
     * Deletes and reinserts all episodes of one series in a single transaction. Any exception is
     * swallowed and rolls back, so the previous episodes stay. An empty list still commits the
     * delete and leaves the series with no episodes.
     */
    fun replaceSeriesEpisodes(
        username: String,
        seriesId: Long,
        episodes: List<SeriesEpisode>
    ) {
        val db = writableDatabase
        val seriesIdStr = seriesId.toString()
        val now = System.currentTimeMillis()

        db.beginTransaction()
        try {
            db.delete(
                "series_episode_items",
                "$USERNAME2 = ? AND series_id = ?",
                arrayOf(username, seriesIdStr)
            )

            if (episodes.isNotEmpty()) {
                // The 21 columns here must match, in order, the 21 placeholders and the 21 binds
                // below. Adding a column means changing all three.
                val sql = """
                INSERT OR REPLACE INTO series_episode_items (
                    $USERNAME2,
                    series_id,
                    episode_id,
                    season_number,
                    episode_number,
                    episode_code,
                    title,
                    container_extension,
                    duration,
                    duration_secs,
                    release_date,
                    still_path,
                    cover_big,
                    rating,
                    plot,
                    overview,
                    tmdb_id,
                    added,
                    custom_sid,
                    direct_source,
                    last_updated
                ) VALUES (
                    ?,?,?,?,?,?,?,?,?,?,
                    ?,?,?,?,?,?,?,?,?,?,
                    ?
                )
            """.trimIndent()

                val stmt = db.compileStatement(sql)
                try {
                    for (e in episodes) {
                        // The statement is reused for every row, so earlier values are cleared
                        // before binding this one.
                        stmt.clearBindings()

                        var i = 1
                        stmt.bindString(i++, username)
                        stmt.bindString(i++, seriesIdStr)
                        stmt.bindString(i++, e.episodeId)
                        stmt.bindLong(i++, e.seasonNumber.toLong())
                        stmt.bindLong(i++, e.episodeNumber.toLong())
                        stmt.bindString(i++, e.episodeCode)
                        stmt.bindString(i++, e.title)

                        // Null and empty strings are both stored as NULL, so readers never see an
                        // empty string in these columns.
                        if (e.containerExtension.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.containerExtension)
                        if (e.duration.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.duration)
                        if (e.durationSecs == null) stmt.bindNull(i++) else stmt.bindLong(i++, e.durationSecs.toLong())
                        if (e.releaseDate.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.releaseDate)
                        if (e.stillPath.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.stillPath)
                        if (e.coverBig.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.coverBig)
                        if (e.rating.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.rating)

                        if (e.plot.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.plot)
                        if (e.overview.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.overview)

                        // tmdbId is stored as text, not as an integer.
                        if (e.tmdbId == null) stmt.bindNull(i++) else stmt.bindString(i++, e.tmdbId.toString())
                        if (e.added.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.added)
                        if (e.customSid.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.customSid)
                        if (e.directSource.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.directSource)

                        // Fall back to the current time when no positive timestamp is set
                        val lu = e.lastUpdated
                        if (lu > 0L) stmt.bindLong(i++, lu) else stmt.bindLong(i++, now)

                        stmt.executeInsert()
                    }
                } finally {
                    stmt.close()
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
        } finally {
            db.endTransaction()
        }
    }

    fun getSeriesStreams(username: String, sinceMs: Long): List<SeriesStream> {
        val db = readableDatabase
        val list = mutableListOf<SeriesStream>()
        var cursor: Cursor? = null

        return try {
            // last_modified may be stored with double quotes, so they are stripped before casting.
            // The CAST gives integer affinity, so the text-bound sinceMs is compared as a number.
            cursor = db.rawQuery(
                """
            SELECT * FROM series_items
            WHERE $USERNAME2 = ?
            AND CAST(REPLACE(last_modified, '"', '') AS INTEGER) >= ?
            ORDER BY CAST(REPLACE(last_modified, '"', '') AS INTEGER) DESC, $NUM ASC, series_id ASC
            """.trimIndent(),
                arrayOf(username, sinceMs.toString())
            )

            while (cursor.moveToNext()) {
                list.add(readSeriesStream(cursor, null))
            }
            list
        } catch (e: Exception) {
            e.message
            list
        } finally {
            cursor?.close()
        }
    }

    fun saveAuth(auth: SavedAuth): Long {
        val db = this.writableDatabase
        val normalizedUrl = normalizeServerUrl(auth.serverUrl)

        db.beginTransaction()
        try {
            // Clearing the flag on every row first leaves at most one auth marked last selected.
            if (auth.isLastSelected) {
                val v = ContentValues().apply { put("is_last_selected", 0) }
                db.update("saved_auths", v, null, null)
            }

            // A set portal id is looked up by portal only; otherwise by username and server
            val existing = if (!auth.portalId.isNullOrBlank()) {
                // A set portal id is the only match key, even when username and server differ.
                findAuthByPortalId(auth.portalId!!)
            } else {
                findAuthByUsernameAndServer(auth.username, normalizedUrl)
            }

            val values = ContentValues().apply {
                put("username", auth.username)
                put("password", auth.password)
                put("server_url", normalizedUrl)
                put("message", auth.message)
                put("status", auth.status)
                put("exp_date", auth.expDate)
                put("is_last_selected", if (auth.isLastSelected) 1 else 0)
                put("portal_id", auth.portalId)
            }

            val id = if (existing != null) {
                val rows = db.update(
                    "saved_auths",
                    ContentValues(values),
                    "id = ?",
                    arrayOf(existing.id.toString())
                )
                if (rows > 0) {
                    auth.username
                    val cid = existing.id
                    cid
                } else {
                    val cid = existing.id
                    cid
                }
            } else {
                // created_at is set only on insert, so an update keeps the original creation time.
                val v = ContentValues(values).apply {
                    put("created_at", auth.createdAt)
                }
                // insert returns -1 on failure, the same value the catch below returns.
                val nid = db.insert("saved_auths", null, v)
                auth.username
                nid
            }

            db.setTransactionSuccessful()
            return id
        } catch (e: Exception) {
            auth.username
            return -1
        } finally {
            db.endTransaction()
        }
    }

    fun deleteAuth(id: Long): Int {
        // Read before deleting, because the username and portal id are needed for cache cleanup
        // once the row is gone.
        val auth = findAuthById(id)

        val rows = writableDatabase.delete("saved_auths", "id = ?", arrayOf(id.toString()))

        if (rows > 0 && auth != null) {
            try {
                // A null portal id is passed as an empty string. A cache failure does not change
                // the returned row count.
                CacheManager.clearForAuth(context, auth.username, auth.portalId ?: "")
                auth.username
            } catch (e: Exception) {
                auth.username
            }
        }

        return rows
    }

    fun saveCategories(username: String, type: String, jsonData: String) {
        val db = this.writableDatabase

        // Deleting first keeps one row per username and type.
        db.delete(
            "saved_categories",
            "type = ? AND username = ?",
            arrayOf(type, username)
        )

        val values = ContentValues().apply {
            put("username", username)
            put("type", type)
            put("json_data", jsonData)
            put("last_updated", System.currentTimeMillis())
        }

        db.insert("saved_categories", null, values)
    }


    fun getVodStreams(username: String, sinceMs: Long): List<VodStream> {
        val db = readableDatabase
        val list = mutableListOf<VodStream>()
        var cursor: Cursor? = null

        return try {
            cursor = db.rawQuery(
                """
            SELECT * FROM vod_items
            WHERE $USERNAME2 = ?
            AND CAST(REPLACE($ADDED_COLUMN, '"', '') AS INTEGER) >= ?
            ORDER BY CAST(REPLACE($ADDED_COLUMN, '"', '') AS INTEGER) DESC, $NUM ASC, $STREAM_ID ASC
            """.trimIndent(),
                arrayOf(username, sinceMs.toString())
            )

            while (cursor.moveToNext()) {
                list.add(readVodStream(cursor, null))
            }
            list
        } catch (e: Exception) {
            e.message
            list
        } finally {
            cursor?.close()
        }
    }

    fun insertPlaylist(playlist: Playlist): Long {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put("name", playlist.name)
            put("url", playlist.url)
            put("username", playlist.username)
            put("password", playlist.password)
            // Enums are stored by name, so renaming a constant breaks rows that are already saved.
            put("type", playlist.type.name)
            put("status", playlist.status.name)
            // isDefault is persisted in the is_selected column.
            put("is_selected", if (playlist.isDefault) 1 else 0)
            put("created_at", playlist.createdAt)
            put("last_sync", playlist.lastSyncTime)
        }

        return db.insert("saved_playlists", null, values)
    }


    fun deletePlaylist(playlistId: Long): Int {
        val db = this.writableDatabase

        val rows = db.delete(
            "saved_playlists",
            "$ID_FIELD = ?",
            arrayOf(playlistId.toString())
        )

        // 0 when no playlist had that id.
        return rows
    }

    fun replacePortals(portals: List<Portal>) {
        val db = writableDatabase

        // Every portal is removed, so an empty list leaves the table empty. All new rows share one
        // last_updated value.
        db.delete("saved_portals", null, null)
        val now = System.currentTimeMillis()

        for (p in portals) {
            val v = ContentValues().apply {
                put("panel_id", p.panelId)
                put("name", p.name)
                put("url", p.url)
                put("last_updated", now)
            }
            db.insert("saved_portals", null, v)
        }
    }
}
