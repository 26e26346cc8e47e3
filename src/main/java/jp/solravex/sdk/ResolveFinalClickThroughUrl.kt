/*
 * Resolves an ad click-through URL by sending a GET to it on the IO dispatcher and reading
 * `resolvedClickThroughUrl` from the JSON reply. Before the request, the URL gets a platform
 * parameter and then passes through `appendAdvertisingIdToUrl`. A non-200 status, an empty field
 * or any thrown exception all return the original URL, so callers always get a usable string.
 */
package jp.solravex.sdk

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun SolraVexSDK.resolveFinalClickThroughUrl(originalUrl: String): String = withContext(Dispatchers.IO) {
        try {
            // プラットフォーム情報を付与
            val platform = "android"
            // Uses `&` when a query string already exists, so `a?b=1` becomes
            // `a?b=1&platform=android`.
            val separator = if (originalUrl.contains("?")) "&" else "?"
            val urlWithPlatform = "$originalUrl${separator}platform=$platform"
            // 広告IDパラメータを追加
            val finalUrl = appendAdvertisingIdToUrl(urlWithPlatform)
            val url = URL(finalUrl)
            val connection = url.openConnection() as HttpURLConnection

            connection.run {
                requestMethod = "GET"
                // The five-second connect and read limits stop a stalled server from holding the
                // IO thread.
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("User-Agent", SolraVexSDK.userAgent)
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                // A missing key yields the empty default, and the check below treats that the same
                // as a failed request.
                val resolvedClickThroughUrl = json.optString("resolvedClickThroughUrl", "")

                if (resolvedClickThroughUrl.isNotEmpty()) {
                    Log.d("SolraVexSDK", "Resolved click through URL: $resolvedClickThroughUrl")
                    resolvedClickThroughUrl
                } else {
                    Log.e("SolraVexSDK", "Failed to resolve click through URL, using original: $originalUrl")
                    originalUrl
                }
            } else {
                Log.e("SolraVexSDK", "Failed to resolve click through URL, using original: $originalUrl")
                originalUrl
            }
        } catch (e: Exception) {
            Log.e("SolraVexSDK", "Error resolving click through URL: ${e.message}")
            originalUrl
        }
    }
