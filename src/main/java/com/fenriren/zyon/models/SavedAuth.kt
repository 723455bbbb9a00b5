package com.fenriren.zyon.models

/**
 * One saved login. The database reads and writes it under expDate/portalId; the login screen builds
 * it with expirationDate/panelId, which are the same two values.
 */
data class SavedAuth(
    val id: Long = 0L,
    val username: String,
    val password: String,
    val serverUrl: String = "",
    val message: String = "",
    val status: String = "",
    val expDate: String = "",
    val isLastSelected: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val portalId: String? = null,
    val token: String = "",
    val isAuthorized: Boolean = false
) {
    /** A login made on the login screen becomes the selected one. */
    constructor(
        username: String,
        password: String,
        serverUrl: String = "",
        token: String,
        message: String,
        status: String,
        expirationDate: String,
        isAuthorized: Boolean,
        panelId: String?
    ) : this(
        username = username,
        password = password,
        serverUrl = serverUrl,
        message = message,
        status = status,
        expDate = expirationDate,
        isLastSelected = true,
        portalId = panelId,
        token = token,
        isAuthorized = isAuthorized
    )

    val expirationDate: String get() = expDate
    val panelId: String? get() = portalId
}
