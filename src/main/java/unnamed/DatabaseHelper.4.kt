package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.services.PanelService

/**
 * Opens the local database at version 18 and syncs saved panel logins with a remote list.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, "xcontroller.db", null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_VERSION = 18
        private const val COLUMN_ADDED_AT = "added_at"
        private const val COLUMN_LAST_UPDATED = "last_updated"
        private const val SERIES_COLUMN_RATING_5BASED = "rating_5based"
        private const val COLUMN_ID = "id"
        private const val COLUMN_TYPE = "type"
        private const val SERIES_COLUMN_ADDED = "added"
        private const val STREAM_COLUMN_ADDED = "added"
        private const val KEY_LAST_UPDATED = "last_updated"
        private const val SERIES_COLUMN_LAST_UPDATED = "last_updated"
        private const val STREAM_COLUMN_CONTENT_HASH = "content_hash"
        private const val COLUMN_PANEL_ID = "panel_id"
        private const val SERIES_COLUMN_SERIES_ID = "series_id"
        private const val STREAM_COLUMN_STREAM_ID = "stream_id"
        private const val SERIES_COLUMN_NAME = "name"
        private const val FIELD_LAST_UPDATED = "last_updated"
        private const val COLUMN_URL = "url"
        private const val SERIES_COLUMN_COVER = "cover"
        private const val STREAM_COLUMN_TV_ARCHIVE = "tv_archive"
    }

    // ── Saved Auths ────────────────────────────────────────────────────────────

    fun syncPanelAuths(panels: List<PanelService.PanelAuth>): SyncChangeCounts {
        val db = writableDatabase
        var added = 0
        var updated = 0
        var deleted = 0
        db.beginTransaction()
        try {
            // Values are normalized first so the lookups below compare them in the same form they
            // are stored in.
            val normalized = panels.map { panel ->
                panel.copy(
                    serverUrl = normalizeServerUrl(panel.serverUrl),
                    portalId = panel.portalId.trim()
                )
            }

            // Blank portal ids are left out here, so they never keep a saved row alive.
            val incomingPortalIds = normalized
                .filter { it.portalId.isNotEmpty() }
                .associateBy { it.portalId }
            val incomingByIdentity = normalized.groupBy { buildAuthKey(it.username, it.serverUrl) }

            // A saved row that has a portal id is matched only by that id. Otherwise it is matched
            // by username plus server URL. Stale rows are found before any insert, so rows added
            // in this sync are never deleted.
            val stalePanels = getSavedAuths().filter { saved ->
                val savedPortalId = saved.portalId?.trim().orEmpty()
                if (savedPortalId.isNotEmpty()) {
                    !incomingPortalIds.containsKey(savedPortalId)
                } else {
                    val fallbackKey = buildAuthKey(saved.username, saved.serverUrl)
                    incomingByIdentity[fallbackKey].isNullOrEmpty()
                }
            }

            stalePanels.forEach { stale ->
                val rowsDeleted = db.delete("saved_auths", "id = ?", arrayOf(stale.id.toString()))
                if (rowsDeleted > 0) {
                    deleted++
                    try {
                        // The cache is cleared only when a row was really deleted. A null portal
                        // id is passed as an empty string.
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
                var existing = if (panel.portalId.isNotEmpty()) {
                    findAuthByPortalId(panel.portalId)
                } else {
                    findAuthByUsernameAndServer(panel.username, panel.serverUrl)
                }

                val incomingExpiryRaw = panel.expDate
                // On update, a blank or "N/A" expiry (any case) leaves the stored expiry as it is.
                // A new row stores the value as given.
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
                    // If the update changes no rows, the code falls through and inserts the panel
                    // as a new row.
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

            val lastSelected = getLastSelectedAuth()
            // If no login is selected, the first incoming panel is marked selected. The update
            // matches on portal id, or on username and server when there is none, so every row
            // that matches is marked.
            if (lastSelected == null && normalized.isNotEmpty()) {
                val firstSynced = normalized.first()
                val selectValues = ContentValues().apply {
                    put("is_last_selected", 1)
                }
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
            // Without setTransactionSuccessful, ending the transaction rolls it back. The counts
            // returned may then describe changes that were never committed.
            db.endTransaction()
        }
        return SyncChangeCounts(added, updated, deleted)
    }

    fun getSeriesPage(username: String, limit: Int, offset: Int): List<SeriesStream> {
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
        val db = writableDatabase
        val normalizedUrl = normalizeServerUrl(serverUrl)
        val values = ContentValues().apply {
            put("username", username)
            put("password", password)
            put("server_url", normalizedUrl)
            put("message", message)
            put("status", status)
            put("exp_date", expDate)
            // A null portalId leaves the stored portal id as it is.
            if (portalId != null) put("portal_id", portalId)
        }
        // Returns true only if a row with this id existed and was updated.
        return db.update("saved_auths", values, "id = ?", arrayOf(id.toString())) > 0
    }
}
