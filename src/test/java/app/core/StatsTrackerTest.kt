/*
 * Tests StatsTracker against MockWebServer, using the real SecureEventStore and FileCookieStore.
 * The tests cover legacy cookie migration, visit counting across the thirty-minute, month and year
 * limits, and the rules for kept hits. setUp pins local time to noon, starts the server and builds
 * the tracker, and tearDown restores the time zone. visit queues one response per code, records a
 * visit and takes one request per code. visitAfter first seeds the stored cookie with a chosen
 * last update. Each test then reads the query parameters of the hits the server received.
 */
package app.core

import android.content.Context
import java.time.ZoneOffset
import app.sync.SecureEventStore
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Retrofit
import stubs.AndroidKeyStoreStub
import tracking.Cookie
import tracking.TrackingHit

/** StatsTracker with its api pointed at MockWebServer and the real SecureEventStore. */
@RunWith(RobolectricTestRunner::class)
class StatsTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The zone is read before setUp changes it, so tearDown can put it back.
     */
    private val zone = TimeZone.getDefault()
    /**
     * Read once per test instance, so the noon offset, the seeded cookies and the timestamp checks
     * all use one instant.
     */
    private val now = System.currentTimeMillis()
    private lateinit var store: SecureEventStore
    private lateinit var tracker: StatsTracker

    /**
     * The offset is 12 h minus the milliseconds since UTC midnight. For example, 9 h past midnight
     * gives +3 h and 20 h gives −8 h, and both put local time at noon. The offset always falls
     * between −12 h and +12 h.
     */
    @Before
    fun setUp() {
        // Installed before SecureEventStore is built, because the store's encryption needs an
        // AndroidKeyStore provider.
        AndroidKeyStoreStub.install()
        // Local time is noon, so that half an hour back is still the same day, month and year.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(((12 * HOUR - now % DAY) / 1000).toInt())))
        server.start()
        val retrofit = Retrofit.Builder().baseUrl(server.url("/")).build()
        store = SecureEventStore(app)
        // The same Retrofit is passed in and used to create the StatsApi, so every hit goes to the
        // mock server's root.
        tracker = StatsTracker(app, "acct", FileCookieStore(), store, retrofit, retrofit.create(StatsApi::class.java))
    }

    @After
    fun tearDown() {
        server.shutdown()
        TimeZone.setDefault(zone)
    }

    /**
     * Only page and timestamp vary; the account is "acct" and every other field is fixed.
     */
    private fun keptHit(page: String, timestamp: Long) =
        TrackingHit("acct", 0, Cookie("id", 1, 1, "$now", "$now", "id"), page, "0", "0", "0", "0", "0", "0", "0", 0, 0, timestamp)

    /** Records a visit whose hit is answered with each code in turn; returns the hits sent. */
    private fun visit(vararg codes: Int): List<HttpUrl> {
        // Responses are queued before recordVisit, so each request the visit triggers gets the
        // matching code in order.
        codes.forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        runBlocking { tracker.recordVisit("page") }
        // Each takeRequest waits up to 10 s; the !! makes the test fail if an expected hit never
        // arrives.
        return codes.map { server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl }
    }

    private fun visitAfter(lastUpdate: Long): HttpUrl {
        // Day count 2, month count 5, both update times set to lastUpdate, and internal id
        // "first".
        store.setCookie(Cookie("visit", 2, 5, "$lastUpdate", "$lastUpdate", "first"))
        return visit(200).single()
    }

    // Legacy cookie migration

    private fun migrate(line: String): Cookie {
        // Building StatsTracker(app, "acct") is what migrates the file; the test then expects the
        // file gone and reads the cookie from the store.
        app.openFileOutput("cookie.txt", Context.MODE_PRIVATE).use { it.write(line.toByteArray()) }
        StatsTracker(app, "acct")
        assertFalse(app.getFileStreamPath("cookie.txt").exists())
        return store.getCookie()
    }

    @Test
    fun aLegacyCookieOfFiveOrSixFieldsMovesIntoTheStore() {
        // Five fields: the first becomes the internal id and the id is empty. Six fields: the
        // first is the id and the sixth is the internal id.
        assertEquals(Cookie("", 4, 9, "1000", "900", "visitor"), migrate("visitor;4;9;1000;900"))
        assertEquals(Cookie("v2", 5, 8, "2000", "1900", "visitor6"), migrate("v2;5;8;2000;1900;visitor6"))
    }

    // Visit counting

    @Test
    fun aHitWithinThirtyMinutesKeepsTheIdAndIsADuplicate() {
        // Ten minutes is inside the thirty-minute window, so both counters stay at 2 and 5.
        val url = visitAfter(now - 10 * MINUTE)
        assertEquals("visit", url.queryParameter("id"))
        assertEquals("1", url.queryParameter("deja_id"))
        assertEquals("5", url.queryParameter("compteur_mois"))
        assertEquals("2", url.queryParameter("compteur_jour"))
    }

    @Test
    fun aHitAfterThirtyMinutesStartsANewVisitAndCountsIt() {
        // After 31 minutes the id changes, the internal id stays "first", and the counters go from
        // 2 to 3 and from 5 to 6.
        val url = visitAfter(now - 31 * MINUTE)
        assertNotEquals("visit", url.queryParameter("id"))
        assertEquals("first", url.queryParameter("id_int"))
        assertEquals("0", url.queryParameter("deja_id"))
        assertEquals("6", url.queryParameter("compteur_mois"))
        assertEquals("3", url.queryParameter("compteur_jour"))
    }

    @Test
    fun aHitInAnotherMonthOrYearResetsTheCounters() {
        // January, or February when the current month is January, so the date is always in another
        // month.
        val otherMonth = Calendar.getInstance().apply {
            set(Calendar.MONTH, if (get(Calendar.MONTH) == Calendar.JANUARY) Calendar.FEBRUARY else Calendar.JANUARY)
        }
        // One year back and in December, so even a December run differs by year.
        val lastDecember = Calendar.getInstance().apply { add(Calendar.YEAR, -1); set(Calendar.MONTH, Calendar.DECEMBER) }
        for (lastUpdate in listOf(otherMonth, lastDecember)) {
            val url = visitAfter(lastUpdate.timeInMillis)
            assertEquals("1", url.queryParameter("compteur_mois"))
            assertEquals("1", url.queryParameter("compteur_jour"))
            // The sent previous-visit time is not the old month's value but at least the test's
            // start time.
            assertTrue(url.queryParameter("vu_time_prec")!!.toLong() >= now)
        }
    }

    // The kept hits

    @Test
    fun keptHitsOlderThanSevenDaysAreDroppedBeforeAResend() {
        store.setEvents(listOf(keptHit("old", now - 8 * DAY), keptHit("recent", now - DAY)))
        // The first 200 answers the visit and the second answers the resent kept hit, hence index
        // 1.
        val resent = visit(200, 200)[1]
        assertEquals("recent", resent.queryParameter("ParaPage"))
        // Seconds rounded half up, so a remainder of 500 ms or more adds one second.
        assertEquals("${(now - DAY + 500) / 1000}", resent.queryParameter("timestamp"))
        assertTrue(store.getEvents().isEmpty())
        // Only two requests arrived, so the eight-day-old hit was never sent.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun aFailedHitIsNotKeptWhenFourHundredNinetyNineAre() {
        // At 499 kept hits, the failed hit of this visit is not added: the count stays 499 and
        // every page is still "kept".
        store.setEvents(List(499) { keptHit("kept", now) })
        visit(500)
        assertEquals(499, store.getEvents().size)
        assertTrue(store.getEvents().all { it.page == "kept" })
    }

    companion object {
        /**
         * Milliseconds, matching System.currentTimeMillis.
         */
        const val MINUTE = 60 * 1000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
