/*
 * Checks that DatabaseHelper opens its file in two hard cases: a file holding 8192 patterned bytes
 * instead of a database, and a file left at schema version 17. Each test first drops the singleton
 * and writes the file directly at the app's database path. It then calls getInstance, so the
 * helper's own open path decides what happens. @After drops the singleton again, so the next test
 * starts without an open instance.
 */
package com.fenriren.zyon.database

import android.database.sqlite.SQLiteDatabase
import com.fenriren.zyon.models.VodStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Opening the file as the app does: after damage, and from the previous version. */
@RunWith(RobolectricTestRunner::class)
class DatabaseFileTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file = app.getDatabasePath("zyon.db")

    @After
    fun close() = dropDb()

    @Test
    fun damagedFileIsRebuilt() {
        // The singleton must be closed and cleared before the file is written. Otherwise
        // getInstance would return the instance that is already open and never read the new file.
        dropDb()
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(8192) { (it * 31).toByte() })
        val db = DatabaseHelper.getInstance(app)
        // A second call must return the same object, so the rebuilt file is served by a single
        // instance.
        assertTrue(db === DatabaseHelper.getInstance(app))
        db.saveCategories("ana", "live", "[]")
        assertEquals("[]", db.getCategoriesJson("ana", "live"))
    }

    @Test
    fun version17FileUpgradesKeepingItsRows() {
        dropDb()
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE vod_items (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL, stream_id TEXT NOT NULL, " +
                "name TEXT, year TEXT, category_id TEXT, stream_type TEXT, stream_icon TEXT, rating TEXT, rating_5based TEXT, genre TEXT, " +
                "added TEXT, container_extension TEXT, custom_sid TEXT, direct_source TEXT, last_updated INTEGER, UNIQUE(username, stream_id))")
            // Name and added are stored as JSON-quoted text. The read below expects the name back
            // as Old, without the quotes.
            old.execSQL("INSERT INTO vod_items (username, stream_id, name, category_id, added, last_updated) VALUES ('ana', '5', '\"Old\"', '1', '\"10\"', 1)")
            // Version 17 makes the helper's open run its upgrade. use closes this handle before
            // the helper opens the file.
            old.version = 17
        }
        val db = DatabaseHelper.getInstance(app)
        assertEquals(18, db.readableDatabase.version)
        assertEquals(listOf("Old"), db.getVodStreamsPage("ana", 0, 0).map { it.name })
        // Version 18 orders VOD by num: the bulk import writes it.
        db.newVodBulkSession("ana", setOf("2")).use { it.insertBatch(portalJson<VodStream>("""[{"num":4,"name":"New","stream_id":6,"category_id":"2"}]""")) }
        // The row written by the bulk session keeps num 4. With the upgraded old row, the user now
        // has 2 VOD rows.
        assertEquals("4", db.getStreamsByIds("ana", listOf("6")).single().numElement.toString())
        assertEquals(2, db.countVodItems("ana"))
    }
}
