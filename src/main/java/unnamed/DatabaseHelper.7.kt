package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.SeriesStream
import java.util.concurrent.atomic.AtomicBoolean

class DatabaseHelper(private val context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private val atomicFlag = AtomicBoolean(false)

    companion object {
        private const val DATABASE_NAME = "zyon_iptv.db"
        // Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
        private const val DATABASE_VERSION = 9

        private const val COLUMN_TYPE = "type"
        private const val COLUMN_URL = "url"

        // live_items columns
        private const val TABLE_LIVE_ITEMS = "live_items"
        private const val COLUMN_USERNAME = "username"
        private const val COLUMN_STREAM_ID = "stream_id"
        private const val COLUMN_NUM = "channel_num"
        private const val COLUMN_NAME = "name"
        private const val COLUMN_STREAM_ICON = "stream_icon"
        private const val COLUMN_STREAM_TYPE = "stream_type"
        private const val COLUMN_EPG_CHANNEL_ID = "epg_channel_id"
        private const val COLUMN_ADDED = "added"
        private const val COLUMN_CUSTOM_SID = "custom_sid"
        private const val COLUMN_TV_ARCHIVE = "tv_archive"
        private const val COLUMN_DIRECT_SOURCE = "direct_source"
        private const val COLUMN_TV_ARCHIVE_DURATION = "tv_archive_duration"
        private const val COLUMN_CATEGORY_ID = "category_id"
        private const val COLUMN_CATEGORY_IDS_JSON = "category_ids_json"
        private const val COLUMN_THUMBNAIL = "thumbnail"
        private const val COLUMN_LAST_UPDATED = "last_updated"

        // series_items columns
        private const val TABLE_SERIES_ITEMS = "series_items"
        private const val COLUMN_SERIES_ID = "series_id"
        private const val COLUMN_COVER = "cover"
        private const val COLUMN_PLOT = "plot"
        private const val COLUMN_CAST = "cast"
        private const val COLUMN_DIRECTOR = "director"
        private const val COLUMN_GENRE = "genre"
        private const val COLUMN_RELEASE_DATE = "release_date"
        private const val COLUMN_RELEASE_DATE_ALT = "release_date_alt"
        private const val COLUMN_LAST_MODIFIED = "last_modified"
        private const val COLUMN_RATING = "rating"
        private const val COLUMN_RATING_5BASED = "rating_5based"
        private const val COLUMN_YOUTUBE_TRAILER = "youtube_trailer"
        private const val COLUMN_EPISODE_RUN_TIME = "episode_run_time"
        private const val COLUMN_TITLE = "title"
        private const val COLUMN_YEAR = "year"
        private const val COLUMN_NUM_SERIES = "num"
        private const val COLUMN_BACKDROP_PATH_JSON = "backdrop_path_json"

        private val TABLE_LIVE_ITEM_CATEGORIES = "live_item_categories"
        // This has the same text as COLUMN_CATEGORY_ID, so both constants name the "category_id"
        // column.
        private val COLUMN_LIVE_CATEGORY_ID = "category_id"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The key (username, stream_id) lets several accounts share the file. It also lets INSERT
        // OR REPLACE overwrite a stream per user instead of duplicating it.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_LIVE_ITEMS ($COLUMN_USERNAME TEXT, $COLUMN_STREAM_ID TEXT, $COLUMN_NUM TEXT, $COLUMN_NAME TEXT, $COLUMN_STREAM_TYPE TEXT, $COLUMN_STREAM_ICON TEXT, $COLUMN_EPG_CHANNEL_ID TEXT, $COLUMN_ADDED TEXT, $COLUMN_CUSTOM_SID TEXT, $COLUMN_TV_ARCHIVE TEXT, $COLUMN_DIRECT_SOURCE TEXT, $COLUMN_TV_ARCHIVE_DURATION TEXT, $COLUMN_CATEGORY_ID TEXT, $COLUMN_CATEGORY_IDS_JSON TEXT, $COLUMN_THUMBNAIL TEXT, $COLUMN_LAST_UPDATED INTEGER, PRIMARY KEY ($COLUMN_USERNAME, $COLUMN_STREAM_ID))")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_SERIES_ITEMS ($COLUMN_USERNAME TEXT, $COLUMN_SERIES_ID TEXT, $COLUMN_NAME TEXT, $COLUMN_TITLE TEXT, $COLUMN_YEAR TEXT, $COLUMN_CATEGORY_ID TEXT, $COLUMN_CATEGORY_IDS_JSON TEXT, $COLUMN_STREAM_TYPE TEXT, $COLUMN_COVER TEXT, $COLUMN_PLOT TEXT, $COLUMN_CAST TEXT, $COLUMN_DIRECTOR TEXT, $COLUMN_GENRE TEXT, $COLUMN_RELEASE_DATE TEXT, $COLUMN_RELEASE_DATE_ALT TEXT, $COLUMN_LAST_MODIFIED TEXT, $COLUMN_RATING TEXT, $COLUMN_RATING_5BASED TEXT, $COLUMN_YOUTUBE_TRAILER TEXT, $COLUMN_EPISODE_RUN_TIME TEXT, $COLUMN_BACKDROP_PATH_JSON TEXT, $COLUMN_NUM_SERIES TEXT, $COLUMN_LAST_UPDATED INTEGER, PRIMARY KEY ($COLUMN_USERNAME, $COLUMN_SERIES_ID))")
        // The category is part of the key, so one stream may have many category rows. Repeating
        // the same pair replaces the row rather than duplicating it.
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_LIVE_ITEM_CATEGORIES ($COLUMN_USERNAME TEXT, $COLUMN_STREAM_ID TEXT, $COLUMN_LIVE_CATEGORY_ID TEXT, PRIMARY KEY ($COLUMN_USERNAME, $COLUMN_STREAM_ID, $COLUMN_LIVE_CATEGORY_ID))")
    }

    /**
     * Only tables absent at the old version are created. Tables that already exist are left with
     * the columns they had.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_LIVE_ITEMS ($COLUMN_USERNAME TEXT, $COLUMN_STREAM_ID TEXT, $COLUMN_NUM TEXT, $COLUMN_NAME TEXT, $COLUMN_STREAM_TYPE TEXT, $COLUMN_STREAM_ICON TEXT, $COLUMN_EPG_CHANNEL_ID TEXT, $COLUMN_ADDED TEXT, $COLUMN_CUSTOM_SID TEXT, $COLUMN_TV_ARCHIVE TEXT, $COLUMN_DIRECT_SOURCE TEXT, $COLUMN_TV_ARCHIVE_DURATION TEXT, $COLUMN_CATEGORY_ID TEXT, $COLUMN_CATEGORY_IDS_JSON TEXT, $COLUMN_THUMBNAIL TEXT, $COLUMN_LAST_UPDATED INTEGER, PRIMARY KEY ($COLUMN_USERNAME, $COLUMN_STREAM_ID))")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_SERIES_ITEMS ($COLUMN_USERNAME TEXT, $COLUMN_SERIES_ID TEXT, $COLUMN_NAME TEXT, $COLUMN_TITLE TEXT, $COLUMN_YEAR TEXT, $COLUMN_CATEGORY_ID TEXT, $COLUMN_CATEGORY_IDS_JSON TEXT, $COLUMN_STREAM_TYPE TEXT, $COLUMN_COVER TEXT, $COLUMN_PLOT TEXT, $COLUMN_CAST TEXT, $COLUMN_DIRECTOR TEXT, $COLUMN_GENRE TEXT, $COLUMN_RELEASE_DATE TEXT, $COLUMN_RELEASE_DATE_ALT TEXT, $COLUMN_LAST_MODIFIED TEXT, $COLUMN_RATING TEXT, $COLUMN_RATING_5BASED TEXT, $COLUMN_YOUTUBE_TRAILER TEXT, $COLUMN_EPISODE_RUN_TIME TEXT, $COLUMN_BACKDROP_PATH_JSON TEXT, $COLUMN_NUM_SERIES TEXT, $COLUMN_LAST_UPDATED INTEGER, PRIMARY KEY ($COLUMN_USERNAME, $COLUMN_SERIES_ID))")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_LIVE_ITEM_CATEGORIES ($COLUMN_USERNAME TEXT, $COLUMN_STREAM_ID TEXT, $COLUMN_LIVE_CATEGORY_ID TEXT, PRIMARY KEY ($COLUMN_USERNAME, $COLUMN_STREAM_ID, $COLUMN_LIVE_CATEGORY_ID))")

    }

    /**
     * Bulk write session for live streams. Owns one transaction from construction until [close];
     * [close] commits unless an insert failed, otherwise the transaction is rolled back.
     */
    inner class LiveBulkSession internal constructor(private val username: String) : AutoCloseable {
        /**
         * Taken from the enclosing helper, so the transaction stays open on this connection until
         * close(). Use the session with use {} so close always runs.
         */
        private val db: SQLiteDatabase = writableDatabase
        private var failed = false
        private var closed = false
        private var insertedCount = 0
        /**
         * Taken once per session so every row written by one session carries the same last_updated
         * value.
         */
        private val lastUpdatedMs = System.currentTimeMillis()
        private val startMs = System.currentTimeMillis()

        init {
            db.beginTransaction()
            // Wiping this user's rows inside the session's transaction means readers see either
            // the old set or the complete new set. A rollback restores the old rows.
            db.delete(TABLE_LIVE_ITEMS, "$COLUMN_USERNAME = ?", arrayOf(username))
            db.delete(TABLE_LIVE_ITEM_CATEGORIES, "$COLUMN_USERNAME = ?", arrayOf(username))
        }

        fun insertLiveStreams(items: List<LiveStream>) {
            if (items.isEmpty()) return
            try {
                // 999 / 16 gives 62 rows per statement, so one statement binds 62 × 16 = 992
                // arguments. This stays under SQLite's classic 999-argument limit. Changing the
                // column count means changing the 16 here.
                items.chunked(maxOf(1, 999 / 16)).forEach { chunk ->
                    var sql = "INSERT OR REPLACE INTO $TABLE_LIVE_ITEMS " +
                        "($COLUMN_USERNAME, $COLUMN_STREAM_ID, $COLUMN_NUM, $COLUMN_NAME, " +
                        "$COLUMN_STREAM_TYPE, $COLUMN_STREAM_ICON, $COLUMN_EPG_CHANNEL_ID, " +
                        "$COLUMN_ADDED, $COLUMN_CUSTOM_SID, $COLUMN_TV_ARCHIVE, " +
                        "$COLUMN_DIRECT_SOURCE, $COLUMN_TV_ARCHIVE_DURATION, " +
                        "$COLUMN_CATEGORY_ID, $COLUMN_CATEGORY_IDS_JSON, " +
                        "$COLUMN_THUMBNAIL, $COLUMN_LAST_UPDATED) VALUES "
                    sql += chunk.joinToString(", ") { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" }
                    val args = mutableListOf<Any?>()
                    val categoryJoinSql = mutableListOf<String>()
                    val categoryJoinArgs = mutableListOf<Any>()
                    val lastUpdated = lastUpdatedMs
                    chunk.forEach { item ->
                        val categoryIdsArrayJson = categoryIdsJson(this@DatabaseHelper, item)
                        args.add(username)
                        args.add(item.streamId.toString())
                        args.add(jsonText(this@DatabaseHelper, item.numElement))
                        args.add(jsonText(this@DatabaseHelper, item.nameElement))
                        args.add(jsonText(this@DatabaseHelper, item.streamTypeElement))
                        args.add(jsonText(this@DatabaseHelper, item.streamIconElement))
                        args.add(jsonText(this@DatabaseHelper, item.epgChannelIdElement))
                        args.add(jsonText(this@DatabaseHelper, item.addedElement))
                        args.add(jsonText(this@DatabaseHelper, item.customSidElement))
                        args.add(jsonText(this@DatabaseHelper, item.tvArchiveElement))
                        args.add(jsonText(this@DatabaseHelper, item.directSourceElement))
                        args.add(jsonText(this@DatabaseHelper, item.tvArchiveDurationElement))
                        // A blank category is stored as "0", matching the fallback junction row
                        // built below.
                        args.add(if (item.categoryId.isNullOrBlank()) "0" else item.categoryId)
                        args.add(categoryIdsArrayJson)
                        args.add(jsonText(this@DatabaseHelper, item.thumbnailElement))
                        args.add(lastUpdated)
                        // Build junction rows: all categories this stream belongs to
                        val allCatIds = mutableSetOf<String>()
                        if (!item.categoryId.isNullOrBlank()) allCatIds.add(item.categoryId)
                        // Ids are normalised through toInt() so they match the categoryId text.
                        // For example, categoryId "5" and categoryIds [5] collapse into one set
                        // entry and one junction row.
                        item.categoryIds?.forEach { allCatIds.add(it.toInt().toString()) }
                        // Every stream gets at least one junction row, so uncategorised streams
                        // are still reachable under category "0".
                        if (allCatIds.isEmpty()) allCatIds.add("0")
                        allCatIds.forEach { catId ->
                            categoryJoinSql.add("(?, ?, ?)")
                            categoryJoinArgs.add(username)
                            categoryJoinArgs.add(item.streamId.toString())
                            categoryJoinArgs.add(catId)
                        }
                    }
                    // The main rows are written before their junction rows. Both sit in the
                    // session transaction, so a failure in either rolls back both.
                    db.execSQL(sql, args.toTypedArray())
                    if (categoryJoinSql.isNotEmpty()) {
                        val joinSql = "INSERT OR REPLACE INTO $TABLE_LIVE_ITEM_CATEGORIES " +
                            "($COLUMN_USERNAME, $COLUMN_STREAM_ID, $COLUMN_LIVE_CATEGORY_ID) VALUES " +
                            categoryJoinSql.joinToString(", ")
                        db.execSQL(joinSql, categoryJoinArgs.toTypedArray())
                    }
                    insertedCount += chunk.size
                }
            } catch (e: Exception) {
                // Marking the session failed makes close() skip setTransactionSuccessful. The
                // whole session, including the initial deletes, is then rolled back. The exception
                // is rethrown so the caller still sees the failure.
                failed = true
                throw e
            }
        }

        fun getInsertedCount(): Int = insertedCount

        override fun close() {
            // Makes close() idempotent so endTransaction is never called twice for one
            // beginTransaction.
            if (closed) return
            closed = true
            try {
                if (!failed) {
                    db.setTransactionSuccessful()
                }
            } catch (e: Exception) {
                failed = true
            } finally {
                // This runs even if setTransactionSuccessful throws, so the beginTransaction from
                // init is always matched. It commits only when the transaction was marked
                // successful.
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
        private val onlyCategoryIds: Set<String>? = null
    ) : AutoCloseable {
        private val db: SQLiteDatabase = writableDatabase
        private var failed = false
        private var closed = false
        private var insertedCount = 0
        private val lastUpdatedMs = System.currentTimeMillis()
        private val startMs = System.currentTimeMillis()

        init {
            db.beginTransaction()
            // A null set replaces all of this user's series. A non-empty set deletes only rows in
            // those categories. An empty set deletes nothing and only upserts.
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
                // 41 rows × 23 columns binds 943 arguments per statement, under SQLite's classic
                // 999 limit. Recompute this if columns are added.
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
                    sql += chunk.joinToString(", ") { "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" }
                    val args = mutableListOf<Any?>()
                    val lastUpdated = lastUpdatedMs
                    chunk.forEach { item ->
                        // Series without a usable id are skipped
                        val seriesIdVal: Long = item.seriesId?.takeIf { it != 0L } ?: return@forEach
                        // Same "0" convention as live items, so a category-scoped delete with "0"
                        // also matches these rows.
                        val catId = if (item.categoryId.isNullOrBlank()) "0" else item.categoryId
                        // The raw categoryIdsElement JSON is preferred. Without it, a non-empty
                        // categoryIds list is serialised. Otherwise the column gets null.
                        val categoryIdsArrayJson = item.categoryIdsElement?.let { jsonText(this@DatabaseHelper, it) }
                            ?: item.categoryIds?.takeIf { it.isNotEmpty() }?.let { jsonSerializer().D(it) }
                        val backdropPathJson = item.backdropElement?.let { jsonText(this@DatabaseHelper, it) }
                        // When the element is absent, the stored value falls back to the plain
                        // streamType or "series".
                        val streamTypeJson = jsonText(this@DatabaseHelper, item.streamTypeElement)
                            ?: xj4(item.streamType ?: "series").toString()
                        val nameJson = jsonText(this@DatabaseHelper, item.nameElement)
                            ?: xj4(item.name ?: "").toString()
                        // The title falls back to the name element, then to the plain title, then
                        // to the name, and finally to "".
                        val titleJson = (item.titleElement ?: item.nameElement)?.let { jsonText(this@DatabaseHelper, it) }
                            ?: xj4(item.title ?: item.name ?: "").toString()
                        args.add(username)
                        args.add(seriesIdVal.toString())
                        args.add(nameJson)
                        args.add(titleJson)
                        args.add(jsonText(this@DatabaseHelper, item.yearElement))
                        args.add(catId)
                        args.add(categoryIdsArrayJson)
                        args.add(streamTypeJson)
                        args.add(jsonText(this@DatabaseHelper, item.coverElement))
                        args.add(jsonText(this@DatabaseHelper, item.plotElement))
                        args.add(jsonText(this@DatabaseHelper, item.castElement))
                        args.add(jsonText(this@DatabaseHelper, item.directorElement))
                        args.add(jsonText(this@DatabaseHelper, item.genreElement))
                        args.add(jsonText(this@DatabaseHelper, item.releaseDateElement))
                        args.add(jsonText(this@DatabaseHelper, item.releaseDateAltElement))
                        args.add(jsonText(this@DatabaseHelper, item.lastModifiedElement))
                        args.add(jsonText(this@DatabaseHelper, item.ratingElement))
                        args.add(jsonText(this@DatabaseHelper, item.rating5BasedElement))
                        args.add(jsonText(this@DatabaseHelper, item.youtubeTrailerElement))
                        args.add(jsonText(this@DatabaseHelper, item.episodeRunTimeElement))
                        args.add(backdropPathJson)
                        args.add(jsonText(this@DatabaseHelper, item.numElement))
                        args.add(lastUpdated)
                    }
                    db.execSQL(sql, args.toTypedArray())
                    insertedCount += chunk.size
                }
            } catch (e: Exception) {
                failed = true
                throw e
            }
        }

        fun getInsertedCount(): Int = insertedCount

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

}
