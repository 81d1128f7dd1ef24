/*
 * Drives a Robolectric MainActivity through its bottom menu, WebView client, chrome client and
 * download listener. It checks loaded URLs, started intents, toasts, permission requests and
 * grants. Every test builds its own activity lazily on first use. Callbacks are invoked directly
 * on the clients held by the WebView shadow, and results are read back from shadow-recorded state
 * such as the last loaded URL, the next started activity and the latest toast.
 */
package pl.oblezo.mobile

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Menu, login state, links, upload, download and page permissions. */
@RunWith(RobolectricTestRunner::class)
class PageTest {

    /**
     * Portal origin; menu and link checks compare full URLs built from it.
     */
    private val base = "https://portal.example"
    /**
     * Items that must all be visible on member pages and all hidden after logout; navLogin and
     * navRegister behave the opposite way.
     */
    private val memberItems = listOf(
        R.id.navKonto, R.id.navMojePojazdy, R.id.navDodajPojazd, R.id.navDodajMiejsce, R.id.navMiejsca,
        R.id.navMojeSlady, R.id.navKumple, R.id.navOdznaki, R.id.navLogout
    )

    /**
     * The notification permission is granted before setup, so the activity starts as if the user
     * had already allowed notifications.
     */
    private val activity: MainActivity by lazy {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }

    private fun item(id: Int) = activity.findViewById<LinearLayout>(id)
    /**
     * An item counts as highlighted when its background drawable was created from the active
     * resource; the shadow records the resource id a drawable came from.
     */
    private fun isActive(id: Int) =
        shadowOf(item(id).background).createdFromResId == R.drawable.bg_bottom_menu_item_active

    @Test
    fun menuItemsLoadTheirRoutesAndTakeTheHighlight() {
        val routes = mapOf(
            R.id.navMiejsca to "/drogawie/miejsca/miejsca.php",
            R.id.navDodajMiejsce to "/drogawie/miejsca/miejsce_dodaj_user.php",
            R.id.navKumple to "/drogawie/kumple_z_trasy.php",
            R.id.navLogout to "/drogawie/logout_user.php"
        )
        // Each click must load base plus the route, highlight that item, give its second child the
        // expected text color and take the highlight off navHome, which holds it at start.
        for ((id, route) in routes) {
            item(id).performClick()
            assertEquals(base + route, shadowOf(webView).lastLoadedUrl)
            assertTrue(isActive(id))
            assertEquals(0xFFFFF3E3.toInt(), (item(id).getChildAt(1) as TextView).currentTextColor)
            assertFalse(isActive(R.id.navHome))
        }
    }

