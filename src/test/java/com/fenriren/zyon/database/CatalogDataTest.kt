/*
 * Exercises DatabaseHelper's catalog storage under Robolectric, checking that what the bulk
 * sessions and save methods write comes back through the readers, counts and freshness queries.
 * Three helpers feed fixed portal JSON through the live, VOD and series bulk sessions, closing
 * each session with use. Two users, ana and bia, share one database, so the tests also check that
 * rows stay per user.
 */
package com.fenriren.zyon.database

import com.fenriren.zyon.models.KidsContentType
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.SeriesEpisode
import com.fenriren.zyon.models.SeriesStream
import com.fenriren.zyon.models.VodStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Categories, the bulk imports of live/VOD/series with their readers, episodes, progress, kids page. */
@RunWith(RobolectricTestRunner::class)
class CatalogDataTest {
    private val db = freshDb()

    @After
    fun close() = dropDb()

    /**
     * getInsertedCount is read inside use, before the session closes. ESPN's category_ids [1,2,4],
     * SporTV's string stream_id and Globo's missing category feed the link and count checks.
     */
    private fun importLive(user: String) = db.newLiveBulkSession(user).use {
        it.insertLiveStreams(portalJson<LiveStream>("""[
            {"num":3,"name":"ESPN","stream_id":10,"category_id":"1","category_ids":[1,2,4],"stream_icon":"http://i/e.png"},
            {"num":1,"name":"SporTV","stream_id":"11","category_id":"2","custom_sid":"sp"},
            {"num":2,"name":"Globo","stream_id":12}]"""))
        it.getInsertedCount()
    }

    private fun importVod(user: String) = db.newVodBulkSession(user, null).use {
        // The third VOD has no stream_id and is not stored, so the counts below see two. The added
        // values fall on both sides of 1700000000.
        it.insertBatch(portalJson<VodStream>("""[
            {"num":1,"name":"Kid Movie","stream_id":20,"category_id":"7","genre":"Infantil","added":"1700000500","year":"2020","rating":7.5},
            {"num":2,"name":"Action","stream_id":21,"category_id":"8","genre":"Acao","added":"1600000000"},
            {"num":3,"name":"No id","category_id":"7"}]"""))
    }

    private fun importSeries(user: String) = db.newSeriesBulkSession(user).use {
        // Drama's category_ids adds category 5 to its own category 6. As with VOD, the third row
        // has no id and is skipped.
        it.insertSeriesStreams(portalJson<SeriesStream>("""[
            {"num":1,"name":"Toon","series_id":30,"category_id":"5","last_modified":"1700000900","genre":"Infantil","plot":"Cartoon"},
            {"num":2,"name":"Drama","series_id":31,"category_id":"6","category_ids":["6","5"],"last_modified":"1500000000"},
            {"num":3,"name":"No id","category_id":"5"}]"""))
    }

    @Test
    fun categoriesCountsAndFreshness() {
        // A type that was never saved reads as 0L, not null.
        assertEquals(0L, db.getLastUpdated("ana", "live"))
        db.saveCategories("ana", "live", """[{"category_id":"1","category_name":"Esportes"}]""")
        // A second save replaces the first JSON instead of merging with it.
        db.saveCategories("ana", "live", """[{"category_id":"2","category_name":"Filmes"}]""")
        db.saveCategories("ana", "vod", "[]")
        assertEquals("""[{"category_id":"2","category_name":"Filmes"}]""", db.getCategoriesJson("ana", "live"))
        assertNull(db.getCategoriesJson("bia", "live"))
        assertTrue(db.getLastUpdated("ana", "live") > 0)
        db.saveCategoryCounts("ana", "live", mapOf("1" to 4, "2" to 9), emptyList())
        // The list names categories to clear before the map is written. Category 1 vanishes even
        // though the map lacks it, and category 2 drops from 9 to 5.
        db.saveCategoryCounts("ana", "live", mapOf("2" to 5), listOf("1", "2"))
        assertEquals(mapOf("2" to 5), db.getCategoryCounts("ana", "live"))
        assertEquals(5, db.getCategoryItemCount("ana", "live", "2"))
        // A category without a stored count gives null rather than 0.
        assertNull(db.getCategoryItemCount("ana", "live", "1"))
        // Cached categories alone are not enough: the content must be there too.
        assertFalse(db.hasCategoryItems("ana", "live"))
        importLive("ana")
        assertTrue(db.hasCategoryItems("ana", "live"))
        assertFalse(db.hasCategoryItems("ana", "series"))
    }

