/*
 * Keeps the app's local SQLite store: saved logins, portals and playlists; per-user catalogs of
 * live channels, VOD items and series with their episodes; category data; and playback progress. A
 * single helper is opened through getInstance(context), which retries once after deleting the
 * database files, while onCreate builds the current schema and onUpgrade moves older files forward
 * step by step. Catalog downloads are written through the three bulk sessions. Each session opens
 * a transaction and deletes the rows it replaces as soon as it is constructed, so every session
 * must be closed on the thread that created it to commit or roll back. Item fields are stored as
 * JSON text produced by jsonToString and are turned back into JsonElement values by parseElement
 * in the read helpers. Series category filters first narrow rows in SQL with categoryWhereClause
 * and then confirm each row in Kotlin with matchesCategory.
 */
package com.fenriren.zyon.database

import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.Category
import com.fenriren.zyon.models.KidsContentItem
import com.fenriren.zyon.models.KidsContentPage
import com.fenriren.zyon.models.KidsContentType
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.Playlist
import com.fenriren.zyon.models.PlaylistStatus
import com.fenriren.zyon.models.PlaylistType
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.models.SeriesEpisode
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.models.VodProgress
import com.fenriren.zyon.models.VodStream
import com.fenriren.zyon.services.PanelService
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gson needs the full generic type at runtime, so backfillVodGenres creates an anonymous subclass
 * of this alias, object : VodStreamListTypeToken() {}, whose type then reads as List<VodStream>.
 */
private typealias VodStreamListTypeToken = TypeToken<List<VodStream>>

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
 * The constructor is private, so outside code gets the helper only through getInstance(context),
 * which builds it in openDatabase, or through setInstance. Every instance targets the same
 * database file and schema version from the companion constants.
 */
