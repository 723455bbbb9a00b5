package com.fenriren.zyon

import com.fenriren.zyon.models.SeriesStream

/**
 * Stores the favorites/recent counts on Main and optionally refreshes the
 * category list. Used by SeriesActivity.updateSpecialCategoryCounts.
 */
internal class SpecialCategoryCountsUpdate(
    private val activity: SeriesActivity,
    private val favorites: List<SeriesStream>,
    private val recent: List<SeriesStream>,
    private val refresh: Boolean,
) {
    fun run() {
        // Sizes replace earlier values. With refresh false, the stored counts show only at the
        // next category-list refresh.
        activity.categoryCounts["favorites"] = favorites.size
        activity.categoryCounts["recent"] = recent.size
        if (refresh) {
            activity.categoryAdapter.notifyDataSetChanged()
        }
    }
}
