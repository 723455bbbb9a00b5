package com.fenriren.zyon.database

import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.models.VodStream
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicBoolean

@Suppress(
    "TooManyFunctions",
    "TooGenericExceptionCaught",
    "TooGenericExceptionThrown",
    "TooGenericExceptionCaught",
    "NestedBlockDepth",
    "CyclomaticComplexMethod",
    "LongMethod",
    "ReturnCount",
    "CyclomaticComplexMethod"
)
/**
 * Only one instance is meant to exist, since the constructor is private and the companion holds a
 * shared instance.
 */
class DatabaseHelper private constructor(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private val isClosed = AtomicBoolean(false)
    /**
     * Debug builds are detected from the debuggable manifest flag. A null applicationInfo counts
     * as 0, so the result is false.
     */
    private val isDebug: Boolean
        get() = (context.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0

    private fun logVodPreview(method: String, items: List<VodStream>, sampleSize: Int = 5) {
        // Nothing is logged for an empty list, so callers can pass results without checking them
        // first.
        if (items.isEmpty()) return
        val preview = items.take(sampleSize).joinToString("; ") { item ->
            "id=${item.streamId}, name=${item.name.replace("\n", "\\n")}"
        }
        AppLogger.d(context, LOG_TAG, "$method - total=${items.size}, preview=$preview")
    }

    // A row matches when its primary category equals the id, or when the id appears in
    // category_ids_json (a JSON array, a single JSON value, or a raw string as fallback).
    private fun matchesCategory(cursor: Cursor, categoryId: String): Boolean {
        // A null primary category never equals the id, so those rows fall through to the JSON
        // check.
        if (cursor.getString(cursor.getColumnIndexOrThrow("category_id")) == categoryId) return true
        // With no JSON list, only the primary category can match.
        val idsJson = cursor.getString(cursor.getColumnIndexOrThrow("category_ids_json")) ?: return false
        try {
            val element = JsonParser.parseString(idsJson)
            if (element.isJsonArray) {
                return element.asJsonArray.any { item ->
                    if (item.isJsonPrimitive) {
                        val primitive = item.asJsonPrimitive
                        when {
                            primitive.isString -> primitive.asString == categoryId
                            // Numeric ids are compared as whole numbers. 12.0 becomes "12", and
                            // 12.7 is cut to "12" as well.
                            primitive.isNumber -> primitive.asNumber.toLong().toString() == categoryId
                            else -> false
                        }
                    } else {
                        // Nested arrays, objects and nulls inside the array never match.
                        false
                    }
                }
            }
            // Objects and JSON null reach this line. For them, the raw text is searched for the id
            // in double quotes.
            if (!element.isJsonPrimitive) return idsJson.contains("\"$categoryId\"")
            val primitive = element.asJsonPrimitive
            if (primitive.isString) return primitive.asString == categoryId
            // Booleans and primitives that are not strings or numbers fall through to false.
            if (primitive.isNumber) return primitive.asNumber.toLong().toString() == categoryId
        } catch (e: Exception) {
            // Text that is not valid JSON matches if it contains the quoted id or is exactly the
            // id once trimmed.
            return idsJson.contains("\"$categoryId\"") || idsJson.trim() == categoryId
        }
        return false
    }

    companion object {
        private const val LOG_TAG = "DatabaseHelper"
        private const val DATABASE_NAME = "zyon.db"
        /**
         * SQLiteOpenHelper compares this number with the one stored in the file. Raising it makes
         * the upgrade path run on existing installs.
         */
        private const val DATABASE_VERSION = 18

        private const val TABLE_SAVED_AUTHS = "saved_auths"
        private const val AUTH_ID = "id"
        private const val AUTH_USERNAME = "username"
        private const val AUTH_PASSWORD = "password"
        private const val AUTH_SERVER_URL = "server_url"
        private const val MESSAGE = "message"
        private const val AUTH_STATUS = "status"
        private const val EXP_DATE_COLUMN = "exp_date"
        private const val AUTH_IS_LAST_SELECTED = "is_last_selected"
        private const val AUTH_CREATED_AT = "created_at"
        private const val AUTH_PORTAL_ID = "portal_id"

        private const val TABLE_SAVED_CATEGORIES = "saved_categories"
        private const val SAVED_CATEGORIES_ID = "id"
        private const val SAVED_CATEGORIES_TYPE = "type"
        private const val SAVED_CATEGORIES_JSON_DATA = "json_data"
        private const val SAVED_CATEGORIES_LAST_UPDATED = "last_updated"

        private const val TABLE_CATEGORY_COUNTS = "category_counts"
        private const val CATEGORY_COUNTS_ID = "id"
        private const val CATEGORY_COUNTS_TYPE = "type"
        private const val CATEGORY_COUNTS_CATEGORY_ID = "category_id"
        private const val CATEGORY_COUNTS_ITEM_COUNT = "item_count"
        private const val CATEGORY_COUNTS_LAST_UPDATED = "last_updated"

        private const val TABLE_SAVED_CONTENT = "saved_content"
        private const val SAVED_CONTENT_ID = "id"
        private const val SAVED_CONTENT_TYPE = "type"
        private const val SAVED_CONTENT_CATEGORY_ID = "category_id"
        private const val SAVED_CONTENT_JSON_DATA = "json_data"
        private const val SAVED_CONTENT_ITEM_COUNT = "item_count"
        private const val SAVED_CONTENT_LAST_UPDATED = "last_updated"

        private const val TABLE_SAVED_PORTALS = "saved_portals"
        private const val PORTAL_ID = "id"
        private const val PORTAL_PANEL_ID = "panel_id"
        private const val PORTAL_NAME = "name"
        private const val PORTAL_URL = "url"
        private const val PORTAL_LAST_UPDATED = "last_updated"

        private const val TABLE_SAVED_PLAYLISTS = "saved_playlists"
        private const val PLAYLIST_ID = "id"
        private const val PLAYLIST_NAME = "name"
        private const val PLAYLIST_URL = "url"
        private const val PLAYLIST_USERNAME = "username"
        private const val PLAYLIST_PASSWORD = "password"
        private const val PLAYLIST_TYPE = "type"
        private const val PLAYLIST_STATUS = "status"
        private const val PLAYLIST_IS_SELECTED = "is_selected"
        private const val PLAYLIST_CREATED_AT = "created_at"
        private const val PLAYLIST_LAST_SYNC = "last_sync"

        private const val TABLE_VOD_PROGRESS = "vod_progress"
        private const val PROGRESS_ID = "id"
        private const val PROGRESS_USERNAME = "username"
        private const val PROGRESS_STREAM_ID = "stream_id"
        private const val COLUMN_POSITION = "position"
        private const val COLUMN_DURATION = "duration"
        private const val PROGRESS_PERCENTAGE = "percentage"
        private const val PROGRESS_LAST_WATCHED = "last_watched"
        private const val COLUMN_COMPLETED = "completed"

        private const val TABLE_USER_FAVORITES = "user_favorites"
        private const val FAVORITE_ID = "id"
        private const val FAVORITE_USERNAME = "username"
        private const val FAVORITE_CONTENT_TYPE = "content_type"
        private const val FAVORITE_STREAM_ID = "stream_id"
        private const val ADDED_AT = "added_at"
        private const val FAVORITE_CONTENT_NAME = "content_name"
        private const val FAVORITE_CONTENT_ICON = "content_icon"

        private const val TABLE_VOD_ITEMS = "vod_items"
        private const val VOD_ID = "id"
        private const val VOD_USERNAME = "username"
        private const val VOD_STREAM_ID = "stream_id"
        private const val VOD_NUM = "num"
        private const val VOD_NAME = "name"
        private const val VOD_YEAR = "year"
        private const val VOD_CATEGORY_ID = "category_id"
        private const val VOD_STREAM_TYPE = "stream_type"
        private const val VOD_STREAM_ICON = "stream_icon"
        private const val VOD_RATING = "rating"
        private const val VOD_RATING_5BASED = "rating_5based"
        private const val VOD_GENRE = "genre"
        private const val VOD_ADDED = "added"
        private const val VOD_CONTAINER_EXTENSION = "container_extension"
        private const val VOD_CUSTOM_SID = "custom_sid"
        private const val VOD_DIRECT_SOURCE = "direct_source"
        private const val VOD_LAST_UPDATED = "last_updated"

        private const val TABLE_SERIES_ITEMS = "series_items"
        private const val SERIES_ID = "id"
        private const val SERIES_ID_FIELD = "series_id"
        private const val SERIES_NAME = "name"
        private const val SERIES_TITLE = "title"
        private const val SERIES_YEAR = "year"
        private const val SERIES_CATEGORY_ID = "category_id"
        private const val SERIES_CATEGORY_IDS_JSON = "category_ids_json"
        private const val SERIES_STREAM_TYPE = "stream_type"
        private const val SERIES_COVER = "cover"
        private const val SERIES_PLOT = "plot"
        private const val SERIES_CAST = "cast"
        private const val SERIES_DIRECTOR = "director"
        private const val SERIES_GENRE = "genre"
        private const val SERIES_RELEASE_DATE = "release_date"
        private const val SERIES_RELEASE_DATE_ALT = "release_date_alt"
        private const val SERIES_LAST_MODIFIED = "last_modified"
        private const val SERIES_RATING = "rating"
        private const val SERIES_RATING_5BASED = "rating_5based"
        private const val SERIES_YOUTUBE_TRAILER = "youtube_trailer"
        private const val EPISODE_RUN_TIME_COLUMN = "episode_run_time"
        private const val SERIES_BACKDROP_PATH_JSON = "backdrop_path_json"
        private const val SERIES_NUM = "num"
        private const val SERIES_LAST_UPDATED = "last_updated"
        private const val SERIES_CONTENT_HASH = "content_hash"

        private const val BATCH_LIMIT = 999
        private const val BIND_CHUNK_SIZE = 23
        private const val STREAM_CHUNK_SIZE = 16
        private const val SEARCH_CHUNK_SIZE = 16

        private const val TABLE_SERIES_EPISODE_ITEMS = "series_episode_items"
        private const val EPISODE_ID = "id"
        private const val EPISODE_EPISODE_ID = "episode_id"
        private const val EPISODE_SERIES_ID = "series_id"
        private const val EPISODE_SEASON_NUMBER = "season_number"
        private const val EPISODE_NUMBER = "episode_number"
        private const val EPISODE_CODE = "episode_code"
        private const val EPISODE_TITLE = "title"
        private const val EPISODE_CONTAINER_EXTENSION = "container_extension"
        private const val EPISODE_DURATION = "duration"
        private const val EPISODE_DURATION_SECS = "duration_secs"
        private const val EPISODE_RELEASE_DATE = "release_date"
        private const val EPISODE_STILL_PATH = "still_path"
        private const val EPISODE_COVER_BIG = "cover_big"
        private const val EPISODE_RATING = "rating"
        private const val EPISODE_PLOT = "plot"
        private const val EPISODE_OVERVIEW = "overview"
        private const val EPISODE_TMDB_ID = "tmdb_id"
        private const val EPISODE_ADDED = "added"
        private const val EPISODE_CUSTOM_SID = "custom_sid"
        private const val EPISODE_DIRECT_SOURCE = "direct_source"
        private const val EPISODE_LAST_UPDATED = "last_updated"
        private const val EPISODE_CONTENT_HASH = "content_hash"

        private const val TABLE_LIVE_ITEMS = "live_items"
        private const val LIVE_ID = "id"
        private const val LIVE_STREAM_ID = "stream_id"
        private const val LIVE_NAME = "name"
        private const val LIVE_STREAM_TYPE = "stream_type"
        private const val LIVE_STREAM_ICON = "stream_icon"
        private const val EPG_CHANNEL_ID_COLUMN = "epg_channel_id"
        private const val LIVE_ADDED = "added"
        private const val LIVE_CUSTOM_SID = "custom_sid"
        private const val LIVE_TV_ARCHIVE = "tv_archive"
        private const val LIVE_DIRECT_SOURCE = "direct_source"
        private const val LIVE_TV_ARCHIVE_DURATION = "tv_archive_duration"
        private const val LIVE_CATEGORY_ID = "category_id"
        private const val LIVE_CATEGORY_IDS_JSON = "category_ids_json"
        private const val LIVE_THUMBNAIL = "thumbnail"
        private const val LIVE_CHANNEL_NUM = "channel_num"
        private const val LIVE_LAST_UPDATED = "last_updated"

        private const val TABLE_LIVE_ITEM_CATEGORIES = "live_item_categories"
        private const val LIVE_CATEGORY_LINK_ID = "id"
        private const val LIVE_CATEGORY_LINK_STREAM_ID = "stream_id"
        private const val LIVE_CATEGORY_LINK_CATEGORY_ID = "category_id"

        /**
         * Marked volatile so a reference published by one thread is seen fully by others.
         */
        @Volatile
        private var instance: DatabaseHelper? = null

        /**
         * A single Gson instance is reused for every parse. Gson instances can be shared across
         * threads.
         */
        private val SHARED_GSON = Gson()

        // Builds "(col LIKE ? OR ...) OR key IN (?, ...)" and its bind arguments.
        private fun buildFilterSqlFromTokens(
            movieTokens: List<String>,
            seriesTokens: List<String>,
            liveTokens: List<String>,
            columnAlias: String
        ): Pair<String, List<String>> {
            val conditions = mutableListOf<String>()
            val duplicateLikeValuesPerToken = mutableListOf<String>()

            // Movie tokens are used only when liveTokens is non-empty. liveTokens are pasted into
            // the SQL as column expressions, so they must be column names and never user text.
            if (movieTokens.isNotEmpty() && liveTokens.isNotEmpty()) {
                // Each movie token gets its own group that ORs one LIKE per live column. With 2
                // movie tokens and 3 columns this makes 6 placeholders.
                val movieConditions = movieTokens.map { _ -> "(${liveTokens.joinToString(" OR ") { "LOWER($it) LIKE ?" }})" }
                conditions.add("(${movieConditions.joinToString(" OR ")})")
                // Bind values are added in the same order as the placeholders: for each movie
                // token, one "%token%" per live column. The 2×3 case gives 6 values.
                movieTokens.forEach { token ->
                    repeat(liveTokens.size) { duplicateLikeValuesPerToken.add("%$token%") }
                }
            }

            // Series tokens are bound after every LIKE value, because their IN clause is joined
            // after the LIKE groups.
            if (seriesTokens.isNotEmpty()) {
                val placeholders = seriesTokens.joinToString(",") { "?" }
                // columnAlias goes into the SQL text unbound, so it has to be a column reference.
                conditions.add("$columnAlias IN ($placeholders)")
                duplicateLikeValuesPerToken.addAll(seriesTokens)
            }

            // With no conditions the clause is "1=0", so the query matches no rows and never
            // matches all rows.
            val clause = if (conditions.isEmpty()) "1=0" else conditions.joinToString(" OR ")
            return Pair(clause, duplicateLikeValuesPerToken)
        }
    }

    /**
     * This regroups every saved series payload by username and feeds each user's list into that
     * user's category filter.
     */
    private fun rebuildSeriesCategories(db: SQLiteDatabase) {
        try {
            val streamsByUser = db.query(
                TABLE_SAVED_CONTENT,
                arrayOf("username", SAVED_CONTENT_CATEGORY_ID, SAVED_CONTENT_JSON_DATA),
                "$SAVED_CONTENT_TYPE = ?",
                arrayOf("series"),
                null, null, null
            ).use { cursor ->
                val buckets = mutableMapOf<String, MutableList<SeriesStream>>()
                while (cursor.moveToNext()) {
                    // Rows without a username are skipped, because the results are grouped per
                    // user.
                    val username = cursor.getString(cursor.getColumnIndexOrThrow("username")) ?: continue
                    // A row with no category id uses "0" for the items that inherit it.
                    val categoryId = cursor.getString(cursor.getColumnIndexOrThrow(SAVED_CONTENT_CATEGORY_ID)) ?: "0"
                    val jsonData = cursor.getString(cursor.getColumnIndexOrThrow(SAVED_CONTENT_JSON_DATA)) ?: continue
                    // A payload that fails to parse, or parses to null, becomes an empty list, and
                    // its row is skipped.
                    val series = try {
                        SHARED_GSON.fromJson<List<SeriesStream>>(
                            jsonData,
                            object : TypeToken<List<SeriesStream>>() {}.type
                        ) ?: emptyList()
                    } catch (e: Exception) {
                        e.message
                        emptyList()
                    }
                    if (series.isEmpty()) continue
                    // One user can have many saved rows, one per category. Their items are
                    // combined into a single list.
                    buckets.getOrPut(username) { mutableListOf() }.addAll(
                        series.mapIndexed { _, item ->
                            if (item.categoryId.isNullOrBlank()) {
                                item.copy(categoryIdRaw = JsonPrimitive(categoryId))
                            } else {
                                item
                            }
                        }
                    )
                }
                buckets
            }

            // Users are processed one at a time, and each filter is closed after use even when
            // addStreams throws.
            streamsByUser.forEach { (username, seriesList) ->
                if (seriesList.isEmpty()) return@forEach
                newCategoryFilter(username).use { filter ->
                    filter.addStreams(seriesList)
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }

}
