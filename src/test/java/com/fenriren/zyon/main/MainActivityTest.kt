/*
 * Checks MainActivity after a login, its two hub shortcuts, and the error message from the layout
 * binding. startAfterLogin stores what the login screen stores, a saved auth row and the in-memory
 * cache. It then starts the activity with the restart extras, so the catalogue from the stub
 * portal is loaded into the database, and polls the progress bar until it is hidden. The portal
 * stub is stopped after a test only if one was started.
 */
package com.fenriren.zyon.main

import android.content.Intent
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenriren.zyon.MainActivity
import com.fenriren.zyon.R
import com.fenriren.zyon.SeriesActivity
import com.fenriren.zyon.SportActivity
import com.fenriren.zyon.database.DatabaseHelper
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.stubs.PortalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.MainLayoutBinding
import unnamed.SavedAuthCache

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var portal: PortalServer? = null

    @After
    fun stopPortal() {
        portal?.stop()
    }

    /** Logs in as LoginActivity does (database + cache), then starts MainActivity with its restart extras. */
    private fun startAfterLogin(user: String, password: String): DatabaseHelper {
        // The server is kept in the field so the @After method can stop it.
        val server = PortalServer.start().also { portal = it }
        System.setProperty("zyon.hosts", "portal.example=http://127.0.0.1:${server.port}")
        val db = DatabaseHelper.getInstance(app)
        val auth = SavedAuth(username = user, password = password, serverUrl = "http://portal.example",
            token = "t", message = "", status = "Active", expirationDate = "", isAuthorized = true, panelId = "1")
        db.saveAuth(auth)
        SavedAuthCache.put(auth)
        val intent = Intent(app, MainActivity::class.java)
        listOf("extra_force_progress_visual", "extra_force_full_refresh", "extra_skip_auth_validation",
            "extra_skip_credential_sync").forEach { intent.putExtra(it, true) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val bar = activity.findViewById<View>(R.id.progress_bar)
        // The loop polls up to 200 times at 25 ms while the bar is visible, about five seconds at
        // most. Once the bar is hidden, each remaining round does nothing.
        repeat(200) {
            if (bar.visibility == View.VISIBLE) {
                Thread.sleep(25)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        // If the load has not ended by then, the test fails here.
        assertEquals(View.GONE, bar.visibility)
        return db
    }

    @Test
    fun loginExtrasLoadThePortalContentIntoTheDatabase() {
        val db = startAfterLogin(USER, PASSWORD)
        // Every content type is checked: live search, series categories and streams, a VOD page,
        // and a non-zero total of VOD category counts.
        assertTrue(db.searchLiveStreams(USER, "ESPN", 10).isNotEmpty())
        assertTrue(db.getCategoriesJson(USER, "series")!!.contains("category_name"))
        assertTrue(db.getSeriesStreamsByCategory(USER, "all", 100, 0).isNotEmpty())
        assertTrue(db.getVodStreamsPage(USER, 0, 0).isNotEmpty())
        assertTrue(db.getCategoryCounts(USER, "vod").values.sum() > 0)
    }

    @Test
    fun aRefusedPortalLeavesTheDatabaseEmptyAndSaysSo() {
        // The stub refuses these credentials, so nothing is loaded and the refresh-failed toast is
        // shown.
        val db = startAfterLogin("intruso", "wrong")
        assertTrue(db.searchLiveStreams("intruso", "ESPN", 10).isEmpty())
        assertEquals(app.getString(R.string.main_refresh_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hubViewsOpenTheSeriesAndGamesScreens() {
        // The activity is started without a saved login or extras; only the click targets are
        // checked.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.first_view).performClick()
        assertEquals(SeriesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<View>(R.id.second_view).performClick()
        assertEquals(SportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val root = LayoutInflater.from(app).inflate(R.layout.main_layout, null) as ViewGroup
        // Removing the progress bar makes bind fail, and the message names the missing view by its
        // full resource name.
        root.removeView(root.findViewById(R.id.progress_bar))
        val error = assertThrows(NullPointerException::class.java) { MainLayoutBinding.bind(root) }
        assertEquals("Missing required view with ID: com.fenriren.zyon:id/progress_bar", error.message)
    }

    private companion object {
        const val USER = "torcedor"
        const val PASSWORD = "gol123"
    }
}
