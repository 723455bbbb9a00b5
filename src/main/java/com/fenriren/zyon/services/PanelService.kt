package com.fenriren.zyon.services

import android.content.Context
import android.graphics.Color
import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.PanelResponse
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.network.ServiceClients
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import unnamed.DeviceInfo

/**
 * The reseller panel's client. The panel answers by reseller ID (or, with none saved, by the
 * device MAC it has registered) with the reseller's portals and the note for the login screen, and
 * serves the reseller's branding colours and logo.
 */
class PanelService(private val context: Context, val databaseHelper: DatabaseHelper) {
    /** One login (credential set) that the panel hands for this device. */
    data class PanelAuth(
        val username: String,
        val password: String,
        val serverUrl: String,
        val portalId: String,
        val message: String,
        val status: String,
        val expDate: String?
    )

    /** Fetches the reseller's portals and stores the panel's note; null when the answer is not the panel's. */
    suspend fun fetchPanelData(): PanelResponse? = withContext(Dispatchers.IO) {
        val json = get(panelUrl("api/panel")) ?: return@withContext null
        json.get("note")?.takeUnless { it.isJsonNull }?.let { prefs(context).edit().putString(KEY_NOTE, it.asString).apply() }
        val now = System.currentTimeMillis()
        PanelResponse(json.getAsJsonArray("portals")?.map {
            val p = it.asJsonObject
            Portal(0L, p.get("id").asString, p.get("name").asString, p.get("url").asString, now)
        })
    }

    /** Saves the fetched portals unless they are the ones already saved. */
    fun callSavePortalsToDatabase(portals: List<Portal>, existing: List<Portal>) {
        fun key(list: List<Portal>) = list.map { Triple(it.panelId, it.name, it.url) }.toSet()
        if (key(portals) != key(existing) || portals.size != existing.size) {
            databaseHelper.savePortals(portals)
        }
    }

    /** Caches the reseller's branding colour for BrandingOverlay. */
    suspend fun callWarmupConfigs() = withContext(Dispatchers.IO) {
        try {
            val color = get(panelUrl("api/config"))?.get("background_color")?.asString
            if (color != null) {
                Color.parseColor(color)
                prefs(context).edit().putString(KEY_BRANDING_COLOR, color).apply()
            }
        } catch (e: IOException) {
        } catch (e: IllegalArgumentException) {
        }
    }

    /** Caches the reseller's logo for LogoLoader. */
    suspend fun callWarmUpLogo() = withContext(Dispatchers.IO) {
        val url = panelUrl("api/logo") ?: return@withContext
        try {
            ServiceClients.httpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (response.isSuccessful && body != null && body.contentType()?.type == "image") {
                    logoFile(context).writeBytes(body.bytes())
                }
            }
        } catch (e: IOException) {
        }
    }

    /** The panel address for [path] with the device MAC and, when saved, the reseller ID. */
    private fun panelUrl(path: String): HttpUrl? {
        val resellerId = getSavedResellerId(context)
        if (resellerId == null && path != "api/panel") return null
        return PANEL_URL.toHttpUrl().newBuilder().addPathSegments(path)
            .addQueryParameter("mac", DeviceInfo.getMacAddress(context))
            .apply { resellerId?.let { addQueryParameter("reseller_id", it) } }.build()
    }

    /** The panel's JSON answer (its errors carry a note too); null when the body is not a JSON object. */
    private fun get(url: HttpUrl?): JsonObject? {
        if (url == null) return null
        ServiceClients.httpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            return try {
                JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
            } catch (e: RuntimeException) {
                null
            }
        }
    }

    companion object {
        /** The panel's address (a placeholder name; the "zyon.hosts" setting can point it elsewhere). */
        const val PANEL_URL = "https://panel.example"
        private const val PREFS = "zyon_panel"
        private const val KEY_RESELLER = "reseller_id"
        private const val KEY_NOTE = "login_note"
        private const val KEY_BRANDING_COLOR = "branding_color"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun saveResellerId(context: Context, resellerId: String) {
            prefs(context).edit().putString(KEY_RESELLER, resellerId).apply()
        }

        fun getSavedResellerId(context: Context): String? = prefs(context).getString(KEY_RESELLER, null)

        fun getLoginNote(context: Context): String? = prefs(context).getString(KEY_NOTE, null)

        fun getBrandingColor(context: Context): String? = prefs(context).getString(KEY_BRANDING_COLOR, null)

        fun logoFile(context: Context) = File(context.filesDir, "panel_logo.png")
    }
}