class DatabaseHelper private constructor(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private val isClosed = AtomicBoolean(false)
    // This is recomputed on each read from the application's debuggable flag, and a missing
    // applicationInfo counts as flags 0 and so as false. Kotlin's infix and binds tighter than !=,
    // so the test reads as (flags and FLAG_DEBUGGABLE) != 0.
    private val isDebug: Boolean
        get() = (context.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0

    // Writes at most sampleSize items to the debug log as id and name pairs. Newlines in names are
    // escaped to a backslash followed by n, so one call yields one log line. With 8 items and the
    // default size 5, the entry shows total=8 and five pairs.
    private fun logVodPreview(method: String, items: List<VodStream>, sampleSize: Int = 5) {
        if (items.isEmpty()) return
        val preview = items.take(sampleSize).joinToString("; ") { item ->
            "id=${item.streamId}, name=${item.name.replace("\n", "\\n")}"
        }
        AppLogger.d(context, LOG_TAG, "$method - total=${items.size}, preview=$preview")
    }

    // A row matches when its primary category equals the id, or when the id appears in
    // category_ids_json (a JSON array, a single JSON value, or a raw string as fallback).
    private fun matchesCategory(cursor: Cursor, categoryId: String): Boolean {
        // The primary column is checked first and short-circuits. A NULL category_id never equals
        // the non-null categoryId, so in that case the JSON column decides.
        if (cursor.getString(cursor.getColumnIndexOrThrow("category_id")) == categoryId) return true
        // Without a JSON list the primary column was the only chance, so a NULL here means no
        // match.
        val idsJson = cursor.getString(cursor.getColumnIndexOrThrow("category_ids_json")) ?: return false
        try {
            val element = JsonParser.parseString(idsJson)
            if (element.isJsonArray) {
                // For an array, any single entry decides. Strings are compared as they are, and
                // numbers are first cut to a whole Long, so 12, 12.0 and 12.7 all compare as "12".
                // Objects, nested arrays and nulls inside the array never match.
                return element.asJsonArray.any { item ->
                    if (item.isJsonPrimitive) {
                        val primitive = item.asJsonPrimitive
                        when {
                            primitive.isString -> primitive.asString == categoryId
                            primitive.isNumber -> primitive.asNumber.toLong().toString() == categoryId
                            else -> false
                        }
                    } else {
                        false
                    }
                }
            }
            // Valid JSON that is neither an array nor a primitive, such as an object or a JSON
            // null, falls back to a plain search for the quoted id in the raw text.
            if (!element.isJsonPrimitive) return idsJson.contains("\"$categoryId\"")
            val primitive = element.asJsonPrimitive
            if (primitive.isString) return primitive.asString == categoryId
            // A boolean primitive passes neither test and ends at the false below.
            if (primitive.isNumber) return primitive.asNumber.toLong().toString() == categoryId
        } catch (e: Exception) {
            // Text that is not valid JSON still matches when it contains the quoted id or, once
            // trimmed, is exactly the id. For id 7, a raw value of 7 with spaces around it
            // matches.
            return idsJson.contains("\"$categoryId\"") || idsJson.trim() == categoryId
        }
        return false
    }

    // Holds the schema constants, the singleton slot and the open logic. Many constants give the
    // same column text under different identifiers; for example, several equal "last_updated" and
    // several equal "id". Renaming a column therefore means changing every constant that carries
    // its text, as well as the literal strings used directly in SQL.
    companion object {
        private const val LOG_TAG = "DatabaseHelper"
        private const val DATABASE_NAME = "zyon.db"
        /**
         * This is compared with the version stored in the file. A fresh file runs onCreate, and an
         * older one runs every onUpgrade block whose bound is above its old version. Raising this
         * number needs a matching new block in onUpgrade and the same change in onCreate.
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

        /**
         * LiveBulkSession uses this as the bind-variable budget per statement, matching SQLite's
         * long-standing default cap of 999 host parameters. 999 / 16 columns gives 62 rows, or 992
         * bound values per multi-row INSERT.
         */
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

        @Volatile
        private var instance: DatabaseHelper? = null

        /**
         * Shared parser used by rebuildSeriesCategories to read the series lists kept in
         * saved_content.
         */
        private val SHARED_GSON = Gson()

        // Builds "(col LIKE ? OR ...) OR key IN (?, ...)" and its bind arguments.
        private fun buildFilterSqlFromTokens(
            names: List<String>,
            ids: List<String>,
            columns: List<String>,
            keyColumn: String
        ): Pair<String, List<String>> {
            val conditions = mutableListOf<String>()
            val args = mutableListOf<String>()

            // Names are used only when columns is non-empty. The columns are pasted into
            // the SQL as column expressions, so they must be column names and never user text.
            if (names.isNotEmpty() && columns.isNotEmpty()) {
                // Each name gets its own group that ORs one LIKE per column. With 2
                // names and 3 columns this makes 6 placeholders.
                val nameConditions = names.map { _ -> "(${columns.joinToString(" OR ") { "LOWER($it) LIKE ?" }})" }
                conditions.add("(${nameConditions.joinToString(" OR ")})")
                // Bind values are added in the same order as the placeholders: for each name,
                // one "%name%" per column. The 2×3 case gives 6 values.
                names.forEach { name ->
                    repeat(columns.size) { args.add("%$name%") }
                }
            }

            // Ids are bound after every LIKE value, because their IN clause is joined
            // after the LIKE groups.
            if (ids.isNotEmpty()) {
                val placeholders = ids.joinToString(",") { "?" }
                // keyColumn goes into the SQL text unbound, so it has to be a column reference.
                conditions.add("$keyColumn IN ($placeholders)")
                args.addAll(ids)
            }

            // With neither usable names nor ids, the clause becomes 1=0. This keeps a surrounding
            // AND (...) in the caller valid SQL while matching no row.
            val clause = if (conditions.isEmpty()) "1=0" else conditions.joinToString(" OR ")
            return Pair(clause, args)
        }

        private const val COLUMN_ID = "id"
        private const val COLUMN_LAST_WATCHED = "last_watched"
        private const val COLUMN_USERNAME = "username"
        private const val COLUMN_FAVORITE_ID = "id"
        private const val COLUMN_MESSAGE = "message"
        private const val COLUMN_CONTENT_TYPE = "content_type"
        private const val COLUMN_IS_LAST_SELECTED = "is_last_selected"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_CONTENT_NAME = "content_name"
        private const val COLUMN_ITEM_COUNT = "item_count"
        private const val COLUMN_TYPE = "type"
        private const val COLUMN_ADDED = "added"
        private const val COLUMN_ITEM_ADDED = "added"
        private const val COLUMN_PANEL_ID = "panel_id"
        private const val COLUMN_URL = "url"
        private const val COLUMN_COVER = "cover"
        private val USERNAME2 = "username"
        private val ID_COLUMN2 = "id"
        private val JSON_DATA = "json_data"
        private val CONTENT_ICON = "content_icon"

        private val STREAM_ID = "stream_id"
        private val PANEL_ID = "panel_id"
        private val NUM = "num"
        private val ADDED_COLUMN = "added"

        private val ADDED_DATE_COLUMN = "added"

        private val ID_FIELD = "id"
        private const val COLUMN_LAST_UPDATED_SYNC = "last_updated"
        private const val COLUMN_LAST_UPDATED2 = "last_updated"
        private const val COLUMN_LAST_UPDATED_ALT = "last_updated"

        private const val ID_COLUMN = "id"
        private const val ID_COLUMN3 = "id"
        private const val NAME_COLUMN = "name"
        private const val URL_COLUMN = "url"
        private const val CATEGORY_ID_COLUMN = "category_id"

        private const val COLUMN_CONTENT_HASH = "content_hash"

        private const val COLUMN_PERCENTAGE = "percentage"
        private const val TYPE_COLUMN = "type"

        private const val COLUMN_STREAM_ID = "stream_id"
        private const val COLUMN_YEAR = "year"
        private const val YEAR_COLUMN = "year"
        private const val COLUMN_DIRECT_SOURCE = "direct_source"
        private const val COLUMN_CONTAINER_EXTENSION = "container_extension"
        private const val SERIES_ID_COLUMN = "series_id"
        private const val CATEGORY_ID = "category_id"
        private const val STREAM_ID_COLUMN = "stream_id"
        private const val LAST_WATCHED = "last_watched"
        private const val CUSTOM_SID = "custom_sid"
        private const val DIRECT_SOURCE = "direct_source"
        private const val ITEM_COUNT = "item_count"
        private const val RATING_5BASED = "rating_5based"
        private const val URL = "url"
        private const val STREAM_ICON = "stream_icon"

        private const val QUERY_TIMEOUT_MS = 30000L

        // Table names
        private const val TABLE_AUTHS = "saved_auths"
        private const val TABLE_CATEGORIES = "saved_categories"
        private const val TABLE_CONTENT = "saved_content"
        private const val TABLE_PORTALS = "saved_portals"
        private const val TABLE_PLAYLISTS = "saved_playlists"
        private const val COLUMN_PASSWORD = "password"
        private const val COLUMN_SERVER_URL = "server_url"
        private const val COLUMN_STATUS = "status"
        private const val COLUMN_EXP_DATE = "exp_date"

        private const val COLUMN_CATEGORY_ID = "category_id"
        private const val COLUMN_JSON_DATA = "json_data"
        private const val COLUMN_LAST_UPDATED = "last_updated"
        private const val COLUMN_NAME = "name"

        private const val COLUMN_PORTAL_ID = "portal_id"
        private const val COLUMN_IS_DEFAULT = "is_selected"
        private const val COLUMN_LAST_SYNC = "last_sync"

        // User Favorites Table
        private const val TABLE_FAVORITES = "user_favorites"
        private const val COLUMN_ADDED_AT = "added_at"
        private const val COLUMN_CONTENT_ICON = "content_icon"

        // VOD Items Table (from API response)
        private const val COLUMN_NUM = "num"
        private const val COLUMN_STREAM_ICON = "stream_icon"
        private const val COLUMN_RATING = "rating"
        private const val COLUMN_RATING_5BASED = "rating_5based"
        private const val COLUMN_GENRE = "genre"
        private const val COLUMN_ADDED_DATE = "added"
        private const val COLUMN_CUSTOM_SID = "custom_sid"

        // Live Items Table (from API response)
        private const val COLUMN_EPG_CHANNEL_ID = "epg_channel_id"
        private const val COLUMN_TV_ARCHIVE = "tv_archive"
        private const val COLUMN_TV_ARCHIVE_DURATION = "tv_archive_duration"

        private val lastSavedPositions = java.util.concurrent.ConcurrentHashMap<String, Long>()

        private val COLUMN_CATEGORY_IDS_JSON = "category_ids_json"
        private const val COLUMN_THUMBNAIL = "thumbnail"
        private const val COLUMN_CHANNEL_NUM = "channel_num"

        private val COLUMN_STREAM_TYPE = "stream_type"
        private const val COLUMN_DIRECTOR = "director"
        private val LIST_GSON = Gson()
        private const val USERNAME = "username"
        private const val PASSWORD = "password"
        private const val ID_KEY = "id"
        private const val USERNAME_COLUMN = "username"
        private const val CONTENT_TYPE = "content_type"
        private const val STREAM_ID_KEY = "stream_id"
        private const val VOD_ITEMS_TABLE = "vod_items"
        private const val STREAM_TYPE = "stream_type"
        private const val RATING = "rating"
        private const val GENRE = "genre"
        private const val CONTAINER_EXTENSION = "container_extension"
        private const val SERIES_ITEMS_TABLE = "series_items"
        private const val tvArchiveColumn = "tv_archive"
        private val jsonSerializer = Gson()
        private const val COLUMN_PLAYLIST_NAME = "name"
        private const val COLUMN_PLAYLIST_TYPE = "type"
        private const val idColumn = "id"
        private const val COLUMN_SERIES_ID = "series_id"
        private const val NAME_COLUMN2 = "name"
        private const val COLUMN_TITLE = "title"

        /**
         * Returns the current singleton without creating it, so it is null until
         * getInstance(context) or setInstance has run.
         */
        fun getInstance(): DatabaseHelper? = instance

        /**
         * Stores the given helper as the singleton; later calls to either getInstance return it.
         */
        fun setInstance(instance: DatabaseHelper) {
            this.instance = instance
        }

        // VOD progress table
        private const val VOD_PROGRESS_TABLE = "vod_progress"
        private const val COLUMN_DATE_ADDED = "added"
        private const val SERIES_COLUMN_RATING_5BASED = "rating_5based"
        private const val SERIES_COLUMN_ADDED = "added"
        private const val STREAM_COLUMN_ADDED = "added"
        private const val KEY_LAST_UPDATED = "last_updated"
        private const val SERIES_COLUMN_LAST_UPDATED = "last_updated"
        private const val STREAM_COLUMN_CONTENT_HASH = "content_hash"
        private const val SERIES_COLUMN_SERIES_ID = "series_id"
        private const val STREAM_COLUMN_STREAM_ID = "stream_id"
        private const val SERIES_COLUMN_NAME = "name"
        private const val FIELD_LAST_UPDATED = "last_updated"
        private const val SERIES_COLUMN_COVER = "cover"
        private const val STREAM_COLUMN_TV_ARCHIVE = "tv_archive"
        private const val passwordColumn = "password"

        /**
         * Makes at most two attempts. Each one builds a helper, turns on write-ahead logging and
         * touches readableDatabase, which forces the file to be opened, created or upgraded now,
         * so any failure shows up here rather than at the first query. After a failed first
         * attempt, the helper is closed and the database files are deleted, so the second attempt
         * starts from an empty database through onCreate. A second failure is thrown to the
         * caller.
         */
        private fun openDatabase(context: Context): DatabaseHelper {
            var last: Exception? = null
            repeat(2) { attempt ->
                var db: DatabaseHelper? = null
                try {
                    val helper = DatabaseHelper(context)
                    db = helper
                    helper.setWriteAheadLoggingEnabled(true)
                    helper.readableDatabase
                    // repeat is inline, so this return leaves openDatabase itself with the working
                    // helper.
                    return helper
                } catch (e: Exception) {
                    last = e
                    try {
                        db?.close()
                    } catch (_: Exception) {
                    }
                    if (attempt == 0) {
                        // Deleting the files discards all stored data; the retry then rebuilds the
                        // schema from scratch.
                        deleteDatabaseFiles(context)
                    } else {
                        throw e
                    }
                }
            }
            // Every pass of the loop above either returns or, on its second pass, throws, so this
            // line only gives the function a final expression.
            throw last ?: IllegalStateException("Falha ao inicializar banco local")
        }

        /**
         * Removes the main database file and the SQLite side files that share its path with
         * -journal, -shm or -wal appended, so no leftover journal or write-ahead log is replayed
         * into the new file. All errors are swallowed.
         */
        private fun deleteDatabaseFiles(context: Context) {
            try {
                val dbFile = context.getDatabasePath(DATABASE_NAME) ?: return
                deleteFile(dbFile)
                deleteFile(File(dbFile.path + "-journal"))
                deleteFile(File(dbFile.path + "-shm"))
                deleteFile(File(dbFile.path + "-wal"))
            } catch (_: Exception) {
            }
        }

        /**
         * Deletes only files that exist. A failed delete or an exception leaves the file in place
         * without any report.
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

        /**
         * Double-checked creation. The unlocked read returns an existing helper cheaply, and the
         * second read inside synchronized stops two racing threads from both opening the database.
         * The application context is passed so the singleton never holds a shorter-lived context
         * such as an Activity.
         */
        fun getInstance(context: Context): DatabaseHelper {

            return instance ?: synchronized(this) {
                instance ?: run {
                    // Retorna a instância inicializada
                    instance = openDatabase(context.applicationContext)
                    instance!!
                }
            }
        }
        private const val COLUMN_PLOT = "plot"
        private const val COLUMN_CAST = "cast"
        private const val COLUMN_RELEASE_DATE = "release_date"
        private const val COLUMN_RELEASE_DATE_ALT = "release_date_alt"
        private const val COLUMN_LAST_MODIFIED = "last_modified"
        private const val COLUMN_YOUTUBE_TRAILER = "youtube_trailer"
        private const val COLUMN_EPISODE_RUN_TIME = "episode_run_time"
        private const val COLUMN_NUM_SERIES = "num"
        private const val COLUMN_BACKDROP_PATH_JSON = "backdrop_path_json"
        private val COLUMN_LIVE_CATEGORY_ID = "category_id"
        private const val COLUMN_META_LAST_UPDATED = "last_updated"
        private const val COLUMN_ITEM_LAST_UPDATED = "last_updated"
        private const val COLUMN_SAVED_CONTENT = "saved_content"

        private const val IS_SELECTED_COLUMN = "is_selected"
        private const val PASSWORD_COLUMN = "password"
        private const val STATUS_COLUMN = "status"
        private const val CREATED_AT_COLUMN = "created_at"
        private const val LAST_SYNC_COLUMN = "last_sync"
        private const val COLUMN_SEASON = "season_number"
        private const val COLUMN_EPISODE_NUM = "episode_number"
        private const val COLUMN_COMPLETED_FLAG = "completed"
    }

    // Runs each statement in order.
    private object SchemaStatements {
        fun executeAll(db: SQLiteDatabase, vararg statements: String) {
            statements.forEach { db.execSQL(it) }
        }
    }

    /**
     * This regroups every saved series payload by username and feeds each user's list into that
     * user's series bulk session.
     */
    private fun rebuildSeriesCategories(db: SQLiteDatabase) {
        try {
            // Reads every saved_content row of type series across all users and groups the decoded
            // items by username in buckets, which the use block returns as streamsByUser.
            val streamsByUser = db.query(
                TABLE_SAVED_CONTENT,
                arrayOf("username", SAVED_CONTENT_CATEGORY_ID, SAVED_CONTENT_JSON_DATA),
                "$SAVED_CONTENT_TYPE = ?",
                arrayOf("series"),
                null, null, null
            ).use { cursor ->
                val buckets = mutableMapOf<String, MutableList<SeriesStream>>()
                while (cursor.moveToNext()) {
                    // Rows without a username or without JSON are skipped, and a missing
                    // category_id becomes "0".
                    val username = cursor.getString(cursor.getColumnIndexOrThrow("username")) ?: continue
                    val categoryId = cursor.getString(cursor.getColumnIndexOrThrow(SAVED_CONTENT_CATEGORY_ID)) ?: "0"
                    val jsonData = cursor.getString(cursor.getColumnIndexOrThrow(SAVED_CONTENT_JSON_DATA)) ?: continue
                    // Malformed JSON or a null result yields an empty list, and the check below
                    // then skips the row.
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
                    // Items with no category of their own inherit the row's category_id as a
                    // string primitive. In a row with category "7", an item whose categoryId is
                    // blank is stored with categoryIdRaw "7", while items that carry a category
                    // keep it.
                    buckets.getOrPut(username) { mutableListOf() }.addAll(
                        series.map { item ->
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

            // Users are processed one at a time, and each session is closed after use even when
            // insertSeriesStreams throws.
            streamsByUser.forEach { (username, seriesList) ->
                if (seriesList.isEmpty()) return@forEach
                // The upgrade connection is passed in because getWritableDatabase cannot be called
                // from inside onUpgrade. onlyCategoryIds is null, so each session first deletes
                // all series_items of that user and then inserts the rebuilt list in its own
                // transaction.
                SeriesBulkSession(username, null, db).use { session ->
                    session.insertSeriesStreams(seriesList)
                }
            }
        } catch (e: Exception) {
            e.message
        }
    }


    // --- Carregamento dos últimos selecionados ---

    @get:JvmName("lastSelectedAuthValue")
    val lastSelectedAuth: SavedAuth?
        get() = getLastSelectedAuth()

    // Returns the row flagged is_last_selected = 1. If several rows carry the flag, the newest
    // created_at wins, and with no flagged row the result is null. NULL message, status and
    // exp_date become empty strings.
    fun getLastSelectedAuth(): SavedAuth? {
        val db = this.readableDatabase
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

    // Counts links in live_item_categories rather than live_items, so a channel filed under
    // several categories counts once in each. The UNIQUE(username, stream_id, category_id)
    // constraint keeps a channel from counting twice in one category. Any error returns 0.
    fun countLiveItemsInCategory(username: String, categoryId: String): Int {
        val db = readableDatabase
        var count = 0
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

    // last_modified is stored as JSON text, so a string value keeps its quotes. REPLACE strips
    // them and CAST turns the text into an integer, so a stored 1500 wrapped in double quotes
    // becomes 1500. The CAST gives the left side integer affinity, so the bound text of startGmt
    // is compared as a number. Values that do not start with digits cast to 0, and errors return
    // 0.
    fun countSeriesModifiedSince(username: String, startGmt: Long): Int {
        val db = readableDatabase
        var count = 0
        val query = """
        SELECT COUNT(*) FROM series_items
        WHERE username = ?
        AND CAST(REPLACE(last_modified, '"', '') AS INTEGER) >= ?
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

    // Counts the same way as countSeriesModifiedSince, but on the added column of vod_items: the
    // quotes left by JSON storage are stripped before the integer comparison with startGmt. Errors
    // return 0.
    fun countVodAddedSince(username: String, startGmt: Long): Int {
        val db = readableDatabase
        var count = 0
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

    // Groups the category link rows of one user and returns each category id with its number of
    // channels. A category with no links does not appear in the map at all. An error returns
    // whatever entries were read before it, possibly none.
    fun getLiveCategoryCounts(username: String): Map<String, Int> {
        val db = readableDatabase
        val result = mutableMapOf<String, Int>()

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
        // The check ignores case, so "All" and "ALL" also return the whole-table count without any
        // category filtering.
        if (categoryId.equals("all", ignoreCase = true)) {
        return countSeriesItems(username)
        }

        val db = readableDatabase
        var count = 0

        // The SQL clause only narrows the rows. Each row is then checked again with matchesCategory,
        // and only rows that pass both are counted.
        val clause = categoryWhereClause(categoryId)
        // username is bound first and the three arguments of categoryWhereClause follow, in the
        // order of their placeholders.
        val selection = "username = ? AND (${clause.first})"
        val selectionArgs = arrayOf(username, *clause.second)

        // Only the two columns that matchesCategory reads are fetched. A failing query returns 0
        // instead of throwing.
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
                    if (matchesCategory(it, categoryId)) {
                        count++
                    }
                }
            }
        } catch (e: Exception) {
            // An error partway through the scan returns 0, not the partial count.
            return 0
        }
        return count
    }

    /**
     * Busca streams ao vivo por categoria com paginação via SQL.
     */
    fun getLiveStreamsByCategory(username: String, categoryId: String, limit: Int, offset: Int): List<LiveStream> {
        // Pages through the category link table and joins back to live_items on stream id and
        // username, sorted by name without regard to case. When limit is above 0, LIMIT
        // offset,limit is added, so limit 50 and offset 100 give rows 101 to 150. A limit of 0 or
        // less returns every matching channel and ignores offset. Errors return the rows read so
        // far.
        val db = readableDatabase
        val streams = mutableListOf<LiveStream>()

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

    // Constructing the session already starts a transaction and deletes all live rows and category
    // links of the user. The caller must close it, on the same thread, to commit or roll back.
    fun newLiveBulkSession(username: String): LiveBulkSession = LiveBulkSession(username)

    // categoryIds decides what the session deletes on construction: null clears all series of the
    // user, a non-empty set clears only rows whose primary category is in it, and an empty set
    // clears nothing. The session must be closed to end its transaction.
    fun newSeriesBulkSession(username: String, categoryIds: Set<String>? = null): SeriesBulkSession = SeriesBulkSession(username, categoryIds)

    /**
     * Fetches multiple LiveStream items by their stream IDs in a single query.
     */
    fun getLiveStreamsByIds(username: String, streamIds: Collection<String>): List<LiveStream> {
        // An empty collection returns at once, since IN () would not be valid SQL. Otherwise there
        // is one placeholder per id after the username argument, so ids 10 and 20 give stream_id
        // IN (?,?) bound to username, 10, 20. Errors return the rows read so far.
        if (streamIds.isEmpty()) return emptyList()
        val db = this.readableDatabase
        val streams = mutableListOf<LiveStream>()
        try {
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

    // categories works like the series variant: null replaces all of the user's VOD items, an
    // empty set keeps existing rows, and a non-empty set deletes only those primary categories
    // before inserting.
    fun newVodBulkSession(username: String, categories: Set<String>?): VodBulkSession = VodBulkSession(username, categories)

    // Matches only the primary category_id column, because VOD rows keep no list of extra
    // categories. Errors return 0.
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

    // Reads every live channel of the user, sorted by name ignoring case. Errors return the rows
    // read so far.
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

    // panel_id is UNIQUE in saved_portals, so at most one row can match; the result is null when
    // none does. A NULL name becomes an empty string.
    fun getPortalByPanelId(panelId: String): Portal? {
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

    // Deletes the user's VOD rows whose primary category equals categoryId and logs the number
    // removed. Failures are logged and not rethrown.
    fun removeVodsFromCategory(username: String, categoryId: String) {
        val db = writableDatabase
        try {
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

    // Replaces all stored episodes of one series for one user in a single transaction, so the
    // delete and the inserts commit together, and an empty list simply clears the series. Any
    // exception is swallowed and the transaction is not marked successful, so endTransaction rolls
    // everything back and the previously stored episodes remain.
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

                // One compiled statement is reused for every episode, and clearBindings runs first
                // so no value from the previous episode stays bound. The bind order must follow
                // the 21 columns listed above, which the 21 placeholders match.
                val stmt = db.compileStatement(sql)
                try {
                    for (e in episodes) {
                        stmt.clearBindings()

                        var i = 1
                        stmt.bindString(i++, username)
                        stmt.bindString(i++, seriesIdStr)
                        stmt.bindString(i++, e.episodeId)
                        stmt.bindLong(i++, e.seasonNumber.toLong())
                        stmt.bindLong(i++, e.episodeNumber.toLong())
                        stmt.bindString(i++, e.episodeCode)
                        stmt.bindString(i++, e.title)

                        // Null or empty text is stored as SQL NULL, so readSeriesEpisode later
                        // returns null for these fields rather than an empty string.
                        if (e.containerExtension.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.containerExtension)
                        if (e.duration.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.duration)
                        if (e.durationSecs == null) stmt.bindNull(i++) else stmt.bindLong(i++, e.durationSecs.toLong())
                        if (e.releaseDate.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.releaseDate)
                        if (e.stillPath.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.stillPath)
                        if (e.coverBig.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.coverBig)
                        if (e.rating.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.rating)

                        if (e.plot.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.plot)
                        if (e.overview.isNullOrEmpty()) stmt.bindNull(i++) else stmt.bindString(i++, e.overview)

                        // tmdbId is stored as text, and readSeriesEpisode parses it back with
                        // toLongOrNull.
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

    // Returns the user's series whose last_modified, with JSON quotes stripped and cast to an
    // integer, is at least sinceMs. They are ordered newest first, then by num and series_id. A
    // sinceMs of 0 includes every row whose value is not negative, including values that cast to
    // 0. Errors return the rows read so far.
    fun getSeriesStreams(username: String, sinceMs: Long): List<SeriesStream> {
        val db = readableDatabase
        val list = mutableListOf<SeriesStream>()
        var cursor: Cursor? = null

        return try {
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

    // Inserts or updates one login in a transaction and returns its row id, or -1 when anything
    // throws. The server value is stored without trailing slashes, so a server with and without a
    // final slash counts as the same server.
    fun saveAuth(auth: SavedAuth): Long {
        val db = this.writableDatabase
        // Normalized once, so the lookup and the stored value use the same form.
        val normalizedUrl = normalizePath(auth.serverUrl)

        db.beginTransaction()
        try {
            // Selecting this login first clears the flag on every row, so the update or insert
            // below leaves it as the only flagged login.
            if (auth.isLastSelected) {
                val v = ContentValues().apply { put("is_last_selected", 0) }
                db.update("saved_auths", v, null, null)
            }

            // A set portal id is looked up by portal only; otherwise by username and server
            val existing = if (!auth.portalId.isNullOrBlank()) {
                // portalId is non-null here because of the isNullOrBlank check above.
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

            // An existing row keeps its id and created_at; only the listed columns are
            // overwritten. A new row also gets created_at from the caller.
            val id = if (existing != null) {
                val rows = db.update(
                    "saved_auths",
                    ContentValues(values),
                    "id = ?",
                    arrayOf(existing.id.toString())
                )
                if (rows > 0) {
                    auth.username
                    existing.id
                } else {
                    existing.id
                }
            } else {
                val v = ContentValues(values).apply {
                    put("created_at", auth.createdAt)
                }
                val nid = db.insert("saved_auths", null, v)
                auth.username
                nid
            }

            db.setTransactionSuccessful()
            return id
        } catch (e: Exception) {
            auth.username
            // Any exception returns -1 and the transaction ends unmarked, so the flag clearing
            // above is rolled back as well.
            return -1
        } finally {
            db.endTransaction()
        }
    }

    // The row is read before it is deleted, so the cache can still be cleared afterwards with its
    // username and portal id; a null portal id is passed as empty text. Cache failures are
    // ignored, and the number of deleted rows is returned.
    fun deleteAuth(id: Long): Int {
        val auth = findSavedAuth(id)

        val rows = writableDatabase.delete("saved_auths", "id = ?", arrayOf(id.toString()))

        if (rows > 0 && auth != null) {
            try {
                CacheManager.clearForAuth(context, auth.username, auth.portalId ?: "")
                auth.username
            } catch (e: Exception) {
                auth.username
            }
        }

        return rows
    }

    // Keeps exactly one categories JSON row per user and type. Older rows are deleted before the
    // new one is inserted with the current time, which getLastUpdated and getCategoriesJson then
    // read.
    fun saveCategories(username: String, type: String, jsonData: String) {
        val db = this.writableDatabase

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

    // VOD counterpart of getSeriesStreams. It returns rows whose added value, with JSON quotes
    // stripped, is at least sinceMs, ordered newest first and then by num and stream_id.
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

    // Stores the type and status enums by name, which getSavedPlaylists and getSelectedPlaylist
    // read back with valueOf, and maps isDefault to is_selected. Returns the new row id, or -1
    // when the insert fails.
    fun insertPlaylist(playlist: Playlist): Long {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put("name", playlist.name)
            put("url", playlist.url)
            put("username", playlist.username)
            put("password", playlist.password)
            put("type", playlist.type.name)
            put("status", playlist.status.name)
            put("is_selected", if (playlist.isDefault) 1 else 0)
            put("created_at", playlist.createdAt)
            put("last_sync", playlist.lastSyncTime)
        }

        return db.insert("saved_playlists", null, values)
    }

    // Returns the number of deleted rows, which is 0 when the id is unknown.
    fun deletePlaylist(playlistId: Long): Int {
        val db = this.writableDatabase

        val rows = db.delete(
            "saved_playlists",
            "$ID_FIELD = ?",
            arrayOf(playlistId.toString())
        )

        return rows
    }

    // Deletes every portal and inserts the given list with one shared timestamp. Because panel_id
    // is UNIQUE, a second portal with the same panel id fails to insert. SQLiteDatabase.insert
    // reports that as -1 without throwing, so the first one is kept.
    fun replacePortals(portals: List<Portal>) {
        val db = writableDatabase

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

    // Result of a sync: how many rows were inserted, updated and deleted. toString formats the
    // three numbers for display.
    data class SyncChangeCounts(
        val inserted: Int,
        val updated: Int,
        val deleted: Int
    ) {
        override fun toString(): String = "Adicionadas: $inserted, Atualizadas: $updated, Removidas: $deleted"
    }

    // Portal operations
    fun savePortals(portals: List<Portal>): SyncChangeCounts {
        val db = writableDatabase
        var inserted = 0
        var updated = 0
        var deleted = 0
        try {
            db.beginTransaction()
            // The snapshot is taken once. A panel id repeated in the list is seen as new both
            // times, so its second insert hits the UNIQUE constraint and is not counted.
            val existingPortals = getSavedPortals()
            val existingByPanelId = existingPortals.associateBy { it.panelId }
            val replacementPanelIds = portals.mapTo(mutableSetOf()) { it.panelId }

            // Set difference: panel ids that are stored but not in the list are the ones deleted.
            val removedPanelIds = existingByPanelId.keys.minus(replacementPanelIds)
            removedPanelIds.forEach { panelId ->
                val rows = db.delete(TABLE_SAVED_PORTALS, "$PANEL_ID = ?", arrayOf(panelId))
                if (rows > 0) {
                    deleted++
                }
            }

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
                    // Only name and url are compared; a portal equal in both is left untouched and
                    // not counted.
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
            db.endTransaction()
        }

        val result = SyncChangeCounts(inserted = inserted, updated = updated, deleted = deleted)
        result.toString()
        return result
    }

    // Returns the first row flagged is_selected = 1, or null. isSelected is set to true directly
    // because the filter already requires it. An unknown type or status name makes valueOf throw
    // out of this method.
    fun getSelectedPlaylist(): Playlist? {
        val db = readableDatabase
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
        if (vodItems.isEmpty()) {
            AppLogger.info(context, "DatabaseHelper", "saveVodItemsBatch: lista vazia recebida (user=$userName, category=$categoryId)")
            return 0
        }

        AppLogger.debug(context, "DatabaseHelper", "saveVodItemsBatch: iniciando persistência de ${vodItems.size} itens (user=$userName, category=$categoryId)")
        logVodPreview("saveVodItemsBatch preview", vodItems)
        val db = writableDatabase
        val now = System.currentTimeMillis()
        var inserted = 0
        val startTime = System.currentTimeMillis()
        // All deletes and inserts of the batch commit together, so other connections see either
        // the old category contents or the new ones, never a mix.
        db.beginTransaction()
        try {
            // Only this user's rows in this category are deleted first; other categories stay as
            // they are.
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
                    put(COLUMN_NUM, jsonToString(item.numElement))
                    // The name column falls back to the title element when the item has no name
                    // element.
                    put(NAME_COLUMN, jsonToString(item.nameElement ?: item.titleElement))
                    put(COLUMN_YEAR, jsonToString(item.yearElement))
                    put(CATEGORY_ID_COLUMN, categoryId)
                    put("stream_type", jsonToString(item.streamTypeElement))
                    put(COLUMN_STREAM_ICON, jsonToString(item.streamIconElement))
                    put(COLUMN_RATING, jsonToString(item.ratingElement))
                    put(COLUMN_RATING_5BASED, jsonToString(item.rating5BasedElement))
                    put(COLUMN_GENRE, jsonToString(item.genreElement))
                    put(ADDED_COLUMN, jsonToString(item.addedElement))
                    put(COLUMN_CONTAINER_EXTENSION, jsonToString(item.containerExtensionElement))
                    put(COLUMN_CUSTOM_SID, jsonToString(item.customSidElement))
                    put(COLUMN_DIRECT_SOURCE, jsonToString(item.directSourceElement))
                    put(COLUMN_LAST_UPDATED_ALT, now)
                }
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

    // Returns the stored episodes of a series, optionally limited to one season, ordered by season
    // and then episode number. A null seasonNumber leaves out both the season filter and its
    // argument, so placeholders and arguments stay aligned. Errors return the episodes read so
    // far.
    fun getSeriesEpisodes(
        userName: String,
        seriesId: Long,
        seasonNumber: Int?
    ): List<SeriesEpisode> {
        val db = readableDatabase
        val selection = buildString {
            append("$COLUMN_USERNAME = ? AND $SERIES_ID_COLUMN = ?")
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
            return episodes
        }
        return episodes
    }

    // Inserts or replaces the playback position for one user and stream. percentage is a fraction,
    // not a percent: position 1800 of duration 3600 gives 0.5, and a duration of 0 or less gives
    // 0.0. With the UNIQUE(username, stream_id) constraint, CONFLICT_REPLACE deletes the old row
    // and inserts a new one, so the row id changes on each save. Errors are swallowed.
    fun saveVodProgress(userName: String, streamId: String, position: Long, duration: Long, completed: Boolean) {
        val db = writableDatabase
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
            db.insertWithOnConflict(TABLE_VOD_PROGRESS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        } catch (e: Exception) {
            e.message
        }
    }

    // Saved-list readers, selection updates and search queries.

    // Authentication Management
    fun getSavedAuths(): List<SavedAuth> {
        // Lists all logins, newest created_at first. The schema declares username, password and
        // server_url NOT NULL, which the non-null assertions rely on. NULL message, status and
        // exp_date become empty strings.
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

    // Clears the flag on every row and then sets it on the given id, as two separate statements
    // outside a transaction. If the id matches no row, no login ends up flagged.
    fun setLastSelectedAuth(id: Long) {
        val db = writableDatabase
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
        // Lists playlists newest first. Any error, including an unknown enum name reaching
        // valueOf, stops the loop and returns the playlists read before it.
        val playlists = mutableListOf<Playlist>()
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
                        username = it.getString(it.getColumnIndexOrThrow("username")),
                        password = it.getString(it.getColumnIndexOrThrow("password")),
                        type = PlaylistType.valueOf(it.getString(it.getColumnIndexOrThrow("type"))),
                        status = PlaylistStatus.valueOf(it.getString(it.getColumnIndexOrThrow("status"))),
                        isSelected = it.getInt(it.getColumnIndexOrThrow("is_selected")) == 1,
                        createdAt = it.getLong(it.getColumnIndexOrThrow("created_at")),
                        lastSync = it.getLong(it.getColumnIndexOrThrow("last_sync"))
                    )
                    playlists.add(playlist)
                }
            }
        } catch (e: Exception) {
        }
        return playlists
    }

    // Same two-step flag switch as setLastSelectedAuth, applied to is_selected; an unknown id
    // leaves no playlist selected.
    fun setSelectedPlaylist(id: Long) {
        val db = writableDatabase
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
        // Lists all portals sorted by name. savePortals also calls this to take its snapshot
        // before merging.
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
        // A case-insensitive "All" pages through every series of the user instead of filtering.
        if (categoryId.equals("All", ignoreCase = true)) {
            return getSeriesPage(username, limit, offset)
        }

        val db = readableDatabase
        val series = mutableListOf<SeriesStream>()

        val clause = categoryWhereClause(categoryId)
        val selection = "username = ? AND (${clause.first})"
        val selectionArgs = arrayOf(username, *clause.second)
        return try {
            // SQLite reads "offset,limit" as LIMIT offset, count. For offset 40 and limit 20 this
            // is rows 41 to 60. matchesCategory is applied after that, so a page can hold fewer than
            // limit items.
            db.query(
                "series_items",
                null, selection, selectionArgs, null, null,
                "CAST(REPLACE(last_modified, '\"', '') AS INTEGER) DESC, num ASC, series_id ASC",
                "$offset,$limit"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    if (matchesCategory(cursor, categoryId)) {
                        // readSeriesStream gets categoryId as its fallback, so each returned item
                        // reports the requested category as its categoryId even when its primary
                        // category differs.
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
        // Ids are trimmed, blanks are dropped and duplicates are removed before the IN list is
        // built, so the input " 7 ", "7", "" becomes one placeholder bound to 7.
        val ids = seriesIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        if (ids.isEmpty()) return emptyList()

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
                    // Rows are keyed by the id as text, the same form the request uses. The final
                    // mapNotNull then walks the request order and drops ids that have no stored
                    // row.
                    byId[item.seriesId.toString()] = item
                }
            }
        } catch (e: Exception) {
        }
        return ids.mapNotNull { byId[it] }
    }

    // Search helpers
    fun searchLiveStreams(username: String, query: String, limit: Int): List<LiveStream> {
        // Matches the trimmed query anywhere in the stored name, stream id or custom_sid, and
        // SQLite's LIKE ignores case for ASCII letters. A blank query returns nothing, and a limit
        // below 1 is raised to 1. Names are stored as JSON text, so the pattern is matched against
        // that text, quotes included.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        val db = readableDatabase
        val result = mutableListOf<LiveStream>()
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
        // Same search over VOD name and genre, ordered like the other VOD listings: added (quotes
        // stripped) newest first, then num and stream_id.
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
            ORDER BY CAST(REPLACE(added, '"', '') AS INTEGER) DESC, num ASC, stream_id ASC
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
        // Same search over series name, title, genre and plot, newest last_modified first. Four
        // copies of the pattern follow username, in the order of the four LIKE placeholders.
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
            ORDER BY CAST(REPLACE(last_modified, '"', '') AS INTEGER) DESC, num ASC, series_id ASC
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


    private val SQLiteDatabase.isOpenCompat: Boolean
        get() = runCatching { isOpen }.getOrDefault(false)

    private val appContext: Context = context.applicationContext

    // Runs the step for every version between the file's old version and the current one, in
    // order; a file at version 10 runs the blocks from below 11 through below 18. Several steps
    // use IF NOT EXISTS or catch the error of ALTER TABLE, because a table created by an earlier
    // step may already have the column a later step adds.
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // The first schema: the four base tables, without the username columns that later
            // versions add.
            database.execSQL("CREATE TABLE IF NOT EXISTS saved_auths (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    password TEXT NOT NULL,\n    server_url TEXT NOT NULL,\n    message TEXT,\n    status TEXT,\n    exp_date TEXT,\n    is_last_selected INTEGER DEFAULT 0,\n    created_at INTEGER NOT NULL\n)")
            database.execSQL("CREATE TABLE saved_categories (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    type TEXT NOT NULL,\n    json_data TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
            database.execSQL("CREATE TABLE saved_content (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    type TEXT NOT NULL,\n    category_id TEXT NOT NULL,\n    json_data TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
            database.execSQL("CREATE TABLE saved_portals (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    panel_id TEXT NOT NULL UNIQUE,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
        }
        if (oldVersion < 3) {
            // Existing rows get an empty username, so data saved before this version belongs to no
            // real user.
            database.execSQL("ALTER TABLE saved_categories ADD COLUMN username TEXT DEFAULT ''")
            database.execSQL("ALTER TABLE saved_content ADD COLUMN username TEXT DEFAULT ''")
        }
        if (oldVersion < 4) {
            database.execSQL("CREATE TABLE IF NOT EXISTS saved_portals (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    panel_id TEXT NOT NULL UNIQUE,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
        }
        if (oldVersion < 5) {
            // IF NOT EXISTS makes this do nothing when the version 2 step already created
            // saved_auths.
            database.execSQL("CREATE TABLE IF NOT EXISTS saved_auths (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    password TEXT NOT NULL,\n    server_url TEXT NOT NULL,\n    message TEXT,\n    status TEXT,\n    exp_date TEXT,\n    is_last_selected INTEGER DEFAULT 0,\n    created_at INTEGER NOT NULL\n)")
        }
        if (oldVersion < 6) {
            database.execSQL("ALTER TABLE saved_auths ADD COLUMN portal_id TEXT")
        }
        if (oldVersion < 7) {
            database.execSQL("CREATE TABLE saved_playlists (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    username TEXT,\n    password TEXT,\n    type TEXT NOT NULL DEFAULT 'M3U',\n    status TEXT NOT NULL DEFAULT 'ACTIVE',\n    is_selected INTEGER DEFAULT 0,\n    created_at INTEGER NOT NULL,\n    last_sync INTEGER DEFAULT 0\n)")
        }
        if (oldVersion < 8) {
            // UNIQUE(username, stream_id) is what lets saveVodProgress replace the previous
            // position.
            database.execSQL("CREATE TABLE vod_progress (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    position INTEGER NOT NULL DEFAULT 0,\n    duration INTEGER NOT NULL DEFAULT 0,\n    percentage REAL NOT NULL DEFAULT 0.0,\n    last_watched INTEGER NOT NULL,\n    completed INTEGER DEFAULT 0,\n    UNIQUE(username, stream_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_progress_username ON vod_progress (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_progress_stream ON vod_progress (stream_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_progress_last_watched ON vod_progress (last_watched)")
        }
        if (oldVersion < 9) {
            database.execSQL("CREATE TABLE user_favorites (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    content_type TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    added_at INTEGER NOT NULL,\n    content_name TEXT,\n    content_icon TEXT,\n    UNIQUE(username, content_type, stream_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_username ON user_favorites (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_content_type ON user_favorites (content_type)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_user_type ON user_favorites (username, content_type)")
        }
        if (oldVersion < 10) {
            // This definition already contains genre and num, so the later steps that add those
            // columns fail on files that pass through here, and their catch blocks absorb the
            // error.
            database.execSQL("CREATE TABLE vod_items (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    num INTEGER,\n    name TEXT,\n    category_id TEXT,\n    stream_type TEXT,\n    stream_icon TEXT,\n    rating TEXT,\n    rating_5based TEXT,\n    genre TEXT,\n    added TEXT,\n    container_extension TEXT,\n    custom_sid TEXT,\n    direct_source TEXT,\n    last_updated INTEGER,\n    UNIQUE(username, stream_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_username ON vod_items (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_category ON vod_items (category_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_stream_id ON vod_items (stream_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_name ON vod_items (name)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_user_category ON vod_items (username, category_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_user_stream ON vod_items (username, stream_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_genre ON vod_items (genre)")
        }
        if (oldVersion < 11) {
            // The column may already exist
            try {
                database.execSQL("ALTER TABLE saved_content ADD COLUMN item_count INTEGER NOT NULL DEFAULT 0")
            } catch (e: Exception) {
                e.message
            }
            // live_item_categories holds one row per channel and category. The live category
            // listings and counts read it instead of category_ids_json.
            database.execSQL("CREATE TABLE IF NOT EXISTS live_items (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    name TEXT NOT NULL,\n    stream_type TEXT,\n    stream_icon TEXT,\n    epg_channel_id TEXT,\n    added TEXT,\n    custom_sid TEXT,\n    tv_archive INTEGER DEFAULT 0,\n    direct_source TEXT,\n    tv_archive_duration INTEGER DEFAULT 0,\n    category_id TEXT,\n    category_ids_json TEXT,\n    thumbnail TEXT,\n    channel_num INTEGER DEFAULT 0,\n    last_updated INTEGER NOT NULL,\n    UNIQUE(username, stream_id)\n)")
            database.execSQL("CREATE TABLE IF NOT EXISTS live_item_categories (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    category_id TEXT NOT NULL,\n    UNIQUE(username, stream_id, category_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_live_items_username ON live_items (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_live_items_stream_id ON live_items (stream_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_live_items_name ON live_items (name)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_live_item_categories_username ON live_item_categories (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_live_item_categories_category ON live_item_categories (category_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_live_item_categories_stream ON live_item_categories (stream_id)")
        }
        if (oldVersion < 12) {
            try {
                database.execSQL("ALTER TABLE vod_items ADD COLUMN year TEXT")
            } catch (e: Exception) {
                e.message
            }
        }
        if (oldVersion < 13) {
            // Series rows created here require name and category_id, and the version 16 step later
            // adds content_hash.
            database.execSQL("CREATE TABLE IF NOT EXISTS series_items (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    series_id TEXT NOT NULL,\n    name TEXT NOT NULL,\n    title TEXT,\n    year TEXT,\n    category_id TEXT NOT NULL,\n    category_ids_json TEXT,\n    stream_type TEXT,\n    cover TEXT,\n    plot TEXT,\n    cast TEXT,\n    director TEXT,\n    genre TEXT,\n    release_date TEXT,\n    release_date_alt TEXT,\n    last_modified TEXT,\n    rating TEXT,\n    rating_5based TEXT,\n    youtube_trailer TEXT,\n    episode_run_time TEXT,\n    backdrop_path_json TEXT,\n    num INTEGER DEFAULT 0,\n    last_updated INTEGER NOT NULL,\n    UNIQUE(username, series_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_username ON series_items (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_category ON series_items (category_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_series_id ON series_items (series_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_name ON series_items (title)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_user_category ON series_items (username, category_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_user_series ON series_items (username, series_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_genre ON series_items (genre)")
            // The episode table created here already includes content_hash, so the version 16
            // ALTER on it throws and is caught.
            createSeriesEpisodeTable(database)
        }
        if (oldVersion < 14) {
            database.execSQL("CREATE TABLE IF NOT EXISTS category_counts (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    type TEXT NOT NULL,\n    category_id TEXT NOT NULL,\n    item_count INTEGER NOT NULL,\n    last_updated INTEGER NOT NULL,\n    UNIQUE(username, type, category_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_category_counts_user_type ON category_counts (username, type)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_category_counts_category ON category_counts (category_id)")
        }
        if (oldVersion < 15) {
            migrateV15(database)
        }
        if (oldVersion < 16) {
            try {
                // Each ALTER is in its own try, so a failure on one table does not skip the other.
                database.execSQL("ALTER TABLE series_items ADD COLUMN content_hash TEXT")
            } catch (e: Exception) {
                e.message
            }
            try {
                database.execSQL("ALTER TABLE series_episode_items ADD COLUMN content_hash TEXT")
            } catch (e: Exception) {
                e.message
            }
        }
        if (oldVersion < 17) {
            try {
                database.execSQL("ALTER TABLE vod_items ADD COLUMN genre TEXT")
            } catch (e: Exception) {
                e.message
            }
            // The index is created even when the column already existed, because of IF NOT EXISTS.
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_genre ON vod_items (genre)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_genre ON series_items (genre)")
        }
        if (oldVersion < 18) {
            try {
                database.execSQL("ALTER TABLE vod_items ADD COLUMN num INTEGER")
            } catch (e: Exception) {
                e.message
            }
        }
    }

    // Version 15 moved the series kept as JSON in saved_content into series_items, on the
    // upgrade's own connection.
    private fun migrateV15(database: SQLiteDatabase) {
        rebuildSeriesCategories(database)
    }

    // Pages one primary category of VOD items, newest added first. The clause offset,limit means
    // LIMIT offset, count: a limit of 0 returns no rows, and a negative limit has no upper bound
    // in SQLite. The requested category is passed as the fallback, so every item reports it as its
    // category. Errors return the rows read so far.
    fun getVodStreamsByCategory(username: String, categoryId: String, limit: Int, offset: Int = 0): List<VodStream> {
        val db = readableDatabase
        val result = mutableListOf<VodStream>()
        try {
            val cursor = db.query(
                TABLE_VOD_ITEMS,
                null,
                "$COLUMN_USERNAME = ? AND $COLUMN_CATEGORY_ID = ?",
                arrayOf(username, categoryId),
                null,
                null,
                "CAST(REPLACE($ADDED_DATE_COLUMN, '\"', '') AS INTEGER) DESC, $COLUMN_NUM ASC, $COLUMN_STREAM_ID ASC",
                "$offset,$limit"
            )

            cursor.use {
                while (it.moveToNext()) {
                    result.add(readVodStream(it, categoryId))
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return result
    }

    // Overwrites every editable column of the playlist with the given id and leaves created_at
    // alone. Returns the number of updated rows.
    fun updatePlaylist(playlist: Playlist): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_NAME, playlist.name)
            put(COLUMN_URL, playlist.url)
            put(COLUMN_USERNAME, playlist.username)
            put(COLUMN_PASSWORD, playlist.password)
            put(COLUMN_TYPE, playlist.type.name)
            put(COLUMN_STATUS, playlist.status.name)
            put(COLUMN_IS_DEFAULT, if (playlist.isDefault) 1 else 0)
            put(COLUMN_LAST_SYNC, playlist.lastSyncTime)
        }

        return db.update(
            TABLE_PLAYLISTS,
            values,
            "$COLUMN_ID = ?",
            arrayOf(playlist.id.toString())
        )
    }

    // Returns the newest categories JSON for the user and type, or null when none is stored.
    fun getCategoriesJson(username: String, type: String): String? {
        val db = readableDatabase
        val cursor = db.query(
            TABLE_CATEGORIES,
            arrayOf(COLUMN_JSON_DATA),
            "$COLUMN_TYPE = ? AND $COLUMN_USERNAME = ?",
            arrayOf(type, username),
            null,
            null,
            "$COLUMN_LAST_UPDATED DESC",
            "1"
        )

        cursor.use {
            return if (it.moveToFirst()) {
                it.getString(it.getColumnIndexOrThrow(COLUMN_JSON_DATA))
            } else null
        }
    }

    /**
     * Update episode overview and still path in series_episode_items table
     */
    fun updateEpisodeDetails(username: String, episodeId: String, overview: String?, stillPath: String?) {
        val db = writableDatabase
        
        try {
            val values = ContentValues().apply {
                if (overview != null) put("overview", overview) else putNull("overview")
                if (stillPath != null) put("still_path", stillPath) 
                put("last_updated", System.currentTimeMillis())
            }
            
            db.update("series_episode_items", values, "username = ? AND episode_id = ?", arrayOf(username, episodeId))
        } catch (e: Exception) {
        }
    }

    // Set once the VOD genre backfill has run (or was found unnecessary).
    private val genreBackfillDone = AtomicBoolean()

    // Every trailing slash is removed, so "a//" becomes "a" and normalizing twice changes nothing.
    private fun normalizePath(path: String): String =
        path.trim().trimEnd('/')

    // Used by both onCreate and the version 13 upgrade. The UNIQUE(username, series_id,
    // episode_id) constraint is what makes INSERT OR REPLACE in replaceSeriesEpisodes overwrite an
    // episode instead of adding a duplicate.
    private fun createSeriesEpisodeTable(db: SQLiteDatabase) {
        SchemaStatements.executeAll(db,
            """
            CREATE TABLE IF NOT EXISTS series_episode_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                $USERNAME_COLUMN TEXT NOT NULL,
                $SERIES_ID_COLUMN TEXT NOT NULL,
                episode_id TEXT NOT NULL,
                season_number INTEGER NOT NULL,
                episode_number INTEGER NOT NULL,
                episode_code TEXT,
                title TEXT,
                $CONTAINER_EXTENSION TEXT,
                duration TEXT,
                duration_secs INTEGER,
                release_date TEXT,
                still_path TEXT,
                cover_big TEXT,
                $RATING TEXT,
                plot TEXT,
                overview TEXT,
                tmdb_id TEXT,
                $ADDED_COLUMN TEXT,
                custom_sid TEXT,
                direct_source TEXT,
                last_updated INTEGER NOT NULL,
                content_hash TEXT,
                UNIQUE($USERNAME_COLUMN, $SERIES_ID_COLUMN, episode_id)
            )
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS idx_series_episode_username ON series_episode_items ($USERNAME_COLUMN)",
            "CREATE INDEX IF NOT EXISTS idx_series_episode_series ON series_episode_items ($SERIES_ID_COLUMN)",
            "CREATE INDEX IF NOT EXISTS idx_series_episode_season ON series_episode_items (season_number)"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_episode_user_series ON series_episode_items ($USERNAME_COLUMN, $SERIES_ID_COLUMN)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_episode_user_season ON series_episode_items ($USERNAME_COLUMN, $SERIES_ID_COLUMN, season_number)")
    }

    // Case-insensitive identity of a login: user " Bob " with server "Srv/" becomes bob|srv.
    // syncPanelAuths uses it to match saved rows that have no portal id.
    private fun cacheKey(username: String, serverUrl: String): String =
        "${username.trim().lowercase()}|${normalizePath(serverUrl).lowercase()}"

    // Turns a stored JSON-text column into display text. A JSON string yields its trimmed content,
    // an array yields its first entry when that entry is a string, and blank input gives null.
    // Anything else falls back to the raw text with surrounding quotes trimmed, so the number 2020
    // comes back as "2020" and an array of numbers as the whole array text. A stored empty JSON
    // string comes back as an empty string, not null.
    private fun extractStringValue(value: String?): String? {
        val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val json = JsonParser.parseString(text)
            val candidate = when {
                json.isJsonArray -> json.asJsonArray.firstOrNull()
                json.isJsonPrimitive -> json
                else -> null
            }
            val primitive = candidate?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
            if (primitive != null && primitive.isString) {
                primitive.asString?.trim()?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        } ?: text.trim('"')
    }

    // Fills in missing VOD genres from the JSON lists kept in saved_content, at most once per
    // helper instance. The atomic flag is checked both before and inside the lock, so concurrent
    // callers wait and then return at once. The flag is set in finally, so a failure is not
    // retried until a new helper is built. getVodPage calls this first because its category filter
    // matches on genre.
    private fun backfillVodGenres() {
        if (genreBackfillDone.get()) return
        synchronized(genreBackfillDone) {
            if (genreBackfillDone.get()) return
            try {
                val db = this.writableDatabase
                // When no row lacks a genre, the whole scan is skipped.
                val needsBackfill = DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM $VOD_ITEMS_TABLE WHERE $GENRE IS NULL OR $GENRE = ''",
                    null
                ) > 0

                if (!needsBackfill) {
                    genreBackfillDone.set(true)
                    return
                }

                // Reads every stored VOD list of every user from saved_content. Each list is
                // matched to vod_items rows with the same username by stream id.
                val accountCursor = db.query(
                    "saved_content",
                    arrayOf(USERNAME, JSON_DATA),
                    "$TYPE_COLUMN = ?",
                    arrayOf("vod"),
                    null,
                    null,
                    null
                )

                try {
                    val type = object : VodStreamListTypeToken() {}.type

                    while (accountCursor.moveToNext()) {
                        val panelUser = accountCursor.getString(accountCursor.getColumnIndexOrThrow(USERNAME)) ?: continue
                        val json = accountCursor.getString(accountCursor.getColumnIndexOrThrow(JSON_DATA)) ?: continue
                        val vodList: List<VodStream>? = try {
                            LIST_GSON.fromJson(json, type)
                        } catch (e: Exception) {
                            e.message
                            null
                        }
                        if (vodList.isNullOrEmpty()) continue

                        vodList.forEach { stream ->
                            val genreElement = stream.genreElement
                            // The genre is written in the same JSON text form the bulk writers
                            // use. A plain string is trimmed and wrapped, so Drama is stored with
                            // quotes, and a blank string is ignored.
                            val genreString = genreElement?.let { jsonToString(it) } ?: stream.genre?.let {
                                val trimmed = it.trim()
                                if (trimmed.isEmpty()) null else JsonPrimitive(trimmed).toString()
                            }
                            if (!genreString.isNullOrEmpty()) {
                                // The genre condition in the WHERE clause leaves rows that already
                                // have a genre untouched.
                                val whereClause =
                                    "$USERNAME_COLUMN = ? AND $STREAM_ID_COLUMN = ? AND ($GENRE IS NULL OR $GENRE = '')"
                                val whereArgs = arrayOf(panelUser, stream.streamId.toString())
                                val values = ContentValues().apply {
                                    put(GENRE, genreString)
                                }
                                try {
                                    db.update(VOD_ITEMS_TABLE, values, whereClause, whereArgs)
                                } catch (e: Exception) {
                                    stream.streamId
                                    e.message
                                }
                            }
                        }
                    }
                } finally {
                    accountCursor.close()
                }
            } catch (e: Exception) {
                // The failure message is built but not reported.
                "Erro ao preencher gêneros de VOD: ${e.message}"
            } finally {
                genreBackfillDone.set(true)
            }
        }
    }

    // Returns the ids of stored categories whose lower-cased name contains any lower-cased
    // keyword, so the keyword kid selects a category named Kids Movies. Its second argument is
    // passed to getCategoriesJson as the category type; getVodPage passes "vod". Missing or
    // malformed JSON yields an empty list.
    private fun filterCategoryIds(
        username: String,
        serverUrl: String,
        keywords: List<String>
    ): List<String> {
        if (keywords.isEmpty()) return emptyList()
        val json = getCategoriesJson(username, serverUrl) ?: return emptyList()
        return try {
            val categories = LIST_GSON.fromJson<List<Category>>(
                json,
                object : TypeToken<List<Category>>() {}.type
            ).orEmpty()
            // Both sides are lowercased with the default locale, so the comparison ignores case by
            // the device's language rules.
            val normalizedKeywords = keywords.map { it.lowercase(Locale.getDefault()) }
            categories.mapNotNull { category ->
                val name = category.categoryName.lowercase(Locale.getDefault())
                if (normalizedKeywords.any { keyword -> name.contains(keyword) }) {
                    category.categoryId
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            e.message
            emptyList()
        }
    }

    // Pads to at least two digits: season 1 episode 5 gives S01E05, and episode 123 gives S01E123.
    // Locale.US keeps the digits ASCII whatever the device locale is.
    private fun formatEpisodeCode(seasonNumber: Int, episodeNumber: Int): String =
        String.format(Locale.US, "S%02dE%02d", seasonNumber, episodeNumber)

    // Reads one login by id. Unlike getSavedAuths, it turns NULL status and exp_date into "active"
    // and "N/A".
    private fun findSavedAuth(authId: Long): SavedAuth? {
        val db = this.readableDatabase
        val cursor = db.query(
            "saved_auths",
            null,
            "$ID_KEY = ?",
            arrayOf(authId.toString()),
            null,
            null,
            null
        )
        return cursor.use {
            if (it.moveToFirst()) {
                SavedAuth(
                    id = it.getLong(it.getColumnIndexOrThrow(ID_KEY)),
                    username = it.getString(it.getColumnIndexOrThrow("username")),
                    password = it.getString(it.getColumnIndexOrThrow("password")),
                    serverUrl = it.getString(it.getColumnIndexOrThrow("server_url")),
                    message = it.getString(it.getColumnIndexOrThrow("message")) ?: "",
                    status = it.getString(it.getColumnIndexOrThrow("status")) ?: "active",
                    expDate = it.getString(it.getColumnIndexOrThrow("exp_date")) ?: "N/A",
                    isLastSelected = it.getInt(it.getColumnIndexOrThrow("is_last_selected")) == 1,
                    createdAt = it.getLong(it.getColumnIndexOrThrow("created_at")),
                    portalId = it.getString(it.getColumnIndexOrThrow("portal_id"))
                )
            } else {
                null
            }
        }
    }

    // Serializes the element as JSON text, so string values keep their quotes: the string abc is
    // stored with quotes and the number 12 stays 12. parseElement reverses this when rows are read
    // back.
    private fun jsonToString(element: JsonElement?): String? {
        return element?.toString()
    }

    /**
     * Null, empty or whitespace-only input gives null. If JsonParser.parseString throws for any reason, the trimmed
     * text is kept as JsonPrimitive(text), so a value it rejects still comes back and the row read does not
     * fail.
     */
    private fun parseElement(value: String?): JsonElement? {
        val text = value?.trim() ?: return null
        if (text.isEmpty()) {
            return null
        }

        return try {
            // Quoted text parses back to a string primitive and bare digits to a number, so a
            // stored 12 returns as a number element.
            JsonParser.parseString(text)
        } catch (e: Exception) {
            JsonPrimitive(text)
        }
    }

    // Wraps the text as a string primitive without parsing it, so "12" stays a string rather than
    // becoming a number.
    private fun wrapString(value: String?): JsonElement? {
        return value?.let { body -> JsonPrimitive(body) }
    }

    /**
     * Preference order is the serialized categoryIdsElement, then a non-empty categoryIds list
     * through jsonSerializer.toJson, then "[]". The result is never null, and an empty list is stored
     * as "[]".
     */
    private fun serializeCategoryIds(category: LiveStream): String {
        return jsonToString(category.categoryIdsElement)
            ?: category.categoryIds
                ?.takeIf { it.isNotEmpty() }
                ?.let { jsonSerializer.toJson(it) }
            ?: "[]"
    }

    // portal_id has no UNIQUE constraint, so when several rows share it, the first row SQLite
    // returns is used.
    private fun findAuthByPortalId(portalId: String): SavedAuth? {
        val db = readableDatabase
        db.query(
            "saved_auths",
            null,
            "portal_id = ?",
            arrayOf(portalId),
            null,
            null,
            null
        ).use {
            return if (it.moveToFirst()) {
                SavedAuth(
                    id = it.getLong(it.getColumnIndexOrThrow("id")),
                    username = it.getString(it.getColumnIndexOrThrow("username")),
                    password = it.getString(it.getColumnIndexOrThrow("password")),
                    serverUrl = it.getString(it.getColumnIndexOrThrow("server_url")),
                    message = it.getString(it.getColumnIndexOrThrow("message")) ?: "",
                    status = it.getString(it.getColumnIndexOrThrow("status")) ?: "active",
                    expDate = it.getString(it.getColumnIndexOrThrow("exp_date")) ?: "N/A",
                    isLastSelected = it.getInt(it.getColumnIndexOrThrow("is_last_selected")) == 1,
                    createdAt = it.getLong(it.getColumnIndexOrThrow(COLUMN_CREATED_AT)),
                    portalId = it.getString(it.getColumnIndexOrThrow("portal_id"))
                )
            } else null
        }
    }

    // Normalizes the server value again, so callers may pass it with trailing slashes. The match
    // is exact and case-sensitive, unlike cacheKey.
    private fun findAuthByUsernameAndServer(username: String, serverUrl: String): SavedAuth? {
        val db = readableDatabase
        val normalizedUrl = normalizePath(serverUrl)

        db.query(
            "saved_auths",
            null,
            "username = ? AND server_url = ?",
            arrayOf(username, normalizedUrl),
            null,
            null,
            null
        ).use {
            return if (it.moveToFirst()) {
                val message = it.getString(it.getColumnIndexOrThrow("message")) ?: ""
                val status = it.getString(it.getColumnIndexOrThrow("status")) ?: ""
                val expDate = it.getString(it.getColumnIndexOrThrow("exp_date")) ?: ""
                SavedAuth(
                    id = it.getLong(it.getColumnIndexOrThrow("id")),
                    username = it.getString(it.getColumnIndexOrThrow("username")),
                    password = it.getString(it.getColumnIndexOrThrow("password")),
                    serverUrl = it.getString(it.getColumnIndexOrThrow("server_url")),
                    message = message,
                    status = status,
                    expDate = expDate,
                    isLastSelected = it.getInt(it.getColumnIndexOrThrow("is_last_selected")) == 1,
                    createdAt = it.getLong(it.getColumnIndexOrThrow(COLUMN_CREATED_AT)),
                    portalId = it.getString(it.getColumnIndexOrThrow("portal_id"))
                )
            } else null
        }
    }

    // Every column goes through parseElement, including integer columns such as channel_num and
    // tv_archive, which the cursor returns as text. channel_num fills num, and last_updated is not
    // read.
    private fun readLiveStream(cursor: Cursor): LiveStream {
        return LiveStream(
            num = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("channel_num"))),
            name = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("name"))),
            streamType = parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STREAM_TYPE))),
            streamId = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("stream_id"))),
            streamIcon = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("stream_icon"))),
            epgChannelId = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("epg_channel_id"))),
            added = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("added"))),
            customSid = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("custom_sid"))),
            tvArchive = parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TV_ARCHIVE))),
            directSource = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("direct_source"))),
            tvArchiveDuration = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("tv_archive_duration"))),
            categoryId = parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY_ID))),
            categoryIdsElement = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("category_ids_json"))),
            thumbnail = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail")))
        )
    }

    private fun categoryWhereClause(categoryId: String): Pair<String, Array<String>> {
        // The quotes around the id make LIKE match only a whole quoted entry. For id 12 the
        // pattern is %"12"%, which matches a stored list holding "12" but not one holding "123".
        // An unquoted 12 is matched with the brackets read as commas: [5,12] becomes ,5,12, and
        // holds ,12,.
        val likePattern = "%\"$categoryId\"%"
        // The three arguments bind in clause order: the bare id for category_id, then the quoted
        // LIKE pattern, then the comma pattern. The SQL can accept rows that merely contain the
        // quoted id somewhere in the text. That is why countSeriesInCategory and
        // getSeriesStreamsByCategory recheck each row with matchesCategory.
        return Pair(
            "$COLUMN_CATEGORY_ID = ? OR category_ids_json LIKE ? OR REPLACE(REPLACE(category_ids_json, '[', ','), ']', ',') LIKE ?",
            arrayOf(categoryId, likePattern, "%,$categoryId,%")
        )
    }

    private fun readVodStream(cursor: Cursor, fallbackCategoryId: String?): VodStream {
        // A category from the caller wins over the stored one, and either is wrapped as a string
        // primitive by wrapString, not parsed.
        val resolvedCategoryId = fallbackCategoryId
            ?: cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY_ID))
        val streamId = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("stream_id")))
        val num = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("num")))
        val name = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("name")))
        val year = parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_YEAR)))
        val streamType = parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STREAM_TYPE)))
        val iconUrl = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("stream_icon")))
        val rating = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("rating")))
        val rating5Based = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("rating_5based")))
        val added = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("added")))
        val genre = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("genre")))
        val containerExtension = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("container_extension")))
        val customSid = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("custom_sid")))
        val directSource = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("direct_source")))
        val categoryId = wrapString(resolvedCategoryId)
        // The name is passed both as name and as title
        return VodStream(
            num, name, name, year, streamType, streamId, iconUrl, rating, rating5Based, added,
            null, null, null, genre, null, null, null, categoryId, null,
            containerExtension, customSid, directSource,
            isFavorite = false
        )
    }

    private fun readSeriesStream(cursor: Cursor, fallbackCategoryId: String?): SeriesStream {
        // A fallback category is wrapped as a string. Without one, the stored category_id is
        // parsed as JSON, so a stored 7 comes back as a number element.
        val resolvedCategoryId = wrapString(fallbackCategoryId)
            ?: parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CATEGORY_ID)))
        return SeriesStream(
            num = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("num"))),
            seriesId = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("series_id"))),
            name = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("name"))),
            title = parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE))),
            year = parseElement(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_YEAR))),
            streamType = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("stream_type"))),
            cover = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("cover"))),
            plot = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("plot"))),
            cast = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("cast"))),
            director = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("director"))),
            genre = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("genre"))),
            releaseDate = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("release_date"))),
            releaseDateAlt = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("release_date_alt"))),
            lastModified = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("last_modified"))),
            rating = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("rating"))),
            rating5Based = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("rating_5based"))),
            backdropPath = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("backdrop_path_json"))),
            youtubeTrailer = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("youtube_trailer"))),
            episodeRunTime = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("episode_run_time"))),
            categoryId = resolvedCategoryId,
            categoryIds = parseElement(cursor.getString(cursor.getColumnIndexOrThrow("category_ids_json")))
        )
    }

    // Builds an episode from plain columns, not JSON. A series_id that is not a number becomes 0.
    // A blank episode_code is rebuilt from the season and episode numbers, and a NULL title falls
    // back to that code. durationSecs keeps NULL apart from 0, tmdb_id text becomes a Long or
    // null, and a NULL last_updated reads as 0, which replaceSeriesEpisodes turns into the current
    // time when the episode is written again.
    private fun readSeriesEpisode(cursor: Cursor): SeriesEpisode {
        val seriesId = cursor.getString(cursor.getColumnIndexOrThrow("series_id")).toLongOrNull() ?: 0L
        val seasonNumber = cursor.getInt(cursor.getColumnIndexOrThrow("season_number"))
        val episodeNumber = cursor.getInt(cursor.getColumnIndexOrThrow("episode_number"))
        val episodeCode = cursor.getString(cursor.getColumnIndexOrThrow("episode_code"))
            ?.takeIf { it.isNotBlank() }
            ?: formatEpisodeCode(seasonNumber, episodeNumber)
        val durationColumnIdx = cursor.getColumnIndexOrThrow("duration_secs")
        return SeriesEpisode(
            id = cursor.getString(cursor.getColumnIndexOrThrow("episode_id")),
            seriesId = seriesId,
            seasonNumber = seasonNumber,
            episodeNumber = episodeNumber,
            episodeCode = episodeCode,
            title = cursor.getString(cursor.getColumnIndexOrThrow("title")) ?: episodeCode,
            containerExtension = cursor.getString(cursor.getColumnIndexOrThrow("container_extension")),
            duration = cursor.getString(cursor.getColumnIndexOrThrow("duration")),
            durationSecs = if (cursor.isNull(durationColumnIdx)) null else cursor.getInt(durationColumnIdx),
            releaseDate = cursor.getString(cursor.getColumnIndexOrThrow("release_date")),
            stillPath = cursor.getString(cursor.getColumnIndexOrThrow("still_path")),
            coverBig = cursor.getString(cursor.getColumnIndexOrThrow("cover_big")),
            rating = cursor.getString(cursor.getColumnIndexOrThrow("rating")),
            plot = cursor.getString(cursor.getColumnIndexOrThrow("plot")),
            overview = cursor.getString(cursor.getColumnIndexOrThrow("overview")),
            tmdbId = cursor.getString(cursor.getColumnIndexOrThrow("tmdb_id"))?.toLongOrNull(),
            added = cursor.getString(cursor.getColumnIndexOrThrow("added")),
            customSid = cursor.getString(cursor.getColumnIndexOrThrow("custom_sid")),
            directSource = cursor.getString(cursor.getColumnIndexOrThrow("direct_source")),
            lastUpdated = cursor.getColumnIndexOrThrow(COLUMN_LAST_UPDATED2).let { idx ->
                if (cursor.isNull(idx)) 0L else cursor.getLong(idx)
            }
        )
    }

    // Queries that count and page VOD and series items, read saved-account and saved-category flags,
    // and fetch VOD playback progress.

    fun countVodItems(username: String): Int {
        // Total VOD rows of the user; errors return 0.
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
        // Total series rows of the user; errors return 0.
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
        // Builds one page of mixed movies and series for a set of category ids or names, newest
        // first, and reports whether another page exists. Empty input, or a limit of 0 or less,
        // returns an empty page at once.
        if (categoryIds.isEmpty() || limit <= 0) {
            return KidsContentPage(emptyList(), hasMore = false)
        }

        // The VOD filter below matches category names against genre, so missing genres are filled
        // in first.
        backfillVodGenres()
        val trimmedIds = categoryIds.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        if (trimmedIds.isEmpty()) {
            return KidsContentPage(emptyList(), hasMore = false)
        }

        // Each trimmed entry is used two ways. Entries that parse as numbers give canonical ids,
        // so 007 becomes 7, and every entry is also a lower-cased name token. With input 7 and
        // Kids, the ids are [7] and the names are [7, kids].
        val numericIds = trimmedIds.mapNotNull { it.toLongOrNull() }.map { it.toString() }.distinct()
        val categoryNames = trimmedIds
            .map { it.lowercase(Locale.getDefault()) }
            .distinct()
        if (numericIds.isEmpty() && categoryNames.isEmpty()) {
            return KidsContentPage(emptyList(), hasMore = false)
        }

        // Names are also looked up among the stored VOD categories, and the ids of categories
        // whose names contain them join the numeric ids.
        val idsFromNames = if (categoryNames.isEmpty()) {
            emptyList()
        } else {
            filterCategoryIds(username, "vod", categoryNames)
        }
        // distinct stops an id found both ways from being bound twice.
        val effectiveNumericIds = if (idsFromNames.isEmpty()) {
            numericIds
        } else {
            (numericIds + idsFromNames).distinct()
        }

        if (isDebug) {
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

        // Movies match when their genre is LIKE any name or their category_id is among the ids;
        // series match on genre only. With names [kids] and ids [7], the movie scope ORs
        // LOWER(genre) LIKE ? with category_id IN (?), bound to %kids% and 7.
        val vodScope = buildFilterSqlFromTokens(categoryNames, effectiveNumericIds, listOf("genre"), "category_id")
        val seriesScope = buildFilterSqlFromTokens(categoryNames, emptyList(), listOf("genre"), "category_id")

        // One extra row is fetched to tell whether another page follows
        val queryLimit = limit + 1
        // A blank search leaves out both search clauses and their arguments.
        val rawSearch = search?.trim()?.lowercase(Locale.getDefault())?.takeIf { it.isNotEmpty() }
        val searchValue = rawSearch?.takeIf { it.isNotBlank() }
        // The search pattern is already lower-cased, and LOWER on the column makes the comparison
        // ignore case, both for movies and for the two series columns.
        val vodSearchClause = if (searchValue != null) "AND LOWER(name) LIKE ?" else ""
        val seriesSearchClause = if (searchValue != null) "AND (LOWER(name) LIKE ? OR LOWER(title) LIKE ?)" else ""

        // UNION ALL stacks both sources under common column names. Sorting by last_updated and
        // then rowid, both descending, puts the newest write first. Rows from one bulk session
        // share last_updated, so among them the later insert comes first.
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

        // Arguments must follow placeholder order: username, the movie scope, the movie search
        // pattern, username again, the series scope, the two series search patterns, then LIMIT
        // and OFFSET.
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
        // LIMIT and OFFSET are bound as text because rawQuery takes only strings, and SQLite
        // converts integer-looking text. Asking for limit + 1 rows means a page of 20 requests 21,
        // and a 21st row shows that more exist.
        args += queryLimit.toString()
        args += offset.toString()

        return try {
            val items = mutableListOf<KidsContentItem>()
            readableDatabase.rawQuery(sql, args.toTypedArray()).use { cursor ->
                while (cursor.moveToNext()) {
                    val typeText = cursor.getString(cursor.getColumnIndexOrThrow("content_type"))
                    val type = if (typeText == "vod") KidsContentType.MOVIE else KidsContentType.SERIES
                    // Ids that are not numbers become 0. Text fields go through
                    // extractStringValue, so stored JSON strings lose their quotes and a missing
                    // title becomes empty.
                    val id = cursor.getString(cursor.getColumnIndexOrThrow("item_id"))?.toLongOrNull() ?: 0L
                    val title = extractStringValue(cursor.getString(cursor.getColumnIndexOrThrow("display_title"))) ?: ""
                    val normalizedPoster = extractStringValue(cursor.getString(cursor.getColumnIndexOrThrow("poster_url")))
                    val genre = extractStringValue(cursor.getString(cursor.getColumnIndexOrThrow("genre_text")))
                    val year = extractStringValue(cursor.getString(cursor.getColumnIndexOrThrow("year_text")))
                    val rating = extractStringValue(cursor.getString(cursor.getColumnIndexOrThrow("rating_text")))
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
            // The extra row only signals a next page and is removed before the page is returned.
            val hasMore = items.size > limit
            while (items.size > limit) {
                items.removeAt(items.lastIndex)
            }
            if (isDebug) {
                val returnedMovies = items.count { it.type == KidsContentType.MOVIE }
                items.size
            }
            KidsContentPage(items = items, hasMore = hasMore)
        } catch (e: Exception) {
            e.message
            // Any failure gives an empty page with hasMore false.
            KidsContentPage(emptyList(), hasMore = false)
        }
    }

    // ============================================================
    // VOD PROGRESS OPERATIONS
    // ============================================================

    fun getVodProgress(username: String, streamId: String): VodProgress? {
        // Reads the progress row by column position, which follows the projection order: 0 id, 1
        // position, 2 duration, 3 percentage, 4 last_watched, 5 completed. Returns null when no
        // row exists or on error.
        val db = readableDatabase
        return try {
            val cursor = db.query(
                VOD_PROGRESS_TABLE,
                arrayOf(COLUMN_ID, COLUMN_POSITION, "duration", "percentage", "last_watched", "completed"),
                "$COLUMN_USERNAME = ? AND $COLUMN_STREAM_ID = ?",
                arrayOf(username, streamId),
                null, null, null
            )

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
                    null
                }
            }
        } catch (e: Exception) {
            e.message
            null
        }
    }

    fun hasSavedAuths(): Boolean {
        // COUNT(*) always yields one row, so moveToFirst succeeds and the result is true once any
        // login exists.
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM saved_auths", null)
        cursor.use {
            it.moveToFirst()
            return it.getInt(0) > 0
        }
    }

    fun hasSavedPortals(): Boolean {
        // Same check on saved_portals.
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM saved_portals", null)
        cursor.use {
            it.moveToFirst()
            return it.getInt(0) > 0
        }
    }

    fun hasCategoryItems(username: String, type: String): Boolean {
        // True only when the user has a categories JSON row of this type and at least one item row
        // in the matching table. The saved_categories lookup uses type exactly as given, while the
        // table choice lowercases it, so "VOD" selects vod_items but only finds category rows
        // stored as "VOD". Unknown types give false.
        val db = readableDatabase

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

        val (tableName, userColumn) = when (type.lowercase()) {
            "live" -> "live_items" to "username"
            "vod" -> "vod_items" to "username"
            "series" -> "series_items" to "username"
            else -> return false
        }

        return try {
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


    // ── Saved Auths ────────────────────────────────────────────────────────────

    fun syncPanelAuths(panels: List<PanelService.PanelAuth>): SyncChangeCounts {
        // Mirrors a list of panel logins into saved_auths in one transaction and returns the
        // counts. Rows missing from the list are deleted and their cache invalidated, listed
        // logins are updated or inserted, and if no login is selected afterwards, the first listed
        // one is selected. An exception rolls everything back, but the counts gathered so far are
        // still returned.
        val db = writableDatabase
        var added = 0
        var updated = 0
        var deleted = 0
        db.beginTransaction()
        try {
            // Incoming server values lose trailing slashes and portal ids are trimmed, so the
            // comparisons below use the same forms as stored rows.
            val normalized = panels.map { panel ->
                panel.copy(
                    serverUrl = normalizePath(panel.serverUrl),
                    portalId = panel.portalId.trim()
                )
            }

            val incomingPortalIds = normalized
                .filter { it.portalId.isNotEmpty() }
                .associateBy { it.portalId }
            // groupBy rather than associateBy, since several panels can share one username and
            // server.
            val incomingByIdentity = normalized.groupBy { cacheKey(it.username, it.serverUrl) }

            // A saved row with a portal id is stale when no incoming panel has that id. A row
            // without one is stale when no incoming panel has the same case-insensitive username
            // and server. For example, a saved row with portal p2 is deleted when the list holds
            // only p1.
            val stalePanels = getSavedAuths().filter { saved ->
                val savedPortalId = saved.portalId?.trim().orEmpty()
                if (savedPortalId.isNotEmpty()) {
                    !incomingPortalIds.containsKey(savedPortalId)
                } else {
                    val fallbackKey = cacheKey(saved.username, saved.serverUrl)
                    incomingByIdentity[fallbackKey].isNullOrEmpty()
                }
            }

            stalePanels.forEach { stale ->
                val rowsDeleted = db.delete("saved_auths", "id = ?", arrayOf(stale.id.toString()))
                if (rowsDeleted > 0) {
                    deleted++
                    try {
                        // Each deleted login's cached data is invalidated by username and portal
                        // id; a null portal id is passed as empty text.
                        CacheManager.invalidate(
                            context,
                            stale.username,
                            stale.portalId ?: ""
                        )
                    } catch (e: Exception) {
                        // A failed cache cleanup does not stop the sync
                    }
                }
            }

            for (panel in normalized) {
                val existing = if (panel.portalId.isNotEmpty()) {
                    findAuthByPortalId(panel.portalId)
                } else {
                    findAuthByUsernameAndServer(panel.username, panel.serverUrl)
                }

                // A blank or N/A expiry from the panel never overwrites a stored date on update,
                // but a new row still stores it as given.
                val incomingExpiryRaw = panel.expDate
                val shouldUpdateExpiry = incomingExpiryRaw.isNullOrBlank().not() &&
                    incomingExpiryRaw.equals("N/A", ignoreCase = true).not()

                if (existing != null) {
                    val values = ContentValues().apply {
                        put("username", panel.username)
                        put("password", panel.password)
                        put("server_url", panel.serverUrl)
                        put("message", panel.message)
                        put("status", panel.status)
                        if (shouldUpdateExpiry) {
                            put("exp_date", panel.expDate)
                        }
                        if (panel.portalId.isNotEmpty()) {
                            put("portal_id", panel.portalId)
                        }
                    }
                    val rowsUpdated = db.update("saved_auths", values, "id = ?", arrayOf(existing.id.toString()))
                    // continue skips the insert below. When no existing row was found, or the
                    // update touched no row, the panel is inserted as a new, unselected login.
                    if (rowsUpdated > 0) {
                        updated++
                        continue
                    }
                }

                val values = ContentValues().apply {
                    put("username", panel.username)
                    put("password", panel.password)
                    put("server_url", panel.serverUrl)
                    if (panel.portalId.isNotEmpty()) {
                        put("portal_id", panel.portalId)
                    }
                    put("message", panel.message)
                    put("status", panel.status)
                    put("exp_date", panel.expDate)
                    put("is_last_selected", 0)
                    put("created_at", System.currentTimeMillis())
                }
                val inserted = db.insert("saved_auths", null, values)
                if (inserted != -1L) {
                    added++
                }
            }

            // This read runs on the same thread inside the open transaction, so it sees the rows
            // just written.
            val lastSelected = getLastSelectedAuth()
            if (lastSelected == null && normalized.isNotEmpty()) {
                val firstSynced = normalized.first()
                val selectValues = ContentValues().apply {
                    put("is_last_selected", 1)
                }
                // The first panel is marked by portal id when it has one, otherwise by username
                // and server value.
                if (firstSynced.portalId.isNotEmpty()) {
                    db.update(
                        "saved_auths",
                        selectValues,
                        "portal_id = ?",
                        arrayOf(firstSynced.portalId)
                    )
                } else {
                    db.update(
                        "saved_auths",
                        selectValues,
                        "username = ? AND server_url = ?",
                        arrayOf(firstSynced.username, firstSynced.serverUrl)
                    )
                }
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // The transaction is rolled back; the counts gathered so far are still returned
        } finally {
            db.endTransaction()
        }
        return SyncChangeCounts(added, updated, deleted)
    }

    fun getSeriesPage(username: String, limit: Int, offset: Int): List<SeriesStream> {
        // Pages all series of the user, newest last_modified first; limit and offset work as in
        // getSeriesStreamsByCategory.
        val db = readableDatabase
        val list = mutableListOf<SeriesStream>()
        try {
            db.query(
                "series_items",
                null,
                "username = ?",
                arrayOf(username),
                null,
                null,
                "CAST(REPLACE(last_modified, '\"', '') AS INTEGER) DESC, num ASC, series_id ASC",
                "$offset,$limit"
            ).use { c ->
                while (c.moveToNext()) list.add(readSeriesStream(c, null))
            }
        } catch (e: Exception) {
            // Returns the rows read before the failure
        }
        return list
    }

    // ── Update Saved Auth ──────────────────────────────────────────────────────

    fun updateAuth(
        id: Long, username: String, password: String, serverUrl: String,
        message: String, status: String, expDate: String, portalId: String?
    ): Boolean {
        // Overwrites the editable columns of one login and reports whether a row was updated. A
        // null portalId leaves the stored portal id as it is, and this method never touches the
        // selection flag or created_at.
        val db = writableDatabase
        val normalizedUrl = normalizePath(serverUrl)
        val values = ContentValues().apply {
            put("username", username)
            put("password", password)
            put("server_url", normalizedUrl)
            put("message", message)
            put("status", status)
            put("exp_date", expDate)
            if (portalId != null) put("portal_id", portalId)
        }
        return db.update("saved_auths", values, "id = ?", arrayOf(id.toString())) > 0
    }


    // Replaces the per-category item counts of a user and content type
    fun saveCategoryCounts(
        username: String,
        type: String,
        counts: Map<String, Int>,
        categoryIds: Collection<String>
    ) {
        // With nothing to delete and nothing to write, the method returns before opening a
        // transaction.
        if (counts.isEmpty() && categoryIds.isEmpty()) return

        val db = writableDatabase
        val timestamp = System.currentTimeMillis()
        db.beginTransaction()
        try {
            // All listed categories are deleted first, so a category absent from counts loses its
            // old count instead of keeping it. With categoryIds 1, 2, 3 and counts {1:10, 2:0},
            // category 3 is removed and 1 and 2 are rewritten. A counted id missing from
            // categoryIds still replaces its row through UNIQUE(username, type, category_id).
            if (categoryIds.isNotEmpty()) {
                val placeholders = categoryIds.joinToString(",") { "?" }
                val deleteArgs = ArrayList<String>().apply {
                    add(username)
                    add(type)
                    addAll(categoryIds)
                }.toTypedArray()
                db.delete(
                    "category_counts",
                    "username = ? AND type = ? AND category_id IN ($placeholders)",
                    deleteArgs
                )
            }
            for ((categoryId, count) in counts) {
                val values = ContentValues().apply {
                    put("username", username)
                    put("type", type)
                    put("category_id", categoryId)
                    put("item_count", count)
                    put("last_updated", timestamp)
                }
                db.insertWithOnConflict(
                    "category_counts",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.message
            return
        } finally {
            db.endTransaction()
        }
    }

    // Enables write-ahead logging
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // onConfigure runs on every connection open, before onCreate or onUpgrade. Write-ahead
        // logging lets readers keep working while a bulk session's write transaction is open.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Builds the full current schema for a new file, so onUpgrade never runs for it. A schema
        // change has to be made both here and as a new step in onUpgrade, or new and upgraded
        // installs will differ.
        db.execSQL(
            """
            CREATE TABLE saved_auths (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                password TEXT NOT NULL,
                server_url TEXT NOT NULL,
                message TEXT,
                status TEXT,
                exp_date TEXT,
                is_last_selected INTEGER DEFAULT 0,
                created_at INTEGER NOT NULL,
                portal_id TEXT
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE saved_categories (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                type TEXT NOT NULL,
                json_data TEXT NOT NULL,
                last_updated INTEGER NOT NULL
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE category_counts (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                type TEXT NOT NULL,
                category_id TEXT NOT NULL,
                item_count INTEGER NOT NULL,
                last_updated INTEGER NOT NULL,
                UNIQUE(username, type, category_id)
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE saved_content (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                type TEXT NOT NULL,
                category_id TEXT NOT NULL,
                json_data TEXT NOT NULL,
                last_updated INTEGER NOT NULL,
                item_count INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )

        SchemaStatements.executeAll(
            db,
            "CREATE TABLE saved_portals (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    panel_id TEXT NOT NULL UNIQUE,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)",
            "CREATE TABLE saved_playlists (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    username TEXT,\n    password TEXT,\n    type TEXT NOT NULL DEFAULT 'M3U',\n    status TEXT NOT NULL DEFAULT 'ACTIVE',\n    is_selected INTEGER DEFAULT 0,\n    created_at INTEGER NOT NULL,\n    last_sync INTEGER DEFAULT 0\n)",
            "CREATE TABLE vod_progress (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    position INTEGER NOT NULL DEFAULT 0,\n    duration INTEGER NOT NULL DEFAULT 0,\n    percentage REAL NOT NULL DEFAULT 0.0,\n    last_watched INTEGER NOT NULL,\n    completed INTEGER DEFAULT 0,\n    UNIQUE(username, stream_id)\n)",
            "CREATE TABLE user_favorites (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    content_type TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    added_at INTEGER NOT NULL,\n    content_name TEXT,\n    content_icon TEXT,\n    UNIQUE(username, content_type, stream_id)\n)"
        )

        db.execSQL(
            """
            CREATE TABLE vod_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                stream_id TEXT NOT NULL,
                num INTEGER,
                name TEXT,
                year TEXT,
                category_id TEXT,
                stream_type TEXT,
                stream_icon TEXT,
                rating TEXT,
                rating_5based TEXT,
                genre TEXT,
                added TEXT,
                container_extension TEXT,
                custom_sid TEXT,
                direct_source TEXT,
                last_updated INTEGER,
                UNIQUE(username, stream_id)
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE series_items (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                username TEXT NOT NULL,
                series_id TEXT NOT NULL,
                name TEXT,
                title TEXT,
                year TEXT,
                category_id TEXT,
                category_ids_json TEXT,
                stream_type TEXT,
                cover TEXT,
                plot TEXT,
                cast TEXT,
                director TEXT,
                genre TEXT,
                release_date TEXT,
                release_date_alt TEXT,
                last_modified TEXT,
                rating TEXT,
                rating_5based TEXT,
                youtube_trailer TEXT,
                episode_run_time TEXT,
                backdrop_path_json TEXT,
                num INTEGER DEFAULT 0,
                last_updated INTEGER,
                content_hash TEXT,
                UNIQUE(username, series_id)
            )
            """.trimIndent()
        )

        createSeriesEpisodeTable(db)

        SchemaStatements.executeAll(
            db,
            "CREATE TABLE live_items (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    name TEXT NOT NULL,\n    stream_type TEXT,\n    stream_icon TEXT,\n    epg_channel_id TEXT,\n    added TEXT,\n    custom_sid TEXT,\n    tv_archive INTEGER DEFAULT 0,\n    direct_source TEXT,\n    tv_archive_duration INTEGER DEFAULT 0,\n    category_id TEXT,\n    category_ids_json TEXT,\n    thumbnail TEXT,\n    channel_num INTEGER DEFAULT 0,\n    last_updated INTEGER NOT NULL,\n    UNIQUE(username, stream_id)\n)",
            "CREATE TABLE live_item_categories (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    category_id TEXT NOT NULL,\n    UNIQUE(username, stream_id, category_id)\n)",
            "CREATE INDEX IF NOT EXISTS idx_auth_last_selected ON saved_auths (is_last_selected)",
            "CREATE INDEX IF NOT EXISTS idx_auth_created_at ON saved_auths (created_at)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_categories_username ON saved_categories (username)",
            "CREATE INDEX IF NOT EXISTS idx_categories_type ON saved_categories (type)",
            "CREATE INDEX IF NOT EXISTS idx_categories_user_type ON saved_categories (username, type)",
            "CREATE INDEX IF NOT EXISTS idx_category_counts_user_type ON category_counts (username, type)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_category_counts_category ON category_counts (category_id)",
            "CREATE INDEX IF NOT EXISTS idx_content_username ON saved_content (username)",
            "CREATE INDEX IF NOT EXISTS idx_content_category ON saved_content (category_id)",
            "CREATE INDEX IF NOT EXISTS idx_content_user_category ON saved_content (username, category_id)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_portals_panel_id ON saved_portals (panel_id)",
            "CREATE INDEX IF NOT EXISTS idx_favorites_username ON user_favorites (username)",
            "CREATE INDEX IF NOT EXISTS idx_favorites_content_type ON user_favorites (content_type)",
            "CREATE INDEX IF NOT EXISTS idx_favorites_user_type ON user_favorites (username, content_type)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_vod_items_username ON vod_items (username)",
            "CREATE INDEX IF NOT EXISTS idx_vod_items_category ON vod_items (category_id)",
            "CREATE INDEX IF NOT EXISTS idx_vod_items_stream_id ON vod_items (stream_id)",
            "CREATE INDEX IF NOT EXISTS idx_vod_items_name ON vod_items (name)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_vod_items_user_category ON vod_items (username, category_id)",
            "CREATE INDEX IF NOT EXISTS idx_vod_items_user_stream ON vod_items (username, stream_id)",
            "CREATE INDEX IF NOT EXISTS idx_vod_items_genre ON vod_items (genre)",
            "CREATE INDEX IF NOT EXISTS idx_series_items_username ON series_items (username)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_series_items_category ON series_items (category_id)",
            "CREATE INDEX IF NOT EXISTS idx_series_items_series_id ON series_items (series_id)",
            "CREATE INDEX IF NOT EXISTS idx_series_items_name ON series_items (title)",
            "CREATE INDEX IF NOT EXISTS idx_series_items_user_category ON series_items (username, category_id)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_series_items_user_series ON series_items (username, series_id)",
            "CREATE INDEX IF NOT EXISTS idx_series_items_genre ON series_items (genre)",
            "CREATE INDEX IF NOT EXISTS idx_live_items_username ON live_items (username)",
            "CREATE INDEX IF NOT EXISTS idx_live_items_stream_id ON live_items (stream_id)"
        )

        SchemaStatements.executeAll(
            db,
            "CREATE INDEX IF NOT EXISTS idx_live_items_name ON live_items (name)",
            "CREATE INDEX IF NOT EXISTS idx_live_item_categories_username ON live_item_categories (username)",
            "CREATE INDEX IF NOT EXISTS idx_live_item_categories_category ON live_item_categories (category_id)",
            "CREATE INDEX IF NOT EXISTS idx_live_item_categories_stream ON live_item_categories (stream_id)"
        )
    }


    fun getLastUpdated(username: String, type: String): Long {
        // Timestamp of the newest categories row for the user and type, or 0 when there is none.
        val db = readableDatabase
        val cursor = db.query(
            "saved_categories",
            arrayOf(COLUMN_LAST_UPDATED_ALT),
            "$COLUMN_TYPE = ? AND username = ?",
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
        // VOD rows for the given ids, newest added first. The result follows that ordering, not
        // the order of ids, and unknown ids are absent. Errors return the rows read so far.
        if (ids.isEmpty()) return emptyList()
        val db = readableDatabase
        val streams = mutableListOf<VodStream>()
        try {
            val placeholders = ids.joinToString(",") { "?" }
            val args = mutableListOf(username).apply { addAll(ids) }.toTypedArray()
            val query = """
                SELECT * FROM vod_items
                WHERE username = ? AND stream_id IN ($placeholders)
                ORDER BY CAST(REPLACE(added, '"', '') AS INTEGER) DESC, num ASC, stream_id ASC
            """.trimIndent()
            db.rawQuery(query, args).use { c ->
                while (c.moveToNext()) streams += readVodStream(c, null)
            }
        } catch (e: Exception) {
            e.message
        }
        return streams
    }

    fun getCategoryItemCount(username: String, type: String, categoryId: String): Int? {
        // null means either no stored count or a failed query, which is different from a stored 0.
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
        // Pages all VOD rows of the user, newest added first. A limit of 0 or less drops the LIMIT
        // clause and returns every row.
        val database = readableDatabase
        val streams = mutableListOf<VodStream>()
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
                    streams.add(readVodStream(c, null))
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return streams
    }

    // Called before close(): a transaction left open on this thread is rolled back first.
    fun closeConnections() {
        closeDatabase()
    }

    fun closeDatabase() {
        // Gets the writable connection and ends any transaction left open on this thread without
        // marking it successful, which rolls it back. It then closes the helper, and errors are
        // swallowed. The singleton slot still holds this helper, so a later readableDatabase or
        // writableDatabase call opens the file again.
        try {
            val database = writableDatabase
            if (database != null && database.inTransaction()) {
                database.endTransaction()
            }
            close()
        } catch (_: Exception) {
        }
    }

    fun deleteUserData(username: String) {
        // Removes the user's categories, counts, and VOD, series and live catalogs along with
        // their category links. The user's logins, progress, favorites, saved_content and series
        // episodes stay.
        val database = writableDatabase
        database.delete("saved_categories", "username = ?", arrayOf(username))
        database.delete("category_counts", "username = ?", arrayOf(username))
        database.delete("vod_items", "username = ?", arrayOf(username))
        database.delete("series_items", "username = ?", arrayOf(username))
        database.delete("live_items", "username = ?", arrayOf(username))
        database.delete("live_item_categories", "username = ?", arrayOf(username))
    }

    fun getCategoryCounts(username: String, type: String): Map<String, Int> {
        // Map of category id to stored count for the user and type. Rows with a NULL category id
        // are skipped, and errors return what was read.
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
        // Deletes every saved portal.
        writableDatabase.delete("saved_portals", null, null)
    }

    fun getLastUpdatedMax(username: String, type: String, categoryId: String?): Long {
        // Latest last_updated among the user's rows of one content type, optionally for one
        // category; a blank category or "*" means all categories. MAX over no rows is NULL, which
        // getLong reads as 0. Unknown types and errors also give 0.
        val db = readableDatabase
        val normalizedType = type.lowercase()
        val category = categoryId?.takeIf { !it.isBlank() && it != "*" }
        return try {
            when (normalizedType) {
                "vod" -> {
                    val where = StringBuilder("username = ?")
                    val args = mutableListOf(username)
                    // VOD rows match on their primary category only.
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
                    // Series rows use categoryWhereClause without the matchesCategory recheck, so
                    // the maximum can include a row whose text merely contains the quoted id.
                    if (category != null) {
                        // The same match as the series listings: category_id or an entry of the
                        // JSON array of category ids, quoted or not.
                        val clause = categoryWhereClause(category)
                        where.append(" AND (${clause.first})")
                        args += clause.second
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
                    // Live channels are matched through the category link table, so a channel in
                    // several categories is found under each.
                    if (category != null) {
                        where.append(" AND stream_id IN (SELECT stream_id FROM live_item_categories WHERE username = ? AND category_id = ?)")
                        args += username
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
        // Total live channels of the user; errors return 0.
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

    private val atomicFlag = AtomicBoolean(false)

    /**
     * Bulk write session for live streams. Owns one transaction from construction until [close];
     * [close] commits unless an insert failed, otherwise the transaction is rolled back.
     */
    inner class LiveBulkSession internal constructor(private val username: String) : AutoCloseable {
        // Every statement of the session goes through this one connection and the transaction
        // begun in init.
        private val db: SQLiteDatabase = writableDatabase
        private var failed = false
        private var closed = false
        private var insertedCount = 0
        private val lastUpdatedMs = System.currentTimeMillis()
        private val startMs = System.currentTimeMillis()

        // Starts the transaction and deletes all of the user's live channels and category links.
        // Closing without any insert therefore leaves the user with no live data, while a failed
        // insert rolls the deletes back too.
        init {
            db.beginTransaction()
            db.delete(TABLE_LIVE_ITEMS, "$COLUMN_USERNAME = ?", arrayOf(username))
            db.delete(TABLE_LIVE_ITEM_CATEGORIES, "$COLUMN_USERNAME = ?", arrayOf(username))
        }

        // Writes each chunk as two multi-row statements, first the channels and then their
        // category links; insertedCount grows by the chunk size only after both succeed.
        fun insertLiveStreams(items: List<LiveStream>) {
            if (items.isEmpty()) return
            try {
                // 62 rows per statement: 999 / 16 = 62, and 62 rows of 16 values bind 992
                // arguments, under SQLite's default cap of 999.
                items.chunked(maxOf(1, BATCH_LIMIT / 16)).forEach { chunk ->
                    var sql = "INSERT OR REPLACE INTO $TABLE_LIVE_ITEMS " +
                        "($COLUMN_USERNAME, $COLUMN_STREAM_ID, $COLUMN_CHANNEL_NUM, $COLUMN_NAME, " +
                        "$COLUMN_STREAM_TYPE, $COLUMN_STREAM_ICON, $COLUMN_EPG_CHANNEL_ID, " +
                        "$COLUMN_ADDED, $COLUMN_CUSTOM_SID, $COLUMN_TV_ARCHIVE, " +
                        "$COLUMN_DIRECT_SOURCE, $COLUMN_TV_ARCHIVE_DURATION, " +
                        "$COLUMN_CATEGORY_ID, $COLUMN_CATEGORY_IDS_JSON, " +
                        "$COLUMN_THUMBNAIL, $COLUMN_LAST_UPDATED) VALUES "
                    // One group of 16 placeholders per channel; the args list below adds exactly
                    // 16 values per channel, in the same column order.
                    sql += chunk.joinToString(", ") { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" }
                    val args = mutableListOf<Any?>()
                    val categoryJoinSql = mutableListOf<String>()
                    val categoryJoinArgs = mutableListOf<Any>()
                    val lastUpdated = lastUpdatedMs
                    chunk.forEach { item ->
                        val categoryIdsArrayJson = serializeCategoryIds(item)
                        args.add(username)
                        args.add(item.streamId.toString())
                        args.add(jsonToString(item.numElement))
                        args.add(jsonToString(item.nameElement))
                        args.add(jsonToString(item.streamTypeElement))
                        args.add(jsonToString(item.streamIconElement))
                        args.add(jsonToString(item.epgChannelIdElement))
                        args.add(jsonToString(item.addedElement))
                        args.add(jsonToString(item.customSidElement))
                        args.add(jsonToString(item.tvArchiveElement))
                        args.add(jsonToString(item.directSourceElement))
                        args.add(jsonToString(item.tvArchiveDurationElement))
                        // A blank primary category is stored as "0".
                        args.add(if (item.categoryId.isNullOrBlank()) "0" else item.categoryId)
                        args.add(categoryIdsArrayJson)
                        args.add(jsonToString(item.thumbnailElement))
                        args.add(lastUpdated)
                        // Build junction rows: all categories this stream belongs to
                        val allCatIds = mutableSetOf<String>()
                        if (!item.categoryId.isNullOrBlank()) allCatIds.add(item.categoryId)
                        // Every entry of categoryIds goes through toInt() and back to text, so the
                        // link table holds plain whole numbers as text. A channel with no category
                        // at all is linked to "0".
                        item.categoryIds?.forEach { allCatIds.add(it.toInt().toString()) }
                        if (allCatIds.isEmpty()) allCatIds.add("0")
                        allCatIds.forEach { catId ->
                            categoryJoinSql.add("(?, ?, ?)")
                            categoryJoinArgs.add(username)
                            categoryJoinArgs.add(item.streamId.toString())
                            categoryJoinArgs.add(catId)
                        }
                    }
                    // INSERT OR REPLACE on UNIQUE(username, stream_id) means a stream id repeated
                    // in the input keeps only its last row.
                    db.execSQL(sql, args.toTypedArray())
                    if (categoryJoinSql.isNotEmpty()) {
                        // Link rows for the whole chunk go in one statement, with three values per
                        // link.
                        val joinSql = "INSERT OR REPLACE INTO $TABLE_LIVE_ITEM_CATEGORIES " +
                            "($COLUMN_USERNAME, $COLUMN_STREAM_ID, $COLUMN_LIVE_CATEGORY_ID) VALUES " +
                            categoryJoinSql.joinToString(", ")
                        db.execSQL(joinSql, categoryJoinArgs.toTypedArray())
                    }
                    insertedCount += chunk.size
                }
            } catch (e: Exception) {
                // Marking the session failed makes close roll back everything, including the
                // deletes from init; the exception still reaches the caller.
                failed = true
                throw e
            }
        }

        fun getInsertedCount(): Int = insertedCount

        // Only the first call ends the transaction; later calls do nothing. It commits only when
        // no insert failed. It must run on the thread that built the session, because a
        // SQLiteDatabase transaction belongs to the thread that began it.
        override fun close() {
            if (closed) return
            closed = true
            try {
                if (!failed) {
                    db.setTransactionSuccessful()
                }
            } catch (e: Exception) {
                failed = true
            } finally {
                db.endTransaction()
                val elapsedMs = System.currentTimeMillis() - startMs
            }
        }
    }

    /**
     * Bulk write session for series items. See [LiveBulkSession] for the transaction contract.
     */
    inner class SeriesBulkSession internal constructor(
        private val username: String,
        private val onlyCategoryIds: Set<String>? = null,
        private val db: SQLiteDatabase = writableDatabase
    ) : AutoCloseable {
        private var failed = false
        private var closed = false
        private var insertedCount = 0
        private val lastUpdatedMs = System.currentTimeMillis()
        private val startMs = System.currentTimeMillis()

        /**
         * Begins the transaction and deletes according to onlyCategoryIds. null removes all of the
         * user's series, and a non-empty set removes rows whose primary category_id is in it. An
         * empty set removes nothing, so the inserts then add to or replace existing rows.
         */
        init {
            db.beginTransaction()
            if (onlyCategoryIds == null) {
                db.delete(TABLE_SERIES_ITEMS, "$COLUMN_USERNAME = ?", arrayOf(username))
            } else if (onlyCategoryIds.isNotEmpty()) {
                val placeholders = onlyCategoryIds.joinToString(",") { "?" }
                db.delete(TABLE_SERIES_ITEMS,
                    "$COLUMN_USERNAME = ? AND $COLUMN_CATEGORY_ID IN ($placeholders)",
                    (listOf(username) + onlyCategoryIds).toTypedArray())
            }
        }

        fun insertSeriesStreams(items: List<SeriesStream>) {
            if (items.isEmpty()) return
            try {
                // 41 rows of 23 columns bind 943 arguments, under SQLite's default cap of 999.
                items.chunked(maxOf(1, 41)).forEach { chunk ->
                    var sql = "INSERT OR REPLACE INTO $TABLE_SERIES_ITEMS " +
                        "($COLUMN_USERNAME, $COLUMN_SERIES_ID, $COLUMN_NAME, $COLUMN_TITLE, " +
                        "$COLUMN_YEAR, $COLUMN_CATEGORY_ID, $COLUMN_CATEGORY_IDS_JSON, " +
                        "$COLUMN_STREAM_TYPE, $COLUMN_COVER, $COLUMN_PLOT, " +
                        "$COLUMN_CAST, $COLUMN_DIRECTOR, $COLUMN_GENRE, " +
                        "$COLUMN_RELEASE_DATE, $COLUMN_RELEASE_DATE_ALT, $COLUMN_LAST_MODIFIED, " +
                        "$COLUMN_RATING, $COLUMN_RATING_5BASED, $COLUMN_YOUTUBE_TRAILER, " +
                        "$COLUMN_EPISODE_RUN_TIME, $COLUMN_BACKDROP_PATH_JSON, " +
                        "$COLUMN_NUM_SERIES, $COLUMN_LAST_UPDATED) VALUES "
                    // Placeholders are built only for items with a non-zero series id, the same
                    // items the loop below writes, so placeholder and argument counts agree. A
                    // chunk of 41 with two items lacking an id yields 39 rows and 897 arguments.
                    sql += chunk.filter { (it.seriesId ?: 0L) != 0L }.joinToString(", ") { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" }
                    val args = mutableListOf<Any?>()
                    val lastUpdated = lastUpdatedMs
                    chunk.forEach { item ->
                        // Series without a usable id are skipped
                        val seriesIdVal: Long = item.seriesId?.takeIf { it != 0L } ?: return@forEach
                        // A blank primary category is stored as "0".
                        val catId = if (item.categoryId.isNullOrBlank()) "0" else item.categoryId
                        // Category ids come from the raw element when present, then from a
                        // non-empty list serialized by Gson. Otherwise NULL is stored, unlike the
                        // "[]" default for live channels.
                        val categoryIdsArrayJson = item.categoryIdsElement?.let { jsonToString(it) }
                            ?: item.categoryIds?.takeIf { it.isNotEmpty() }?.let { jsonSerializer.toJson(it) }
                        val backdropPathJson = item.backdropElement?.let { jsonToString(it) }
                        // When an element is missing, a JSON string is built instead. The stream
                        // type defaults to series, the name to the name string or an empty string,
                        // and the title falls back to the name element and then to the title or
                        // name string.
                        val streamTypeJson = jsonToString(item.streamTypeElement)
                            ?: JsonPrimitive(item.streamType ?: "series").toString()
                        val nameJson = jsonToString(item.nameElement)
                            ?: JsonPrimitive(item.name ?: "").toString()
                        val titleJson = (item.titleElement ?: item.nameElement)?.let { jsonToString(it) }
                            ?: JsonPrimitive(item.title ?: item.name ?: "").toString()
                        args.add(username)
                        args.add(seriesIdVal.toString())
                        args.add(nameJson)
                        args.add(titleJson)
                        args.add(jsonToString(item.yearElement))
                        args.add(catId)
                        args.add(categoryIdsArrayJson)
                        args.add(streamTypeJson)
                        args.add(jsonToString(item.coverElement))
                        args.add(jsonToString(item.plotElement))
                        args.add(jsonToString(item.castElement))
                        args.add(jsonToString(item.directorElement))
                        args.add(jsonToString(item.genreElement))
                        args.add(jsonToString(item.releaseDateElement))
                        args.add(jsonToString(item.releaseDateAltElement))
                        args.add(jsonToString(item.lastModifiedElement))
                        args.add(jsonToString(item.ratingElement))
                        args.add(jsonToString(item.rating5BasedElement))
                        args.add(jsonToString(item.youtubeTrailerElement))
                        args.add(jsonToString(item.episodeRunTimeElement))
                        args.add(backdropPathJson)
                        args.add(jsonToString(item.numElement))
                        args.add(lastUpdated)
                    }
                    // If no item in the chunk has an id, args stays empty and the statement, whose
                    // VALUES list would be empty, is not run.
                    if (args.isNotEmpty()) db.execSQL(sql, args.toTypedArray())
                    insertedCount += chunk.size
                }
            } catch (e: Exception) {
                failed = true
                throw e
            }
        }

        fun getInsertedCount(): Int = insertedCount

        /**
         * Same single-use commit or rollback as LiveBulkSession.close, and it must also run on the
         * creating thread.
         */
        override fun close() {
            if (closed) return
            closed = true
            try {
                if (!failed) {
                    db.setTransactionSuccessful()
                }
            } catch (e: Exception) {
                failed = true
            } finally {
                db.endTransaction()
                val elapsedMs = System.currentTimeMillis() - startMs
            }
        }
    }

    /**
     * Sessão de inserção em massa de VODs que mantém transação aberta e last_updated constante.
     * Use close() para finalizar a transação (commit ou rollback automático).
     */
    inner class VodBulkSession(
        private val username: String,
        private val categoryIds: Set<String>? = null  // null = substituição completa, vazio = nada, senão específicas
    ) : AutoCloseable {

        private val db: SQLiteDatabase = writableDatabase
        /**
         * Every row of the session gets this one timestamp. getLastUpdatedMax therefore reports
         * the session's start, and getVodPage falls back to rowid to order rows written together.
         */
        private val lastUpdated = System.currentTimeMillis()
        private val startedAt = System.currentTimeMillis()
        private var insertedCount = 0
        private var closed = false
        private var failed = false

        // Inicia a transação de base de dados e limpa os registos existentes com base nas categorias
        init {
            db.beginTransaction()
            if (categoryIds == null) {
                val deleted = db.delete(
                    "vod_items",
                    "username = ?",
                    arrayOf(username)
                )
                AppLogger.d(context, "DatabaseHelper", "VodBulkSession: limpeza completa de VODs para $username (removidos=$deleted)")
            } else if (categoryIds.isEmpty()) {
                AppLogger.d(context, "DatabaseHelper", "VodBulkSession: nenhuma categoria marcada para substituição (user=$username), mantendo dados existentes")
            } else {
                val placeholders = categoryIds.joinToString(",") { "?" }
                val args = mutableListOf(username)
                args.addAll(categoryIds)
                val deleted = db.delete(
                    "vod_items",
                    "username = ? AND category_id IN ($placeholders)",
                    args.toTypedArray()
                )
                AppLogger.d(context, "DatabaseHelper", "VodBulkSession: substituindo categorias ${categoryIds.joinToString()} para $username (removidos=$deleted)")
            }
        }

        /**
         * Inserts the batch in chunks inside the session's transaction; an empty batch is only
         * logged.
         */
        fun insertBatch(batch: List<VodStream>) {
            if (batch.isEmpty()) {
                AppLogger.i(context, "DatabaseHelper", "VodBulkSession: batch vazio recebido (user=$username)")
                return
            }
            AppLogger.d(context, "DatabaseHelper", "VodBulkSession: recebidos ${batch.size} itens para inserção (user=$username)")
            logVodPreview("VodBulkSession batch preview", batch)

            try {
                // Processar em chunks de 62 itens
                val chunkSize = 62.coerceAtLeast(1)
                batch.chunked(chunkSize).forEach { chunk ->
                    // Só itens com streamId válido recebem uma linha de placeholders
                    val validCount = chunk.count { (it.streamId ?: 0L) != 0L }
                    val baseSql = StringBuilder()
                        .append("INSERT OR REPLACE INTO vod_items (")
                        .append("username, stream_id, num, name, year, ")
                        .append("category_id, stream_type, stream_icon, ")
                        .append("rating, rating_5based, genre, $COLUMN_ADDED, ")
                        .append("container_extension, $COLUMN_CUSTOM_SID, direct_source, ")
                        .append("$COLUMN_LAST_UPDATED) VALUES ")
                        .append(List(validCount) { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" }.joinToString(", "))

                    val args = ArrayList<Any?>()

                    for (item in chunk) {
                        // A null streamId counts as 0 and is skipped. This is the same test used
                        // for validCount above, so the placeholder rows match the values added.
                        val id = item.streamId ?: 0L
                        if (id == 0L) {
                            AppLogger.i(context, "DatabaseHelper", "VodBulkSession: ignorando item sem streamId (user=$username)")
                            continue
                        }

                        args += username
                        args += id.toString()
                        args += jsonToString(item.numElement)
                        args += jsonToString(item.nameElement ?: item.titleElement)
                        args += jsonToString(item.yearElement)
                        // A blank or missing category is stored as "0".
                        args += item.categoryId?.takeIf { it.isNotBlank() } ?: "0"
                        args += jsonToString(item.streamTypeElement)
                        args += jsonToString(item.streamIconElement)
                        args += jsonToString(item.ratingElement)
                        args += jsonToString(item.rating5BasedElement)
                        args += jsonToString(item.genreElement)
                        args += jsonToString(item.addedElement)
                        args += jsonToString(item.containerExtensionElement)
                        args += jsonToString(item.customSidElement)
                        args += jsonToString(item.directSourceElement)
                        // 16 values per item, matching the 16 columns and placeholders of baseSql.
                        args += lastUpdated
                    }

                    // A chunk of only items without an id produces no statement.
                    if (args.isNotEmpty()) {
                        db.execSQL(baseSql.toString(), args.toTypedArray())
                    }

                    insertedCount += chunk.size
                    // Used only for the log line, which shows up to four distinct categories of
                    // the chunk.
                    val categories = chunk.mapNotNull { it.categoryId }.distinct()
                    AppLogger.v(context, "DatabaseHelper", "VodBulkSession: chunk persistido size=${chunk.size}, categorias=${categories.joinToString(limit = 4)} (user=$username, total=$insertedCount)")
                }
            } catch (e: Exception) {
                failed = true
                AppLogger.e(context, "DatabaseHelper", "Erro ao inserir lote de VODs para $username: ${e.message}", e)
                throw e
            }
        }

        fun getInsertedCount(): Int = insertedCount

        // Finaliza a transação, confirmando as alterações se bem-sucedidas ou revertendo em caso de erro
        override fun close() {
            if (closed) return
            closed = true
            try {
                if (!failed) {
                    db.setTransactionSuccessful()
                }
            } catch (e: Exception) {
                AppLogger.e(context, "DatabaseHelper", "Erro ao finalizar transacao de VODs para $username: ${e.message}", e)
                failed = true
            } finally {
                db.endTransaction()
                val duration = System.currentTimeMillis() - startedAt
                // A failed session, whose transaction was rolled back, is logged as a warning; a
                // committed one is logged as a timing entry.
                if (failed) {
                    AppLogger.w(context, "DatabaseHelper", "Transacao de VODs cancelada apos ${duration}ms (user=$username)")
                } else {
                    AppLogger.perf(context, "DatabaseHelper", "Bulk insert (VOD): $insertedCount itens em ${duration}ms (user=$username)")
                }
            }
        }
    }

}
