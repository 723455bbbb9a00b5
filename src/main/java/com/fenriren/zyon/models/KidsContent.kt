package com.fenriren.zyon.models

enum class KidsContentType { MOVIE, SERIES }

data class KidsContentItem(
    val type: KidsContentType,
    val id: Long,
    val title: String,
    val posterUrl: String?,
    val genre: String?,
    val year: String?,
    val rating: String?
)

/** One page of the kids feed; hasMore tells whether another page follows. */
data class KidsContentPage(
    val items: List<KidsContentItem>,
    val hasMore: Boolean
)
