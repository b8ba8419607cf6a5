/*
 * Records page visits for an account and reports each one over HTTP, keeping failed hits for
 * later. Construction reads the screen width and builds the HTTP client unless one is injected. It
 * then moves a legacy cookie from the CookieStore into the EventStore. recordVisit updates the
 * visitor cookie's ids and counters in the EventStore, builds a TrackingHit and sends it. A failed
 * send stores the hit through saveEvent, while a successful one drains the stored hits one by one
 * through sendStoredEvents.
 */
package app.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.util.Log
import device.DeviceInfo
import app.sync.SecureEventStore
import app.sync.EventStore
import java.text.Normalizer
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.elnovel.sdk.Elnovel
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import tracking.Cookie
import tracking.TrackingHit

/**
 * Class StatsTracker to send Analytic to Elnovel
 * @param account Your elnovel account
 */
class StatsTracker @JvmOverloads constructor(
    var context: Context,
    var account: String,
    private val cookieStore: CookieStore = FileCookieStore(),
    private val eventStore: EventStore = SecureEventStore(context),
    private var retrofit: Retrofit? = null,
    var api: StatsApi? = null
) {
    /**
     * Width in pixels from the system display metrics, or 0 when they cannot be read; every hit
     * built by recordVisit carries it.
     */
    var screenWidth: Int = 0
        private set

    init {
        screenWidth = screenWidth()

        // The client is built here only when no Retrofit is injected. An injected Retrofit with a
        // null api leaves every response null, and both send paths treat that as a failure and
        // store the hit.
        if (retrofit == null) {
            //Api initialization
            var versionAppli = "N/A"
            try {
                val pi: PackageInfo? = context.packageManager?.getPackageInfo(context.packageName, 0)
                versionAppli = pi?.versionName ?: "N/A"
            } catch (_: Exception) {
            }
            var nomAppli = "app"
            try {
                val applicationInfo = context.applicationInfo?.loadLabel(context.packageManager)
                // stripAccents turns a label such as "Café" into "Cafe" and drops any other
                // non-ASCII character, keeping the User-Agent value to plain ASCII.
                nomAppli = stripAccents(applicationInfo.toString())
            } catch (_: Exception) {

            }
            // The User-Agent joins the app label, version name, the JVM http.agent property and
            // the Android version as "name/version agent Android/x".
            val httpAgent = System.getProperty("http.agent")
            val client = OkHttpClient.Builder().addInterceptor(
                UserAgentInterceptor(
                    "$nomAppli/$versionAppli $httpAgent Android/${DeviceInfo.androidVersion(context)}"
                )
            ).build()
            // The elnovel.url system property can override the base URL; Retrofit requires a base
            // URL to end with a slash.
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("elnovel.url", "https://www.elnovel.com/"))
                .client(client)
                .build()
            api = retrofit?.create(StatsApi::class.java)
        }
        // Runs on every construction, after the stores and api are ready. It deletes the legacy
        // file whether or not a cookie was found in it.
        migrateLegacyCookies()
    }

    /**
     * Appends a hit that could not be sent, stamping it with the current time if it has none so
     * sendStoredEvents can age it out. The append is kept only while the list after adding stays
     * below Elnovel.limiteStock. With a limit of 3, two stored hits are kept and a third is
     * dropped.
     */
    private fun saveEvent(tracking: TrackingHit) {
        tracking.timestamp = tracking.timestamp ?: Calendar.getInstance().timeInMillis

        val updatedStore = eventStore.events.toMutableList()
        updatedStore.add(tracking)

        if (updatedStore.size < Elnovel.limiteStock) {
            Log.d("Elnovel", "Sauvegarde -> ${tracking.timestamp} : ${tracking.page}")
            eventStore.events = updatedStore
        } else {
            Log.d("Elnovel", "Sauvegarde -> limite atteinte")
        }
    }

    /**
     * Sends the oldest stored hit and, on success, calls itself for the next one. The store drains
     * one hit per round trip until it is empty or a send fails.
     */
    private suspend fun sendStoredEvents() {
        Log.d("Elnovel", "Send stock")
        val currentDate = System.currentTimeMillis()
        val updatedStore = eventStore.events.filter {
            // Keeps hits younger than 604,800,000 ms (7 days). A hit with no timestamp counts as
            // time 0 and is dropped.
            currentDate - (it.timestamp ?: 0) < 7 * 24 * 3600 * 1000 // timestamp less than 1 week
        }.toMutableList()
        Log.d("Elnovel", "Send stock :Nb event = ${updatedStore.size}")
        val tracking = updatedStore.removeFirstOrNull()
        // The store is rewritten without the head before the send, so a failing hit goes back
        // through saveEvent at the end of the queue, not at its old place.
        eventStore.events = updatedStore
        tracking?.let {
            withContext(Dispatchers.IO) {
                try {
                    val response = api?.sendCounter(
                        tracking.account,
                        "http://www.mobile-elnovel.com",
                        tracking.account,
                        tracking.time,
                        tracking.siteId.toString(),
                        "",
                        "",
                        tracking.frame,
                        tracking.counterSpecial,
                        tracking.counterExtranet,
                        tracking.page,
                        tracking.profil,
                        tracking.paraCompte,
                        tracking.roi,
                        2,
                        1,
                        1,
                        3,
                        tracking.cookie.id,
                        tracking.cookie.idIntCookie,
                        tracking.cookie.counterMonth,
                        tracking.cookie.counterDay,
                        tracking.counterDay,
                        tracking.counterMonth,
                        tracking.cookie.firstUpdate,
                        "http://www.mobile-elnovel.com",
                        tracking.timestampSeconds
                    )
                    Log.d("Elnovel", "Envoie donnée -> ${tracking.timestamp} : ${tracking.page}")
                    // A null api gives a null response, which counts as a failure just like a
                    // non-success status.
                    val isSuccessful = response?.isSuccessful ?: false
                    if (!isSuccessful) {
                        Log.d("Elnovel", "Envoie donnée -> FAIL")
                        saveEvent(tracking)
                    } else {
                        Log.d("Elnovel", "Envoie donnée -> OK")
                        // updatedStore is the list as taken before this send; the recursive call
                        // rereads the store instead.
                        if (updatedStore.isNotEmpty()) {
                            Log.d("Elnovel", "Envoie donnée -> Handle pending events")
                            sendStoredEvents()
                        } else {
                            Log.d("Elnovel", "Envoie donnée -> No pending events")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Elnovel", "Envoie donnée -> FAIL : ${e.message ?: "Unknown"}")
                    // Any exception from the call re-stores the hit in the same way as a
                    // non-success status.
                    saveEvent(tracking)
                }
            }
        }
    }

    /**
     * Reads only the first legacy line and, if it has five or six fields, replaces the EventStore
     * cookie with it.
     */
    private fun migrateLegacyCookies() {
        var id = ""
        var counterDay = 0
        var counterMonth = 0
        var lastUpdate = ""
        var firstUpdate = ""
        var idIntCookie = ""
        var hasCookie = false

        val itCookies: Iterator<String> = cookieStore.loadIds(context).iterator()

        if (itCookies.hasNext()) {
            val result = itCookies.next()
            val fields = result.split(";")
            // Five fields hold the internal id first; six fields put the id first and the internal
            // id last. Any other shape is ignored and the old file is still deleted below.
            if (fields.size == 5) {
                // For example, "a;3;12;t1;t0" gives internal id "a", counterDay 3, counterMonth
                // 12, and leaves id empty.
                hasCookie = true
                idIntCookie = fields[0]
                counterDay = fields[1].toInt()
                counterMonth = fields[2].toInt()
                lastUpdate = fields[3]
                firstUpdate = fields[4]
            } else if (fields.size == 6) {
                hasCookie = true
                idIntCookie = fields[5]
                counterDay = fields[1].toInt()
                counterMonth = fields[2].toInt()
                lastUpdate = fields[3]
                firstUpdate = fields[4]
                id = fields[0]
            }
        }

        if (hasCookie) {
            Log.d("Elnovel", "Found cookie to migrate")
            val migratedCookie = Cookie(
                id,
                counterDay,
                counterMonth,
                lastUpdate,
                firstUpdate,
                idIntCookie
            )
            // This replaces whatever cookie the EventStore held; a line of any other shape leaves
            // the stored cookie untouched.
            eventStore.cookie = migratedCookie
        } else {
            Log.d("Elnovel", "Nothing to migrate")
        }

        //Clear old files
        cookieStore.clear(context)
    }

    /**
     * Method to Track Page/Event
     * @param page name of page/event
     */
    suspend fun recordVisit(
        page: String = "0",
        frame: String = "0",
        counterSpecial: String = "0",
        counterExtranet: String = "0",
        roi: String = "0",
        profil: String = "0",
        paraCompte: String = "0",
    ) {
        // The cookie is changed here and written back before the send, so ids and counters advance
        // even when the hit fails.
        val cookie = eventStore.cookie
        val timeMilli = Calendar.getInstance().timeInMillis
        val timeMilliString = timeMilli.toString()
        val isFirstVisite: Boolean
        var duplicate = 0

        // Si cookie vide
        if (cookie.firstUpdate.equals("", ignoreCase = true)) {
            cookie.firstUpdate = timeMilliString
        }
        // An empty lastUpdate marks the first visit. Setting it to now makes diff below negative,
        // so a first visit neither counts as a duplicate nor bumps counters before the zero
        // checks.
        isFirstVisite =
            if (cookie.lastUpdate.equals("", ignoreCase = true)) {
                cookie.lastUpdate = timeMilliString
                true
            } else {
                false
            }
        if (cookie.id.equals("", ignoreCase = true)) {
            // The id is a random fraction, an underscore and the current milliseconds.
            cookie.id = Math.random().toString() + "_" + timeMilliString
        }
        if (cookie.idIntCookie.equals("", ignoreCase = true)) {
            // idIntCookie takes the first id and then stays, while id is replaced after every gap
            // of more than 30 minutes below.
            cookie.idIntCookie = cookie.id
        }

        // Mise à jour des valeur de compteurs
        // Dans le cas général
        val calendarHours = Calendar.getInstance()
        calendarHours.timeInMillis = timeMilli
        val month = calendarHours[Calendar.MONTH]
        val day = calendarHours[Calendar.DAY_OF_MONTH]
        val year = calendarHours[Calendar.YEAR]
        val seconde = calendarHours[Calendar.SECOND]
        val minute = calendarHours[Calendar.MINUTE]
        // diff is the sign of now minus (lastUpdate + 1,800,000 ms): 1 after more than 30 minutes,
        // 0 at exactly 30, -1 within. With a last hit at 10:00, a hit at 10:45 gives 1, so the id
        // is renewed and the counters advance. A hit at 10:20 gives -1, so duplicate becomes 1.
        val diff = timeMilli.compareTo(cookie.lastUpdate.toLong() + 30 * 60 * 1000)
        cookie.id = if (diff > 0) Math.random().toString() +
                "_" + timeMilliString else cookie.id
        var isFirstVisiteOfMonth = false
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = cookie.lastUpdate.toLong()
        val monthCalendar = calendar[Calendar.MONTH]
        val dayCalendar = calendar[Calendar.DAY_OF_MONTH]
        // Counters only advance within the same month of the same year; a new month or a new year
        // resets them below.
        if (year == calendar[Calendar.YEAR]) {
            // Si dans le mois et si le jour, update que
            // counter passage
            if (month == monthCalendar) {
                // Counters move only after a gap longer than 30 minutes. A hit on a later day of
                // the same month restarts counterDay at 1.
                if (diff > 0) {
                    cookie.counterMonth++
                    if (day == dayCalendar) {
                        cookie.counterDay++
                    } else {
                        cookie.counterDay = 1
                    }
                } else if (!isFirstVisite) {
                    // Reached for a hit within 30 minutes of the previous one in the same month,
                    // unless it is the first visit ever.
                    duplicate = 1
                }
            } // Si nouveau mois, on initialise que une
            // valeur de compteur
            else {
                isFirstVisiteOfMonth = true
            }
        } else {
            isFirstVisiteOfMonth = true
        }
        // Cas premiere visite du mois
        if (isFirstVisiteOfMonth) {
            cookie.counterMonth = 1
            cookie.counterDay = 1
            cookie.firstUpdate = timeMilliString
        }
        // Raises counters left at zero, as on a first visit, to 1.
        if (cookie.counterDay == 0) cookie.counterDay = 1
        if (cookie.counterMonth == 0) cookie.counterMonth = 1
        cookie.lastUpdate = timeMilliString
        // Whole days since firstUpdate, so 2.5 days gives 2; the value is clamped to 0 if
        // firstUpdate lies ahead of now.
        var visiteDiff =
            ((timeMilli - cookie.firstUpdate.toLong()) / (1000 * 60 * 60 * 24)).toInt()
        if (visiteDiff < 0) visiteDiff = 0

        eventStore.cookie = cookie

        // "$seconde$minute" joins the two values without padding, so 5 seconds and 42 minutes give
        // "542".
        val tracking = TrackingHit(
            account,
            screenWidth,
            cookie,
            page,
            frame,
            counterSpecial,
            counterExtranet,
            roi,
            profil,
            paraCompte,
            "$seconde$minute",
            duplicate,
            visiteDiff
        )

        // send is fixed to true, so every successful live hit goes on to drain the stored hits.
        val send = true
        withContext(Dispatchers.IO) {
            try {
                // Same argument list as in sendStoredEvents: account fills both the path segment
                // and nom, and the Referer, page_js and numeric arguments are literals.
                val response = api?.sendCounter(
                    tracking.account,
                    "http://www.mobile-elnovel.com",
                    tracking.account,
                    tracking.time,
                    tracking.siteId.toString(),
                    "",
                    "",
                    tracking.frame,
                    tracking.counterSpecial,
                    tracking.counterExtranet,
                    tracking.page,
                    tracking.profil,
                    tracking.paraCompte,
                    tracking.roi,
                    2,
                    1,
                    1,
                    3,
                    tracking.cookie.id,
                    tracking.cookie.idIntCookie,
                    tracking.cookie.counterMonth,
                    tracking.cookie.counterDay,
                    tracking.counterDay,
                    tracking.counterMonth,
                    tracking.cookie.firstUpdate,
                    "http://www.mobile-elnovel.com",
                    tracking.timestampSeconds
                )
                Log.d("Elnovel", "Envoie donnée -> ${tracking.timestamp} : ${tracking.page}")
                val isSuccessful = response?.isSuccessful ?: false
                if (!isSuccessful) {
                    Log.d("Elnovel", "Envoie donnée -> FAIL")
                    // A failed live hit joins the stored queue and waits for the next successful
                    // send.
                    saveEvent(tracking)
                } else {
                    Log.d("Elnovel", "Envoie donnée -> OK")
                    if (send) {
                        Log.d("Elnovel", "Envoie donnée -> Handle pending events")
                        sendStoredEvents()
                    } else {
                        Log.d("Elnovel", "Envoie donnée -> No pending events")
                    }
                }
            } catch (e: Exception) {
                Log.e("Elnovel", "Envoie donnée -> FAIL : ${e.message ?: "Unknown"}")
                saveEvent(tracking)
            }
        }
    }

    companion object {
        /**
         * Uses the system Resources rather than the context, so the width is that of the device
         * display.
         */
        private fun screenWidth(): Int {
            return try {
                Resources.getSystem().displayMetrics.widthPixels
            } catch (_: Exception) {
                Log.d("Elnovel", "Erreur taille \uFFFDcran")
                0
            }
        }

        /**
         * NFD splits accented letters into a base letter plus combining marks. The first replace
         * removes those marks, and the second drops any non-ASCII character that is left.
         */
        private fun stripAccents(accentedString: String): String {
            return Normalizer.normalize(accentedString, Normalizer.Form.NFD)
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .replace("[^\\p{ASCII}]".toRegex(), "")
        }
    }
}
