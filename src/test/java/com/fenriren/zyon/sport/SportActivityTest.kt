/*
 * Robolectric tests for SportActivity, whose WebView page reaches the app through the JavaScript
 * interface "Android", and for the LiveActivity it opens. Before each test a login is saved to the
 * database and to SavedAuthCache, and three live channels are stored for it. The feed tests start
 * a GamesServer and point "zyon.hosts" at it before fetching through the bridge; the choice tests
 * give openGame a game as JSON and read the activity that was started or the toast that was shown.
 * The last tests play a channel in LiveActivity and press back on the page.
 */
package com.fenriren.zyon.sport

import android.content.Intent
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.WebView
import android.widget.VideoView
import com.fenriren.zyon.LiveActivity
import com.fenriren.zyon.R
import com.fenriren.zyon.SportActivity
import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.LiveStream
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.stubs.GamesServer
import com.google.gson.JsonPrimitive
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import unnamed.SavedAuthCache

@RunWith(RobolectricTestRunner::class)
class SportActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by fetchFrom, so stopGames stops a server only when a test started one.
     */
    private var games: GamesServer? = null

    /** A login saved as LoginActivity saves it, and the user's live channels. */
    @Before
    fun loginWithChannels() {
        val db = DatabaseHelper.getInstance(app)
        val auth = SavedAuth(username = USER, password = PASSWORD, serverUrl = "http://portal.example", token = "t",
            message = "", status = "Active", expirationDate = "", isAuthorized = true, panelId = "1")
        db.saveAuth(auth)
        // The login goes into SavedAuthCache as well as the database.
        SavedAuthCache.put(auth)
        db.newLiveBulkSession(USER).use { session ->
            session.insertLiveStreams(listOf("ESPN 4" to 1001, "SporTV 2 HD" to 1002, "Globo SP" to 1003).map {
                LiveStream(name = JsonPrimitive(it.first), streamId = JsonPrimitive(it.second), categoryId = JsonPrimitive("1"))
            })
        }
    }

    @After
    fun stopGames() {
        games?.stop()
    }

    private fun openScreen() = Robolectric.buildActivity(SportActivity::class.java).setup().get()

    private fun bridge(activity: SportActivity): SportActivity.GameBridge {
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Checks that the page came from the app's assets before its bridge is used.
        assertEquals("file:///android_asset/jogos.html", shadowOf(webView).lastLoadedUrl)
        return shadowOf(webView).getJavascriptInterface("Android") as SportActivity.GameBridge
    }

    private fun fetchFrom(server: GamesServer): String {
        games = server
        // Maps the host games.example to the local stub; the mapping is set before the screen
        // opens and fetches the feed.
        System.setProperty("zyon.hosts", "games.example=http://127.0.0.1:${server.port}")
        return bridge(openScreen()).fetchGamesJson()
    }

    @Test
    fun thePageGetsTheDaysGamesFromTheFeed() {
        val list = JSONArray(fetchFrom(GamesServer.start()))
        assertTrue(list.length() > 0)
        assertTrue(list.getJSONObject(0).getJSONObject("times").getJSONObject("time1").has("nome"))
    }

    @Test
    fun aFeedErrorGivesThePageAnEmptyAnswer() {
        // A missing data file makes the stub answer 500, and the bridge then gives the page an
        // empty string.
        assertEquals("", fetchFrom(GamesServer.start(dataFile = File("no-such-games.json"))))
    }

    /** Chooses a game through the page's bridge and returns the channel id LiveActivity was asked for, or null. */
    private fun choose(json: String): Long? {
        val activity = openScreen()
        bridge(activity).openGame(json)
        // Null means the choice did not start any activity.
        val started = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(LiveActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("extra_start_fullscreen", false))
        // -1 stands for an intent that carries no channel id.
        return started.getLongExtra("extra_open_channel_id", -1L)
    }

    @Test
    fun aGameOpensTheChannelNamedInIt() {
        // "Band" matches none of the user's channels; "SporTV 2" leads to "SporTV 2 HD", id 1002.
        assertEquals(1002L, choose("""{"competicao":"Copa do Brasil","canais":[{"nome":"Band"},{"nome":"SporTV 2"}]}"""))
    }

    @Test
    fun aGameOnTvGloboOpensAChannelOfTheGloboFamily() {
        // "TV Globo" leads to "Globo SP", id 1003.
        assertEquals(1003L, choose("""{"competicao":"Brasileirão","canais":[{"nome":"TV Globo"}]}"""))
    }

    @Test
    fun aGameWithNoChannelOfTheUserSaysSo() {
        // TUDN matches no channel of the user, so nothing starts and a toast explains why.
        assertNull(choose("""{"competicao":"Liga MX","times":{"time1":{"nome":"Tigres"},"time2":{"nome":"Pumas"}},"canais":[{"nome":"TUDN"}]}"""))
        assertEquals("Nenhum canal encontrado para este jogo.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGameThatIsNotAJsonObjectSaysItCannotOpen() {
        // A JSON array in place of an object gets a different message than a game with no channel.
        assertNull(choose("""[{"canais":[{"nome":"ESPN 4"}]}]"""))
        assertEquals("Nao foi possivel abrir este jogo.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun liveActivityPlaysTheChannelFromTheLoginsServerInFullscreen() {
        val intent = Intent(app, LiveActivity::class.java)
            .putExtra("extra_open_channel_id", 1002L as Long?).putExtra("extra_start_fullscreen", true)
        val activity = Robolectric.buildActivity(LiveActivity::class.java, intent).setup().get()
        val video = shadowOf(activity.findViewById<VideoView>(R.id.video_view))
        // The stream URL is made from the login's server, user name, password and channel id,
        // ending in .ts.
        assertEquals("http://portal.example/live/$USER/$PASSWORD/1002.ts", video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Only FLAG_FULLSCREEN is checked among the window flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    @Test
    fun backWalksThePageHistoryBeforeLeaving() {
        val activity = openScreen()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // Sends a down event and then an up event, the way a real key press arrives.
        fun pressBack() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        // While the page can go back, back walks its history and the activity stays open.
        web.setCanGoBack(true)
        pressBack()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        // With no history left, back closes the activity.
        pressBack()
        assertTrue(activity.isFinishing)
    }

    companion object {
        const val USER = "torcedor"
        const val PASSWORD = "gol123"
    }
}
