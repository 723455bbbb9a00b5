/*
 * Exercises the saved-login, portal and playlist parts of DatabaseHelper. Each test calls the
 * public save, sync, update and delete methods and then reads back through the getters, so the
 * assertions cover both what is stored and how columns map onto model fields. Several cases check
 * effects across tables: deleting or syncing away a login also removes the categories cached under
 * its username, and selecting one login or playlist clears the flag on the others.
 */
package com.fenriren.zyon.database

import com.fenriren.zyon.models.Playlist
import com.fenriren.zyon.models.Portal
import com.fenriren.zyon.models.SavedAuth
import com.fenriren.zyon.services.PanelService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saved logins, portals and playlists. */
@RunWith(RobolectricTestRunner::class)
class LoginDataTest {
    /**
     * freshDb closes and clears the previous singleton before getInstance builds a new one for
     * this test instance.
     */
    private val db = freshDb()

    @After
    fun close() = dropDb()

    /**
     * Builds a SavedAuth that varies only in user, server, portal, selection and expiry. Password,
     * message and status are fixed, and createdAt is the current time.
     */
    private fun auth(user: String, url: String, portal: String? = null, selected: Boolean = false, exp: String = "1700000000") =
        SavedAuth(username = user, password = "pw", serverUrl = url, message = "ok", status = "Active", expDate = exp,
            isLastSelected = selected, createdAt = System.currentTimeMillis(), portalId = portal)

    @Test
    fun loginScreenSaveIsTheSelectedLogin() {
        // LoginActivity's form of the constructor: expirationDate/panelId are the stored exp_date/portal_id.
        val saved = SavedAuth(username = "ana", password = "pw", serverUrl = "http://portal.example/", token = "t",
            message = "Autenticado", status = "Active", expirationDate = "1893456000", isAuthorized = true, panelId = "7")
        // saveAuth returns the row id. The same row must come back as the selected login, with
        // expirationDate read as expDate, panelId kept, and the trailing slash stripped from the
        // server.
        val id = db.saveAuth(saved)
        val last = db.lastSelectedAuth!!
        assertEquals(id, last.id)
        assertEquals(last, db.getLastSelectedAuth())
        assertEquals("1893456000", last.expDate)
        assertEquals("7", last.panelId)
        assertEquals("http://portal.example", last.serverUrl)
        assertTrue(db.hasSavedAuths())
    }

    @Test
    fun saveUpsertsByPortalElseByUserAndServer() {
        // When a portal id is given it decides the match, whatever the user and server. Without
        // one, the user and the normalized server decide.
        val a = db.saveAuth(auth("ana", "http://s.example", portal = "p1", selected = true))
        // Same portal, other user: the portal row is updated, not duplicated.
        assertEquals(a, db.saveAuth(auth("bia", "http://other.example", portal = "p1", selected = true)))
        val b = db.saveAuth(auth("caio", "http://s.example/"))
        // "//" at the end normalizes to the same stored server, so it is the same login.
        assertEquals(b, db.saveAuth(auth("caio", "http://s.example//", exp = "N/A")))
        // Only two rows remain. The first row now holds the second user, and the third user's row
        // was updated in place with the new expiry.
        val all = db.getSavedAuths()
        assertEquals(listOf("bia", "caio"), all.map { it.username }.sorted())
        assertEquals("N/A", all.first { it.id == b }.expDate)
        // Saving one as selected clears the flag elsewhere.
        db.saveAuth(auth("caio", "http://s.example", selected = true))
        assertEquals(listOf(b), db.getSavedAuths().filter { it.isLastSelected }.map { it.id })
        // setLastSelectedAuth moves the flag back to the portal row by its id.
        db.setLastSelectedAuth(a)
        assertEquals("bia", db.lastSelectedAuth!!.username)
        // updateAuth returns true for an existing id. The trailing slash is stripped again, and
        // the stored portal id is still p1 afterwards.
        assertTrue(db.updateAuth(a, "bia", "new", "http://s2.example/", "m", "Active", "1", null))
        val updated = db.getSavedAuths().first { it.id == a }
        assertEquals("new" to "http://s2.example", updated.password to updated.serverUrl)
        assertEquals("p1", updated.portalId)
        // An id with no row updates nothing and returns false.
        assertFalse(db.updateAuth(999, "x", "x", "x", "x", "x", "x", null))
    }

    @Test
    fun deleteClearsTheLoginsCachedCatalogue() {
        val id = db.saveAuth(auth("ana", "http://s.example", portal = "p1"))
        db.saveCategories("ana", "live", "[]")
        db.saveCategories("bia", "live", "[]")
        // deleteAuth returns the number of rows removed. The categories cached under that login's
        // username go too, while other users' caches stay.
        assertEquals(1, db.deleteAuth(id))
        assertNull(db.getCategoriesJson("ana", "live"))
        assertEquals("[]", db.getCategoriesJson("bia", "live"))
        // Deleting the same id again removes nothing and returns 0.
        assertEquals(0, db.deleteAuth(id))
        assertFalse(db.hasSavedAuths())
    }

