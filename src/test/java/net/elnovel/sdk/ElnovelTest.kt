/*
 * Drives the process-wide Elnovel instance through four jobs that run in name order, job1 to job4,
 * against a single server. The companion starts that server and sets elnovel.url before any job
 * runs. Jobs after the first call initOnce, so each still works when run alone. The hit helper
 * queues one response, sends, requires a successful Result and returns the request the server
 * received.
 */
package net.elnovel.sdk

import android.os.Build
import app.core.SdkAlreadyActivatedError
import app.core.SdkNotInitializedError
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

/** Elnovel keeps one instance per process, so its jobs run here, in order, against one server. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ElnovelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidKeyStoreStub.install()

    /**
     * Skips init when it has already been done, since a second init returns an error.
     */
    private fun initOnce() {
        if (!Elnovel.isInit()) Elnovel.init(app, ACCOUNT)
    }

    /**
     * Waits up to 10 s and fails the test if no request arrives.
     */
    private fun nextHit(): RecordedRequest = checkNotNull(server.takeRequest(10, TimeUnit.SECONDS))

    /** Answers the next hit with [code], sends, and returns the hit that the server got. */
    private fun hit(code: Int = 200, send: () -> Result<Boolean>): RecordedRequest {
        // Queued before sending, so the hit is answered with this code.
        server.enqueue(MockResponse().setResponseCode(code))
        assertTrue(send().isSuccess)
        return nextHit()
    }

    @Test
    fun job1Initialise() {
        assertFalse(Elnovel.isInit())
        // Both send overloads return the same shared not-initialised error.
        assertSame(SdkNotInitializedError.instance, Elnovel.send("home").exceptionOrNull())
        assertSame(SdkNotInitializedError.instance, Elnovel.send("home", "summer").exceptionOrNull())
        assertTrue(Elnovel.init(app, ACCOUNT).isSuccess)
        assertTrue(Elnovel.isInit())
        // A second init fails with the shared already-activated error, and the SDK stays
        // initialised.
        assertSame(SdkAlreadyActivatedError.instance, Elnovel.init(app, ACCOUNT).exceptionOrNull())
    }

    @Test
    fun job2SendPage() {
        initOnce()
        val hit = hit { Elnovel.send("home") }
        val url = hit.requestUrl
        assertEquals("GET", hit.method)
        // The account name is part of the path as well as the "nom" parameter.
        assertEquals("/images/$ACCOUNT/compteur.php", url.encodedPath())
        assertEquals("home", url.queryParameter("ParaPage"))
        assertEquals(ACCOUNT, url.queryParameter("nom"))
        // The first visit: the internal id is the visit id, and both counters start at 1.
        assertEquals(url.queryParameter("id"), url.queryParameter("id_int"))
        assertEquals("1", url.queryParameter("compteur_mois"))
        assertEquals("1", url.queryParameter("compteur_jour"))
        // The expected agent is app label, "N/A", the http.agent property and the Android release.
        val label = app.applicationInfo.loadLabel(app.packageManager)
        assertEquals(
            "$label/N/A ${System.getProperty("http.agent")} Android/${Build.VERSION.RELEASE}",
            hit.getHeader("User-Agent")
        )
    }

    @Test
    fun job3SendWithAnExtranetCounter() {
        initOnce()
        val url = hit { Elnovel.send("promo", "summer") }.requestUrl
        assertEquals("promo", url.queryParameter("ParaPage"))
        assertEquals("summer", url.queryParameter("CompteurExtranet"))
    }

    @Test
    fun job4KeepAndResend() {
        initOnce()
        // The send still reports success on a 500; the first attempt carries no timestamp.
        assertNull(hit(500) { Elnovel.send("lost") }.requestUrl.queryParameter("timestamp"))
        // A second 200 is queued for the resend of "lost" that follows the next good hit.
        server.enqueue(MockResponse())
        assertEquals("next", hit { Elnovel.send("next") }.requestUrl.queryParameter("ParaPage"))
        // The resent hit arrives after "next" and carries a timestamp.
        val resent = nextHit().requestUrl
        assertEquals("lost", resent.queryParameter("ParaPage"))
        assertNotNull(resent.queryParameter("timestamp"))
        // The store is empty again: the next hit that succeeds resends nothing.
        assertEquals("last", hit { Elnovel.send("last") }.requestUrl.queryParameter("ParaPage"))
        // Waits one second to confirm that no further resend arrives.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }

    companion object {
        const val ACCOUNT = "acct"
        /**
         * Started when the class loads, so the URL property is set before job1 first initialises
         * Elnovel.
         */
        private val server = MockWebServer().apply {
            start()
            System.setProperty("elnovel.url", url("/").toString())
        }
    }
}
