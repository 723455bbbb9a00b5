package com.fenriren.zyon

/**
 * Replaces the category counts on Main, stores the "all" total, clears the
 * counts-loading flag and refreshes the category list. Used by
 * SeriesActivity.preloadCategoryCounts.
 */
internal class CategoryCountsUpdate(
    private val activity: SeriesActivity,
    private val counts: Map<String, Int>,
    private val total: Int,
) {
    fun run() {
        // Clearing before putAll drops stale counts for categories missing from counts. "all" is
        // written last, so it overrides any "all" key in counts.
        activity.categoryCounts.clear()
        activity.categoryCounts.putAll(counts)
        activity.categoryCounts["all"] = total
        activity.countsLoading = false
        activity.categoryAdapter.notifyDataSetChanged()
    }
}
