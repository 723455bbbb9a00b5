package com.fenriren.zyon.models

/** Playback position of one VOD for one user; percentage is a fraction (0.25 = a quarter). */
data class VodProgress(
    val id: Long,
    val username: String,
    val streamId: String,
    val position: Long,
    val duration: Long,
    val percentage: Double,
    val lastWatched: Long,
    val completed: Boolean
)