    @Test
    fun wesprzyjOpensDonateLinkOrToastsWhenNothingCanOpenIt() {
        // By default the shadow accepts any intent as started, so the first click records an
        // ACTION_VIEW intent for the donate link.
        item(R.id.navWesprzyj).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://support.example/donate", started.dataString)

        // With checkActivities(true), startActivity throws when nothing resolves the intent, and
        // the activity must answer that with a toast instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        item(R.id.navWesprzyj).performClick()
        assertEquals("Nie udało się otworzyć linku", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishedPagesSetTheLoginState() {
        val client = shadowOf(webView).webViewClient
        // A member page, even with a query string, shows the member menu, hides login and register
        // and highlights navMojeSlady; index.php after it leaves the member menu shown, and
        // logout_user.php switches back to the guest menu.
        client.onPageFinished(webView, "$base/drogawie/moje_trasy.php?id=3")
        memberItems.forEach { assertEquals(View.VISIBLE, item(it).visibility) }
        assertEquals(View.GONE, item(R.id.navLogin).visibility)
        assertEquals(View.GONE, item(R.id.navRegister).visibility)
        assertTrue(isActive(R.id.navMojeSlady))

        client.onPageFinished(webView, "$base/drogawie/index.php")
        memberItems.forEach { assertEquals(View.VISIBLE, item(it).visibility) }
        assertEquals(View.GONE, item(R.id.navLogin).visibility)

        client.onPageFinished(webView, "$base/drogawie/logout_user.php")
        memberItems.forEach { assertEquals(View.GONE, item(it).visibility) }
        assertEquals(View.VISIBLE, item(R.id.navLogin).visibility)
        assertEquals(View.VISIBLE, item(R.id.navRegister).visibility)
    }

    /**
     * A minimal main-frame GET with a gesture; only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun portalLinksStayOthersGoToTheSystemBlankIsDropped() {
        val client = shadowOf(webView).webViewClient
        // Returning false lets the WebView load https portal pages itself, and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$base/drogawie/odznaki.php")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Other hosts, plain http on the portal host, tel: and mailto: links are all consumed
        // (true) and handed to the system with the exact URL as data.
        for (outside in listOf(
            "https://elsewhere.example/a", "http://portal.example/drogawie/index.php",
            "tel:+48123456789", "mailto:biuro@portal.example"
        )) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(outside)))
            assertEquals(outside, shadowOf(activity).nextStartedActivity.dataString)
        }

        // An empty URL is consumed but starts nothing, so it is neither loaded nor passed on.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun eachFileChooserGetsExactlyOneAnswer() {
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<Pair<Int, List<Uri>?>>()
        val first = Uri.parse("content://files/1")
        val second = Uri.parse("content://files/2")

        // Opens a chooser whose callback records the call number and the chosen URIs. It checks
        // that the picker intent is GET_CONTENT for any type, then delivers the given result.
        fun choose(n: Int, resultCode: Int, data: Intent?) {
            assertTrue(chrome.onShowFileChooser(webView, { answers.add(n to it?.toList()) }, null))
            val picker = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            assertEquals("*/*", picker.type)
            shadowOf(activity).receiveResult(picker, resultCode, data)
        }

        // A multiple selection arrives as ClipData and must be reported in order. A single pick
        // through setData gives one URI, and a cancel gives null.
        choose(1, Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) }
        })
        choose(2, Activity.RESULT_OK, Intent().setData(second))
        choose(3, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(1 to listOf(first, second), 2 to listOf(second), 3 to null), answers)

        // Opening a new chooser while one is pending answers the earlier callback with null, so
        // chooser 4 is closed out and chooser 5 stays open.
        chrome.onShowFileChooser(webView, { answers.add(4 to it?.toList()) }, null)
        chrome.onShowFileChooser(webView, { answers.add(5 to it?.toList()) }, null)
        assertEquals(4 to null, answers.last())
    }

    @Test
    fun pageDownloadIsHandedToDownloadManager() {
        val url = "$base/drogawie/pliki/get.php?id=7"
        // The cookie stored for the download URL must reach the request as its Cookie header, next
        // to the given user agent and the current page URL as Referer.
        CookieManager.getInstance().setCookie(url, "sid=abc")
        shadowOf(webView).downloadListener.onDownloadStart(
            url, "TestAgent/1.0", "attachment; filename=\"trasa.gpx\"", "application/gpx+xml", 10L
        )

        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        // The title is taken from the filename in the Content-Disposition argument.
        assertEquals("trasa.gpx", request.title)
        assertEquals("application/gpx+xml", request.mimeType)
        assertEquals(
            mapOf("User-Agent" to "TestAgent/1.0", "Referer" to webView.url, "Cookie" to "sid=abc"),
            request.requestHeaders.associate { it.first to it.second }
        )
        assertEquals("Pobieranie rozpoczęte", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun geolocationFollowsTheLocationPermission() {
        val chrome = shadowOf(webView).webChromeClient
        val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers.add(Triple(origin, allow, retain)) }

        // Without the permission, the prompt asks for fine location at runtime; the granted result
        // then answers the waiting callback with allow=true and retain=false.
        chrome.onGeolocationPermissionsShowPrompt(base, callback)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // A blank origin is answered at once with allow=false; once the permission is held, the
        // next prompt for the portal origin is allowed.
        chrome.onGeolocationPermissionsShowPrompt(" ", callback)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(base, callback)

        assertEquals(listOf(Triple(base, true, false), Triple(" ", false, false), Triple(base, true, false)), answers)
    }

    @Test
    fun pageMediaRequestsGetVideoCaptureOnly() {
        val chrome = shadowOf(webView).webChromeClient
        // Returns what the page was granted; deny becomes an empty array, so an unanswered request
        // (null) stays distinguishable.
        fun ask(vararg resources: String): Array<String>? {
            var granted: Array<String>? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(base)
                override fun getResources() = arrayOf(*resources)
                override fun grant(grantedResources: Array<String>) { granted = grantedResources }
                override fun deny() { granted = emptyArray() }
            })
            return granted
        }

        // Of video plus audio only video is granted, and an audio-only request is denied.
        assertArrayEquals(
            arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            ask(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        )
        assertArrayEquals(emptyArray<String>(), ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }
}
