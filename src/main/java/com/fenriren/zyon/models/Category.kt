package com.fenriren.zyon.models

import com.google.gson.annotations.SerializedName

/** One entry of the portal's category lists (get_*_categories). */
data class Category(
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String = ""
)
