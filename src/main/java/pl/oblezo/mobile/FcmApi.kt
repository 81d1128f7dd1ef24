/*
 * Builds the JSON body that registers a push token with the portal and posts it from a new thread,
 * passing the callback a success flag plus a status and body summary. tokenPayload is kept
 * separate so every sender posts the same fields. baseUrl is a shared mutable value, so changing
 * it redirects all later sends; the tests point it at a loopback server.
 */
package pl.oblezo.mobile

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends the push token to the portal. The callback runs on the background thread that sent it.
 */
object FcmApi {

    var baseUrl = "https://portal.example"

    /** The JSON that both this send and the page sync in MainActivity post. */
    fun tokenPayload(token: String): String = JSONObject().apply {
        put("token", token)
        put("platform", "android")
        put("app_version", "1.0")
        put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
    }.toString()

    fun trySendToken(context: Context, token: String, callback: (Boolean, String) -> Unit) {
        val payload = tokenPayload(token)

        Thread {
            try {
                val connection =
                    URL("$baseUrl/drogawie/api/save_fcm_token.php").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { it.write(payload.toByteArray()) }

                val status = connection.responseCode
                // A non-2xx response carries its body on errorStream, which may be null, so the
                // body falls back to empty; for example, a bodiless 500 gives "HTTP 500: ".
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                connection.disconnect()
                callback(status in 200..299, "HTTP $status: $body")
            } catch (e: Exception) {
                callback(false, e.toString())
            }
        }.start()
    }
}
