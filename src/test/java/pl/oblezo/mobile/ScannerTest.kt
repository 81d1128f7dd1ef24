/*
 * Runs the real scanner view on a Robolectric camera, feeds it a hand-built preview frame holding
 * a QR code and checks the returned text. It then drives MainActivity's scan button with canned
 * scan results to see which URL is loaded, which link goes to the system and how a refused camera
 * is reported. Camera setup and decoding finish asynchronously, so every wait goes through
 * idleUntil's polling loop.
 */
package pl.oblezo.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.camera.cameraOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** ScannerActivity reads a code from the camera; MainActivity routes what it returns. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    /**
     * Alternates main-looper idling with short sleeps so background work can progress; fails after
     * ten seconds.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun scannerReturnsTheTextOfAScannedCode() {
        // Registers a back-facing camera 0 so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val barcodeView = activity.findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView
        val surfaceView = (0 until barcodeView.childCount).map { barcodeView.getChildAt(it) }
            .filterIsInstance<SurfaceView>().first()
        // Waits for layout and camera configuration, then fires surfaceChanged with the measured
        // size so the preview can start.
        idleUntil { barcodeView.previewSize != null && barcodeView.previewFramingRect != null && surfaceView.width > 0 }
        shadowOf(surfaceView).fakeSurfaceHolder.emitSurfaceChanged(0, surfaceView.width, surfaceView.height)
        idleUntil { barcodeView.isPreviewActive }

        // A space, a slash and a non-ASCII letter, encoded as UTF-8, check that decoding keeps
        // every character.
        val text = "KOD 7/ż"
        val size = barcodeView.previewSize
        val rect = barcodeView.previewFramingRect
        val side = minOf(rect.width(), rect.height())
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        // NV21-sized buffer: width*height luma bytes, then half as many chroma bytes. -1 (255)
        // makes every pixel white and -128 (128) is neutral chroma; for example, 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        // Centres the square code in the framing rect, where the scanner looks for it.
        val left = rect.centerX() - side / 2
        val top = rect.centerY() - side / 2
        for (y in 0 until side) for (x in 0 until side) {
            // Each dark module becomes luma 0 at row top+y, column left+x of the frame.
            if (qr[x, y]) frame[(top + y) * size.width + left + x] = 0
        }

        // cameraOf reaches the opened Camera through the protected manager, so its shadow can
        // deliver preview frames.
        val camera = shadowOf(cameraOf(barcodeView.cameraInstance))
        // The frame is re-sent on every poll until decoding finishes the activity, because a
        // single frame could arrive before the scanner is ready for it.
        idleUntil {
            camera.invokePreviewCallback(frame)
            activity.isFinishing
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(text, shadowOf(activity).resultIntent.getStringExtra("qr_result"))
    }

    /**
     * The camera permission is granted only when asked, so the refusal path can be driven.
     */
    private fun startWithCamera(granted: Boolean): MainActivity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (granted) app.grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Clicks Skanuj QR and answers the scan; returns the URL loaded after it, or null. */
    private fun scan(activity: MainActivity, resultCode: Int, text: String?): String? {
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val before = webView.lastLoadedUrl
        activity.findViewById<View>(R.id.navScanQr).performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(ScannerActivity::class.java.name, request.component!!.className)
        shadowOf(activity).receiveResult(request, resultCode, Intent().putExtra("qr_result", text))
        // A load that did not change the last URL is reported as null.
        return webView.lastLoadedUrl.takeIf { it != before }
    }

    @Test
    fun scanResultsOpenTheirPages() {
        val activity = startWithCamera(granted = true)

        // Plain text goes to q.php with kod form-encoded: the space becomes +, the slash %2F and ż
        // its UTF-8 bytes %C5%BC.
        assertEquals(
            "https://portal.example/drogawie/q.php?kod=KOD+7%2F%C5%BC",
            scan(activity, Activity.RESULT_OK, "KOD 7/ż")
        )
        assertEquals(
            "https://portal.example/drogawie/odznaki.php",
            scan(activity, Activity.RESULT_OK, "https://portal.example/drogawie/odznaki.php")
        )
        // Outside links load nothing and are opened by the system, while blank text and cancelled
        // scans do neither.
        assertNull(scan(activity, Activity.RESULT_OK, "https://elsewhere.example/x"))
        assertEquals("https://elsewhere.example/x", shadowOf(activity).nextStartedActivity.dataString)
        assertNull(scan(activity, Activity.RESULT_OK, "  "))
        assertNull(scan(activity, Activity.RESULT_CANCELED, "KOD 8"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun refusedCameraShowsToast() {
        val activity = startWithCamera(granted = false)
        activity.findViewById<View>(R.id.navScanQr).performClick()
        // Without the camera permission, the click requests CAMERA; a denial must show the toast.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Brak dostępu do aparatu.", ShadowToast.getTextOfLatestToast())
    }
}
