/*
 * The SDK's example: plays an app under Robolectric, against MockWebServer as the counter server.
 * Run it with: mvn -B test -Dtest=ElnovelExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package example

import android.content.Context
import java.util.concurrent.TimeUnit
import net.elnovel.sdk.Elnovel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class ElnovelExample {

    @Test
    fun run() {
        AndroidKeyStoreStub.install()
        val server = MockWebServer()
        // The second hit fails, so it is kept and sent again after the third.
        for (code in listOf(200, 500, 200, 200)) server.enqueue(MockResponse().setResponseCode(code))
        server.start()
        System.setProperty("elnovel.url", server.url("/").toString())

        // A cookie left by an older version of the SDK: id_int;day;month;last update;first update.
        val app = RuntimeEnvironment.getApplication()
        val lastVisit = System.currentTimeMillis() - 2 * 3600 * 1000
        app.openFileOutput("cookie.txt", Context.MODE_PRIVATE).use {
            it.write("legacy-visitor;2;5;$lastVisit;$lastVisit".toByteArray())
        }

        println("send before init: ${Elnovel.send("home")}")
        println("init: ${Elnovel.init(app, "demo")}")
        println("init again: ${Elnovel.init(app, "demo")}")
        println("isInit: ${Elnovel.isInit()}")

        fun printHits(count: Int) = repeat(count) {
            val hit = server.takeRequest(10, TimeUnit.SECONDS) ?: return@repeat println("  no hit")
            println("  hit: ${hit.method} ${hit.path}\n  User-Agent: ${hit.getHeader("User-Agent")}")
        }
        println("send home: ${Elnovel.send("home")}")
        printHits(1)
        println("send promo (extranet counter summer): ${Elnovel.send("promo", "summer")}")
        printHits(1)
        println("send contact, then the kept promo hit: ${Elnovel.send("contact")}")
        printHits(2)
        server.shutdown()
    }
}
