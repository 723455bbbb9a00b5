/*
 * Resolves the streams for one selected category on the dispatcher that calls run, writing the
 * total, loaded and filtered counters onto the activity as it goes. It then switches to the main
 * dispatcher to hand the list to applyCategorySelection. The three special ids load whole lists
 * from the activity. "all" loads the first filtered page. Any other id loads the first PAGE_SIZE
 * streams from the database. Without a last selected auth, "all" and regular ids zero all three
 * counters and apply an empty list. An exception while loading or applying is reported on the main
 * dispatcher instead.
 */
package com.fenriren.zyon

import com.fenriren.zyon.models.Category
import com.fenriren.zyon.models.SeriesStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the streams for a selected category, updates the activity's counters
 * and applies the result on the main dispatcher; on failure the error is
 * reported there instead.
 */
internal class CategorySelectionLoader(
    private val categoryId: String,
    private val activity: SeriesActivity,
    private val category: Category?,
) {
    suspend fun run() {
        try {
            // Stays null in the no-auth branches, so applyCategorySelection then receives no
            // username.
            var loadedForUsername: String? = null
            val seriesStreams: List<SeriesStream> = when (categoryId) {
                "favorites", "recent", "recently_added" -> {
                    // Special lists arrive whole, so the total and loaded counts are both the list
                    // size; for example, 12 favorites sets both to 12.
                    val streams = when (categoryId) {
                        "favorites" -> activity.loadFavoriteSeries()
                        "recent" -> activity.loadRecentSeries()
                        else -> activity.loadRecentlyAddedSeries()
                    }
                    activity.categoryTotalSeries = streams.size
                    activity.loadedSeriesCount = streams.size
                    activity.filteredSeriesCount = activity.currentFilteredCount()
                    loadedForUsername = activity.activeUsername()
                    streams
                }
                "all" -> {
                    val auth = activity.databaseHelper.lastSelectedAuth
                    if (auth != null) {
                        loadedForUsername = auth.username
                        // The total comes from fetchCategoryCount, while loadSeriesPage returns
                        // the page at offset 0 plus a filtered total across all pages, so the
                        // loaded count can be smaller than the filtered count.
                        activity.categoryTotalSeries = activity.fetchCategoryCount(auth.username, "all")
                        val filter = activity.currentFilter()
                        val (streams, filteredTotal) = activity.loadSeriesPage(auth.username, 0, filter)
                        activity.loadedSeriesCount = streams.size
                        activity.filteredSeriesCount = filteredTotal
                        // Only this branch calls refreshCategoryView, and it does so before
                        // switching to the main dispatcher.
                        activity.refreshCategoryView()
                        streams
                    } else {
                        activity.categoryTotalSeries = 0
                        activity.loadedSeriesCount = 0
                        activity.filteredSeriesCount = 0
                        emptyList()
                    }
                }
                else -> {
                    val auth = activity.databaseHelper.lastSelectedAuth
                    if (auth != null) {
                        loadedForUsername = auth.username
                        // The same fetched total is also stored under this id in categoryCounts
                        // below, so the category list shows the value just read.
                        val categoryTotal = activity.fetchCategoryCount(auth.username, categoryId)
                        activity.categoryTotalSeries = categoryTotal
                        // Offset 0 with limit PAGE_SIZE loads only the first page, and no filter
                        // is passed here, unlike "all".
                        val streams = activity.databaseHelper.getSeriesStreamsByCategory(
                            auth.username,
                            categoryId,
                            SeriesActivity.PAGE_SIZE,
                            0
                        )
                        activity.loadedSeriesCount = streams.size
                        activity.filteredSeriesCount = activity.currentFilteredCount()
                        activity.categoryCounts[categoryId] = categoryTotal
                        streams
                    } else {
                        activity.categoryTotalSeries = 0
                        activity.loadedSeriesCount = 0
                        activity.filteredSeriesCount = 0
                        emptyList()
                    }
                }
            }

            // Only applying the result switches to the main dispatcher; everything above runs on
            // the caller's dispatcher.
            withContext(Dispatchers.Main) {
                applyCategorySelection(activity, categoryId, seriesStreams, category, loadedForUsername)
            }
        } catch (e: Exception) {
            // Both a load failure and a failure inside applyCategorySelection end here, with
            // nothing applied.
            withContext(Dispatchers.Main) {
                reportLoadError(activity)
            }
        }
    }
}