    @Test
    fun liveImportWithCategoryLinks() {
        importLive("bia")
        // A repeat import reports 3 again without duplicating rows, as countLiveItems shows below.
        // bia's import stays out of ana's reads.
        assertEquals(3, importLive("ana"))
        assertEquals(3, importLive("ana"))
        // Category 2 holds SporTV through its category_id and ESPN through its category_ids. With
        // 0, 0 both come back, in name order.
        assertEquals(listOf("ESPN", "SporTV"), db.getLiveStreamsByCategory("ana", "2", 0, 0).map { it.name })
        assertEquals(listOf("SporTV"), db.getLiveStreamsByCategory("ana", "2", 1, 1).map { it.name })
        // The channel number is stored (channel_num) and read back.
        assertEquals("3", db.getLiveStreamsByCategory("ana", "1", 10, 0).single().numElement.toString())
        // Globo has no category and is counted under "0". ESPN counts once under each of 1, 2 and
        // 4, and SporTV brings the total under "2" to 2.
        assertEquals(mapOf("0" to 1, "1" to 1, "2" to 2, "4" to 1), db.getLiveCategoryCounts("ana"))
        assertEquals(2, db.countLiveItemsInCategory("ana", "2"))
        assertEquals(3, db.countLiveItems("ana"))
        assertEquals(setOf(12L, 10L), db.getLiveStreamsByIds("ana", listOf("12", "10")).map { it.streamId }.toSet())
        assertEquals(listOf(10L), db.searchLiveStreams("ana", "esp", 100).map { it.streamId })
        // Search matches the name case-insensitively ("esp" finds ESPN) and also matches the
        // stream id ("11" finds SporTV).
        assertEquals(listOf("SporTV"), db.searchLiveStreams("ana", "11", 100).map { it.name })
        assertEquals(listOf("ESPN", "Globo", "SporTV"), db.getAllLiveStreams("ana").map { it.name })
        // Freshness of a category that is only a secondary one of its stream.
        assertTrue(db.getLastUpdatedMax("ana", "live", "4") > 0)
        assertEquals(0L, db.getLastUpdatedMax("ana", "live", "99"))
    }

    @Test
    fun vodImportAndReaders() {
        importVod("ana")
        assertEquals(2, db.countVodItems("ana"))
        assertEquals(listOf("Kid Movie"), db.getVodStreamsByCategory("ana", "7", 10).map { it.name })
        // Stream 20 comes first because its added time 1700000500 is newer than 21's 1600000000.
        // With 1, 1 it is skipped and 21 comes back alone.
        assertEquals(listOf(20L, 21L), db.getVodStreamsPage("ana", 0, 0).map { it.streamId })
        assertEquals(listOf(21L), db.getVodStreamsPage("ana", 1, 1).map { it.streamId })
        assertEquals(listOf(21L), db.getStreamsByIds("ana", listOf("21", "99")).map { it.streamId })
        // "aca" matches Action's genre "Acao", not its name, so the genre is searched as well.
        assertEquals(listOf("Action"), db.searchVodStreams("ana", "aca", 10).map { it.name })
        // Newest first, even where the newer film has the higher num.
        db.newVodBulkSession("bia", null).use { it.insertBatch(portalJson("""[
            {"num":1,"name":"Old film","stream_id":40,"added":"1500000000"},{"num":2,"name":"New film","stream_id":41,"added":"1700000000"}]""")) }
        assertEquals(listOf(41L, 40L), db.searchVodStreams("bia", "film", 10).map { it.streamId })
        assertEquals(listOf(41L, 40L), db.getStreamsByIds("bia", listOf("40", "41")).map { it.streamId })
        assertEquals(1, db.countVodItemsInCategory("ana", "8"))
        // Only Kid Movie, added 1700000500, counts; Action's 1600000000 is older than the cutoff
        // of 1700000000.
        assertEquals(1, db.countVodAddedSince("ana", 1700000000))
        assertEquals(listOf(20L), db.getVodStreams("ana", 1700000000).map { it.streamId })
        assertEquals("Infantil", db.getVodStreamsByCategory("ana", "7", 10).single().genre)
        // The per-category save replaces that category only.
        assertEquals(1, db.saveVodItemsBatch("ana", "8", portalJson("""[{"num":9,"name":"Novo","stream_id":22}]""")))
        assertEquals(listOf(22L), db.getVodStreamsByCategory("ana", "8", 10).map { it.streamId })
        assertEquals("9", db.getVodStreamsByCategory("ana", "8", 10).single().numElement.toString())
        db.removeVodsFromCategory("ana", "7")
        // After category 7 is removed, only 22 is left on the whole page.
        assertEquals(listOf(22L), db.getVodStreamsPage("ana", 0, 0).map { it.streamId })
        assertTrue(db.getLastUpdatedMax("ana", "vod", "8") > 0)
    }

