/*
 * Fetches a VAST ad document over HTTP and extracts an audio URL, a banner image URL, a
 * click-through URL, impression URLs and tracking URLs grouped by event. It scans the raw text
 * with regular expressions rather than an XML parser. fetchVAST runs on the IO dispatcher, reads
 * the whole body on HTTP 200 and passes it to parseVASTXML, which can also be called directly with
 * a string. Each field is tried first with a CDATA-wrapped pattern and then with a plain-text
 * pattern, and for single-valued fields the first hit wins. Both methods return null instead of
 * throwing, and a result is built only when an audio URL was found.
 */
package jp.solravex.sdk

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state besides the log tag, so both methods can be called from any thread.
 */
internal object SolraVexVASTParser {
    private const val TAG = "SolraVexVASTParser"
    
    /**
     * VASTXMLを取得してパースする
     */
    suspend fun fetchVAST(vastUrl: String): SolraVexVASTData? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            Log.d(TAG, "Fetching VAST XML from URL: $vastUrl")
            
            // A malformed URL, or a scheme whose connection is not an HttpURLConnection, throws
            // here or on the cast below, and the catch at the end turns that into null.
            val url = URL(vastUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                // Both limits are 5000 ms, so a stalled connect or read ends in an exception that
                // is caught below and yields null.
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("User-Agent", SolraVexSDK.userAgent)
            }
            
            // Reading responseCode sends the request. Only exactly 200 goes on to parsing, so any
            // other status, including 204, ends in null.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // use {} 拡張関数でリソースを自動的に閉じる
                val vastXml = connection.inputStream.bufferedReader().use { it.readText() }
                // 明示的に接続を切断
                connection.disconnect()
                
                // Parsing runs only after the body is fully read and the connection is closed.
                val vastData = parseVASTXML(vastXml)
                
                if (vastData != null) {
                    Log.d(TAG, "VAST data parsed successfully:")
                    Log.d(TAG, "  Audio URL: ${vastData.audioUrl}")
                    Log.d(TAG, "  Image URL: ${vastData.imageUrl}")
                    Log.d(TAG, "  Click-through URL: ${vastData.clickThroughUrl}")
                }
                
