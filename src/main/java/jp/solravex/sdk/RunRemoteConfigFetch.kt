/*
 * Loads server settings for one media ID and copies them onto the SDK before reporting back. It
 * sends a GET with five-second timeouts and parses a 200 body as JSON into frequency-cap,
 * coin-image and refresh-interval fields. Every outcome, including other statuses and exceptions,
 * sets remoteConfigLoaded and then runs the callback on the main dispatcher.
 */
package jp.solravex.sdk

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches remote config from the server (frequency cap, coin image, refresh intervals).
 *
 * Updates [sdk] remote config fields and invokes [callback] on the main thread.
 */
internal suspend fun runRemoteConfigFetch(
  sdk: SolraVexSDK,
  mediaId: String,
  callback: (Boolean) -> Unit,
) {
  try {
    val url = URL("${SolraVexSDK.BASE_URL}/v1/init?media_id=$mediaId")
    Log.d("SolraVexSDK", "[RemoteConfig] Fetching config for media_id=$mediaId")
    val connection = url.openConnection() as HttpURLConnection
    connection.apply {
      requestMethod = "GET"
      connectTimeout = 5000
      readTimeout = 5000
      setRequestProperty("User-Agent", SolraVexSDK.userAgent)
    }
    val responseCode = connection.responseCode
    if (responseCode == HttpURLConnection.HTTP_OK) {
      val response = connection.inputStream.bufferedReader().use { it.readText() }
      val json = JSONObject(response)
      sdk.frequencyCapEnabled = json.optBoolean("frequencyCapEnabled", false)
      // An explicit JSON null, a missing key and a non-numeric value all become 0.
      sdk.frequencyCapDaily = if (json.isNull("frequencyCapDaily")) 0 else json.optInt("frequencyCapDaily", 0)
      // An absent or empty string is stored as null rather than as an empty string.
      sdk.coinImageUrl = json.optString("coinImageUrl", "").ifEmpty { null }
      val serverInitialInterval = json.optInt("initialRefreshInterval", 0)
      if (serverInitialInterval > 0) {
        // The server sends seconds, so 30 becomes 30000L ms, and the Long multiplication cannot
        // overflow Int; zero, negative or missing values keep the current interval.
        sdk.initialRefreshIntervalMs = serverInitialInterval * 1000L
        Log.d("SolraVexSDK", "[RemoteConfig] initialRefreshInterval=${serverInitialInterval}s")
      }
      val serverRefreshInterval = json.optInt("refreshInterval", 0)
      if (serverRefreshInterval > 0) {
        // The same seconds-to-milliseconds rule applies here, to the auto-refresh manager's repeat
        // interval.
        sdk.autoRefreshManager.intervalMs = serverRefreshInterval * 1000L
        Log.d("SolraVexSDK", "[RemoteConfig] refreshInterval=${serverRefreshInterval}s")
      }
      Log.d(
        "SolraVexSDK",
        "[RemoteConfig] frequencyCapEnabled=${sdk.frequencyCapEnabled}, " +
          "frequencyCapDaily=${sdk.frequencyCapDaily}, coinImageUrl=${sdk.coinImageUrl}",
      )
      // The flag is set before the callback, so it is already true when the callback runs.
      sdk.remoteConfigLoaded = true
      withContext(Dispatchers.Main) { callback(true) }
    } else {
      Log.e("SolraVexSDK", "[RemoteConfig] Fetch failed with status: $responseCode")
      // A non-200 status still counts as loaded, and false is reported.
      sdk.remoteConfigLoaded = true
      withContext(Dispatchers.Main) { callback(false) }
    }
  } catch (e: Exception) {
    Log.e("SolraVexSDK", "[RemoteConfig] Fetch error: ${e.message}")
    sdk.remoteConfigLoaded = true
    withContext(Dispatchers.Main) { callback(false) }
  }
}
