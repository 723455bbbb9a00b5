package unnamed

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.KidsContentItem
import com.fenriren.zyon.models.KidsContentPage
import com.fenriren.zyon.models.KidsContentType
import com.fenriren.zyon.models.VodProgress
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// Queries that count and page VOD and series items, read saved-account and saved-category flags,
// and fetch VOD playback progress.
// Members declared elsewhere in this class that this code uses:
//   DATABASE_NAME, DATABASE_VERSION
//   private fun buildCategoryFilter(names: List<String>, ids: List<String>, columns: List<String>, idColumn: String): Pair<String, List<String>>
//   private fun isDiagnosticsEnabled(): Boolean
//   private fun normalizeImageUrl(url: String?): String?
//   private fun prepareDatabase()
//   private fun findCategoryIdsByName(username: String, type: String, names: List<String>): List<String>
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        // VOD progress table
        private const val VOD_PROGRESS_TABLE = "vod_progress"
        private const val COLUMN_ID = "id"
        private const val COLUMN_USERNAME = "username"
        private const val COLUMN_STREAM_ID = "stream_id"
        private const val COLUMN_POSITION = "position"

        private const val VOD_ITEMS_TABLE = "vod_items"
        private const val COLUMN_TYPE = "type"
        private const val COLUMN_ADDED = "added"
        private const val COLUMN_DATE_ADDED = "added"
        private const val COLUMN_CONTENT_HASH = "content_hash"
        private const val COLUMN_PANEL_ID = "panel_id"
        private const val COLUMN_LAST_UPDATED = "last_updated"
        private const val COLUMN_YEAR = "year"
        private const val COLUMN_COVER = "cover"
        private const val COLUMN_TV_ARCHIVE = "tv_archive"
    }

    private val closedFlag = AtomicBoolean(false)

    /**
     * Returns 0 when the query fails as well as when the user has no rows.
     */
    fun countVodItems(username: String): Int {
        val db = readableDatabase
        var count = 0
        try {
            db.rawQuery("SELECT COUNT(*) FROM vod_items WHERE username = ?", arrayOf(username)).use { cursor ->
                if (cursor.moveToFirst()) count = cursor.getInt(0)
            }
        } catch (e: Exception) {
            e.message
        }
        return count
    }

    fun countSeriesItems(username: String): Int {
        val db = readableDatabase
        return try {
            db.rawQuery("SELECT COUNT(*) FROM series_items WHERE username = ?", arrayOf(username)).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
        } catch (e: Exception) {
            e.message
            0
        }
    }

    fun getVodPage(
        username: String,
        categoryIds: List<String>,
        limit: Int,
        offset: Int,
        search: String?
    ): KidsContentPage {
        // With no categories or a non-positive limit, no query runs.
        if (categoryIds.isEmpty() || limit <= 0) {
            return KidsContentPage(emptyList(), hasMore = false)
        }

        prepareDatabase()
        // Blank entries are dropped. If none remain, the result is empty.
        val trimmedIds = categoryIds.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        if (trimmedIds.isEmpty()) {
            return KidsContentPage(emptyList(), hasMore = false)
        }

        // Numeric ids are reparsed so that "007" and "7" match the same stored id. Every trimmed
        // entry, numeric or not, is also kept lowercased as a candidate name.
        val numericIds = trimmedIds.mapNotNull { it.toLongOrNull() }.map { it.toString() }.distinct()
        val categoryNames = trimmedIds
            .map { it.lowercase(Locale.getDefault()) }
            .distinct()
        if (numericIds.isEmpty() && categoryNames.isEmpty()) {
            return KidsContentPage(emptyList(), hasMore = false)
        }

        val idsFromNames = if (categoryNames.isEmpty()) {
            emptyList()
        } else {
            // Ids found for the given names are merged with the numeric ones, so a category can be
            // requested either by id or by name.
            findCategoryIdsByName(username, "vod", categoryNames)
        }
        val effectiveNumericIds = if (idsFromNames.isEmpty()) {
            numericIds
        } else {
            (numericIds + idsFromNames).distinct()
        }

        if (isDiagnosticsEnabled()) {
            try {
                val totalCount = DatabaseUtils.longForQuery(
                    readableDatabase,
                    "SELECT COUNT(*) FROM vod_items WHERE username = ?",
                    arrayOf(username)
                )
                val withGenre = DatabaseUtils.longForQuery(
                    readableDatabase,
                    "SELECT COUNT(*) FROM vod_items WHERE username = ? AND genre IS NOT NULL AND genre <> ''",
                    arrayOf(username)
                )
                categoryNames.size
                idsFromNames.size
            } catch (e: Exception) {
                e.message
            }
        }

        val vodScope = buildCategoryFilter(categoryNames, effectiveNumericIds, listOf("genre"), "category_id")
        // Series rows are matched by category name only, because no numeric ids are passed for
        // them.
        val seriesScope = buildCategoryFilter(categoryNames, emptyList(), listOf("genre"), "category_id")

        // One extra row is fetched to tell whether another page follows
        val queryLimit = limit + 1
        val rawSearch = search?.trim()?.lowercase(Locale.getDefault())?.takeIf { it.isNotEmpty() }
        val searchValue = rawSearch?.takeIf { it.isNotBlank() }
        val vodSearchClause = if (searchValue != null) "AND LOWER(name) LIKE ?" else ""
        val seriesSearchClause = if (searchValue != null) "AND (LOWER(name) LIKE ? OR LOWER(title) LIKE ?)" else ""

        // Movies and series are merged into one feed ordered newest first by last_updated. rowid
        // breaks ties, which keeps paging by OFFSET stable.
        val sql = """
            SELECT content_type, item_id, display_title, poster_url, genre_text, year_text, rating_text FROM (
                SELECT 'vod' AS content_type,
                       stream_id AS item_id,
                       name AS display_title,
                       stream_icon AS poster_url,
                       genre AS genre_text,
                       year AS year_text,
                       rating AS rating_text,
                       last_updated AS source_order,
                       rowid AS local_order
                FROM vod_items
                WHERE username = ?
                  AND (${vodScope.first})
                  $vodSearchClause
                UNION ALL
                SELECT 'series' AS content_type,
                       series_id AS item_id,
                       COALESCE(title, name) AS display_title,
                       cover AS poster_url,
                       genre AS genre_text,
                       year AS year_text,
                       rating AS rating_text,
                       last_updated AS source_order,
                       rowid AS local_order
                FROM series_items
                WHERE username = ?
                  AND (${seriesScope.first})
                  $seriesSearchClause
            )
            ORDER BY source_order DESC, local_order DESC
            LIMIT ? OFFSET ?
        """.trimIndent()

        // Arguments must follow placeholder order in the SQL: vod user, vod filter values, vod
        // pattern, series user, series filter values, two series patterns, then LIMIT and OFFSET.
        // Adding a placeholder anywhere means inserting its value at the same position here.
        val args = mutableListOf<String>()
        args += username
        args += vodScope.second
        if (searchValue != null) {
            args += "%$searchValue%"
        }
        args += username
        args += seriesScope.second
        if (searchValue != null) {
            val pattern = "%$searchValue%"
            args += pattern
            args += pattern
        }
        args += queryLimit.toString()
        args += offset.toString()

        // Any query or cursor failure yields an empty page with hasMore false, never an exception.
        return try {
            val items = mutableListOf<KidsContentItem>()
            readableDatabase.rawQuery(sql, args.toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    val typeText = cursor.getString(cursor.getColumnIndexOrThrow("content_type"))
                    // Any content_type other than 'vod' is treated as a series.
                    val type = if (typeText == "vod") KidsContentType.MOVIE else KidsContentType.SERIES
                    // A missing or non-numeric id becomes 0 instead of dropping the row.
                    val id = cursor.getString(cursor.getColumnIndexOrThrow("item_id"))?.toLongOrNull() ?: 0L
                    val title = cursor.getString(cursor.getColumnIndexOrThrow("display_title")) ?: ""
                    val poster = cursor.getString(cursor.getColumnIndexOrThrow("poster_url"))
                    val normalizedPoster = normalizeImageUrl(poster)
                    val genre = cursor.getString(cursor.getColumnIndexOrThrow("genre_text"))
                    val year = cursor.getString(cursor.getColumnIndexOrThrow("year_text"))
                    val rating = cursor.getString(cursor.getColumnIndexOrThrow("rating_text"))
                    items.add(
                        KidsContentItem(
                            type = type,
                            id = id,
                            title = title,
                            posterUrl = normalizedPoster,
                            genre = genre,
                            year = year,
                            rating = rating
                        )
                    )
                }
            }
            // With limit 20, queryLimit is 21. If 21 rows come back, another page exists, and the
            // loop below trims the list to 20.
            val hasMore = items.size > limit
            while (items.size > limit) {
                items.removeAt(items.lastIndex)
            }
            if (isDiagnosticsEnabled()) {
                val returnedMovies = items.count { it.type == KidsContentType.MOVIE }
                items.size
            }
            KidsContentPage(items = items, hasMore = hasMore)
        } catch (e: Exception) {
            e.message
            KidsContentPage(emptyList(), hasMore = false)
        }
    }

    // ============================================================
    // VOD PROGRESS OPERATIONS
    // ============================================================

    fun getVodProgress(username: String, streamId: String): VodProgress? {
        val db = readableDatabase
        return try {
            val cursor = db.query(
                VOD_PROGRESS_TABLE,
                arrayOf(COLUMN_ID, COLUMN_POSITION, "duration", "percentage", "last_watched", "completed"),
                "$COLUMN_USERNAME = ? AND $COLUMN_STREAM_ID = ?",
                arrayOf(username, streamId),
                null, null, null
            )

            // Column indexes follow the projection order above. completed is true only when the
            // stored value is exactly 1.
            cursor.use {
                if (it.moveToFirst()) {
                    VodProgress(
                        id = it.getLong(0),
                        username = username,
                        streamId = streamId,
                        position = it.getLong(1),
                        duration = it.getLong(2),
                        percentage = it.getDouble(3),
                        lastWatched = it.getLong(4),
                        completed = it.getInt(5) == 1
                    )
                } else {
                    // No saved progress for this user and stream yields null, as does any query
                    // error.
                    null
                }
            }
        } catch (e: Exception) {
            e.message
            null
        }
    }

    /**
     * COUNT(*) always returns one row, so moveToFirst needs no check. Query errors are not caught
     * and reach the caller.
     */
    fun hasSavedAuths(): Boolean {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM saved_auths", null)
        cursor.use {
            it.moveToFirst()
            return it.getInt(0) > 0
        }
    }

    fun hasSavedPortals(): Boolean {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM saved_portals", null)
        cursor.use {
            it.moveToFirst()
            return it.getInt(0) > 0
        }
    }

    fun hasCategoryItems(username: String, type: String): Boolean {
        val db = readableDatabase

        // Both a cached category row for this type and at least one content row are required. The
        // type is compared here exactly as passed, but lowercased for the table choice below.
        val hasCached = db.query(
            "saved_categories",
            arrayOf("COUNT(*)"),
            "type = ? AND username = ?",
            arrayOf(type, username),
            null, null, null
        ).use {
            it.moveToFirst() && it.getInt(0) > 0
        }

        if (!hasCached) return false

        // Only one of the three fixed table names below reaches the SQL string, and an unknown
        // type returns false before any query.
        val (tableName, userColumn) = when (type.lowercase()) {
            "live" -> "live_items" to "username"
            "vod" -> "vod_items" to "username"
            "series" -> "series_items" to "username"
            else -> return false
        }

        return try {
            // moveToFirst is true only when the user has at least one row.
            db.rawQuery(
                "SELECT 1 FROM $tableName WHERE $userColumn = ? LIMIT 1",
                arrayOf(username)
            ).use { cursor ->
                cursor.moveToFirst()
            }
        } catch (e: Exception) {
            e.message
            false
        }
    }

}
