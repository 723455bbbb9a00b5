package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The null factory makes queries return the default cursor type. The version is passed straight to
 * SQLiteOpenHelper.
 */
class DatabaseHelper(
    context: Context,
    dbName: String,
    version: Int
) : SQLiteOpenHelper(context, dbName, null, version) {

    // Replaces the per-category item counts of a user and content type
    fun saveCategoryCounts(
        username: String,
        type: String,
        counts: Map<String, Int>,
        categoryIds: Collection<String>
    ) {
        // With both empty there is nothing to delete or write, so no database is opened. With only
        // categoryIds given, the call just clears those rows.
        if (counts.isEmpty() && categoryIds.isEmpty()) return

        val db = writableDatabase
        // One timestamp for the whole call, so all rows written together share the same
        // last_updated.
        val timestamp = System.currentTimeMillis()
        // The delete and the inserts commit as one unit, so readers never see the cleared rows
        // without their new counts.
        db.beginTransaction()
        try {
            if (categoryIds.isNotEmpty()) {
                // One "?" per id. Three ids give "?,?,?". SQLite caps the number of bound
                // parameters in one statement, which bounds how many ids fit here.
                val placeholders = categoryIds.joinToString(",") { "?" }
                // The order must match the WHERE clause: username, then type, then the ids in the
                // same order as the placeholders.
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
            // The UNIQUE(username, type, category_id) constraint on category_counts makes
            // CONFLICT_REPLACE overwrite an existing row for an id missing from categoryIds, so
            // the upsert works even when the delete is skipped.
            for ((categoryId, count) in counts) {
                val values = ContentValues().apply {
                    put("username", username)
                    put("type", type)
                    put("category_id", categoryId)
                    put("item_count", count)
                    put("last_updated", timestamp)
                }
                // REPLACE deletes the conflicting row and inserts a new one, so the row gets a
                // fresh AUTOINCREMENT id rather than keeping the old one.
                db.insertWithOnConflict(
                    "category_counts",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            // Any exception skips setTransactionSuccessful, so endTransaction in finally rolls
            // back the delete and every insert together, and the caller gets no error.
            e.message
            return
        } finally {
            db.endTransaction()
        }
    }

    // Enables write-ahead logging
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
    }

    /**
     * This runs only when the database file is first created. Schema changes made here do not
     * reach databases that already exist.
     */
    override fun onCreate(db: SQLiteDatabase) {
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

        // The UNIQUE key here is what lets saveCategoryCounts upsert. Dropping it would let
        // duplicate rows build up.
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

        // vod_progress and user_favorites carry UNIQUE keys per user, so each user has at most one
        // progress row per stream_id and one favorite per content_type and stream_id.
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

        createAdditionalSchema(db)

        // live_items and live_item_categories must exist before the index statements below that
        // refer to them run.
        SchemaStatements.executeAll(
            db,
            "CREATE TABLE live_items (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    name TEXT NOT NULL,\n    stream_type TEXT,\n    stream_icon TEXT,\n    epg_channel_id TEXT,\n    added TEXT,\n    custom_sid TEXT,\n    tv_archive INTEGER DEFAULT 0,\n    direct_source TEXT,\n    tv_archive_duration INTEGER DEFAULT 0,\n    category_id TEXT,\n    category_ids_json TEXT,\n    thumbnail TEXT,\n    channel_num INTEGER DEFAULT 0,\n    last_updated INTEGER NOT NULL,\n    UNIQUE(username, stream_id)\n)",
            "CREATE TABLE live_item_categories (\n    id INTEGER PRIMARY KEY AUTOINCREMENT,\n    username TEXT NOT NULL,\n    stream_id TEXT NOT NULL,\n    category_id TEXT NOT NULL,\n    UNIQUE(username, stream_id, category_id)\n)",
            "CREATE INDEX IF NOT EXISTS idx_auth_last_selected ON saved_auths (is_last_selected)",
            "CREATE INDEX IF NOT EXISTS idx_auth_created_at ON saved_auths (created_at)"
        )

        // Every table is created before this point, so each index statement finds its table. The
        // indexes use IF NOT EXISTS but the tables do not, so running this method again on the
        // same database fails at the first CREATE TABLE.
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

    companion object {
        private const val COLUMN_TYPE = "type"
        private const val COLUMN_YEAR = "year"
        private const val COLUMN_COVER = "cover"
    }
}
