/*
 * Describes a saved playlist; only the M3U type and the ACTIVE status exist, and both are the
 * defaults.
 */
package com.fenriren.zyon.models

/**
 * Has a single constant, so every Playlist has type M3U.
 */
enum class PlaylistType { M3U }

enum class PlaylistStatus { ACTIVE }

/** A saved playlist; isDefault and lastSyncTime are the is_selected and last_sync values. */
data class Playlist(
    val id: Long = 0L,
    val name: String,
    val url: String,
    val username: String? = null,
    val password: String? = null,
    val type: PlaylistType = PlaylistType.M3U,
    val status: PlaylistStatus = PlaylistStatus.ACTIVE,
    val isSelected: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val lastSync: Long = 0L
) {
    val isDefault: Boolean get() = isSelected
    val lastSyncTime: Long get() = lastSync
}
