/*
 * Writes a cookie and one hit through SecureEventStore, reads both back, and checks the tested
 * fields survive. It also checks that the preferences file holds no plain "EVENTS" key and no key
 * starting with "COOKIE_".
 */
package app.sync

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub
import tracking.Cookie
import tracking.TrackingHit

@RunWith(RobolectricTestRunner::class)
class SecureEventStoreTest {
    @Test
    fun hitsAndTheCookieReadBackAsWrittenAndNoKeyIsPlain() {
        // The keystore stub must be in place before SecureEventStore is constructed.
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        val store = SecureEventStore(app)
        val cookie = Cookie("id", 3, 7, "20", "10", "first")
        store.setCookie(cookie)
        store.setEvents(listOf(TrackingHit("acct", 320, cookie, "home", "0", "0", "summer", "0", "0", "0", "0", 1, 2, 1234)))

        assertEquals(cookie, store.getCookie())
        val hit = store.getEvents().single()
        assertEquals(listOf("acct", 320, cookie, "home", "summer", 1, 2, 1234L),
            listOf(hit.account, hit.siteId, hit.cookie, hit.page, hit.counterExtranet, hit.counterDay, hit.counterMonth, hit.timestamp))
        // Reads the raw key names of the "wysitat_prefs" file that the store writes.
        val keys = app.getSharedPreferences("wysitat_prefs", Context.MODE_PRIVATE).all.keys
        assertFalse("EVENTS" in keys)
        assertFalse(keys.any { it.startsWith("COOKIE_") })
    }
}
