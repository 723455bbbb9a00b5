package unnamed

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.models.SeriesEpisode
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.models.VodStream

class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(
    context, DATABASE_NAME, null, DATABASE_VERSION
) {

    companion object {
        @Volatile
        private var INSTANCE: DatabaseHelper? = null
        /**
         * This is held in the companion, so it is shared by every DatabaseHelper.
         */
        private val jsonSerializer = us3()

        // Saved Playlists table
        private const val TABLE_SAVED_PLAYLISTS = "saved_playlists"
        private const val COLUMN_PLAYLIST_NAME = "name"
        private const val COLUMN_PLAYLIST_TYPE = "type"
        private const val COLUMN_CREATED_AT = "created_at"

        // Series items table
        private const val SERIES_ITEMS_TABLE = "series_items"
        private const val idColumn = "id"
        private const val COLUMN_SERIES_ID = "series_id"
        private const val NAME_COLUMN2 = "name"
        private const val COLUMN_TITLE = "title"
        private const val COLUMN_YEAR = "year"
        private const val COLUMN_CATEGORY_ID = "category_id"
        private const val COLUMN_STREAM_TYPE = "stream_type"
        private const val COLUMN_COVER = "cover"

        private const val COLUMN_TYPE = "type"
        private const val COLUMN_PANEL_ID = "panel_id"
        private const val COLUMN_ADDED_AT = "added_at"
        private const val COLUMN_LAST_UPDATED2 = "last_updated"
        private const val COLUMN_TV_ARCHIVE = "tv_archive"

        /**
         * This returns null until setInstance has run, because nothing here creates the instance.
         */
        fun getInstance(): DatabaseHelper? = INSTANCE

        fun setInstance(instance: DatabaseHelper) {
            INSTANCE = instance
        }
    }

    /**
     * Null, empty or whitespace-only input gives null. If wj4.f throws for any reason, the trimmed
     * text is kept as xj4(text), so a value it rejects still comes back and the row read does not
     * fail.
     */
    private fun parseElement(value: String?): qj4? {
        val text = value?.trim() ?: return null
        if (text.isEmpty()) {
            return null
        }

        return try {
            wj4.f(text)
        } catch (e: Exception) {
            xj4(text)
        }
    }

    /**
     * No trimming and no parsing happen here. The string is wrapped as is, so an empty string
     * stays a non-null value.
     */
    private fun wrapString(value: String?): qj4? {
        return value?.let { body -> xj4(body) }
    }

    /**
     * Preference order is the serialized categoryIdsElement, then a non-empty categoryIds list
     * through jsonSerializer.D, then "[]". The result is never null, and an empty list is stored
     * as "[]".
     */
    private fun serializeCategoryIds(category: LiveStream): String {
        return serializeElement(category.categoryIdsElement)
            ?: category.categoryIds
                ?.takeIf { it.isNotEmpty() }
                ?.let { jsonSerializer.D(it) }
            ?: "[]"
    }

    /**
     * Only the first matching row is read, and null is returned when no row matches. Missing
     * message, status and exp_date become "", "active" and "N/A".
     */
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

    /**
     * serverUrl is normalized before matching, so a stored server_url matches only if it is in the
     * same normalized form. Missing message, status and exp_date default to "" here, unlike
     * findAuthByPortalId.
     */
    private fun findAuthByUsernameAndServer(username: String, serverUrl: String): SavedAuth? {
        val db = readableDatabase
        val normalizedUrl = normalizeUrl(serverUrl)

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

    /**
     * Every column goes through parseElement, so empty or whitespace-only cells become null
     * fields. The stream number is stored under channel_num.
     */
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

    /**
     * Returns the selection and its arguments together. A row matches if its single category_id
     * equals the id or its category_ids_json list contains it, so one stream can appear under
     * several categories.
     */
    private fun categoryWhereClause(categoryId: String): Pair<String, Array<String>> {
        // The quotes around the id make LIKE match only a whole quoted entry. For id 12 the
        // pattern is %"12"%, which matches a stored list holding "12" but not one holding "123" or
        // an unquoted 12.
        val likePattern = "%\"$categoryId\"%"
        return Pair(
            "$COLUMN_CATEGORY_ID = ? OR category_ids_json LIKE ?",
            arrayOf(categoryId, likePattern)
        )
    }

    /**
     * A non-null fallbackCategoryId always wins over the row's category_id. The stored column is
     * read only when no fallback is given.
     */
    private fun readVodStream(cursor: Cursor, fallbackCategoryId: String?): VodStream {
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
        // The category id is wrapped rather than parsed, unlike every other field here. It keeps
        // any surrounding whitespace, and an empty stored value stays non-null.
        val categoryId = wrapString(resolvedCategoryId)
        // The name is passed both as name and as title
        return VodStream(
            num, name, name, year, streamType, streamId, iconUrl, rating, rating5Based, added,
            null, null, null, genre, null, null, null, categoryId, null,
            containerExtension, customSid, directSource,
            isFavorite = false
        )
    }

    /**
     * The fallback override works as in readVodStream, but through wrapString, so even an empty
     * fallback string wins. Only a null fallback falls back to the parsed stored category_id.
     */
    private fun readSeriesStream(cursor: Cursor, fallbackCategoryId: String?): SeriesStream {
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

    private fun readSeriesEpisode(cursor: Cursor): SeriesEpisode {
        // A series_id that does not parse as a Long becomes 0.
        val seriesId = cursor.getString(cursor.getColumnIndexOrThrow("series_id")).toLongOrNull() ?: 0L
        val seasonNumber = cursor.getInt(cursor.getColumnIndexOrThrow("season_number"))
        val episodeNumber = cursor.getInt(cursor.getColumnIndexOrThrow("episode_number"))
        // A null or blank stored code is rebuilt from season and episode numbers. The resulting
        // code also serves as the title when title is NULL.
        val episodeCode = cursor.getString(cursor.getColumnIndexOrThrow("episode_code"))
            ?.takeIf { it.isNotBlank() }
            ?: buildEpisodeCode(seasonNumber, episodeNumber)
        // The index is looked up once so isNull can tell a stored NULL from 0. durationSecs is
        // null only for NULL.
        val durationColumnIdx = cursor.getColumnIndexOrThrow("duration_secs")
        // lastUpdated reads NULL as 0, while tmdbId becomes null when missing or not numeric.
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

}
