/*
 * Holds one series from the portal's list call, for a field that may arrive as text, a number or
 * null. Each constructor argument is stored unchanged under the portal's JSON key. The typed
 * getters convert on every read through the shared JSON helpers, so they always reflect the stored
 * elements. copy rebuilds an instance from those same elements and lets the caller replace only
 * the category_id element.
 */
package com.fenriren.zyon.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A series as the portal sends it (get_series). The raw JSON values are kept as elements;
 * seriesId, name, title, streamType, categoryId and categoryIds read them as plain types.
 */
class SeriesStream(
    num: JsonElement? = null,
    seriesId: JsonElement? = null,
    name: JsonElement? = null,
    title: JsonElement? = null,
    year: JsonElement? = null,
    streamType: JsonElement? = null,
    cover: JsonElement? = null,
    plot: JsonElement? = null,
    cast: JsonElement? = null,
    director: JsonElement? = null,
    genre: JsonElement? = null,
    releaseDate: JsonElement? = null,
    releaseDateAlt: JsonElement? = null,
    lastModified: JsonElement? = null,
    rating: JsonElement? = null,
    rating5Based: JsonElement? = null,
    backdropPath: JsonElement? = null,
    youtubeTrailer: JsonElement? = null,
    episodeRunTime: JsonElement? = null,
    categoryId: JsonElement? = null,
    categoryIds: JsonElement? = null
) {
    @SerializedName("num") val numElement: JsonElement? = num
    @SerializedName("series_id") val seriesIdElement: JsonElement? = seriesId
    @SerializedName("name") val nameElement: JsonElement? = name
    @SerializedName("title") val titleElement: JsonElement? = title
    @SerializedName("year") val yearElement: JsonElement? = year
    @SerializedName("stream_type") val streamTypeElement: JsonElement? = streamType
    @SerializedName("cover") val coverElement: JsonElement? = cover
    @SerializedName("plot") val plotElement: JsonElement? = plot
    @SerializedName("cast") val castElement: JsonElement? = cast
    @SerializedName("director") val directorElement: JsonElement? = director
    @SerializedName("genre") val genreElement: JsonElement? = genre
    /**
     * The two release date keys, releaseDate and release_date, are kept apart, and nothing here
     * prefers one over the other.
     */
    @SerializedName("releaseDate") val releaseDateElement: JsonElement? = releaseDate
    @SerializedName("release_date") val releaseDateAltElement: JsonElement? = releaseDateAlt
    @SerializedName("last_modified") val lastModifiedElement: JsonElement? = lastModified
    @SerializedName("rating") val ratingElement: JsonElement? = rating
    @SerializedName("rating_5based") val rating5BasedElement: JsonElement? = rating5Based
    @SerializedName("backdrop_path") val backdropElement: JsonElement? = backdropPath
    @SerializedName("youtube_trailer") val youtubeTrailerElement: JsonElement? = youtubeTrailer
    @SerializedName("episode_run_time") val episodeRunTimeElement: JsonElement? = episodeRunTime
    @SerializedName("category_id") val categoryIdRaw: JsonElement? = categoryId
    @SerializedName("category_ids") val categoryIdsElement: JsonElement? = categoryIds

    /**
     * Example: "42" or 42 gives 42, "42.0" gives 42, and "abc" or a missing value gives null.
     */
    val seriesId: Long? get() = seriesIdElement.longOrNull()
    val name: String? get() = nameElement.textOrNull()
    val title: String? get() = titleElement.textOrNull()
    val streamType: String? get() = streamTypeElement.textOrNull()
    /**
     * Reads categoryIdRaw on each call, so a copy made with a new raw id reports the new one.
     */
    val categoryId: String? get() = categoryIdRaw.textOrNull()
    val categoryIds: List<Number>? get() = categoryIdsElement.numberListOrNull()

    /**
     * Passes the elements positionally in constructor order. Only category_id can change, while
     * category_ids keeps its old list, so after copy(JsonPrimitive("9")) categoryId is "9" but
     * categoryIds is unchanged.
     */
    fun copy(categoryIdRaw: JsonElement? = this.categoryIdRaw): SeriesStream = SeriesStream(
        numElement, seriesIdElement, nameElement, titleElement, yearElement, streamTypeElement,
        coverElement, plotElement, castElement, directorElement, genreElement, releaseDateElement,
        releaseDateAltElement, lastModifiedElement, ratingElement, rating5BasedElement, backdropElement,
        youtubeTrailerElement, episodeRunTimeElement, categoryIdRaw, categoryIdsElement
    )
}
