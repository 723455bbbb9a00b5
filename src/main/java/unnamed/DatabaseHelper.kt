package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.Category
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.models.VodStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

private typealias VodStreamListTypeToken = L<List<VodStream>>

class DatabaseHelper(
    private val context: Context
) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object {
        private val SHARED_LOGGER = us3()
        private const val USERNAME = "username"
        private const val PASSWORD = "password"
        private const val ID_KEY = "id"
        private const val USERNAME_COLUMN = "username"
        private const val CONTENT_TYPE = "content_type"
        private const val STREAM_ID_KEY = "stream_id"
        private const val ADDED_AT = "added_at"
        private const val VOD_ITEMS_TABLE = "vod_items"
        private const val TYPE_COLUMN = "type"
        private const val CATEGORY_ID_COLUMN = "category_id"
        private const val STREAM_TYPE = "stream_type"
        private const val STREAM_ICON = "stream_icon"
        private const val RATING = "rating"
        private const val RATING_5BASED = "rating_5based"
        private const val GENRE = "genre"
        private const val COLUMN_TYPE = "type"
        private const val ADDED_COLUMN = "added"
        private const val ADDED_DATE_COLUMN = "added"
        private const val CATEGORY_ID = "category_id"
        private const val CONTAINER_EXTENSION = "container_extension"
        private const val JSON_DATA = "json_data"
        private const val SERIES_ITEMS_TABLE = "series_items"
        private const val PANEL_ID = "panel_id"
        private const val SERIES_ID_COLUMN = "series_id"
        private const val STREAM_ID_COLUMN = "stream_id"
        private const val URL = "url"
        private const val COLUMN_COVER = "cover"
        private const val tvArchiveColumn = "tv_archive"
    }

    // Set once the VOD genre backfill has run (or was found unnecessary).
    private val closedFlag = AtomicBoolean()

    // Only a single trailing slash is removed, so "a//" becomes "a/".
    private fun normalizePath(path: String): String =
        path.trim().removeSuffix("/")

    // Every statement uses IF NOT EXISTS, so this can run on an existing database. UNIQUE keeps
    // one row per username, series and episode id.
    private fun createSeriesEpisodeTable(db: SQLiteDatabase) {
        db.execAll(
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
        // These composite indexes cover lookups by user and series, optionally narrowed to a
        // season.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_episode_user_series ON series_episode_items ($USERNAME_COLUMN, $SERIES_ID_COLUMN)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_episode_user_season ON series_episode_items ($USERNAME_COLUMN, $SERIES_ID_COLUMN, season_number)")
    }

    private fun cacheKey(username: String, serverUrl: String): String =
        "${username.trim().lowercase()}|${normalizePath(serverUrl).lowercase()}"

    // Blank or null input returns null. The elvis operator covers the whole try expression, so a
    // parse that throws or yields no non-empty string falls back to the trimmed input with
    // surrounding double quotes removed.
    private fun extractStringValue(value: String?): String? {
        val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return try {
            val json = wj4.f(text)
            val candidate = when {
                json.u() -> json.m().firstOrNull()
                json.x() -> json
                else -> null
            }
            val primitive = candidate?.takeIf { it.x() }?.p()
            if (primitive != null && primitive.X is String) {
                primitive.t()?.trim()?.takeIf { it.isNotEmpty() }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        } ?: text.trim('"')
    }

    // Runs at most once per helper instance. The flag is checked before and after taking the lock
    // so callers that lose the race return without querying. It is set in the finally block, so a
    // failed backfill is not retried.
    private fun backfillVodGenres() {
        if (closedFlag.get()) return
        synchronized(closedFlag) {
            if (closedFlag.get()) return
            try {
                val db = this.writableDatabase
                val needsBackfill = DatabaseUtils.longForQuery(
                    db,
                    "SELECT COUNT(*) FROM $VOD_ITEMS_TABLE WHERE $GENRE IS NULL OR $GENRE = ''",
                    null
                ) > 0

                // With no row lacking a genre, the saved content is never read and the backfill is
                // marked done.
                if (!needsBackfill) {
                    closedFlag.set(true)
                    return
                }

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
                    // The type token is built once and reused for every account row.
                    val type = object : VodStreamListTypeToken() {}.g()

                    while (accountCursor.moveToNext()) {
                        // Rows with a null username or null JSON are skipped.
                        val panelUser = accountCursor.getString(accountCursor.getColumnIndexOrThrow(USERNAME)) ?: continue
                        val json = accountCursor.getString(accountCursor.getColumnIndexOrThrow(JSON_DATA)) ?: continue
                        val vodList: List<VodStream>? = try {
                            SHARED_LOGGER.s(json, type)
                        } catch (e: Exception) {
                            e.message
                            null
                        }
                        // Accounts whose JSON fails to parse or holds no streams are skipped
                        // rather than aborting the whole pass.
                        if (vodList.isNullOrEmpty()) continue

                        vodList.forEach { stream ->
                            val genreElement = stream.genreElement
                            // The structured genre element takes precedence over the plain genre
                            // string. A blank string yields null and the stream is skipped.
                            val genreString = genreElement?.let { jsonToString(it) } ?: stream.genre?.let {
                                val trimmed = it.trim()
                                if (trimmed.isNullOrEmpty()) null else xj4(trimmed).toString()
                            }
                            if (!genreString.isNullOrEmpty()) {
                                // Only fills rows whose genre is still NULL or empty, so a genre
                                // already stored is never overwritten. Rows are matched per
                                // account by username and stream id.
                                val whereClause =
                                    "$USERNAME_COLUMN = ? AND $STREAM_ID_COLUMN = ? AND ($GENRE IS NULL OR $GENRE = '')"
                                val whereArgs = arrayOf(panelUser, stream.streamId.toString())
                                val values = ContentValues().apply {
                                    put(GENRE, genreString)
                                }
                                // A failing update for one stream is caught so the remaining
                                // streams and accounts are still processed.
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
                closedFlag.set(true)
            }
        }
    }

    // Returns the ids of categories whose name contains any keyword, ignoring case. Empty
    // keywords, no stored categories JSON, or unparsable JSON all give an empty list.
    private fun filterCategoryIds(
        username: String,
        serverUrl: String,
        keywords: List<String>
    ): List<String> {
        if (keywords.isEmpty()) return emptyList()
        val json = getCategoriesJson(username, serverUrl) ?: return emptyList()
        return try {
            val categories = SHARED_LOGGER.s<List<Category>>(
                json,
                object : L<List<Category>>() {}.g()
            ).orEmpty()
            // Both keywords and names are lowercased with the same default locale so the substring
            // comparison matches consistently.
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

    // For example, (1, 5) gives "S01E05". Values of 100 or more widen rather than truncate, so
    // (100, 1) gives "S100E01". Locale.US keeps ASCII digits.
    private fun formatEpisodeCode(seasonNumber: Int, episodeNumber: Int): String =
        String.format(Locale.US, "S%02dE%02d", seasonNumber, episodeNumber)

    // Returns null when no row has this id. Null message, status and exp_date fall back to "",
    // "active" and "N/A".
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

    private fun jsonToString(element: qj4?): String? {
        return element?.toString()
    }
}
