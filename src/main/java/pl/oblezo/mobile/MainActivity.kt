/*
 * Shows a web portal inside a WebView with a horizontally scrolling bottom menu, and sends each
 * navigation either to the WebView or to another app by comparing its scheme, host and port with
 * baseUrl. Every finished page goes through detectLoginState, which sets isLoggedInUser;
 * updateBottomMenu then shows or hides items from that flag, and updateActiveMenuItem highlights
 * the item whose route the current URL contains. Activity-result launchers connect page requests
 * for files, geolocation and camera, and a QR scanner, to the platform, with pending callbacks
 * held in fields until the result comes back. A Firebase messaging token is posted from inside the
 * page while the user counts as logged in, so the request carries the page's own cookies.
 */
package pl.oblezo.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    /**
     * Paths relative to baseUrl that normalizeUrl prefixes. Routes are matched with a
     * case-insensitive contains, so when a URL contains more than one route, the order of the when
     * branches in detectLoginState and updateActiveMenuItem decides which one wins.
     */
    private object Routes {
        const val HOME = "/drogawie/index.php"
        const val LOGIN = "/drogawie/login_user.php"
        const val REGISTER = "/drogawie/rejestracja.php"
        const val KONTO = "/drogawie/konto.php"
        const val MOJE_POJAZDY = "/drogawie/moje_pojazdy.php"
        const val DODAJ_POJAZD = "/drogawie/pojazd_dodaj.php"
        const val DODAJ_MIEJSCE = "/drogawie/miejsca/miejsce_dodaj_user.php"
        const val MIEJSCA = "/drogawie/miejsca/miejsca.php"
        const val MOJE_SLADY = "/drogawie/moje_slady.php"
        const val KUMPLE = "/drogawie/kumple_z_trasy.php"
        const val ODZNAKI = "/drogawie/odznaki.php"
        const val LOGOUT = "/drogawie/logout_user.php"
        const val MOJE_TRASY = "/drogawie/moje_trasy.php"
        /**
         * Ends with the query key so resolveScannedCodeToUrl can append the encoded code.
         * updateActiveMenuItem matches the page path without this query.
         */
        const val QR = "/drogawie/q.php?kod="
    }

    /**
     * Its scheme, host and port define what isInternalUrl treats as internal. With no explicit
     * port, Uri.port is -1 on both sides, so an address on this host with an explicit port such as
     * 8443 counts as external.
     */
    private val baseUrl = "https://portal.example"

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * scrollBottomMenuToItem scrolls this view so the highlighted item sits centred.
     */
    private lateinit var bottomMenuScroll: HorizontalScrollView

    /**
     * Clickable menu items. setBottomMenuItemState also restyles an item's children when the item
     * is a LinearLayout with an ImageView at index 0 and a TextView at index 1.
     */
    private lateinit var navHome: View
    private lateinit var navLogin: View
    private lateinit var navRegister: View
    private lateinit var navKonto: View
    private lateinit var navMojePojazdy: View
    private lateinit var navDodajPojazd: View
    private lateinit var navDodajMiejsce: View
    private lateinit var navMiejsca: View
    private lateinit var navMojeSlady: View
    private lateinit var navKumple: View
    private lateinit var navOdznaki: View
    private lateinit var navScanQr: View
    private lateinit var navLogout: View
    private lateinit var navWesprzyj: View


    /**
     * Set in onShowFileChooser and cleared after fileChooserLauncher delivers its result, so at
     * most one page file request is pending at a time.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Not written to the saved-state bundle. It starts false on every creation and is rebuilt from
     * page URLs by detectLoginState.
     */
    private var isLoggedInUser: Boolean = false

    /**
     * Set only when the runtime location permission still has to be asked for. A second prompt
     * before the answer arrives overwrites both fields, so only the latest callback is answered.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    /**
     * Launchers are registered as property initializers, before the activity starts, as the
     * Activity Result API requires. This lambda refers to scannerLauncher, declared further down,
     * which is already initialized by the time any result is delivered.
     */
    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scannerLauncher.launch(Intent(this, ScannerActivity::class.java))
        } else {
            Toast.makeText(this, "Brak dostępu do aparatu.", Toast.LENGTH_SHORT).show()
        }
    }

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val callback = pendingGeoCallback
        val origin = pendingGeoOrigin

        pendingGeoCallback = null
        pendingGeoOrigin = null

        callback?.invoke(origin, granted, false)
    }

    /**
     * The result is ignored. Notifications still depend on what the user chose, but nothing else
     * in this activity changes.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback ?: return@registerForActivityResult

        // Multiple selections arrive in clipData and single ones in data, so clipData is checked
        // first. Three picked files give an array of three URIs. A cancelled pick, or a result
        // with neither field set, gives null, which the page reads as no file chosen.
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data

            when {
                data?.clipData != null -> {
                    val clip = data.clipData!!
                    Array(clip.itemCount) { index ->
                        clip.getItemAt(index).uri
                    }
                }

                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
        } else {
            null
        }

        callback.onReceiveValue(uris)
        // Cleared after answering so that onShowFileChooser does not answer the same callback a
        // second time.
        fileChooserCallback = null
    }

    private val scannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        // The scanner's text is read from the "qr_result" extra. A missing extra becomes an empty
        // string and stops at the blank check.
        val codeOrUrl = result.data
            ?.getStringExtra("qr_result")
            ?.trim()
            .orEmpty()

        if (codeOrUrl.isBlank()) return@registerForActivityResult

        // A scanned http or https address is used unchanged. Any other text becomes a QR page URL;
        // for example, "AB 12" is encoded to "AB+12" and yields baseUrl +
        // "/drogawie/q.php?kod=AB+12".
        val targetUrl = resolveScannedCodeToUrl(codeOrUrl)
        if (!isInternalUrl(targetUrl)) {
            openExternalUrl(targetUrl)
            return@registerForActivityResult
        }
        // Same order as openInternalPath: the menu is highlighted before loading so it reacts
        // immediately, and onPageFinished highlights again from the final URL.
        showPageLoading()
        updateActiveMenuItem(targetUrl)
        webView.loadUrl(targetUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        bottomMenuScroll = findViewById(R.id.bottomMenuScroll)

        navHome = findViewById(R.id.navHome)
        navScanQr = findViewById(R.id.navScanQr)
        navLogin = findViewById(R.id.navLogin)
        navRegister = findViewById(R.id.navRegister)
        navKonto = findViewById(R.id.navKonto)
        navMojePojazdy = findViewById(R.id.navMojePojazdy)
        navDodajPojazd = findViewById(R.id.navDodajPojazd)
        navDodajMiejsce = findViewById(R.id.navDodajMiejsce)
        navMojeSlady = findViewById(R.id.navMojeSlady)
        navKumple = findViewById(R.id.navKumple)
        navOdznaki = findViewById(R.id.navOdznaki)
        navLogout = findViewById(R.id.navLogout)
        navMiejsca = findViewById(R.id.navMiejsca)
        navWesprzyj = findViewById(R.id.navWesprzyj)

        // Every route item goes through openInternalPath, so it is highlighted and the loading bar
        // is shown before the page starts loading.
        navHome.setOnClickListener { openInternalPath(Routes.HOME) }
        navLogin.setOnClickListener { openInternalPath(Routes.LOGIN) }
        navRegister.setOnClickListener { openInternalPath(Routes.REGISTER) }
        navKonto.setOnClickListener { openInternalPath(Routes.KONTO) }
        navMojePojazdy.setOnClickListener { openInternalPath(Routes.MOJE_POJAZDY) }
        navDodajPojazd.setOnClickListener { openInternalPath(Routes.DODAJ_POJAZD) }
        navMiejsca.setOnClickListener { openInternalPath(Routes.MIEJSCA) }
        navDodajMiejsce.setOnClickListener { openInternalPath(Routes.DODAJ_MIEJSCE) }
        navMojeSlady.setOnClickListener { openInternalPath(Routes.MOJE_SLADY) }
        navKumple.setOnClickListener { openInternalPath(Routes.KUMPLE) }
        navOdznaki.setOnClickListener { openInternalPath(Routes.ODZNAKI) }
        navScanQr.setOnClickListener { openScanner() }
        navLogout.setOnClickListener { openInternalPath(Routes.LOGOUT) }

        // The donation link always opens in another app. Any exception, not only a missing
        // handler, ends in the toast.
        navWesprzyj.setOnClickListener {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://support.example/donate")
                    )
                )
            } catch (_: Exception) {
                Toast.makeText(this, "Nie udało się otworzyć linku", Toast.LENGTH_SHORT).show()
            }
        }

        // Runs before the WebView has a URL. updateActiveMenuItem then sees null, normalizeUrl("")
        // returns baseUrl + HOME, and navHome gets highlighted.
        updateBottomMenu()

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Back steps through the WebView history first and finishes the activity only from the
        // first page.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            // Needed for the page's geolocation requests to reach
            // onGeolocationPermissionsShowPrompt below.
            setGeolocationEnabled(true)
        }

        // Every download the page starts goes to enqueueDownload; the content length argument is
        // not used.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = object : WebViewClient() {

            // Returning false lets the WebView load the URL itself, and true means the app has
            // handled it. A request with a blank URL is swallowed.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val rawUrl = request?.url?.toString().orEmpty()
                if (rawUrl.isBlank()) return true

                // normalizeUrl leaves absolute and scheme-prefixed URLs unchanged. A "tel:123"
                // link therefore keeps the scheme "tel", fails isInternalUrl and goes to
                // openExternalUrl.
                val normalizedUrl = normalizeUrl(rawUrl)

                return when {
                    isInternalUrl(normalizedUrl) -> false
                    else -> {
                        openExternalUrl(normalizedUrl)
                        true
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showPageLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // detectLoginState runs first because it can change which items are visible (and
                // highlights through updateBottomMenu). The following updateActiveMenuItem then
                // highlights again with the finished URL.
                detectLoginState(url)
                updateActiveMenuItem(url)
                hidePageLoading()

                val currentUrl = url.orEmpty()
                if (currentUrl.isNotBlank()) {
                    // A sync is attempted after every finished page whose URL contains
                    // "/drogawie/". syncTokenToLoggedWebSession itself returns at once while the
                    // user does not count as logged in.
                    if (currentUrl.contains("/drogawie/", ignoreCase = true)) {
                        syncTokenToLoggedWebSession()
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            // Only video capture is granted; every other resource is denied. A request for both
            // video and audio gets video alone. The decision runs on the UI thread.
            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread {
                    if (request == null) return@runOnUiThread

                    if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        request.deny()
                    }
                }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // With a missing origin or callback there is nothing to ask about, so any callback
                // present is answered with a denial that is not retained.
                if (origin.isNullOrBlank() || callback == null) {
                    callback?.invoke(origin, false, false)
                    return
                }

                // Only fine location is checked, so an app holding just coarse location still goes
                // through the runtime request.
                val fineGranted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

                if (fineGranted) {
                    callback.invoke(origin, true, false)
                    return
                }

                // Stored for locationPermissionLauncher, which answers and clears these fields
                // when the user decides.
                pendingGeoOrigin = origin
                pendingGeoCallback = callback
                locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                updatePageLoading(newProgress)

                // The bar is hidden both here and in onPageFinished. Whichever runs second
                // restarts a fade that ends in the same reset state.
                if (newProgress >= 100) {
                    hidePageLoading()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A callback still pending from an earlier chooser is answered with null before
                // being replaced, so that page is not left waiting.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                return try {
                    // createIntent applies the page's accept types. The fallback accepts any type
                    // through ACTION_GET_CONTENT.
                    val intent = fileChooserParams?.createIntent()?.apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                    } ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    fileChooserLauncher.launch(intent)
                    true
                } catch (_: ActivityNotFoundException) {
                    fileChooserCallback = null
                    false
                }
            }
        }

        // restoreState brings back the WebView history. Because isLoggedInUser is not saved, login
        // state and highlighting are recomputed from the restored URL.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            detectLoginState(webView.url)
            updateActiveMenuItem(webView.url)
        } else {
            // An optional "open_url" extra on the launching intent picks the first page. Absent or
            // blank, HOME is loaded.
            val startUrl = intent.getStringExtra("open_url")

            val normalized = if (!startUrl.isNullOrBlank()) normalizeUrl(startUrl) else null

            if (normalized != null && isInternalUrl(normalized)) {
                updateActiveMenuItem(normalized)
                showPageLoading()
                webView.loadUrl(normalized)
            } else if (normalized != null) {
                openInternalPath(Routes.HOME)
                openExternalUrl(normalized)
            } else {
                openInternalPath(Routes.HOME)
            }
        }

        // Runs on every onCreate, including recreation from saved state. The stored token is
        // cleared, the FCM token deleted, and a fresh one fetched, saved, sent and posted into a
        // logged-in web session, so each creation produces a new token.
        TokenStore.clearToken(this)

        FirebaseMessaging.getInstance().deleteToken()
            .addOnCompleteListener { delTask ->
                Log.d("FCM_TEST", "deleteToken success=${delTask.isSuccessful}")

                // The token is fetched whether or not the deletion succeeded; the deletion result
                // is only logged.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { token ->
                        Log.d("FCM_TEST", "TOKEN AFTER DELETE received=${!token.isNullOrBlank()}")

                        if (!token.isNullOrBlank()) {
                            TokenStore.saveToken(this, token)
                            syncTokenToLoggedWebSession()

                            // The outcome of this send is only logged, on the UI thread.
                            FcmApi.trySendToken(this, token) { ok, msg ->
                                runOnUiThread {
                                    Log.d("FCM_TEST", "Initial token send -> ok=$ok, msg=$msg")
                                }
                            }
                        }
                    }
                    .addOnFailureListener { e ->
                        Log.e("FCM_TEST", "FirebaseMessaging.getToken() failed", e)
                    }
            }
    }

    /**
     * Progress starts at 12 so the bar is visibly non-empty before the first progress callback.
     * The WebView is dimmed to 0.82 alpha during loading.
     */
    private fun showPageLoading() {
        progressBar.alpha = 1f
        progressBar.visibility = View.VISIBLE
        progressBar.progress = 12

        webView.animate()
            .alpha(0.82f)
            .setDuration(120)
            .start()
    }

    /**
     * Re-shows the bar if a progress event arrives after it was hidden. Values are clamped, so -5
     * becomes 0 and 130 becomes 100.
     */
    private fun updatePageLoading(progress: Int) {
        if (progressBar.visibility != View.VISIBLE) {
            progressBar.visibility = View.VISIBLE
            progressBar.alpha = 1f
        }

        progressBar.progress = progress.coerceIn(0, 100)
    }

    private fun hidePageLoading() {
        progressBar.animate()
            .alpha(0f)
            .setDuration(180)
            .withEndAction {
                // After the fade the bar is reset to full alpha and zero progress, ready for the
                // next showPageLoading.
                progressBar.visibility = View.GONE
                progressBar.alpha = 1f
                progressBar.progress = 0
            }
            .start()

        webView.animate()
            .alpha(1f)
            .setDuration(180)
            .start()
    }

    /**
     * Logged out, only login and register are shown; logged in, those two are hidden and the
     * account items shown. navHome, navScanQr and navWesprzyj are never changed here.
     */
    private fun updateBottomMenu() {
        navLogin.visibility = if (isLoggedInUser) View.GONE else View.VISIBLE
        navRegister.visibility = if (isLoggedInUser) View.GONE else View.VISIBLE

        navKonto.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE
        navMojePojazdy.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE
        navDodajPojazd.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE
        navDodajMiejsce.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE
        navMiejsca.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE

        navMojeSlady.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE
        navKumple.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE
        navOdznaki.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE
        navLogout.visibility = if (isLoggedInUser) View.VISIBLE else View.GONE

        // Highlighting is refreshed because the active item may just have been hidden or shown.
        updateActiveMenuItem(webView.url)
    }

    private fun enqueueDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        try {
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type. The same name is used for the title and the file in the public Downloads
            // directory.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // DownloadManager fetches the file outside the WebView, so the page's cookies, user
            // agent and current page as Referer are copied onto the request.
            val cookies = CookieManager.getInstance().getCookie(url)

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setDescription("Pobieranie pliku...")
                setMimeType(mimeType ?: "application/octet-stream")
                addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
                addRequestHeader("Referer", webView.url ?: baseUrl)

                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }

                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }

            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            Toast.makeText(this, "Pobieranie rozpoczęte", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Nie udało się pobrać pliku: ${e.message}", Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Login state comes only from the path of the last finished page. LOGIN, REGISTER and LOGOUT
     * are checked first so they win. Any page not listed, including HOME and the QR page, keeps the
     * state it had.
     */
    private fun detectLoginState(url: String?) {
        // The previous value feeds the else branch and the logged-out to logged-in check further
        // down.
        val wasLoggedIn = isLoggedInUser
        val currentUrl = normalizeUrl(url.orEmpty())

        isLoggedInUser = when {
            currentUrl.contains(Routes.LOGIN, ignoreCase = true) -> false
            currentUrl.contains(Routes.REGISTER, ignoreCase = true) -> false
            currentUrl.contains(Routes.LOGOUT, ignoreCase = true) -> false

            currentUrl.contains(Routes.KONTO, ignoreCase = true) -> true
            currentUrl.contains(Routes.MOJE_POJAZDY, ignoreCase = true) -> true
            currentUrl.contains(Routes.DODAJ_POJAZD, ignoreCase = true) -> true
            currentUrl.contains(Routes.DODAJ_MIEJSCE, ignoreCase = true) -> true
            currentUrl.contains(Routes.MOJE_TRASY, ignoreCase = true) -> true
            currentUrl.contains(Routes.MOJE_SLADY, ignoreCase = true) -> true
            currentUrl.contains(Routes.KUMPLE, ignoreCase = true) -> true
            currentUrl.contains(Routes.ODZNAKI, ignoreCase = true) -> true
            currentUrl.contains(Routes.MIEJSCA, ignoreCase = true) -> true

            else -> wasLoggedIn
        }

        updateBottomMenu()

        // The token is pushed only on the transition to logged in; pages visited while already
        // logged in rely on onPageFinished.
        if (!wasLoggedIn && isLoggedInUser) {
            syncTokenToLoggedWebSession()
        }
    }

    /**
     * Every item that can be highlighted, including the ones updateBottomMenu never hides, so that
     * each one is reset when the highlight moves.
     */
    private fun getAllBottomMenuItems(): List<View> {
        return listOf(
            navHome,
            navKonto,
            navMojePojazdy,
            navDodajPojazd,
            navDodajMiejsce,
            navMiejsca,
            navMojeSlady,
            navKumple,
            navOdznaki,
            navScanQr,
            navLogin,
            navRegister,
            navLogout,
            navWesprzyj
        )
    }

    private fun updateActiveMenuItem(url: String?) {
        // A null url falls back to the WebView's current URL, and an empty one normalizes to HOME.
        val currentUrl = normalizeUrl(url ?: webView.url.orEmpty())

        // The first matching branch wins. MOJE_TRASY has no item of its own and highlights
        // navMojeSlady. Any unmatched URL, external ones included, highlights navHome.
        val activeItem: View? = when {
            currentUrl.contains(Routes.LOGIN, ignoreCase = true) -> navLogin
            currentUrl.contains(Routes.REGISTER, ignoreCase = true) -> navRegister
            currentUrl.contains(Routes.LOGOUT, ignoreCase = true) -> navLogout

            currentUrl.contains(Routes.KONTO, ignoreCase = true) -> navKonto
            currentUrl.contains(Routes.MOJE_POJAZDY, ignoreCase = true) -> navMojePojazdy
            currentUrl.contains(Routes.DODAJ_POJAZD, ignoreCase = true) -> navDodajPojazd
            currentUrl.contains(Routes.DODAJ_MIEJSCE, ignoreCase = true) -> navDodajMiejsce
            currentUrl.contains(Routes.MIEJSCA, ignoreCase = true) -> navMiejsca
            currentUrl.contains(Routes.MOJE_SLADY, ignoreCase = true) -> navMojeSlady
            currentUrl.contains(Routes.MOJE_TRASY, ignoreCase = true) -> navMojeSlady
            currentUrl.contains(Routes.KUMPLE, ignoreCase = true) -> navKumple
            currentUrl.contains(Routes.ODZNAKI, ignoreCase = true) -> navOdznaki
            currentUrl.contains("/drogawie/q.php", ignoreCase = true) -> navScanQr
            currentUrl.contains(Routes.HOME, ignoreCase = true) -> navHome

            else -> navHome
        }

        // Every item is restyled on each call, so exactly one item ends up active.
        getAllBottomMenuItems().forEach { item ->
            setBottomMenuItemState(item, item == activeItem)
        }

        scrollBottomMenuToItem(activeItem)
    }

    private fun setBottomMenuItemState(item: View, active: Boolean) {
        item.setBackgroundResource(
            if (active) R.drawable.bg_bottom_menu_item_active
            else R.drawable.bg_bottom_menu_item
        )

        // Scale is reset to 1 on every call, so no item keeps an earlier scale.
        item.alpha = if (active) 1f else 0.90f
        item.scaleX = 1f
        item.scaleY = 1f

        // Items that are not a LinearLayout get only the background and alpha changes.
        val container = item as? LinearLayout ?: return
        val iconView = container.getChildAt(0) as? ImageView
        val textView = container.getChildAt(1) as? TextView

        iconView?.let {
            it.alpha = if (active) 1f else 0.78f
            it.imageTintList = ColorStateList.valueOf(
                if (active) Color.parseColor("#C47B36") else Color.parseColor("#D8DEE5")
            )
        }

        textView?.let {
            it.setTextColor(
                if (active) Color.parseColor("#FFF3E3") else Color.parseColor("#D8DEE5")
            )
            it.alpha = if (active) 1f else 0.90f
        }
    }

    private fun scrollBottomMenuToItem(target: View?) {
        // Hidden items are not scrolled to, for example navKonto while logged out.
        if (target == null || target.visibility != View.VISIBLE) return

        // Posted so that left and width are read after layout. With left 600, width 120 and a
        // 400-wide scroller, scrollX is 600 - 140 = 460; an item at left 50 gives -90, clamped to
        // 0.
        bottomMenuScroll.post {
            val scrollX =
                (target.left - ((bottomMenuScroll.width - target.width) / 2)).coerceAtLeast(0)

            bottomMenuScroll.smoothScrollTo(scrollX, 0)
        }
    }

    private fun normalizeUrl(url: String): String {
        if (url.isBlank()) return baseUrl + Routes.HOME

        return when {
            url.startsWith("http://", true) || url.startsWith("https://", true) -> url
            Regex("^[a-z][a-z0-9+.-]*:", RegexOption.IGNORE_CASE).containsMatchIn(url) -> url
            url.startsWith("/") -> baseUrl + url
            else -> baseUrl + "/" + url
        }
    }

    private fun isInternalUrl(url: String): Boolean {
        // A string with no scheme parses with a null scheme, and null.equals("https") is false, so
        // it is not internal. Callers normalize first to avoid this case.
        val uri = Uri.parse(url)
        val base = Uri.parse(baseUrl)
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }

    /**
     * Always loads in the WebView without an internal check; callers pass Routes paths.
     */
    private fun openInternalPath(path: String) {
        val targetUrl = normalizeUrl(path)
        updateActiveMenuItem(targetUrl)
        showPageLoading()
        webView.loadUrl(targetUrl)
    }

    private fun openExternalUrl(url: String) {
        try {
            // Any exception, including a missing handler for the scheme, shows the toast instead
            // of crashing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "Nie udało się otworzyć linku.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun resolveScannedCodeToUrl(rawCode: String): String {
        // Only http and https pass through unchanged. Anything else, including another scheme such
        // as "tel:1", is URL-encoded as a QR code.
        val cleaned = rawCode.trim()

        return when {
            cleaned.startsWith("http://", true) || cleaned.startsWith("https://", true) -> cleaned
            else -> {
                val encoded = URLEncoder.encode(cleaned, "UTF-8")
                normalizeUrl(Routes.QR + encoded)
            }
        }
    }

    private fun openScanner() {
        // With camera permission already granted the scanner opens directly; otherwise
        // cameraPermissionLauncher opens it once the user grants it.
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            scannerLauncher.launch(Intent(this, ScannerActivity::class.java))
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this new one.
        setIntent(intent)

        // Only the "open_url" extra is acted on; an intent without it changes nothing. A blank
        // value normalizes to baseUrl + HOME and loads the home page.
        val pushUrl = intent.getStringExtra("open_url")
        if (pushUrl != null) {
            val normalized = normalizeUrl(pushUrl)
            if (isInternalUrl(normalized)) {
                webView.loadUrl(normalized)
            } else {
                openExternalUrl(normalized)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state is saved before super so that the bundle carries the history that
        // onCreate restores.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    private fun syncTokenToLoggedWebSession() {
        // Nothing is sent while the user does not count as logged in.
        if (!isLoggedInUser) return

        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (token.isNullOrBlank()) return@addOnSuccessListener

                val payload = FcmApi.tokenPayload(token)

                // The relative fetch path resolves against the loaded page's origin, and
                // credentials 'include' sends that page's cookies. JSONObject.quote turns the
                // payload into a quoted string literal, so it is sent as the raw body. The
                // response and any error are only written to the page console.
                val js = """
                    (function() {
                        try {
                            fetch('/drogawie/api/save_fcm_token.php', {
                                method: 'POST',
                                credentials: 'include',
                                headers: {
                                    'Content-Type': 'application/json',
                                    'Accept': 'application/json',
                                    'X-Requested-With': 'XMLHttpRequest'
                                },
                                body: ${JSONObject.quote(payload)}
                            })
                            .then(async r => {
                                const txt = await r.text();
                                console.log('FCM sync HTTP=', r.status, 'RESP=', txt);
                            })
                            .catch(e => console.log('FCM sync ERR:', String(e)));
                        } catch (e) {
                            console.log('FCM sync JS ERR:', String(e));
                        }
                    })();
                """.trimIndent()

                // No result callback is passed, so the script's return value is ignored.
                webView.evaluateJavascript(js, null)
            }
            .addOnFailureListener { e ->
                Log.e("MainActivity", "syncTokenToLoggedWebSession getToken failed", e)
            }
    }
}
