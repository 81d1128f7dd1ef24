/*
 * Checks MainActivity from a cold start: the guest menu and home page, open_url in the launch
 * intent, back navigation through WebView history, and the member menu after recreation. Each
 * start() builds an independent activity with its own launch intent.
 */
package pl.oblezo.mobile

import android.Manifest
import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, back and restore. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    /**
     * open_url is added only when given, so start() with no argument models a plain launcher
     * start.
     */
    private fun start(openUrl: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (openUrl != null) intent.putExtra("open_url", openUrl)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun startShowsGuestMenuLoadsHomeAndAsksForNotifications() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)

        // Nothing is pre-granted here, so start-up must request POST_NOTIFICATIONS, and the
        // progress bar stays visible because no page has finished.
        assertEquals("https://portal.example/drogawie/index.php", shadowOf(webView).lastLoadedUrl)
        for (id in listOf(R.id.navHome, R.id.navScanQr, R.id.navLogin, R.id.navRegister, R.id.navWesprzyj)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id).visibility)
        }
        for (id in listOf(R.id.navKonto, R.id.navMiejsca, R.id.navOdznaki, R.id.navLogout)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
        assertEquals(
            R.drawable.bg_bottom_menu_item_active,
            shadowOf(activity.findViewById<View>(R.id.navHome).background).createdFromResId
        )
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun startWithOpenUrlLoadsPortalPageOrHandsOutsideLinkToSystem() {
        val portal = start("/drogawie/odznaki.php")
        assertEquals(
            "https://portal.example/drogawie/odznaki.php",
            shadowOf(portal.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )

        // An outside open_url keeps the home page in the WebView and opens the link through
        // ACTION_VIEW.
        val outside = start("https://elsewhere.example/news")
        assertEquals(
            "https://portal.example/drogawie/index.php",
            shadowOf(outside.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )
        val started = shadowOf(outside).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.example/news", started.dataString)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        val activity = start()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // Two history entries make canGoBack true, so back must call goBack once instead of
        // finishing.
        webView.pushEntryToHistory("https://portal.example/drogawie/index.php")
        webView.pushEntryToHistory("https://portal.example/drogawie/odznaki.php")

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)

        // A fresh activity has no history, so back finishes it.
        val fresh = start()
        fresh.onBackPressedDispatcher.onBackPressed()
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun recreateRebuildsMemberMenuFromRestoredUrl() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webView)
        val url = "https://portal.example/drogawie/konto.php"
        // The URL is both in history and reported as finished; after recreate, the member menu
        // must still show and navLogin stay hidden.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)

        val recreated = controller.recreate().get()
        assertEquals(View.VISIBLE, recreated.findViewById<View>(R.id.navKonto).visibility)
        assertEquals(View.GONE, recreated.findViewById<View>(R.id.navLogin).visibility)
    }
}
