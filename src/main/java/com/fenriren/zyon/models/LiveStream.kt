/*
 * Holds one live channel from the portal's list call. Each constructor argument is kept as its raw
 * JsonElement under the portal's JSON key, except stream_id and category_id. Those two are
 * converted once, at construction, through longOrNull and textOrNull, while name and categoryIds
 * are converted on each read. The SerializedName keys give each property the portal's field name
 * for Gson.
 */
package com.fenriren.zyon.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A live channel as the portal sends it (get_live_streams). The raw JSON values are kept as
 * elements; streamId, categoryId, categoryIds and name are the same values read as plain types.
 */
class LiveStream(
    num: JsonElement? = null,
    name: JsonElement? = null,
    streamType: JsonElement? = null,
    streamId: JsonElement? = null,
    streamIcon: JsonElement? = null,
    epgChannelId: JsonElement? = null,
    added: JsonElement? = null,
    customSid: JsonElement? = null,
    tvArchive: JsonElement? = null,
    directSource: JsonElement? = null,
    tvArchiveDuration: JsonElement? = null,
    categoryId: JsonElement? = null,
    categoryIdsElement: JsonElement? = null,
    thumbnail: JsonElement? = null
) {
    @SerializedName("num") val numElement: JsonElement? = num
    @SerializedName("name") val nameElement: JsonElement? = name
    @SerializedName("stream_type") val streamTypeElement: JsonElement? = streamType
    /**
     * Converted at construction: "123", 123 and 123.0 all give 123, and a non-numeric or missing
     * value gives null.
     */
    @SerializedName("stream_id") val streamId: Long? = streamId.longOrNull()
    @SerializedName("stream_icon") val streamIconElement: JsonElement? = streamIcon
    @SerializedName("epg_channel_id") val epgChannelIdElement: JsonElement? = epgChannelId
    @SerializedName("added") val addedElement: JsonElement? = added
    @SerializedName("custom_sid") val customSidElement: JsonElement? = customSid
    @SerializedName("tv_archive") val tvArchiveElement: JsonElement? = tvArchive
    @SerializedName("direct_source") val directSourceElement: JsonElement? = directSource
    @SerializedName("tv_archive_duration") val tvArchiveDurationElement: JsonElement? = tvArchiveDuration
    /**
     * Read as text at construction, so a numeric category id 7 becomes "7" and JSON null stays
     * null.
     */
    @SerializedName("category_id") val categoryId: String? = categoryId.textOrNull()
    @SerializedName("category_ids") val categoryIdsElement: JsonElement? = categoryIdsElement
    @SerializedName("thumbnail") val thumbnailElement: JsonElement? = thumbnail

    val name: String? get() = nameElement.textOrNull()
    val categoryIds: List<Number>? get() = categoryIdsElement.numberListOrNull()
}
