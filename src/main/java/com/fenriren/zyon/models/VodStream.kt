/*
 * Holds one VOD entry with each portal field kept as a raw Gson JsonElement, so a field that
 * arrives as a number in one answer and as a string in another still deserializes. The four
 * computed properties below turn the elements the catalog code reads into plain Kotlin types, and
 * they are worked out again on every access rather than stored.
 */
package com.fenriren.zyon.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A VOD as the portal sends it (get_vod_streams), built positionally by the database. The raw JSON
 * values are kept as elements; streamId, name, categoryId and genre read them as plain types.
 */
class VodStream(
    @SerializedName("num") val numElement: JsonElement? = null,
    @SerializedName("name") val nameElement: JsonElement? = null,
    @SerializedName("title") val titleElement: JsonElement? = null,
    @SerializedName("year") val yearElement: JsonElement? = null,
    @SerializedName("stream_type") val streamTypeElement: JsonElement? = null,
    @SerializedName("stream_id") val streamIdElement: JsonElement? = null,
    @SerializedName("stream_icon") val streamIconElement: JsonElement? = null,
    @SerializedName("rating") val ratingElement: JsonElement? = null,
    @SerializedName("rating_5based") val rating5BasedElement: JsonElement? = null,
    @SerializedName("added") val addedElement: JsonElement? = null,
    @SerializedName("plot") val plotElement: JsonElement? = null,
    @SerializedName("cast") val castElement: JsonElement? = null,
    @SerializedName("director") val directorElement: JsonElement? = null,
    @SerializedName("genre") val genreElement: JsonElement? = null,
    @SerializedName("release_date") val releaseDateElement: JsonElement? = null,
    @SerializedName("youtube_trailer") val youtubeTrailerElement: JsonElement? = null,
    @SerializedName("episode_run_time") val episodeRunTimeElement: JsonElement? = null,
    @SerializedName("category_id") val categoryIdElement: JsonElement? = null,
    @SerializedName("category_ids") val categoryIdsElement: JsonElement? = null,
    @SerializedName("container_extension") val containerExtensionElement: JsonElement? = null,
    @SerializedName("custom_sid") val customSidElement: JsonElement? = null,
    @SerializedName("direct_source") val directSourceElement: JsonElement? = null,
    val isFavorite: Boolean = false
) {
    // Null when stream_id is absent or longOrNull yields nothing. The catalog test imports a VOD
    // without stream_id and counts only the other two.
    val streamId: Long? get() = streamIdElement.longOrNull()
    // The title element is used only when nameElement is null. When the chosen element gives no
    // text the result is an empty string, so name is never null.
    val name: String get() = (nameElement ?: titleElement).textOrNull() ?: ""
    val categoryId: String? get() = categoryIdElement.textOrNull()
    val genre: String? get() = genreElement.textOrNull()
}
