/*
 * Checks AnalyticsStorage against a real SQLite file under Robolectric: buffering before start,
 * deletion, newest-first reads with exclusions, and bodies too big for one cursor row. Each test
 * builds its own SayKit and expects ids to start at 1.
 */
package pellevan.saykit

import android.app.Activity
import android.database.CursorWindow
import android.util.Log
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AnalyticsStorageTest {
    private val sdk = SayKit(Robolectric.buildActivity(Activity::class.java).setup().get())
    private val storage = sdk.storage

    /**
     * Closes the lazily opened database after each test.
     */
    @After
    fun close() = sdk.services.analyticsDatabase.value.close()

    private fun bodies(count: Int = 10, excludeIds: List<Int> = emptyList()) =
        runBlocking { storage.fetchEventsIndividually(count, excludeIds) }.map { it.body.decodeToString() }

    private fun addAll(vararg payloads: String) = runBlocking { payloads.forEach { storage.addEvent(it) } }

    @Test
    fun `events added before init are written at init in order, later ones at once`() {
        val before = System.currentTimeMillis()
        addAll("first", "second")
        runBlocking { sdk.start() }
        // The blank payload encodes to null in NetworkInfo, and the test expects it dropped with a
        // warning instead of stored.
        addAll("third", " ")
        val events = runBlocking { storage.fetchEventsIndividually(10, emptyList()) }
        assertEquals(listOf("third", "second", "first"), events.map { it.body.decodeToString() })
        // created is compared with the wall clock in milliseconds, so it must fall between the
        // test's start and the read.
        assertTrue(events.all { it.created in before..System.currentTimeMillis() })
        assertTrue(ShadowLog.getLogsForTag("SayKit").any { it.type == Log.WARN && "Can't create entity" in it.msg })
    }

    @Test
    fun `removeEvents deletes exactly the given rows, an empty list nothing`() {
        runBlocking { sdk.start() }
        addAll("a", "b", "c")
        assertFalse(runBlocking { storage.removeEvents(emptyList()) })
        // Ids 1 to 3 hold a, b, c, so deleting 1 and 3 leaves b.
        assertTrue(runBlocking { storage.removeEvents(listOf(1, 3)) })
        assertEquals(listOf("b"), bodies())
    }

    @Test
    fun `events are read one by one, newest first, without the excluded ids`() {
        runBlocking { sdk.start() }
        addAll("a", "b", "c", "d")
        assertEquals(listOf("d", "c"), bodies(count = 2))
        // Ids 1 to 4 hold a to d; without 4 and 2 only 3 and 1 remain, so a limit of 3 still
        // yields two.
        assertEquals(listOf("c", "a"), bodies(count = 3, excludeIds = listOf(4, 2)))
    }

    @Test
    fun `a body too big for the cursor window comes back whole through the chunked read`() {
        runBlocking { sdk.start() }
        // All ASCII letters, so the body is 3,145,733 bytes, as many as characters.
        val big = (0 until 3 * 1024 * 1024 + 5).map { 'a' + it % 26 }.joinToString("")
        addAll("small", big)
        val events = runBlocking { storage.fetchEventsIndividually(10, emptyList()) }
        assertArrayEquals(big.encodeToByteArray(), events[0].body)
        // Ids 2 then 1: newest first.
        assertEquals(listOf(2, 1), events.map { it.id })
        assertTrue(ShadowLog.getLogsForTag("SayKit").any { "read it in chunks" in it.msg })
    }

    @Test
    fun `an event that can't be read even in chunks is skipped, the others still come back`() {
        runBlocking { sdk.start() }
        // The middle event is 1,572,864 bytes, three times the shrunk window.
        addAll("old", "x".repeat(1536 * 1024), "new")
        // Saved so finally can restore the window for later tests.
        val windowSize = ReflectionHelpers.getStaticField<Int>(CursorWindow::class.java, "sCursorWindowSize")
        // A device whose cursor window is smaller than one chunk.
        ReflectionHelpers.setStaticField(CursorWindow::class.java, "sCursorWindowSize", 512 * 1024)
        try {
            assertEquals(listOf("new", "old"), bodies())
        } finally {
            ReflectionHelpers.setStaticField(CursorWindow::class.java, "sCursorWindowSize", windowSize)
        }
    }
}
