/*
 * Shows the active login's series catalogue as a list of categories, a list of series and a search
 * field. onCreate builds the category rows from four fixed ids plus the saved series category
 * JSON, then starts the count load and the first category load. Counts go into categoryCounts from
 * lifecycle coroutines, with countsLoading set while they load. Choosing a category cancels the
 * previous load and runs CategorySelectionLoader on the IO dispatcher. runSearch stores
 * searchQuery and replaces the series list with title matches from the database.
 */
package com.fenriren.zyon

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.Category
import com.fenriren.zyon.models.SeriesStream
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BaseActivity
import unnamed.SavedAuthCache
import kotlin.jvm.internal.Ref

/**
 * Series catalogue: categories on the left ("all", favorites, recent, recently added and the
 * login's series categories), the selected category's series on the right, and a debounced search.
 */
class SeriesActivity : BaseActivity() {

    lateinit var databaseHelper: DatabaseHelper
    lateinit var categoryAdapter: SeriesCategoryAdapter
    lateinit var edtSearchSeries: EditText
    internal lateinit var seriesAdapter: SeriesListAdapter
    internal lateinit var txtSeriesCounter: TextView
    internal lateinit var txtSeriesStatus: TextView

    /**
     * Holds counts per category id. The category adapter shows the number; for an id without a
     * count it shows "…" while countsLoading is true and "0" afterwards.
     */
    val categoryCounts: MutableMap<String, Int> = mutableMapOf()
    var countsLoading = true
    /**
     * These three counters feed the series_counter text in applyCategorySelection, and
     * loadedSeriesCount is also what currentFilteredCount returns when no search text is set.
     */
    var categoryTotalSeries = 0
    var loadedSeriesCount = 0
    var filteredSeriesCount = 0
    var searchJob: Job? = null
    /**
     * Starts at "all"; row highlighting, resetSearch and currentFilteredCount all read it.
     */
    internal var selectedCategoryId = "all"
    internal var seriesUsername: String? = null
    /**
     * Volatile because currentFilteredCount can read it on an IO thread while runSearch and
     * resetSearch write it on Main.
     */
    @Volatile private var searchQuery = ""
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        databaseHelper = DatabaseHelper.getInstance(this)
        edtSearchSeries = findViewById(R.id.edt_search_series)
        txtSeriesCounter = findViewById(R.id.txt_series_counter)
        txtSeriesStatus = findViewById(R.id.txt_series_status)
        categoryAdapter = SeriesCategoryAdapter(this)
        seriesAdapter = SeriesListAdapter()
        findViewById<RecyclerView>(R.id.rv_series_categories).apply {
            layoutManager = LinearLayoutManager(this@SeriesActivity)
            adapter = categoryAdapter
        }
        findViewById<RecyclerView>(R.id.rv_series).apply {
            layoutManager = LinearLayoutManager(this@SeriesActivity)
            adapter = seriesAdapter
        }
        edtSearchSeries.addTextChangedListener(SearchTextWatcher(Ref.ObjectRef(), this, Handler(mainLooper)))
        edtSearchSeries.setOnFocusChangeListener { _, hasFocus -> setSearchFocused(hasFocus) }