                // Leaves the withContext block with the parsed result, which is itself null when
                // the XML has no usable audio MediaFile.
                return@withContext vastData
            } else {
                Log.e(TAG, "HTTP request failed with code: $responseCode")
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in fetchVAST: ${e.message}")
            connection?.disconnect()
        }
        
        // Reached after a non-200 status or any exception.
        null
    }

    /**
     * VAST XMLをパースする
     */
    fun parseVASTXML(xmlString: String): SolraVexVASTData? {
        // Any exception thrown during matching is logged and turned into null, the same contract
        // fetchVAST has.
        return try {
            Log.d(TAG, "Parsing VAST XML (length: ${xmlString.length})")
            
            var audioUrl: String? = null
            var imageUrl: String? = null
            var clickThroughUrl: String? = null

            // MediaFile要素からaudioUrlを取得
            val mediaFilePattern = Regex(
                """<MediaFile[^>]*>\s*<!\[CDATA\[([^\]]+)\]\]>\s*</MediaFile>""",
                RegexOption.DOT_MATCHES_ALL
            )
            
            // CDATA付きのMediaFileを探す
            val mediaFileMatches = mediaFilePattern.findAll(xmlString)
            for (match in mediaFileMatches) {
                val url = match.groupValues[1].trim()
                if (url.contains(".mp3") || url.contains(".wav") || url.contains(".m4a") || 
                    match.value.contains("audio/mpeg") || match.value.contains("audio/")) {
                    audioUrl = url
                    Log.d(TAG, "Found audio MediaFile: $url")
                    break
                }
            }
            
            // CDATAなしのMediaFileを探す
            if (audioUrl == null) {
                // Runs only when no CDATA audio file matched. It captures text up to the next '<',
                // so a CDATA-wrapped body never matches here, because it begins with '<'.
                val mediaFilePattern2 = Regex(
                    """<MediaFile[^>]*>\s*([^<]+)\s*</MediaFile>""",
                    RegexOption.DOT_MATCHES_ALL
                )
                val mediaFileMatches2 = mediaFilePattern2.findAll(xmlString)
                for (match in mediaFileMatches2) {
                    val url = match.groupValues[1].trim()
                    if (url.contains(".mp3") || url.contains(".wav") || url.contains(".m4a") ||
                        match.value.contains("audio/mpeg") || match.value.contains("audio/")) {
                        audioUrl = url
                        Log.d(TAG, "Found audio MediaFile: $url")
                        break
                    }
                }
            }
            
            // CompanionAdsのStaticResource内のCDATAから画像URLを取得
            val companionPattern = Regex(
                """<Companion[^>]*>.*?<StaticResource[^>]*>\s*<!\[CDATA\[\s*([^\]]+?)\s*\]\]>\s*</StaticResource>.*?</Companion>""",
                RegexOption.DOT_MATCHES_ALL
            )
            // With DOT_MATCHES_ALL, the lazy `.*?` lets one match span the line breaks between a
            // Companion tag and its StaticResource. The first non-empty URL wins.
            val companionMatches = companionPattern.findAll(xmlString)
            for (match in companionMatches) {
                val url = match.groupValues[1].trim()
                if (url.isNotEmpty()) {
                    imageUrl = url
                    Log.d(TAG, "Found image in CompanionAds: $url")
                    break
                }
            }
            
            // CompanionAdsからCDATAなしで画像URLを取得
            if (imageUrl == null) {
                // Fallback for a Companion whose StaticResource holds plain text instead of CDATA.
                val companionPattern2 = Regex(
                    """<Companion[^>]*>.*?<StaticResource[^>]*>\s*([^<]+?)\s*</StaticResource>.*?</Companion>""",
                    RegexOption.DOT_MATCHES_ALL
                )
                val companionMatches2 = companionPattern2.findAll(xmlString)
                for (match in companionMatches2) {
                    val url = match.groupValues[1].trim()
                    if (url.isNotEmpty()) {
                        imageUrl = url
                        Log.d(TAG, "Found image in CompanionAds (no CDATA): $url")
                        break
                    }
                }
            }
            
            // CDATA付きのStaticResourceからURLを取得（CompanionAds外）
            if (imageUrl == null) {
                // Accepts a StaticResource anywhere in the document, inside or outside a
                // Companion, once both Companion passes have found nothing.
                val staticResourcePattern = Regex(
                    """<StaticResource[^>]*>\s*<!\[CDATA\[\s*([^\]]+?)\s*\]\]>\s*</StaticResource>""",
                    RegexOption.DOT_MATCHES_ALL
                )
                val staticResourceMatches = staticResourcePattern.findAll(xmlString)
                for (match in staticResourceMatches) {
                    val url = match.groupValues[1].trim()
                    if (url.isNotEmpty()) {
                        imageUrl = url
                        Log.d(TAG, "Found image StaticResource: $url")
                        break
                    }
                }
            }
            
            // CDATAなしのStaticResourceからURLを取得
            if (imageUrl == null) {
                val staticResourcePattern2 = Regex(
                    """<StaticResource[^>]*>\s*([^<]+?)\s*</StaticResource>""",
                    RegexOption.DOT_MATCHES_ALL
                )
                val staticResourceMatches2 = staticResourcePattern2.findAll(xmlString)
                for (match in staticResourceMatches2) {
                    val url = match.groupValues[1].trim()
                    if (url.isNotEmpty()) {
                        imageUrl = url
                        Log.d(TAG, "Found image StaticResource (no CDATA): $url")
                        break
                    }
                }
            }
            
            // MediaFile要素から画像URLも取得
            if (imageUrl == null) {
                // Last image fallback: a MediaFile whose type attribute begins with "image" and
                // whose body is CDATA. The first match is taken as is.
                val mediaFileImagePattern = Regex(
                    """<MediaFile[^>]*type="image[^"]*"[^>]*>\s*<!\[CDATA\[([^\]]+)\]\]>\s*</MediaFile>""",
                    RegexOption.DOT_MATCHES_ALL
                )
                val mediaFileImageMatches = mediaFileImagePattern.findAll(xmlString)
                for (match in mediaFileImageMatches) {
                    val url = match.groupValues[1].trim()
                    imageUrl = url
                    Log.d(TAG, "Found image MediaFile: $url")
                    break
                }
            }
            
            // A missing image is only a warning, and the result is still built as long as audio
            // was found.
            if (imageUrl == null) {
                Log.w(TAG, "No banner image found in VAST XML.")
            }
            
            // CompanionClickThrough要素のCDATAからclickThroughUrlを取得
            val clickThroughPattern = Regex(
                """<CompanionClickThrough>\s*<!\[CDATA\[\s*([^\]]+?)\s*\]\]>\s*</CompanionClickThrough>""",
                RegexOption.DOT_MATCHES_ALL
            )
            // find returns only the first CompanionClickThrough. The opening tag must carry no
            // attributes for either pattern to match.
            val clickThroughMatch = clickThroughPattern.find(xmlString)
            if (clickThroughMatch != null) {
                clickThroughUrl = clickThroughMatch.groupValues[1].trim()
                Log.d(TAG, "Found CompanionClickThrough: $clickThroughUrl")
            } else {
                // CDATAなしで試す
                val clickThroughPattern2 = Regex(
                    """<CompanionClickThrough>\s*([^<]+?)\s*</CompanionClickThrough>""",
                    RegexOption.DOT_MATCHES_ALL
                )
                val clickThroughMatch2 = clickThroughPattern2.find(xmlString)
                if (clickThroughMatch2 != null) {
                    clickThroughUrl = clickThroughMatch2.groupValues[1].trim()
                    Log.d(TAG, "Found CompanionClickThrough (no CDATA): $clickThroughUrl")
                }
            }
            
            // Impression要素からimpressionUrlsを取得
            val impressionUrls = mutableListOf<String>()
            
            // CDATA付きのImpression要素
            val impressionCdataPattern = Regex(
                """<Impression[^>]*>\s*<!\[CDATA\[\s*([^\]]+?)\s*\]\]>\s*</Impression>""",
                RegexOption.DOT_MATCHES_ALL
            )
            // Collects every CDATA impression in document order, keeping repeats within this pass.
            val impressionCdataMatches = impressionCdataPattern.findAll(xmlString)
            for (match in impressionCdataMatches) {
                val impUrl = match.groupValues[1].trim()
                if (impUrl.isNotEmpty()) {
                    impressionUrls.add(impUrl)
                    Log.d(TAG, "Found Impression URL: $impUrl")
                }
            }
            
            // CDATAなしのImpression要素
            val impressionPlainPattern = Regex(
                """<Impression[^>]*>\s*([^<]+?)\s*</Impression>""",
                RegexOption.DOT_MATCHES_ALL
            )
            val impressionPlainMatches = impressionPlainPattern.findAll(xmlString)
            for (match in impressionPlainMatches) {
                val impUrl = match.groupValues[1].trim()
                // The plain-text pass skips URLs already in the list, so a URL that appears in
                // both forms is kept once.
                if (impUrl.isNotEmpty() && !impressionUrls.contains(impUrl)) {
                    impressionUrls.add(impUrl)
                    Log.d(TAG, "Found Impression URL (no CDATA): $impUrl")
                }
            }
            
            // Tracking要素からtrackingEventsを取得
            val trackingEvents = mutableMapOf<String, MutableList<String>>()
            
            // CDATA付きのTracking要素
            val trackingCdataPattern = Regex(
                """<Tracking\s+event="([^"]+)"[^>]*>\s*<!\[CDATA\[\s*([^\]]+?)\s*\]\]>\s*</Tracking>""",
                RegexOption.DOT_MATCHES_ALL
            )
            // The event attribute must come right after the tag name to match. Keys are its
            // values, for example "start" → [url1, url2] in document order.
            val trackingCdataMatches = trackingCdataPattern.findAll(xmlString)
            for (match in trackingCdataMatches) {
                val event = match.groupValues[1].trim()
                val trackUrl = match.groupValues[2].trim()
                if (event.isNotEmpty() && trackUrl.isNotEmpty()) {
                    // getOrPut creates the list the first time an event name is seen.
                    trackingEvents.getOrPut(event) { mutableListOf() }.add(trackUrl)
                    Log.d(TAG, "Found Tracking [$event]: $trackUrl")
                }
            }
            
            // CDATAなしのTracking要素
            val trackingPlainPattern = Regex(
                """<Tracking\s+event="([^"]+)"[^>]*>\s*([^<]+?)\s*</Tracking>""",
                RegexOption.DOT_MATCHES_ALL
            )
            val trackingPlainMatches = trackingPlainPattern.findAll(xmlString)
            for (match in trackingPlainMatches) {
                val event = match.groupValues[1].trim()
                val trackUrl = match.groupValues[2].trim()
                if (event.isNotEmpty() && trackUrl.isNotEmpty()) {
                    // 重複を避けるため、既に追加されていないかチェック
                    if (trackingEvents[event]?.contains(trackUrl) != true) {
                        trackingEvents.getOrPut(event) { mutableListOf() }.add(trackUrl)
                        Log.d(TAG, "Found Tracking [$event] (no CDATA): $trackUrl")
                    }
                }
            }

            // 少なくとも音声URLが必要
            if (audioUrl != null) {
                // Both collections may be empty; they are handed over as the mutable instances
                // built above.
                SolraVexVASTData(
                    audioUrl = audioUrl,
                    imageUrl = imageUrl,
                    clickThroughUrl = clickThroughUrl,
                    impressionUrls = impressionUrls,
                    trackingEvents = trackingEvents
                )
            } else {
                Log.e(TAG, "No audio URL found in VAST XML")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing VAST XML: ${e.message}")
            null
        }
    }
}
