/*
 * Shows the decorated barcode view, takes the first decoded code, returns it as an OK result and
 * finishes. The camera preview is resumed in onResume and paused in onPause, so scanning happens
 * only while the activity is in the foreground.
 */
package pl.oblezo.mobile

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Scans one code with the camera and returns its text as the extra "qr_result". */
class ScannerActivity : AppCompatActivity() {

    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        barcodeView = findViewById(R.id.barcode_scanner)
        barcodeView.decodeSingle { result ->
            setResult(RESULT_OK, Intent().putExtra("qr_result", result.text))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        barcodeView.pause()
        super.onPause()
    }
}
