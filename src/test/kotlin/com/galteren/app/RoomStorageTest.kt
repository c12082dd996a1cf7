/*
 * Uses the app's Room database through AppController.database to check two DAOs. One stores a
 * daily link row that is replaced when written again for the same day. The other keeps recent
 * emoji items with use counts. All DAO calls run through offMain, which runs them on a worker
 * thread and waits for the result.
 */
package com.galteren.app

import app.storage.HistoryRecord
import app.storage.RecentEmojiItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/** The Room database as AppController builds it (GALTERENRoom with Migration1To2..5To6). */
@RunWith(RobolectricTestRunner::class)
class RoomStorageTest {

    /**
     * The date key is formatted as yyyy-MM-dd in UTC, for example 2024-01-31, matching the row for
     * the current day.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /** Room refuses the main thread, so the DAOs are called from a worker, as the app does. */
    private fun offMain(block: () -> Unit) = Executors.newSingleThreadExecutor().submit(block).get()

    @Test
    fun purpleLinkRowIsStoredThenUpdatedForToday() { offMain {
        val dao = AppController.database!!.getPurpleLinkDao()
        assertNull(dao.getTodayLink())
        // Both upserts use the same date key, so the second must replace the first instead of
        // adding a row: pv 2 and categories "2,5" remain.
        dao.upsert(HistoryRecord(today, 1, "2", "0"))
        dao.upsert(HistoryRecord(today, 2, "2,5", "0,7"))
        val row = dao.getTodayLink()!!
        assertEquals(2, row.pv)
        assertEquals("2,5", row.categories)
        // Only one row exists after two upserts, so the recent list holds exactly that row.
        assertEquals(listOf(row), dao.getRecentLinks())
    } }

    @Test
    fun recentLimojiRowsAreCountedAndOrdered() { offMain {
        val dao = AppController.database!!.getRecentLimojiDao()
        dao.insertItem(RecentEmojiItem(null, "classic", "[ok]", 1))
        dao.insertItem(RecentEmojiItem(null, "classic", "[hehe]", 1))
        // Two increments give "[ok]" a higher count than "[hehe]", so it must head the most-used
        // list. "[hehe]" was inserted last, so it must head the recent list.
        dao.incrementTriggerCount("[ok]")
        dao.incrementTriggerCount("[ok]")
        assertTrue(dao.existsByIconText("[hehe]"))
        assertEquals("[ok]", (dao.getMostUsedItems()[0] as RecentEmojiItem).iconText)
        assertEquals("[hehe]", (dao.getRecentItems()[0] as RecentEmojiItem).iconText)
        dao.deleteByIconText("[hehe]")
        assertTrue(!dao.existsByIconText("[hehe]"))
    } }
}
