/*
 * Holds one episode's data as plain types. Only id, seriesId, the season and episode numbers,
 * episodeCode and title are required; the rest default to null, and lastUpdated defaults to 0.
 */
package com.fenriren.zyon.models

/** One episode of a series; id is the portal's episode id (episodeId). */
data class SeriesEpisode(
    val id: String,
    val seriesId: Long,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episodeCode: String,
    val title: String,
    val containerExtension: String? = null,
    val duration: String? = null,
    val durationSecs: Int? = null,
    val releaseDate: String? = null,
    val stillPath: String? = null,
    val coverBig: String? = null,
    val rating: String? = null,
    val plot: String? = null,
    val overview: String? = null,
    val tmdbId: Long? = null,
    val added: String? = null,
    val customSid: String? = null,
    val directSource: String? = null,
    val lastUpdated: Long = 0L
) {
    val episodeId: String get() = id
}
