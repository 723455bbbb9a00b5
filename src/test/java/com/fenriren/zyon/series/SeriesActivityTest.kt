/*
 * Robolectric tests that open SeriesActivity on the shared DatabaseHelper and check what its
 * lists, counter and status line show. setUp empties the tables each test touches. seed then
 * stores a selected login "ana", two server categories with their counts, three series, one series
 * of "bob" and one episode with progress, so seed has to run before launch. Each test launches the
 * activity, calls waitFor until the background loads have reached the main looper, and then reads
 * the views through the extension helpers.
 */
package com.fenriren.zyon.series

import android.content.ContentValues
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fenriren.zyon.R
import com.fenriren.zyon.SeriesActivity
import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.models.SeriesEpisode
import com.fenriren.zyon.models.SeriesStream
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SeriesActivityTest {
    /**
     * Set in setUp; the tests also write rows straight into its writable database.
     */
    private lateinit var db: DatabaseHelper
    /**
     * Time in seconds, the unit that lastModified holds; seed dates the three series of "ana" 1,
     * 90 and 200 days before it.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        // getInstance hands back a database that persists between tests, so the delete below stops
        // rows left by one test from showing up in the next.
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
        listOf("saved_auths", "saved_categories", "category_counts", "series_items", "series_episode_items", "user_favorites", "vod_progress")
            .forEach { db.writableDatabase.delete(it, null, null) }
    }

    /** A login "ana" with a catalogue imported as MainActivity does it, plus another user's series. */
    private fun seed() {
        // isLastSelected = true makes this the login the activity opens with; without it the
        // activity reports that no login is selected.
        db.saveAuth(
            SavedAuth(
                id = 0, username = "ana", password = "pw", serverUrl = "http://portal.example", message = "",
                status = "Active", expDate = "", isLastSelected = true, createdAt = 1L, portalId = "p1"
            )
        )
        // Category rows follow the order 10 then 20, the order the select helper assumes after the
        // four fixed rows.
        db.saveCategories("ana", "series", """[{"category_id":"10","category_name":"Drama"},{"category_id":"20","category_name":"Anime"}]""")
        db.saveCategoryCounts("ana", "series", mapOf("10" to 2, "20" to 1), listOf("10", "20"))
        // Category 10 gets two series and 20 gets one, which matches the counts saved above.
        insert("ana", series(1, "Dragon Tales", "20", now - 86_400), series(2, "Dr House", "10", now - 90 * 86_400),
            series(3, "Drama Club", "10", now - 200 * 86_400))
        // Belongs to "bob", is in category 10 and starts with "Dra", so any of ana's lists or
        // searches that showed it would fail its assertion.
        insert("bob", series(9, "Dragnet", "10", now))
        // "Dr House" has an episode with watch progress.
        db.replaceSeriesEpisodes("ana", 2, listOf(SeriesEpisode("501", 2, 1, 1, "S01E01", "Piloto")))
        // Position 10_000 of 100_000 and not finished, which makes "Dr House" the only series in
        // the "recent" list.
        db.saveVodProgress("ana", "501", 10_000, 100_000, false)
    }

    /**
     * The same id fills both num and seriesId; modified is stored as a string of seconds.
     */
    private fun series(id: Long, name: String, category: String, modified: Long) = SeriesStream(
        num = JsonPrimitive(id), seriesId = JsonPrimitive(id), name = JsonPrimitive(name),
        lastModified = JsonPrimitive(modified.toString()), categoryId = JsonPrimitive(category)
    )

    /**
     * use closes the bulk session once the items are inserted.
     */
    private fun insert(user: String, vararg items: SeriesStream) =
        db.newSeriesBulkSession(user, null).use { it.insertSeriesStreams(items.toList()) }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch(): SeriesActivity = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()

    /** Idles the main looper until [done] holds (background IO finishes on its own threads). */
    private fun waitFor(done: () -> Boolean) {
        // 300 rounds of 10 ms sleep, about three seconds plus idle time, before the test fails
        // with "timed out".
        repeat(300) {
            // Runs the tasks that background threads have posted to the main looper; without it
            // their results never reach the views.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun SeriesActivity.shownNames(): List<String> {
        val list = findViewById<RecyclerView>(R.id.rv_series)
        // A RecyclerView only adds child views after measure and layout; the 1000x5000 box is tall
        // enough for every row here, and each child is expected to be a TextView.
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { (list.getChildAt(it) as android.widget.TextView).text.toString() }
    }

    /**
     * Gives null while the status view is hidden, so the tests read null as "no message".
     */
    private fun SeriesActivity.status(): String? =
        findViewById<android.widget.TextView>(R.id.txt_series_status).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun SeriesActivity.counter(): String =
        findViewById<android.widget.TextView>(R.id.txt_series_counter).text.toString()

    private fun SeriesActivity.select(id: String) {
        val rows = findViewById<RecyclerView>(R.id.rv_series_categories)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 5000)
        // Rows are the four fixed lists and then the server categories in saved order; an id not
        // in this list gives -1 and no row to click.
        val index = listOf("all", "favorites", "recent", "recently_added", "10", "20").indexOf(id)
        rows.getChildAt(index).performClick()
    }

    @Test
    fun opensOnAllWithTheLoginsSeriesAndCounters() {
        seed()
        val activity = launch()
        // 3 rather than 4: bob's series must not be loaded for "ana".
        waitFor { activity.loadedSeriesCount == 3 }
        assertEquals(listOf("Dragon Tales", "Dr House", "Drama Club"), activity.shownNames())
        assertEquals(3, activity.categoryTotalSeries)
        assertEquals(3, activity.filteredSeriesCount)
        // Reads as the category name, loaded series, category total and the count that passes the
        // current search.
        assertEquals("Todas: 3 de 3 séries (3 no filtro)",
            activity.findViewById<android.widget.TextView>(R.id.txt_series_counter).text.toString())
    }

    @Test
    fun serverCategoryLoadsItsSeriesAndCachesItsTotal() {
        seed()
        val activity = launch()
        // Waits for the counts to finish first so the count they load cannot overwrite the 0
        // written below.
        waitFor { !activity.countsLoading && activity.loadedSeriesCount == 3 }
        // A 0 in the cache lets the assertion on "10" show that opening the category stored its
        // real total of 2.
        activity.categoryCounts["10"] = 0
        activity.select("10")
        waitFor { activity.loadedSeriesCount == 2 }
        assertEquals(listOf("Dr House", "Drama Club"), activity.shownNames())
        assertEquals(2, activity.categoryTotalSeries)
        assertEquals(2, activity.categoryCounts["10"])
        assertEquals("Drama: 2 de 2 séries (2 no filtro)", activity.counter())
        // With the search "Dra" in effect, only "Drama Club" of the category passes it.
        activity.edtSearchSeries.setText("Dra")
        // 600 ms is long enough for the search debounce, as searchIsDebouncedHintedAndReset shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitFor { activity.searchJob?.isCompleted == true }
        activity.select("10")
        // The list still shows both series of the category, and only the filtered count in the
        // counter drops to 1.
        waitFor { activity.shownNames() == listOf("Dr House", "Drama Club") }
        assertEquals("Drama: 2 de 2 séries (1 no filtro)", activity.counter())
        activity.edtSearchSeries.setText("")
        waitFor { activity.counter() == "Drama: 2 de 2 séries (2 no filtro)" }
    }

    @Test
    fun localCategoriesReadFavoritesRecentAndRecentlyAdded() {
        seed()
        // Marks series 3 as a favourite of "ana" by writing the row directly.
        db.writableDatabase.insert("user_favorites", null, ContentValues().apply {
            put("username", "ana"); put("content_type", "series"); put("stream_id", "3"); put("added_at", 5L)
        })
        val activity = launch()
        waitFor { activity.loadedSeriesCount == 3 }
        activity.select("favorites")
        waitFor { activity.loadedSeriesCount == 1 }
        assertEquals(listOf("Drama Club"), activity.shownNames())
        activity.select("recent")
        waitFor { activity.shownNames() == listOf("Dr House") }
        // Only "Dragon Tales" was modified within the last 7 days.
        activity.select("recently_added")
        waitFor { activity.shownNames() == listOf("Dragon Tales") }
        assertEquals(1, activity.categoryTotalSeries)
    }

    @Test
    fun withoutLoginEveryListIsEmptyAndSaysSo() {
        // No saved login at all; bob's series are present but must not appear.
        insert("bob", series(9, "Dragnet", "10", now))
        val activity = launch()
        waitFor { activity.status() != null }
        assertEquals("Nenhum login selecionado.", activity.status())
        assertEquals(emptyList<String>(), activity.shownNames())
        assertEquals(0, activity.categoryTotalSeries)
    }

    @Test
    fun countsUpdatesFillEveryCategoryRow() {
        seed()
        // This time series 1 is the favourite.
        db.writableDatabase.insert("user_favorites", null, ContentValues().apply {
            put("username", "ana"); put("content_type", "series"); put("stream_id", "1"); put("added_at", 5L)
        })
        val activity = launch()
        waitFor { !activity.countsLoading && activity.categoryCounts.containsKey("favorites") }
        // all counts only ana's 3, recently_added 1 (Dragon Tales), recent 1 (Dr House through its
        // progress) and favorites 1.
        assertEquals(mapOf("10" to 2, "20" to 1, "all" to 3, "recently_added" to 1, "favorites" to 1, "recent" to 1),
            activity.categoryCounts.toMap())
        val rows = activity.findViewById<RecyclerView>(R.id.rv_series_categories)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 5000)
        // Row 1 is favorites and row 4 is category 10, by the order used in select.
        assertEquals("Favoritos (1)", (rows.getChildAt(1) as android.widget.TextView).text.toString())
        assertEquals("Drama (2)", (rows.getChildAt(4) as android.widget.TextView).text.toString())
    }

    @Test
    fun searchIsDebouncedHintedAndReset() {
        seed()
        val activity = launch()
        waitFor { activity.loadedSeriesCount == 3 }
        val looper = shadowOf(Looper.getMainLooper())
        activity.edtSearchSeries.setText("D")
        // One character shows the hint at once, without waiting for the debounce.
        assertEquals("Digite pelo menos 2 caracteres para buscar.", activity.status())
        activity.edtSearchSeries.setText("Dr")
        // Each edit restarts the wait, so the search for "Dr" never runs.
        looper.idleFor(Duration.ofMillis(400))
        activity.edtSearchSeries.setText("Dra")
        looper.idleFor(Duration.ofMillis(400))
        // 800 ms after "Dr" but only 400 ms after "Dra": nothing has searched yet.
        assertEquals("Buscando…", activity.status())
        // No search job exists until the quiet time has passed.
        assertEquals(null, activity.searchJob)
        looper.idleFor(Duration.ofMillis(200))
        waitFor { activity.searchJob?.isCompleted == true }
        // "Dr House" does not contain "Dra"; Dragnet does, but it belongs to bob.
        assertEquals(listOf("Dragon Tales", "Drama Club"), activity.shownNames())
        assertEquals("2 resultado(s) para \"Dra\"",
            activity.findViewById<android.widget.TextView>(R.id.txt_series_counter).text.toString())
        activity.edtSearchSeries.setText("")
        waitFor { activity.shownNames().size == 3 }
        assertEquals(null, activity.status())
        // Clearing the text also clears the activity's filter, not only the list.
        assertTrue(activity.currentFilter().isEmpty())
    }
}
