package com.fenriren.zyon.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.Playlist
import com.fenriren.zyon.models.PlaylistStatus
import com.fenriren.zyon.models.PlaylistType
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.models.SeriesEpisode
import com.fenriren.zyon.models.VodStream

class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    data class SyncChangeCounts(
        val inserted: Int,
        val updated: Int,
        val deleted: Int
    )

    companion object {
        private const val PANEL_ID = "panel_id"
        private const val COLUMN_LAST_UPDATED_SYNC = "last_updated"
        /**
         * COLUMN_LAST_UPDATED_SYNC, COLUMN_LAST_UPDATED2 and COLUMN_LAST_UPDATED_ALT all name the
         * same column, so renaming one alone would split reads and writes across two columns. The
         * same holds for the other pairs with equal values.
         */
        private const val COLUMN_LAST_UPDATED2 = "last_updated"
        private const val COLUMN_LAST_UPDATED_ALT = "last_updated"

        private const val ID_COLUMN = "id"
        private const val ID_COLUMN3 = "id"
        private const val NAME_COLUMN = "name"
        private const val URL_COLUMN = "url"
        private const val CATEGORY_ID_COLUMN = "category_id"

        private const val COLUMN_CONTENT_HASH = "content_hash"

        private const val COLUMN_PERCENTAGE = "percentage"

        private const val COLUMN_ITEM_COUNT = "item_count"

        private const val COLUMN_TYPE = "type"
        private const val TYPE_COLUMN = "type"

        private const val COLUMN_STREAM_ID = "stream_id"
        private const val COLUMN_YEAR = "year"
        private const val YEAR_COLUMN = "year"
        private const val ADDED_COLUMN = "added"
        private const val COLUMN_ADDED = "added"
        private const val COLUMN_DIRECT_SOURCE = "direct_source"
        private const val COLUMN_CONTAINER_EXTENSION = "container_extension"

        private const val TABLE_SERIES_ITEMS = "series_items"
        private const val SERIES_ID_COLUMN = "series_id"
    }

    // Portal operations
    fun savePortals(portals: List<Portal>): SyncChangeCounts {
        val db = writableDatabase
        var inserted = 0
        var updated = 0
        var deleted = 0
        try {
            db.beginTransaction()
            // The existing portals are read before anything changes, so the diff below compares
            // the input against the stored state as it was. associateBy keeps the last row for
            // each panelId.
            val existingPortals = getSavedPortals()
            val existingByPanelId = existingPortals.associateBy { it.panelId }
            val replacementPanelIds = portals.mapTo(mutableSetOf()) { it.panelId }

            // Stored portals whose panelId is missing from the input are deleted. An empty input
            // list therefore deletes every saved portal.
            val removedPanelIds = existingByPanelId.keys.minus(replacementPanelIds)
            removedPanelIds.forEach { panelId ->
                val rows = db.delete(TABLE_SAVED_PORTALS, "$PANEL_ID = ?", arrayOf(panelId))
                if (rows > 0) {
                    deleted++
                }
            }

            // One timestamp is taken for the whole sync, so every row written in this call gets
            // the same last_updated value.
            val now = System.currentTimeMillis()
            portals.forEach { portal ->
                val current = existingByPanelId[portal.panelId]
                if (current == null) {
                    val values = ContentValues().apply {
                        put(PANEL_ID, portal.panelId)
                        put(NAME_COLUMN, portal.name)
                        put(URL_COLUMN, portal.url)
                        put(COLUMN_LAST_UPDATED2, now)
                    }
                    if (db.insert(TABLE_SAVED_PORTALS, null, values) != -1L) {
                        inserted++
                    }
                } else {
                    // Only name and url are compared. When both are unchanged, no write happens
                    // and last_updated keeps its old value.
                    val sameContent = portal.name == current.name &&
                        portal.url == current.url
                    if (!sameContent) {
                        val values = ContentValues().apply {
                            put(NAME_COLUMN, portal.name)
                            put(URL_COLUMN, portal.url)
                            put(COLUMN_LAST_UPDATED2, now)
                        }
                        val rows = db.update(
                            TABLE_SAVED_PORTALS,
                            values,
                            "$PANEL_ID = ?",
                            arrayOf(portal.panelId)
                        )
                        if (rows > 0) {
                            updated++
                        }
                    }
                }
            }

            db.setTransactionSuccessful()
        } catch (_: Exception) {
            // Counts gathered before the failure are still returned.
        } finally {
            // If an exception skipped setTransactionSuccessful, ending the transaction rolls back
            // every delete, insert and update made above.
            db.endTransaction()
        }

        val result = SyncChangeCounts(inserted = inserted, updated = updated, deleted = deleted)
        result.toString()
        return result
    }

    fun getSelectedPlaylist(): Playlist? {
        val db = readableDatabase
        // If several rows are flagged as selected, only the first row the cursor returns is used.
        db.query(
            TABLE_SAVED_PLAYLISTS,
            null,
            "$IS_SELECTED_COLUMN = ?",
            arrayOf("1"),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                // valueOf throws IllegalArgumentException when the stored type or status text is
                // not an enum constant name. isSelected is set to true because the query only
                // matches rows with the flag set to 1.
                return Playlist(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN3)),
                    name = cursor.getString(cursor.getColumnIndexOrThrow(NAME_COLUMN)),
                    url = cursor.getString(cursor.getColumnIndexOrThrow(URL_COLUMN)),
                    username = cursor.getString(cursor.getColumnIndexOrThrow(USERNAME_COLUMN)),
                    password = cursor.getString(cursor.getColumnIndexOrThrow(PASSWORD_COLUMN)),
                    type = PlaylistType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(TYPE_COLUMN))),
                    status = PlaylistStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(STATUS_COLUMN))),
                    isSelected = true,
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow(CREATED_AT_COLUMN)),
                    lastSync = cursor.getLong(cursor.getColumnIndexOrThrow(LAST_SYNC_COLUMN))
                )
            }
        }
        return null
    }

    // VOD operations
    fun saveVodItemsBatch(userName: String, categoryId: String, vodItems: List<VodStream>): Int {
        // An empty list returns before the delete, so the rows already stored for this user and
        // category stay in place.
        if (vodItems.isEmpty()) {
            AppLogger.info(context, "DatabaseHelper", "saveVodItemsBatch: lista vazia recebida (user=$userName, category=$categoryId)")
            return 0
        }

        AppLogger.debug(context, "DatabaseHelper", "saveVodItemsBatch: iniciando persistência de ${vodItems.size} itens (user=$userName, category=$categoryId)")
        logPreview("saveVodItemsBatch preview", vodItems)
        val db = writableDatabase
        val now = System.currentTimeMillis()
        var inserted = 0
        val startTime = System.currentTimeMillis()
        db.beginTransaction()
        try {
            // The old rows are deleted and the new ones inserted in one transaction. On failure
            // the rollback brings the previous rows back.
            val deleted = db.delete(
                TABLE_VOD_ITEMS,
                "$COLUMN_USERNAME = ? AND $CATEGORY_ID_COLUMN = ?",
                arrayOf(userName, categoryId)
            )
            AppLogger.verbose(context, "DatabaseHelper", "saveVodItemsBatch: registros antigos removidos=$deleted (user=$userName, category=$categoryId)")

            vodItems.forEach { item ->
                val sid = item.streamId.takeIf { it != 0L }
                if (sid == null) {
                    AppLogger.info(context, "DatabaseHelper", "saveVodItemsBatch: ignorando item sem streamId (user=$userName, category=$categoryId)")
                    return@forEach
                }
                val values = ContentValues().apply {
                    put(COLUMN_USERNAME, userName)
                    put(COLUMN_STREAM_ID, sid.toString())
                    // When nameElement is null, the title is stored as the name.
                    put(NAME_COLUMN, (item.nameElement ?: item.titleElement).elementToString())
                    put(COLUMN_YEAR, item.yearElement.elementToString())
                    put(CATEGORY_ID_COLUMN, categoryId)
                    put("stream_type", item.streamTypeElement.elementToString())
                    put(COLUMN_STREAM_ICON, item.streamIconElement.elementToString())
                    put(COLUMN_RATING, item.ratingElement.elementToString())
                    put(COLUMN_RATING_5BASED, item.rating5BasedElement.elementToString())
                    put(COLUMN_GENRE, item.genreElement.elementToString())
                    put(ADDED_COLUMN, item.addedElement.elementToString())
                    put(COLUMN_CONTAINER_EXTENSION, item.containerExtensionElement.elementToString())
                    put(COLUMN_CUSTOM_SID, item.customSidElement.elementToString())
                    put(COLUMN_DIRECT_SOURCE, item.directSourceElement.elementToString())
                    put(COLUMN_LAST_UPDATED_ALT, now)
                }
                // CONFLICT_REPLACE removes any existing row that violates a constraint and then
                // inserts this one. Every successful insert is counted, including one that
                // replaced a row from this same batch.
                val rowId = db.insertWithOnConflict(
                    TABLE_VOD_ITEMS,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                if (rowId != -1L) {
                    inserted++
                    if (inserted % 1000 == 0) {
                        AppLogger.verbose(context, "DatabaseHelper", "saveVodItemsBatch: progresso $inserted/${vodItems.size} (user=$userName, category=$categoryId)")
                    }
                } else {
                    AppLogger.info(context, "DatabaseHelper", "saveVodItemsBatch: falha ao inserir streamId=$sid (user=$userName, category=$categoryId)")
                }
            }
            db.setTransactionSuccessful()
            val elapsed = System.currentTimeMillis() - startTime
            AppLogger.debug(
                context,
                "DatabaseHelper",
                "saveVodItemsBatch: concluído em ${elapsed}ms com $inserted inseridos " +
                    "(user=$userName, category=$categoryId, first=${vodItems.firstOrNull()?.streamId}, last=${vodItems.lastOrNull()?.streamId})"
            )
        } catch (e: Exception) {
            AppLogger.error(context, "DatabaseHelper", "Erro ao salvar VODs em lote (user=$userName, category=$categoryId): ${e.message}", e)
        } finally {
            db.endTransaction()
        }
        return inserted
    }

    fun getSeriesEpisodes(
        userName: String,
        seriesId: Long,
        seasonNumber: Int?
    ): List<SeriesEpisode> {
        val db = readableDatabase
        val selection = buildString {
            append("$COLUMN_USERNAME = ? AND $SERIES_ID_COLUMN = ?")
            // The placeholders and the args below must stay in the same order. A null seasonNumber
            // returns the episodes of every season.
            if (seasonNumber != null) {
                append(" AND $COLUMN_SEASON = ?")
            }
        }
        val args = buildList {
            add(userName)
            add(seriesId.toString())
            if (seasonNumber != null) {
                add(seasonNumber.toString())
            }
        }.toTypedArray()
        val episodes = mutableListOf<SeriesEpisode>()
        try {
            db.query(
                TABLE_SERIES_EPISODE_ITEMS,
                null,
                selection,
                args,
                null,
                null,
                "$COLUMN_SEASON ASC, $COLUMN_EPISODE_NUM ASC"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    episodes += readSeriesEpisode(cursor)
                }
            }
        } catch (_: Exception) {
            // A query or read error returns the episodes collected before the failure, which may
            // be an empty list.
            return episodes
        }
        return episodes
    }

    fun saveVodProgress(userName: String, streamId: String, position: Long, duration: Long, completed: Boolean) {
        val db = writableDatabase
        // This is a fraction, not a percent. For example, position 30000 with duration 120000
        // gives 0.25. A duration of 0 or less gives 0.0, and the value is not clamped, so a
        // position past the duration yields more than 1.
        val percentage = if (duration > 0) (position.toDouble() / duration.toDouble()) else 0.0
        val values = ContentValues().apply {
            put(COLUMN_USERNAME, userName)
            put(COLUMN_STREAM_ID, streamId)
            put(COLUMN_POSITION, position)
            put(COLUMN_DURATION, duration)
            put(COLUMN_PERCENTAGE, percentage)
            put(COLUMN_LAST_WATCHED, System.currentTimeMillis())
            put(COLUMN_COMPLETED_FLAG, if (completed) 1 else 0)
        }
        try {
            // An existing row that conflicts on a constraint is replaced, so the stored progress
            // reflects the latest call. Errors are caught and not reported to the caller.
            db.insertWithOnConflict(TABLE_VOD_PROGRESS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            e.message
        }
    }
}