        // The rows are set before the first selection so that "all" can be highlighted; the counts
        // and the first category then load in separate coroutines.
        categoryAdapter.categories = loadCategories()
        preloadCategoryCounts()
        selectCategory("all", null)
    }

    override fun onRestart() {
        super.onRestart()
        // Back from a player or details screen: favorites and watch history may have changed.
        updateSpecialCategoryCounts(true)
    }

    /** The fixed categories first, then the login's series categories from the saved JSON. */
    private fun loadCategories(): List<Pair<String, Category?>> {
        // The fixed ids carry no Category, so categoryLabel gives them labels from string
        // resources.
        val fixed = listOf("all", "favorites", "recent", "recently_added").map { Pair<String, Category?>(it, null) }
        val username = activeUsername() ?: return fixed
        val json = databaseHelper.getCategoriesJson(username, "series") ?: return fixed
        // Bad JSON yields no saved categories instead of a crash, and orEmpty covers Gson
        // returning null for a JSON null.
        val saved = try {
            Gson().fromJson<List<Category>>(json, object : TypeToken<List<Category>>() {}.type).orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        // Categories without an id are dropped, because the id is the row's key. Example:
        // [{"category_id":"12","category_name":"Drama"}] adds the row ("12", Drama) after the four
        // fixed ones.
        return fixed + saved.mapNotNull { c -> c.categoryId?.let { Pair<String, Category?>(it, c) } }
    }

    /**
     * A saved category's name is used even when it is empty; the raw id shows only when no
     * Category is attached.
     */
    internal fun categoryLabel(id: String, category: Category?): String = when (id) {
        "all" -> getString(R.string.series_category_all)
        "favorites" -> getString(R.string.series_category_favorites)
        "recent" -> getString(R.string.series_category_recent)
        "recently_added" -> getString(R.string.series_category_recently_added)
        else -> category?.categoryName ?: id
    }

    fun selectCategory(categoryId: String, category: Category?) {
        selectedCategoryId = categoryId
        // Redraws every row so the highlight moves to the new id at once.
        categoryAdapter.notifyDataSetChanged()
        // Cancelling the previous load leaves only the newest selection's coroutine active.
        loadJob?.cancel()
        loadJob = lifecycle.coroutineScope.launch(Dispatchers.IO) {
            CategorySelectionLoader(categoryId, this@SeriesActivity, category).run()
        }
    }

    fun preloadCategoryCounts() {
        // Set before launching so that rows bound in the meantime show "…".
        countsLoading = true
        lifecycle.coroutineScope.launch {
            val username = activeUsername()
            val (counts, total) = withContext(Dispatchers.IO) {
                // Without a login there are no counts and the total is 0.
                if (username == null) return@withContext Pair(emptyMap<String, Int>(), 0)
                // Per-category counts as stored with the catalogue import.
                val counts = databaseHelper.getCategoryCounts(username, "series").toMutableMap()
                // The recently added count is worked out at load time from the cutoff. Example: at
                // 1,700,000,000 s the cutoff is 1,699,395,200, which is seven days of 86,400 s
                // earlier.
                counts["recently_added"] = databaseHelper.countSeriesModifiedSince(username, recentlyAddedSince())
                Pair(counts, databaseHelper.countSeriesInCategory(username, "all"))
            }
            // Runs on Main after withContext returns; favorites and recent counts are then loaded
            // by a separate coroutine.
            CategoryCountsUpdate(this@SeriesActivity, counts, total).run()
            updateSpecialCategoryCounts(true)
        }
    }

    fun updateSpecialCategoryCounts(refresh: Boolean) {
        lifecycle.coroutineScope.launch {
            val (favorites, recent) = withContext(Dispatchers.IO) { Pair(loadFavoriteSeries(), loadRecentSeries()) }
            SpecialCategoryCountsUpdate(this@SeriesActivity, favorites, recent, refresh).run()
        }
    }

    /**
     * Prefers the login the database marks as last selected, then the cached one; the result is
     * null when neither exists.
     */
    fun activeUsername(): String? = databaseHelper.lastSelectedAuth?.username ?: SavedAuthCache.get()?.username

    /** Series ids from user_favorites (content_type "series"), newest first. */
    fun loadFavoriteSeries(): List<SeriesStream> {
        val username = activeUsername() ?: return emptyList()
        // The cursor is walked until moveToNext fails and is closed by use; the id list keeps the
        // query's order.
        val ids = databaseHelper.readableDatabase.rawQuery(
            "SELECT stream_id FROM user_favorites WHERE username = ? AND content_type = ? ORDER BY added_at DESC",
            arrayOf(username, "series")
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        return databaseHelper.getSeriesStreamsByIds(username, ids)
    }

    /** Series whose episodes have watch progress (vod_progress), most recently watched first. */
    fun loadRecentSeries(): List<SeriesStream> {
        val username = activeUsername() ?: return emptyList()
        // Returns one row per series, ranked by its latest last_watched across its episodes, with
        // at most RECENT_LIMIT (50) rows; the limit is bound as a string argument.
        val ids = databaseHelper.readableDatabase.rawQuery(
            "SELECT e.series_id FROM vod_progress p JOIN series_episode_items e " +
                "ON e.username = p.username AND e.episode_id = p.stream_id WHERE p.username = ? " +
                "GROUP BY e.series_id ORDER BY MAX(p.last_watched) DESC LIMIT ?",
            arrayOf(username, RECENT_LIMIT.toString())
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        return databaseHelper.getSeriesStreamsByIds(username, ids)
    }

    fun loadRecentlyAddedSeries(): List<SeriesStream> {
        val username = activeUsername() ?: return emptyList()
        return databaseHelper.getSeriesStreams(username, recentlyAddedSince())
    }

    // series_items.last_modified holds epoch seconds.
    private fun recentlyAddedSince(): Long = System.currentTimeMillis() / 1000 - RECENTLY_ADDED_DAYS * 86_400L

    fun fetchCategoryCount(username: String, categoryId: String): Int =
        databaseHelper.countSeriesInCategory(username, categoryId)

    /** The search text in effect ("" when no search is active). */
    fun currentFilter(): String = searchQuery

    /**
     * How many of the streams that the selection being loaded brings pass the search text (all
     * loadedSeriesCount of them with no search). Called by CategorySelectionLoader before the
     * adapter gets those streams, so the adapter's items are not read here.
     */
    fun currentFilteredCount(): Int {
        // Without search text the loaded count stands as it is.
        if (searchQuery.isEmpty()) return loadedSeriesCount
        // With search text, the selection is read from the database again; for "all" and the saved
        // categories only the first PAGE_SIZE (100) rows are checked.
        val streams = when (selectedCategoryId) {
            "favorites" -> loadFavoriteSeries()
            "recent" -> loadRecentSeries()
            "recently_added" -> loadRecentlyAddedSeries()
            else -> activeUsername()?.let { databaseHelper.getSeriesStreamsByCategory(it, selectedCategoryId, PAGE_SIZE, 0) }.orEmpty()
        }
        // A case-insensitive substring match on the name, or on the title when the name is null;
        // "office" matches "The Office".
        return streams.count { seriesTitle(it).contains(searchQuery, ignoreCase = true) }
    }

    /**
     * page is zero-based. Without a filter it returns rows page*100 to page*100+99 of "all"
     * together with the "all" total. With a filter it takes up to 200 matches and slices them, so
     * page 1 of 150 hits gives hits 100 to 149 with a total of 150.
     */
    fun loadSeriesPage(username: String, page: Int, filter: String): Pair<List<SeriesStream>, Int> {
        if (filter.isEmpty()) {
            val streams = databaseHelper.getSeriesStreamsByCategory(username, "all", PAGE_SIZE, page * PAGE_SIZE)
            return Pair(streams, fetchCategoryCount(username, "all"))
        }
        val hits = databaseHelper.searchSeriesStreams(username, filter, SEARCH_LIMIT)
        return Pair(hits.drop(page * PAGE_SIZE).take(PAGE_SIZE), hits.size)
    }

    /** May be called off the main thread (CategorySelectionLoader). */
    fun refreshCategoryView() {
        // runOnUiThread runs the block at once when already on Main and otherwise posts it there.
        runOnUiThread { categoryAdapter.notifyDataSetChanged() }
    }

    fun isSearching(): Boolean = searchJob?.isActive == true

    fun runSearch(query: String) {
        // Set before the coroutine starts so that currentFilteredCount sees the new text at once.
        searchQuery = query
        searchJob = lifecycle.coroutineScope.launch {
            val username = activeUsername()
            val hits = withContext(Dispatchers.IO) {
                if (username == null) emptyList() else databaseHelper.searchSeriesStreams(username, query, SEARCH_LIMIT)
            }
            seriesAdapter.update(hits)
            txtSeriesCounter.text = getString(R.string.series_search_counter, hits.size, query)
            showStatus(if (hits.isEmpty()) getString(R.string.series_search_empty) else null)
        }
    }

    fun updateSearchState() {
        showStatus(getString(R.string.series_searching))
    }

    fun showSearchHint() {
        showStatus(getString(R.string.series_search_hint))
    }

    /** Leaves search mode; [clearText] empties the field, [reload] shows the selected category again. */
    fun resetSearch(clearText: Boolean, reload: Boolean) {
        // Cleared first so that the reload below counts without the old search text.
        searchQuery = ""
        showStatus(null)
        if (clearText) edtSearchSeries.setText("")
        // The Category is looked up again so that a saved category keeps its name; fixed ids find
        // null.
        if (reload) selectCategory(selectedCategoryId, categoryAdapter.categories.firstOrNull { it.first == selectedCategoryId }?.second)
    }

    fun setSearchFocused(focused: Boolean) {
        edtSearchSeries.isActivated = focused
    }

    internal fun showStatus(text: String?) {
        txtSeriesStatus.text = text.orEmpty()
        // null hides the line, and any text, even empty text, shows it.
        txtSeriesStatus.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    companion object {
        /**
         * PAGE_SIZE is the number of rows per page and per category load; SEARCH_LIMIT caps search
         * hits, RECENT_LIMIT caps the recent list, and RECENTLY_ADDED_DAYS sets the recently added
         * window.
         */
        internal const val PAGE_SIZE = 100
        private const val SEARCH_LIMIT = 200
        private const val RECENT_LIMIT = 50
        private const val RECENTLY_ADDED_DAYS = 7L

        internal fun seriesTitle(s: SeriesStream): String = s.name ?: s.title ?: ""
    }
}

/** Shows the selected category's series with its counters (on Main, from CategorySelectionLoader). */
internal fun applyCategorySelection(
    activity: SeriesActivity,
    categoryId: String,
    streams: List<SeriesStream>,
    category: Category?,
    loadedForUsername: String?,
) {
    // Remembers which login the shown list belongs to; it is null when no login was found.
    activity.seriesUsername = loadedForUsername
    activity.seriesAdapter.update(streams)
    activity.txtSeriesCounter.text = activity.getString(
        R.string.series_counter,
        activity.categoryLabel(categoryId, category),
        activity.loadedSeriesCount,
        activity.categoryTotalSeries,
        activity.filteredSeriesCount,
    )
    activity.showStatus(
        when {
            // A missing login takes priority over an empty list, and null hides the status line.
            loadedForUsername == null -> activity.getString(R.string.series_no_login)
            streams.isEmpty() -> activity.getString(R.string.series_category_empty)
            else -> null
        }
    )
}

internal fun reportLoadError(activity: SeriesActivity) {
    // Clears the list so that series from an earlier category do not stay next to the error.
    activity.seriesAdapter.update(emptyList())
    activity.showStatus(activity.getString(R.string.series_load_error))
}

class SeriesCategoryAdapter(private val activity: SeriesActivity) : RecyclerView.Adapter<SeriesRowHolder>() {
    var categories: List<Pair<String, Category?>> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SeriesRowHolder(parent)

    override fun getItemCount() = categories.size

    override fun onBindViewHolder(holder: SeriesRowHolder, position: Int) {
        val (id, category) = categories[position]
        // A stored 0 shows "0"; a missing id shows "…" while counts load and "0" afterwards.
        val count = activity.categoryCounts[id]?.toString() ?: if (activity.countsLoading) "…" else "0"
        holder.text.text = activity.getString(R.string.series_category_row, activity.categoryLabel(id, category), count)
        holder.text.isSelected = id == activity.selectedCategoryId
        // The listener is set again on every bind because holders are reused for other rows.
        holder.text.setOnClickListener { activity.selectCategory(id, category) }
    }
}

class SeriesListAdapter : RecyclerView.Adapter<SeriesRowHolder>() {
    var items: List<SeriesStream> = emptyList()
        private set

    fun update(streams: List<SeriesStream>) {
        items = streams
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SeriesRowHolder(parent)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SeriesRowHolder, position: Int) {
        holder.text.text = SeriesActivity.seriesTitle(items[position])
    }
}

class SeriesRowHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.series_item_row, parent, false)) {
    /**
     * The row layout's root has to be a TextView, or this cast throws ClassCastException.
     */
    val text: TextView = itemView as TextView
}
