package com.fenriren.zyon

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/**
 * Debounced text watcher of the series search field.
 *
 * Each change cancels the pending and the running search. A query of 2+
 * characters schedules a search 600 ms later; clearing the field resets the
 * search, a single character shows the hint instead.
 */
internal class SearchTextWatcher(
    private val pending: Ref.ObjectRef<Runnable>,
    private val activity: SeriesActivity,
    private val handler: Handler,
) : TextWatcher {

    /**
     * Runs the series search unless one is already running.
     */
    private fun runIfIdle(query: String) {
        if (!activity.isSearching()) {
            activity.runSearch(query)
        }
    }

    override fun afterTextChanged(s: Editable?) {
        val query = s?.toString().orEmpty()
        // Cancel any pending debounced search.
        pending.element?.let(handler::removeCallbacks)
        // Cancel any running search job.
        activity.searchJob?.cancel()

        // Typing "ab" schedules a search 600 ms later. Typing "abc" within that window removes it
        // and schedules a new one, so only the last query runs.
        if (query.length >= 2) {
            activity.updateSearchState()
            // The busy check happens when the runnable fires, not when it is posted; a search
            // still running at that moment makes this query be skipped.
            val runnable = Runnable { runIfIdle(query) }
            // The runnable is kept in pending so the next change can remove it from the handler.
            pending.element = runnable
            handler.postDelayed(runnable, 600L)
        } else if (query.isEmpty()) {
            // Field cleared: reset the search.
            activity.resetSearch(false, true)
        } else {
            // 1 char: show the hint, no search yet.
            activity.showSearchHint()
        }
        // Sync the focus state of the search field.
        activity.setSearchFocused(activity.edtSearchSeries.isFocused)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