    @Test
    fun syncFromPanelAuths() {
        db.saveAuth(auth("ana", "http://s.example", portal = "p1", exp = "1800000000"))
        db.saveAuth(auth("old", "http://s.example", portal = "p2"))
        db.saveCategories("old", "vod", "[]")
        // The panel list is taken as the full set. The padded ' p1 ' is expected to match the
        // stored p1 row and update it, p3 is inserted, and the p2 row, absent from the list, is
        // deleted together with its cached categories. This gives counts of 1, 1 and 1.
        val counts = db.syncPanelAuths(listOf(
            PanelService.PanelAuth("ana", "pw2", "http://s.example/", " p1 ", "ok", "Active", "N/A"),
            PanelService.PanelAuth("novo", "pw", "http://n.example", "p3", "ok", "Active", "1900000000")
        ))
        assertEquals(DatabaseHelper.SyncChangeCounts(inserted = 1, updated = 1, deleted = 1), counts)
        val byUser = db.getSavedAuths().associateBy { it.username }
        assertEquals(setOf("ana", "novo"), byUser.keys)
        // "N/A" from the panel keeps the stored expiry; the new password is taken.
        assertEquals("1800000000" to "pw2", byUser.getValue("ana").expDate to byUser.getValue("ana").password)
        assertNull(db.getCategoriesJson("old", "vod"))
        // No login was selected: the first synced one becomes it.
        assertEquals("ana", db.lastSelectedAuth!!.username)
    }

    @Test
    fun portalsDiffReplaceAndLookup() {
        assertFalse(db.hasSavedPortals())
        fun p(panel: String, name: String, url: String) = Portal(0, panel, name, url, 0)
        assertEquals(DatabaseHelper.SyncChangeCounts(2, 0, 0),
            db.savePortals(listOf(p("1", "Zeta", "http://z.example"), p("2", "Alfa", "http://a.example"))))
        // The second call is diffed against the first by panel id: 3 is inserted, 2 is updated
        // with its new name, and 1 is deleted, giving 1, 1, 1.
        val counts = db.savePortals(listOf(p("2", "Alfa 2", "http://a.example"), p("3", "Beta", "http://b.example")))
        assertEquals(DatabaseHelper.SyncChangeCounts(1, 1, 1), counts)
        assertEquals(listOf("Alfa 2", "Beta"), db.getSavedPortals().map { it.getName() })
        assertEquals("http://b.example", db.getPortalByPanelId("3")!!.url)
        assertNull(db.getPortalByPanelId("1"))
        // replacePortals does not diff; every earlier row is gone and only panel 9 is left.
        db.replacePortals(listOf(p("9", "Nove", "http://9.example")))
        assertEquals(listOf("9"), db.getSavedPortals().map { it.getPanelId() })
        db.clearSavedPortals()
        assertFalse(db.hasSavedPortals())
    }

    @Test
    fun playlists() {
        // insertPlaylist returns the new row id. The second playlist is inserted already selected.
        val id = db.insertPlaylist(Playlist(name = "Lista", url = "http://l.example/a.m3u", createdAt = 5))
        val other = db.insertPlaylist(Playlist(name = "Outra", url = "http://l.example/b.m3u", username = "u", password = "p",
            isSelected = true, createdAt = 10, lastSync = 3))
        assertEquals(other, db.getSelectedPlaylist()!!.id)
        // Selecting by id moves the selection away from the other playlist, and the selection also
        // reads back as isDefault.
        db.setSelectedPlaylist(id)
        val selected = db.getSelectedPlaylist()!!
        assertEquals(id to true, selected.id to selected.isDefault)
        // updatePlaylist returns the number of rows changed, which is 1 for an existing id.
        assertEquals(1, db.updatePlaylist(selected.copy(name = "Lista 2", lastSync = 42)))
        // The list reads every column, and a playlist without credentials is still listed.
        val listed = db.getSavedPlaylists()
        assertEquals(listOf(other, id), listed.map { it.id })
        // The lastSync written through the update also reads back as lastSyncTime.
        assertEquals(Triple("Lista 2", true, 42L), listed[1].let { Triple(it.name, it.isSelected, it.lastSyncTime) })
        assertEquals(false to 3L, listed[0].isSelected to listed[0].lastSync)
        assertEquals(1, db.deletePlaylist(id))
        // Deleting the selected playlist leaves none selected, and a second delete returns 0.
        assertNull(db.getSelectedPlaylist())
        assertEquals(0, db.deletePlaylist(id))
    }
}
