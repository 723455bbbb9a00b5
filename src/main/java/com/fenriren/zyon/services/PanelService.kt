package com.fenriren.zyon.services

/** The reseller panel's client. (Skeleton: the login work fills in the rest of this class.) */
class PanelService {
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
}
