/*
 * Acts as the home screen after login. Two tiles open the series and sports screens, and a launch
 * that carries extra_force_full_refresh while a login exists downloads the whole catalogue again.
 * refreshContent moves importContent to the IO dispatcher inside the lifecycle scope.
 * importContent handles live, VOD and series in that order: for each it fetches the items and the
 * category list from player_api.php, stores the category JSON and per-category counts through
 * saveCategories, and then writes the items in one bulk session. The first failure stops the
 * import and shows one toast, and the progress bar is hidden in every case.
 */
package com.fenriren.zyon

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.coroutineScope
import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.models.VodStream
import com.fenriren.zyon.network.ServiceClients
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import unnamed.AuthRepository
import unnamed.BaseActivity
import unnamed.MainLayoutBinding

/** The hub after login: opens the series and games screens and, on request, reloads the catalogue. */
class MainActivity : BaseActivity() {
    private lateinit var binding: MainLayoutBinding
    private lateinit var databaseHelper: DatabaseHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        databaseHelper = DatabaseHelper.getInstance(this)
        binding.firstView.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        binding.secondView.setOnClickListener { startActivity(Intent(this, SportActivity::class.java)) }
        val auth = AuthRepository.instance.currentAuth()
        // Only a launch that asks for it triggers a refresh; otherwise this screen makes no
        // network calls.
        if (auth != null && intent.getBooleanExtra("extra_force_full_refresh", false)) refreshContent(auth)
    }

    private fun refreshContent(auth: SavedAuth) {
        binding.progressBar.visibility = View.VISIBLE
        lifecycle.coroutineScope.launch {
            try {
                // Only the import leaves the main thread, so the toast and the progress bar below
                // are touched on Main.
                withContext(Dispatchers.IO) { importContent(auth) }
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, R.string.main_refresh_failed, Toast.LENGTH_LONG).show()
            } finally {
                binding.progressBar.visibility = View.GONE
            }
        }
    }

    /** Each type's categories and items from the portal's player API, written in one bulk session per type. */
    private fun importContent(auth: SavedAuth) {
        val user = auth.username
        // Items are read as raw JsonElements by key, and a missing key gives null; the model
        // classes do the conversion.
        val live = fetch(auth, "get_live_streams")
        // Categories are saved before the items and are counted from this same item list.
        saveCategories(auth, "live", "get_live_categories", live)
        databaseHelper.newLiveBulkSession(user).use { session ->
            session.insertLiveStreams(live.map {
                LiveStream(
                    num = it["num"], name = it["name"], streamType = it["stream_type"], streamId = it["stream_id"],
                    streamIcon = it["stream_icon"], epgChannelId = it["epg_channel_id"], added = it["added"],
                    customSid = it["custom_sid"], tvArchive = it["tv_archive"], directSource = it["direct_source"],
                    tvArchiveDuration = it["tv_archive_duration"], categoryId = it["category_id"],
                    categoryIdsElement = it["category_ids"], thumbnail = it["thumbnail"]
                )
            })
        }
        // VodStream takes positional arguments, so their order has to follow its constructor; name
        // fills the first two slots.
        val vod = fetch(auth, "get_vod_streams")
        saveCategories(auth, "vod", "get_vod_categories", vod)
        databaseHelper.newVodBulkSession(user, null).use { session ->
            session.insertBatch(vod.map {
                VodStream(
                    it["num"], it["name"], it["name"], it["year"], it["stream_type"], it["stream_id"],
                    it["stream_icon"], it["rating"], it["rating_5based"], it["added"], null, null, null,
                    it["genre"], null, null, null, it["category_id"], null, it["container_extension"],
                    it["custom_sid"], it["direct_source"], isFavorite = false
                )
            })
        }
        val series = fetch(auth, "get_series")
        saveCategories(auth, "series", "get_series_categories", series)
        databaseHelper.newSeriesBulkSession(user, null).use { session ->
            session.insertSeriesStreams(series.map {
                SeriesStream(
                    num = it["num"], seriesId = it["series_id"], name = it["name"], title = it["title"],
                    year = it["year"], streamType = it["stream_type"], cover = it["cover"], plot = it["plot"],
                    cast = it["cast"], director = it["director"], genre = it["genre"],
                    releaseDate = it["releaseDate"], releaseDateAlt = it["release_date"],
                    lastModified = it["last_modified"], rating = it["rating"], rating5Based = it["rating_5based"],
                    backdropPath = it["backdrop_path"], youtubeTrailer = it["youtube_trailer"],
                    episodeRunTime = it["episode_run_time"], categoryId = it["category_id"],
                    categoryIds = it["category_ids"]
                )
            })
        }
    }

    /** Stores the type's category JSON and, per category, how many of the fetched items carry it. */
    private fun saveCategories(auth: SavedAuth, type: String, action: String, items: List<JsonObject>) {
        val categories = fetch(auth, action)
        databaseHelper.saveCategories(auth.username, type, JsonArray().apply { categories.forEach { add(it) } }.toString())
        // Groups the items by category_id read as text, and a missing or JSON-null id counts as
        // "0". Example: ids "5", "5" and null give {"5": 2, "0": 1}.
        val counts = items.groupingBy { it["category_id"]?.takeUnless { e -> e.isJsonNull }?.asString ?: "0" }.eachCount()
        // The category ids the portal listed, skipping entries that have none.
        val ids = categories.mapNotNull { it["category_id"]?.takeUnless { e -> e.isJsonNull }?.asString }
        databaseHelper.saveCategoryCounts(auth.username, type, counts, ids)
    }

    private fun fetch(auth: SavedAuth, action: String): List<JsonObject> {
        // addPathSegment puts player_api.php after the server's path, and the query builder
        // encodes the user name, password and action. A malformed server URL makes toHttpUrl
        // throw, and refreshContent catches that.
        val url = auth.serverUrl.toHttpUrl().newBuilder().addPathSegment("player_api.php")
            .addQueryParameter("username", auth.username).addQueryParameter("password", auth.password)
            .addQueryParameter("action", action).build()
        // execute blocks, so fetch has to run off the main thread, and use closes the response
        // when done. A status outside 200 to 299 makes check throw IllegalStateException naming
        // the code and the action.
        ServiceClients.httpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code} for $action" }
            // The body has to be a JSON array of objects; any other shape makes asJsonArray or
            // asJsonObject throw.
            return JsonParser.parseString(response.body!!.string()).asJsonArray.map { it.asJsonObject }
        }
    }
}
