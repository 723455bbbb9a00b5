package com.fenriren.zyon.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.BuildConfig
import com.fenriren.zyon.models.Playlist
import com.fenriren.zyon.models.VodStream

/**
 * The constructor is private, so instances are created only from inside this class.
 */
class DatabaseHelper private constructor(
    context: Context
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        private const val DATABASE_NAME = BuildConfig.FILE_NAME
        /**
         * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version as
         * oldVersion. Every bump needs a matching "oldVersion < N" block.
         */
        private const val DATABASE_VERSION = 18

        private const val QUERY_TIMEOUT_MS = 30000L

        // Table names
        private const val TABLE_AUTHS = "saved_auths"
        private const val TABLE_CATEGORIES = "saved_categories"
        private const val TABLE_CONTENT = "saved_content"
        private const val TABLE_PORTALS = "saved_portals"
        private const val TABLE_PLAYLISTS = "saved_playlists"

        private const val TABLE_VOD_ITEMS = "vod_items"
        private const val TABLE_LIVE_ITEMS = "live_items"
        private const val TABLE_SERIES_ITEMS = "series_items"
        private const val TABLE_SERIES_EPISODE_ITEMS = "series_episode_items"

        // Common columns
        private const val COLUMN_ID = "id"
        private const val COLUMN_USERNAME = "username"
        private const val COLUMN_PASSWORD = "password"
        private const val COLUMN_SERVER_URL = "server_url"
        private const val COLUMN_MESSAGE = "message"
        private const val COLUMN_STATUS = "status"
        private const val COLUMN_EXP_DATE = "exp_date"
        private const val COLUMN_IS_LAST_SELECTED = "is_last_selected"
        private const val COLUMN_CREATED_AT = "created_at"

        private const val COLUMN_CATEGORY_ID = "category_id"
        private const val COLUMN_JSON_DATA = "json_data"
        private const val COLUMN_LAST_UPDATED = "last_updated"

        private const val COLUMN_PANEL_ID = "panel_id"
        private const val COLUMN_NAME = "name"
        private const val COLUMN_URL = "url"

        private const val COLUMN_PORTAL_ID = "portal_id"
        private const val COLUMN_IS_DEFAULT = "is_selected"
        private const val COLUMN_LAST_SYNC = "last_sync"

        // VOD Items Progress Table
        private const val TABLE_VOD_PROGRESS = "vod_progress"
        private const val COLUMN_STREAM_ID = "stream_id"
        private const val COLUMN_POSITION = "position"
        private const val COLUMN_DURATION = "duration"
        private const val COLUMN_PERCENTAGE = "percentage"
        private const val COLUMN_LAST_WATCHED = "last_watched"

        // User Favorites Table
        private const val TABLE_FAVORITES = "user_favorites"
        private const val COLUMN_CONTENT_TYPE = "content_type"
        private const val COLUMN_ADDED_AT = "added_at"
        private const val COLUMN_CONTENT_NAME = "content_name"
        private const val COLUMN_CONTENT_ICON = "content_icon"

        // VOD Items Table (from API response)
        private const val COLUMN_NUM = "num"
        private const val COLUMN_STREAM_ICON = "stream_icon"
        private const val COLUMN_RATING = "rating"
        private const val COLUMN_RATING_5BASED = "rating_5based"
        private const val COLUMN_GENRE = "genre"
        private const val COLUMN_ADDED_DATE = "added"
        private const val COLUMN_CONTAINER_EXTENSION = "container_extension"
        private const val COLUMN_CUSTOM_SID = "custom_sid"
        private const val COLUMN_DIRECT_SOURCE = "direct_source"

        private val ADDED_DATE_COLUMN = "added"

        // Live Items Table (from API response)
        private const val COLUMN_EPG_CHANNEL_ID = "epg_channel_id"
        private const val COLUMN_TV_ARCHIVE = "tv_archive"
        private const val COLUMN_TV_ARCHIVE_DURATION = "tv_archive_duration"

        private val lastSavedPositions = java.util.concurrent.ConcurrentHashMap<String, Long>()

        private val COLUMN_CATEGORY_IDS_JSON = "category_ids_json"
        private const val COLUMN_THUMBNAIL = "thumbnail"
        private const val COLUMN_CHANNEL_NUM = "channel_num"
        private const val TABLE_SAVED_PLAYLISTS = "saved_playlists"


        private val COLUMN_STREAM_TYPE = "stream_type"
        private val COLUMN_COVER = "cover"
        private const val COLUMN_DIRECTOR = "director"
        private val COLUMN_COMPLETED = "completed"
        private val COLUMN_TYPE = "type"
        private val ADDED_COLUMN = "added"

        /**
         * Volatile so that an instance assigned on one thread is seen by other threads reading it.
         */
        @Volatile
        private var instance: DatabaseHelper? = null
    }

    /**
     * Reading isOpen can throw, and that case counts as closed.
     */
    private val SQLiteDatabase.isOpenCompat: Boolean
        get() = runCatching { isOpen }.getOrDefault(false)

    /**
     * The application context is kept so that this long-lived instance holds no reference to a
     * shorter-lived context passed in.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Each block runs when the stored version is below its number, and the blocks run in ascending
     * order, so an upgrade from 9 runs blocks 10 through 18 in turn. Later blocks change tables
     * that earlier blocks create, so new steps go at the end under a new number that matches
     * DATABASE_VERSION.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            database.execSQL("CREATE TABLE IF NOT EXISTS saved_auths (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    password TEXT NOT NULL,\n    server_url TEXT NOT NULL,\n    message TEXT,\n    status TEXT,\n    exp_date TEXT,\n    is_last_selected INTEGER DEFAULT 0,\n    created_at INTEGER NOT NULL\n)")
            database.execSQL("CREATE TABLE saved_categories (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    type TEXT NOT NULL,\n    json_data TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
            database.execSQL("CREATE TABLE saved_content (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    type TEXT NOT NULL,\n    category_id TEXT NOT NULL,\n    json_data TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
            database.execSQL("CREATE TABLE saved_portals (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    panel_id TEXT NOT NULL UNIQUE,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
        }
        if (oldVersion < 3) {
            database.execSQL("ALTER TABLE saved_categories ADD COLUMN username TEXT DEFAULT ''")
            database.execSQL("ALTER TABLE saved_content ADD COLUMN username TEXT DEFAULT ''")
        }
        if (oldVersion < 4) {
            database.execSQL("CREATE TABLE saved_portals (\n    portal_id INTEGER PRIMARY KEY AUTOINCREMENT,\n    panel_id TEXT NOT NULL UNIQUE,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    last_updated INTEGER NOT NULL\n)")
        }
        if (oldVersion < 5) {
            database.execSQL("CREATE TABLE IF NOT EXISTS saved_auths (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    password TEXT NOT NULL,\n    server_url TEXT NOT NULL,\n    message TEXT,\n    status TEXT,\n    exp_date TEXT,\n    is_last_selected INTEGER DEFAULT 0,\n    created_at INTEGER NOT NULL\n)")
        }
        if (oldVersion < 6) {
            database.execSQL("ALTER TABLE saved_auths ADD COLUMN portal_id TEXT")
        }
        if (oldVersion < 7) {
            database.execSQL("CREATE TABLE saved_playlists (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    name TEXT NOT NULL,\n    url TEXT NOT NULL,\n    username TEXT,\n    password TEXT,\n    type TEXT NOT NULL DEFAULT 'M3U',\n    status TEXT NOT NULL DEFAULT 'ACTIVE',\n    is_selected INTEGER DEFAULT 0,\n    created_at INTEGER NOT NULL,\n    last_sync INTEGER DEFAULT 0\n)")
        }
        if (oldVersion < 8) {
            // UNIQUE(username, stream_id) allows at most one progress row per user and stream. A
            // second insert for the same pair breaks the constraint.
            database.execSQL("CREATE TABLE vod_progress (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    position INTEGER NOT NULL DEFAULT 0,\n    duration INTEGER NOT NULL DEFAULT 0,\n    percentage REAL NOT NULL DEFAULT 0.0,\n    last_watched INTEGER NOT NULL,\n    completed INTEGER DEFAULT 0,\n    UNIQUE(username, stream_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_progress_username ON vod_progress (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_progress_stream ON vod_progress (stream_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_progress_last_watched ON vod_progress (last_watched)")
        }
        if (oldVersion < 9) {
            // A user can favorite a stream once per content type. The same stream_id under another
            // content_type is a separate row.
            database.execSQL("CREATE TABLE user_favorites (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    content_type TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    added_at INTEGER NOT NULL,\n    content_name TEXT,\n    content_icon TEXT,\n    UNIQUE(username, content_type, stream_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_username ON user_favorites (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_content_type ON user_favorites (content_type)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_favorites_user_type ON user_favorites (username, content_type)")
        }
        if (oldVersion < 10) {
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
            database.execSQL("CREATE TABLE IF NOT EXISTS series_items (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    series_id TEXT NOT NULL,\n    name TEXT NOT NULL,\n    title TEXT,\n    year TEXT,\n    category_id TEXT NOT NULL,\n    category_ids_json TEXT,\n    stream_type TEXT,\n    cover TEXT,\n    plot TEXT,\n    cast TEXT,\n    director TEXT,\n    genre TEXT,\n    release_date TEXT,\n    release_date_alt TEXT,\n    last_modified TEXT,\n    rating TEXT,\n    rating_5based TEXT,\n    youtube_trailer TEXT,\n    episode_run_time TEXT,\n    backdrop_path_json TEXT,\n    num INTEGER DEFAULT 0,\n    last_updated INTEGER NOT NULL,\n    UNIQUE(username, series_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_username ON series_items (username)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_category ON series_items (category_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_series_id ON series_items (series_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_name ON series_items (title)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_user_category ON series_items (username, category_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_user_series ON series_items (username, series_id)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_genre ON series_items (genre)")
            // This runs only after series_items and its indexes exist within the same upgrade
            // step.
            migrateSeriesEpisodes(database)
        }
        if (oldVersion < 14) {
            database.execSQL("CREATE TABLE IF NOT EXISTS category_counts (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    type TEXT NOT NULL,\n    category_id TEXT NOT NULL,\n    item_count INTEGER NOT NULL,\n    last_updated INTEGER NOT NULL,\n    UNIQUE(username, type, category_id)\n)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_category_counts_user_type ON category_counts (username, type)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_category_counts_category ON category_counts (category_id)")
        }
        if (oldVersion < 15) {
            migrateV15(database)
        }
        // Each ALTER has its own try, so a column that already exists in one table does not stop
        // the column being added to the other.
        if (oldVersion < 16) {
            try {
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
        // vod_items created by the version 10 block already has genre, so this ALTER fails on
        // those databases. The catch lets the genre indexes below still be created.
        if (oldVersion < 17) {
            try {
                database.execSQL("ALTER TABLE vod_items ADD COLUMN genre TEXT")
            } catch (e: Exception) {
                e.message
            }
            // IF NOT EXISTS makes this harmless when the version 10 block already built the same
            // index.
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_vod_items_genre ON vod_items (genre)")
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_series_items_genre ON series_items (genre)")
        }
        // The version 10 table also already has num, so the catch covers the duplicate-column
        // error on databases created that way.
        if (oldVersion < 18) {
            try {
                database.execSQL("ALTER TABLE vod_items ADD COLUMN num INTEGER")
            } catch (e: Exception) {
                e.message
            }
        }
    }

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

    /**
     * Every column is overwritten from the playlist, so null username or password values are
     * stored as NULL. Returns the number of rows changed, which is 0 when no row has playlist.id.
     */
    fun updatePlaylist(playlist: Playlist): Int {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_NAME, playlist.name)
            put(COLUMN_URL, playlist.url)
            put(COLUMN_USERNAME, playlist.username)
            put(COLUMN_PASSWORD, playlist.password)
            put(COLUMN_TYPE, playlist.type.name)
            put(COLUMN_STATUS, playlist.status.name)
            // The default flag is stored as 1 or 0 in the is_selected column.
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


    /**
     * Several rows may exist for one type and username. Only the one with the latest last_updated
     * is returned, or null when there is none.
     */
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

        cursor.use { cor ->
            return if (cor.moveToFirst()) {
                cor.getString(cor.getColumnIndexOrThrow(COLUMN_JSON_DATA))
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
                // A null overview clears the stored one.
                if (overview != null) put("overview", overview) else putNull("overview")
                // A null stillPath leaves the existing still_path untouched. This differs from how
                // overview is handled.
                if (stillPath != null) put("still_path", stillPath) 
                // last_updated changes on every call, even when neither field is given.
                put("last_updated", System.currentTimeMillis())
            }
            
            // If no row matches the username and episodeId, nothing is written, and any error is
            // dropped without a trace.
            db.update("series_episode_items", values, "username = ? AND episode_id = ?", arrayOf(username, episodeId))
        } catch (e: Exception) {
        }
    }

}
