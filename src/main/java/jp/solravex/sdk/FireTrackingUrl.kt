/*
 * Sends a fire-and-forget tracking GET; any failure is logged under the label and never thrown to
 * the caller.
 */
package jp.solravex.sdk

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/** Fires [url] as an HTTP GET; logs errors tagged with [label]. */
internal suspend fun fireTrackingUrl(url: URL, label: String) {
  try {
    val connection = url.openConnection() as HttpURLConnection
    connection.apply {
      requestMethod = "GET"
      connectTimeout = 5000
      readTimeout = 5000
      setRequestProperty("User-Agent", SolraVexSDK.userAgent)
    }
    // Reading the response code sends the request; the result itself is not needed.
    connection.responseCode
    // The body is never read, and the connection is closed once the status arrives.
    connection.disconnect()
  } catch (e: Exception) {
    Log.e("SolraVexSDK", "Error firing $label pixel: ${e.message}")
  }
}