    @Test
    fun seriesImportSkipsItemsWithoutIdAndReadsByCategory() {
        importSeries("ana")
        assertEquals(2, db.countSeriesItems("ana"))
        // "all" lists every series, with Toon (last modified 1700000900) ahead of Drama
        // (1500000000).
        assertEquals(listOf("Toon", "Drama"), db.getSeriesStreamsByCategory("ana", "all", 10, 0).map { it.name })
        // Category 5 is Toon's primary one and inside Drama's category_ids_json.
        assertEquals(listOf("Toon", "Drama"), db.getSeriesStreamsByCategory("ana", "5", 10, 0).map { it.name })
        assertEquals(listOf("Drama"), db.getSeriesStreamsByCategory("ana", "5", 10, 1).map { it.name })
        assertEquals(2, db.countSeriesInCategory("ana", "5"))
        assertEquals(1, db.countSeriesInCategory("ana", "6"))
        // An upper-case "ALL" counts all series as well.
        assertEquals(2, db.countSeriesInCategory("ana", "ALL"))
        // The padded " 30" is still found, the repeated 31 yields one row, and the unknown 99
        // yields none.
        assertEquals(listOf(31L, 30L), db.getSeriesStreamsByIds("ana", listOf("31", " 30", "31", "99")).map { it.seriesId })
        // "cartoon" matches Toon's plot, not its name.
        assertEquals(listOf("Toon"), db.searchSeriesStreams("ana", "cartoon", 10).map { it.name })
        // Newest first, even where the newer series has the higher num; numeric category_ids count too.
        db.newSeriesBulkSession("bia").use { it.insertSeriesStreams(portalJson("""[
            {"num":1,"name":"Old show","series_id":40,"category_id":"5","category_ids":[5,12],"last_modified":"1500000000"},
            {"num":2,"name":"New show","series_id":41,"category_id":"6","last_modified":"1700000000"}]""")) }
        assertEquals(listOf("New show", "Old show"), db.searchSeriesStreams("bia", "show", 10).map { it.name })
        // The numeric category_ids [5,12] make Old show reachable under category 12.
        assertEquals(listOf("Old show"), db.getSeriesStreamsByCategory("bia", "12", 10, 0).map { it.name })
        assertTrue(db.getLastUpdatedMax("bia", "series", "12") > 0)
        // Toon, modified 1700000900, is the only series after 1600000000.
        assertEquals(1, db.countSeriesModifiedSince("ana", 1600000000))
        assertEquals(listOf("Toon"), db.getSeriesStreams("ana", 1600000000).map { it.name })
        assertEquals(listOf("Drama"), db.getSeriesPage("ana", 1, 1).map { it.name })
        assertTrue(db.getLastUpdatedMax("ana", "series", "5") > 0)
        // A category-scoped import replaces only that category.
        db.newSeriesBulkSession("ana", setOf("6")).use { it.insertSeriesStreams(emptyList()) }
        assertEquals(listOf("Toon"), db.getSeriesPage("ana", 10, 0).map { it.name })
    }

