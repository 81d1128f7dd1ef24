/*
 * Starts a loopback HTTP server for each test that queues every posted token JSON and answers with
 * a settable status. FcmApi is pointed at that server, so activity start-up really sends over the
 * network. Tests then wait on the queue, the stored preferences, the log and the WebView shadow to
 * check the send, its logging, push-tap navigation and the token script injected into member
 * pages.
 */
package pl.oblezo.mobile

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Push token and push taps, and the token sync into a logged-in page, against a loopback portal. */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {

    /**
     * Filled on the server's thread and drained by the test; being a blocking queue lets the test
     * wait for the background send.
     */
    private val received = LinkedBlockingQueue<JSONObject>()
    /**
     * Status the server replies with; a test changes it before starting the activity.
     */
    private var status = 200
    private lateinit var server: HttpServer

    @Before
    fun startPortal() {
        // Port 0 picks a free port, which is read back from server.address to build baseUrl.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/drogawie/api/save_fcm_token.php") { exchange ->
            received.add(JSONObject(exchange.requestBody.readBytes().decodeToString()))
            // A length of -1 sends no body, so a failed send is reported with an empty body after
            // the status.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        FcmApi.baseUrl = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopPortal() {
        server.stop(0)
        // FcmApi is one process-wide object, so the default origin that the other test classes
        // expect is put back.
        FcmApi.baseUrl = "https://portal.example"
    }

    private fun storedToken() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("fcm", Context.MODE_PRIVATE).getString("token", null)

    /**
     * Waits up to ten seconds for the background thread; on timeout, poll gives null and !! fails
     * the test.
     */
    private fun nextSent() = received.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun everyStartSendsAFreshTokenAndStoresIt() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = nextSent()
        assertEquals(storedToken(), first.getString("token"))
        assertEquals("android", first.getString("platform"))

        // A second start must send a token different from the first one, and store that new token.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val second = nextSent().getString("token")
        assertEquals(storedToken(), second)
        assertNotEquals(first.getString("token"), second)
    }

    @Test
    fun failedSendIsLoggedAsNotOk() {
        status = 500
        Robolectric.buildActivity(MainActivity::class.java).setup()
        nextSent()

        // The log line can appear after the request arrives, so the main looper is idled in 50 ms
        // steps until the line shows up or ten seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        var line: String? = null
        while (line == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            line = ShadowLog.getLogsForTag("FCM_TEST").map { it.msg }
                .firstOrNull { it.startsWith("Initial token send") }
        }
        assertTrue(line, line!!.startsWith("Initial token send -> ok=false") && line.contains("500"))
    }

    @Test
    fun pushTapLoadsPortalPageOrOpensOutsideLink() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        // A relative open_url is loaded on the portal origin, while an absolute outside URL is
        // opened with ACTION_VIEW instead.
        controller.newIntent(Intent().putExtra("open_url", "/drogawie/odznaki.php"))
        assertEquals(
            "https://portal.example/drogawie/odznaki.php",
            shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )

        controller.newIntent(Intent().putExtra("open_url", "https://elsewhere.example/event"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.example/event", started.dataString)
    }

    @Test
    fun memberPagePostsTokenIntoWebSession() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the first send ensures a token exists before the page finishes.
        val token = nextSent().getString("token")
        val webView = activity.findViewById<WebView>(R.id.webView)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://portal.example/drogawie/konto.php")
        // Idling runs any work posted to the main thread before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle()

        val js = shadowOf(webView).lastEvaluatedJavascript
        // The script must POST with fetch to the endpoint path relative to the page, carrying the
        // current token.
        assertTrue(js, js.contains("fetch('/drogawie/api/save_fcm_token.php'") && js.contains(token))
    }
}
