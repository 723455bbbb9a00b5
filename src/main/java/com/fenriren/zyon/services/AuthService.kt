/*
 * Logs a user in by asking each portal saved for this reseller for its user_info and accepting the
 * first active account. login runs on the IO dispatcher and calls userInfo once per portal, while
 * the result classes carry only what login extracted. Nothing is kept between calls, and each
 * success gets a new random UUID as its token.
 */
package com.fenriren.zyon.services

import android.content.Context
import com.fenriren.zyon.database.DatabaseHelper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import com.fenriren.zyon.network.ServiceClients

/** Checks a user's credentials against the reseller's saved portals (the portals' player API). */
class AuthService(context: Context, private val databaseHelper: DatabaseHelper) {

    class AuthResult(
        private val success: Boolean,
        private val authResponse: AuthResponse? = null,
        private val token: String? = null,
        private val errorMessage: String? = null,
        private val panelId: String? = null
    ) {
        fun isSuccess(): Boolean = success
        fun getAuthResponse(): AuthResponse? = authResponse
        fun getToken(): String? = token
        fun getErrorMessage(): String? = errorMessage
        fun getPanelId(): String? = panelId
    }

    /** The portal's answer to the login. */
    class AuthResponse(private val userInfo: UserInfo?) {
        fun getUserInfo(): UserInfo? = userInfo
    }

    /** The portal's user_info: its message, the account status and the expiry (epoch seconds). */
    class UserInfo(private val message: String?, private val status: String?, private val expDate: String?) {
        fun getMessage(): String? = message
        fun getStatus(): String? = status
        fun getExpDate(): String? = expDate
    }

    /**
     * Tries each saved portal in turn; the first that accepts the credentials with an active
     * account wins. The token is this login's session id.
     */
    suspend fun login(username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        val portals = databaseHelper.getSavedPortals()
        if (portals.isEmpty()) {
            return@withContext AuthResult(false, errorMessage = "Nenhum portal IPTV para esta revenda. Conecte a revenda primeiro.")
        }
        // This is the error reported when no portal accepts. A portal that can't be reached, or
        // whose account is inactive, overwrites it, so the last such failure wins; a portal that
        // only rejects the credentials leaves it unchanged.
        var error = "Usuário ou senha inválidos"
        for (portal in portals) {
            // When userInfo returns null (no user_info object, or a body that isn't JSON), the
            // portal is skipped and the error is left as it was.
            val info = try {
                userInfo(portal.url, username, password)
            } catch (e: IOException) {
                error = "Portal ${portal.name} indisponível"
                continue
            } ?: continue
            // Only auth equal to 1 counts as accepted; a missing auth field is null here and skips
            // the portal.
            if (info.get("auth")?.asInt != 1) continue
            val text = { name: String -> info.get(name)?.takeUnless { it.isJsonNull }?.asString }
            val status = text("status")
            // For example, status "Expired" with a blank message yields "Conta inativa (Expired)";
            // a non-blank portal message is used instead.
            if (status != "Active") {
                error = text("message")?.takeIf { it.isNotBlank() } ?: "Conta inativa ($status)"
                continue
            }
            val response = AuthResponse(UserInfo(text("message"), status, text("exp_date")))
            return@withContext AuthResult(true, response, UUID.randomUUID().toString(), panelId = portal.panelId)
        }
        AuthResult(false, errorMessage = error)
    }

    private fun userInfo(serverUrl: String, username: String, password: String): JsonObject? {
        val url = serverUrl.toHttpUrl().newBuilder().addPathSegment("player_api.php")
            .addQueryParameter("username", username).addQueryParameter("password", password).build()
        // execute blocks, which is why login runs inside Dispatchers.IO. An IOException from it
        // reaches login's catch, and use closes the response either way.
        ServiceClients.httpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            return try {
                // An empty or missing body parses to JSON null, and calling asJsonObject on it
                // throws a RuntimeException, so this returns null just as for any other non-object
                // answer.
                JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject.getAsJsonObject("user_info")
            } catch (e: RuntimeException) {
                null
            }
        }
    }
}