    @Test
    fun seriesEpisodes() {
        // Every episode shares series 30, a blank episodeCode, 1500 seconds and tmdbId 77.
        fun ep(id: String, season: Int, n: Int, title: String? = null) = SeriesEpisode(id = id, seriesId = 30, seasonNumber = season,
            episodeNumber = n, episodeCode = "", title = title ?: "Ep $n", durationSecs = 1500, tmdbId = 77)
        db.replaceSeriesEpisodes("ana", 30, listOf(ep("a", 1, 1), ep("b", 1, 2)))
        // The second replace drops a and b. Episodes come back by season, then episode: e (1x1), d
        // (1x2), c (2x1).
        db.replaceSeriesEpisodes("ana", 30, listOf(ep("c", 2, 1), ep("d", 1, 2), ep("e", 1, 1)))
        val all = db.getSeriesEpisodes("ana", 30, null)
        assertEquals(listOf("e", "d", "c"), all.map { it.episodeId })
        // A blank stored code is rebuilt from season and episode.
        assertEquals("S01E01", all[0].episodeCode)
        // Duration and tmdbId come back unchanged, as 1500 and 77L.
        assertEquals(1500 to 77L, all[0].durationSecs to all[0].tmdbId)
        // Season 2 returns only c; the null above means every season.
        assertEquals(listOf("c"), db.getSeriesEpisodes("ana", 30, 2).map { it.id })
        db.updateEpisodeDetails("ana", "c", "Resumo", "http://i/c.jpg")
        db.updateEpisodeDetails("ana", "c", null, null)
        val c = db.getSeriesEpisodes("ana", 30, 2).single()
        // A null overview clears "Resumo", while a null still path keeps the earlier URL.
        assertEquals(null to "http://i/c.jpg", c.overview to c.stillPath)
        // Episodes are per user, so bia sees none of ana's.
        assertTrue(db.getSeriesEpisodes("bia", 30, null).isEmpty())
    }

    @Test
    fun vodProgress() {
        assertNull(db.getVodProgress("ana", "20"))
        db.saveVodProgress("ana", "20", 30000, 120000, false)
        // The second save overwrites the first. Percentage is position over duration: 60000 /
        // 120000 = 0.5.
        db.saveVodProgress("ana", "20", 60000, 120000, true)
        val progress = db.getVodProgress("ana", "20")!!
        assertEquals(Triple(60000L, 0.5, true), Triple(progress.position, progress.percentage, progress.completed))
        assertNull(db.getVodProgress("bia", "20"))
    }

    @Test
    fun kidsPageMixesMoviesAndSeries() {
        importVod("ana")
        importSeries("ana")
        db.saveCategories("ana", "vod", """[{"category_id":"8","category_name":"Desenhos Kids"}]""")
        // "infantil" matches the genre of a movie and a series; "kids" names VOD category 8.
        val first = db.getVodPage("ana", listOf("infantil", "kids"), 2, 0, null)
        // There are three matches, so page size 2 at offset 0 leaves one over and hasMore is true.
        // Offset 2 returns that last one, with hasMore false.
        assertTrue(first.hasMore)
        val second = db.getVodPage("ana", listOf("infantil", "kids"), 2, 2, null)
        assertFalse(second.hasMore)
        val items = first.items + second.items
        assertEquals(setOf("Kid Movie", "Action", "Toon"), items.map { it.title }.toSet())
        val movie = items.first { it.title == "Kid Movie" }
        assertEquals(KidsContentType.MOVIE, movie.type)
        // The year "2020" and the numeric rating 7.5 both come back as strings.
        assertEquals(listOf("Infantil", "2020", "7.5"), listOf(movie.genre, movie.year, movie.rating))
        assertEquals(KidsContentType.SERIES, items.first { it.title == "Toon" }.type)
        // The last argument also filters titles case-insensitively: "too" keeps only Toon.
        assertEquals(listOf("Toon"), db.getVodPage("ana", listOf("infantil"), 10, 0, "too").items.map { it.title })
        // An empty keyword list gives no items rather than everything.
        assertTrue(db.getVodPage("ana", emptyList(), 10, 0, null).items.isEmpty())
    }

    @Test
    fun deleteUserDataLeavesOtherUsers() {
        listOf("ana", "bia").forEach { importLive(it); importVod(it); importSeries(it); db.saveCategories(it, "live", "[]") }
        db.saveCategoryCounts("ana", "live", mapOf("1" to 1), emptyList())
        // Deleting ana clears her live, VOD and series rows, her category counts and her
        // categories JSON. bia keeps 3 live, 2 VOD and 2 series rows.
        db.deleteUserData("ana")
        assertEquals(listOf(0, 0, 0, 0), listOf(db.countLiveItems("ana"), db.countVodItems("ana"), db.countSeriesItems("ana"),
            db.getLiveCategoryCounts("ana").size))
        assertTrue(db.getCategoryCounts("ana", "live").isEmpty())
        assertNull(db.getCategoriesJson("ana", "live"))
        assertEquals(listOf(3, 2, 2), listOf(db.countLiveItems("bia"), db.countVodItems("bia"), db.countSeriesItems("bia")))
    }
}
