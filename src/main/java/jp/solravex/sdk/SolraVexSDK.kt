/*
 * Drives audio advertising with an on-screen banner: it fetches a VAST response in the background,
 * caches it, and plays it only when the app is in the foreground, playback is not paused and the
 * device is not muted. initialize must run first, because it wires the mute detector, the
 * auto-refresh timer, the audio player and the banner callbacks into this singleton. A fetch call
 * leads to loadAd, then showCachedAd, then playCachedAd, or to a mute banner while it waits for
 * unmute. After playback finishes, the banner hides after a delay and the refresh timer starts,
 * and its firing triggers loadAd again. Lifecycle callbacks pause and resume playback across
 * backgrounding, and a remote config can turn on a per-day impression cap stored in
 * SharedPreferences.
 */
package jp.solravex.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SolraVex advertising SDK
 * Main SDK entry point
 */
class SolraVexSDK internal constructor() : DefaultLifecycleObserver {

    /**
     * Constants and settings shared by every caller, since the SDK itself is a single lazily
     * created instance.
     */
    companion object {
        private const val TAG = "SolraVexSDK"
        private const val SDK_VERSION = "1.0.0"
        /**
         * Starting value of BASE_URL until setBaseUrl replaces it.
         */
        private const val DEFAULT_BASE_URL = "https://dev.adsdk.example"
        /** API base URL — overrideable via setBaseUrl() */
        var BASE_URL: String = DEFAULT_BASE_URL
            /**
             * Only setBaseUrl can change it; requests read BASE_URL when they are built, so a
             * change affects later requests only.
             */
            private set
        /**
         * Size passed to showBanner for ad banners, and the starting value of bannerSize used for
         * the mute banner.
         */
        private const val DEFAULT_BANNER_SIZE = 160f
        /**
         * Image shown while an ad waits for the device to be unmuted; used whenever initialize
         * receives a null mute banner URL.
         */
        private const val DEFAULT_MUTE_BANNER_URL = "https://common-assets.adsdk.example/ui/banners/Muted.png"
        /**
         * Passed to showBanner by playCachedAd when getImageUrl() returns null.
         */
        private const val DEFAULT_BANNER_URL = "https://creative.dev.adsdk.example/250115-for-demo/b_demo.png"

        /** Override the base URL at runtime; empty values are ignored */
        fun setBaseUrl(url: String) {
            // An empty string is ignored, so this method never sets BASE_URL to empty; any other
            // text is taken as is, and "/v1/..." paths are appended to it directly.
            if (url.isNotEmpty()) {
                BASE_URL = url
                Log.d(TAG, "Base URL set: $url")
            }
        }

        // Singleton instance
        val instance: SolraVexSDK by lazy(SolraVexSDKFactory)

        /** User-Agent string */
        val userAgent: String
            get() {
                // Read on every access, so the string always reflects the running OS release, e.g.
                // release "14" gives "...; Android 14)". Sent as the User-Agent on pixel and
                // config requests.
                val osVersion = Build.VERSION.RELEASE
                return "FlutterPlayer/1.0 (SolraVexSDK $SDK_VERSION; Android $osVersion)"
            }
    }

    // Public properties
    var vastUrl: String? = null
        /**
         * Set only by initialize; fetchAndPlayAd reads it and returns without doing anything while
         * it is null.
         */
        private set
    var muteBannerUrl: String = DEFAULT_MUTE_BANNER_URL
        private set
    /**
     * Passed unchanged to the banner manager together with offsetX/offsetY; fetchAndPlayAdWithUrl
     * overwrites all three on each call.
     */
    var position: String = "bottom-right"
        private set
    var offsetX: Float = 0f
        private set
    var offsetY: Float = 0f
        private set
    /**
     * Size handed to showMuteBanner; ad banners use DEFAULT_BANNER_SIZE directly.
     */
    var bannerSize: Float = DEFAULT_BANNER_SIZE
        private set

    // Components
    val audioPlayer = SolraVexAudioPlayer.instance
    /**
     * Banner and refresh managers are created with the SDK, so there is exactly one of each per
     * process.
     */
    val bannerManager = SolraVexBannerManager()
    val autoRefreshManager = SolraVexAutoRefreshManager()
    /**
     * Stays null until initialize; every use goes through ?., so before then mute checks do
     * nothing and isMuted() returns false.
     */
    var muteDetector: SolraVexMuteDetector? = null
        private set

    // State
    private var _userId: String? = null
    /**
     * Read-only view; setUserId is the only writer shown.
     */
    val userId: String? get() = _userId
    private var _mediaId: String? = null
    val mediaId: String? get() = _mediaId
    /**
     * Filled by fetchRemoteConfig on an IO thread; the cap is checked only after
     * remoteConfigLoaded becomes true.
     */
    internal var frequencyCapEnabled = false
    /**
     * A value of 0 or less turns off both checking and counting of the daily cap.
     */
    internal var frequencyCapDaily = 0
    internal var remoteConfigLoaded = false
    /** Coin image URL from remote config */
    var coinImageUrl: String? = null
        internal set
    /**
     * Delay in milliseconds before the very first ad load; 30000 means the first ad is requested
     * about 30 s after the first fetch call.
     */
    internal var initialRefreshIntervalMs = 30000L
    /**
     * The ad currently playing, used for tracking events; kept separate from cachedVASTData, which
     * holds the next ad waiting to play.
     */
    private var currentVASTData: SolraVexVASTData? = null
    /**
     * Cleared on the first fetchAndPlayAdWithUrl call, so only that call is delayed.
     */
    private var isFirstPlay = true // Track if this is the first play for initial refresh interval
    /**
     * Becomes true at the end of initialize; fetchAndPlayAdWithUrl and setAutoRefresh refuse to
     * run while it is false.
     */
    var isInitialized = false
        private set
    /**
     * Starts true and is flipped by onStart/onStop; it gates playback, cached-ad display and
     * auto-refresh.
     */
    var isAppInForeground = true
        private set
    /**
     * onStop sets this together with savedPosition, and onStart reads it to resume at that spot.
     */
    private var wasPlayingBeforeBackground = false
    /**
     * Position in milliseconds from getCurrentPositionMs, handed back to seekTo in onStart.
     */
    private var savedPosition = 0
    /**
     * Set when a banner tap pauses the ad, so onStart resumes through resume() instead of the seek
     * path.
     */
    private var isPausedByTap = false
    /**
     * Set by pause() and cleared by resume(); while true no cached ad is shown or played and
     * auto-refresh skips loading.
     */
    private var isPaused = false

    // Mute detection
    private var muteMonitoringStarted = false
    /**
     * When false, a muted device skips the ad instead of showing the mute banner and waiting.
     */
    private var muteBannerEnabled = true

    // Cached ads system
    private var cachedVASTData: SolraVexVASTData? = null  // 再生待機中の広告
    private var isAdLoaded = false                     // 広告プリフェッチ完了状態
    /**
     * Set when a playing ad is paused because of mute; the next unmute event clears it and calls
     * resume().
     */
    private var waitingForMuteRelease = false          // ミュート解除待機状態
    /**
     * Preferred over vastUrl when auto-refresh reloads, so refreshes reuse the URL from the latest
     * fetch call.
     */
    private var currentVastUrl: String? = null         // Track current VAST URL for reload

    // Tracking
    private var trackingHandler: Handler? = null
    private var trackingRunnable: Runnable? = null
    /**
     * Each flag makes its event fire at most once per ad; playCachedAd resets all of them before a
     * new ad starts.
     */
    private var hasFiredStart = false
    private var hasFiredFirstQuartile = false
    private var hasFiredMidpoint = false
    private var hasFiredThirdQuartile = false
    private var hasFiredComplete = false

    // Callbacks
    var onAdStarted: (() -> Unit)? = null
    var onAdStopped: (() -> Unit)? = null
    /**
     * Receives the banner center in dp when playback completes for the first time for an ad.
     */
    var onAdCompleted: ((Float, Float) -> Unit)? = null
    var onMuteStateChanged: ((Boolean) -> Unit)? = null

    // Activity reference
    var activity: Activity? = null

    // Application context
    var context: Context? = null

    /**
     * Initialize the SDK with context and settings
     */
    fun initialize(
        context: Context,
        vastUrl: String?,
        muteBannerUrl: String?,
        position: String,
        offsetX: Float,
        offsetY: Float
    ) {
        // All settings are stored before any callback is wired, so callbacks that fire early see
        // the configured values.
        this.context = context
        this.vastUrl = vastUrl
        // A null mute banner URL falls back to the default image.
        this.muteBannerUrl = muteBannerUrl ?: DEFAULT_MUTE_BANNER_URL
        this.position = position
        this.offsetX = offsetX
        this.offsetY = offsetY

        Log.d(TAG, "Initialized with VAST URL: $vastUrl")
        Log.d(TAG, "Mute banner configured: URL=${this.muteBannerUrl}, position=$position, offset=($offsetX, $offsetY)")

        // Initialize mute detector
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Each initialize call stops and replaces the detector; the new one reports changes
        // through handleMuteStateChanged.
        muteDetector?.stopMonitoring()
        muteDetector = SolraVexMuteDetector(audioManager)

        // Setup mute detector callback
        muteDetector?.onMuteStateChanged = { isMuted ->
            handleMuteStateChanged(isMuted)
        }

        // Start monitoring
        muteDetector?.startMonitoring()

        // Setup auto refresh timer callback
        autoRefreshManager.onRefreshNeeded = {
            // Each timer expiry goes through handleAutoRefresh, which reloads an ad only when
            // conditions allow.
            handleAutoRefresh()
        }

        // Setup audio player callbacks
        audioPlayer.onPrepared = {
            // Progress updates start only once audio is prepared; mute is then checked again at
            // the moment playback really begins.
            bannerManager.startProgressUpdates(audioPlayer)
            // ミュート状態を再確認
            muteDetector?.checkMuteStatus()
        }

        // Runs when audio ends: it shows a full progress bar, fires completion once, stops polling
        // and hides the banner later.
        audioPlayer.onPlaybackFinished = {
            // Force progress bar to 100% before hiding (smooth transition)
            bannerManager.getProgressView()?.setProgress(1.0f)

            // Fire completion tracking event (if not already fired)
            if (!hasFiredComplete) {
                // hasFiredComplete ensures a second finish signal for the same ad neither re-fires
                // "complete" nor re-invokes onAdCompleted.
                fireTrackingEvent("complete")
                hasFiredComplete = true
                // Gather banner center before hiding
                val density = context.resources?.displayMetrics?.density ?: 1f
                val cx = bannerManager.getBannerCenterX() / density
                val cy = bannerManager.getBannerCenterY() / density
                onAdCompleted?.invoke(cx, cy)
            }
            // Stop tracking timer
            stopTrackingTimer()

            // Hide banner after completion delay (2 seconds)
            val finishedAd = currentVASTData
            Handler(Looper.getMainLooper()).postDelayed({
                // The 2000 ms wait keeps the full progress bar visible before the banner goes away
                // and the refresh timer starts. A newer ad started during the wait is left playing.
                if (currentVASTData !== finishedAd) return@postDelayed
                Log.d(TAG, "Hiding banner after audio completion delay")
                stopAudioAndHideBanner()
                // Start auto-refresh timer after audio playback completion
                autoRefreshManager.startTimer()
            }, 2000)
        }

        // Setup banner callback
        bannerManager.onBannerTapped = { targetUrl ->
            handleBannerTapped(targetUrl)
        }

        // Set last, after every callback is in place, so no fetch call can run against a
        // half-wired SDK.
        isInitialized = true
        Log.d(TAG, "SDK initialized")
    }

    /** Fetch VAST and start ad playback */
    fun fetchAndPlayAd() {
        // Without a configured VAST URL this is a silent no-op.
        val url = vastUrl ?: return
        fetchAndPlayAdWithUrl(url, position, offsetX, offsetY)
    }

    /** Fetch VAST and start ad playback with custom URL */
    fun fetchAndPlayAdWithUrl(vastUrl: String, position: String, offsetX: Float, offsetY: Float) {
        // Before initialize there is no detector or callbacks, so the call is rejected with an
        // error log.
        if (!isInitialized) {
            Log.e(TAG, "SDK not initialized. Please call initialize first.")
            return
        }

        // Update position settings
        this.position = position
        this.offsetX = offsetX
        this.offsetY = offsetY
        // Remembered so that handleAutoRefresh reloads from the same URL.
        currentVastUrl = vastUrl

        // Start mute monitoring if not already started
        if (!muteMonitoringStarted) {
            // Monitoring is started here only on the first call; later calls skip it.
            muteMonitoringStarted = true
            muteDetector?.startMonitoring()
        }

        // Frequency cap check
        if (remoteConfigLoaded && isFrequencyCapReached()) {
            // The cap is enforced only after remote config has loaded; before that, every request
            // is allowed.
            Log.d(TAG, "[FrequencyCap] Ad blocked — daily cap reached")
            return
        }

        // Cancel any existing timer
        autoRefreshManager.cancelTimer()

        // On first play, delay the ad load by initial refresh interval
        if (isFirstPlay) {
            // Integer division in the log, e.g. 30000 ms shows as 30s and 1500 ms shows as 1s.
            Log.d(TAG, "First play: delaying ${initialRefreshIntervalMs / 1000}s before loading ad")
            // Cleared before the delay starts, so a second call made during the wait goes straight
            // to loadAd.
            isFirstPlay = false

            // Wait for the initial refresh interval before loading ad
            Handler(Looper.getMainLooper()).postDelayed({
                // Checked again because the SDK state may have changed during the delay.
                if (!isInitialized) return@postDelayed
                // After delay, load ad and show it when ready
                // On success the cached ad is shown; on failure the refresh timer is
                // restarted so that another load is tried later.
                loadAd(vastUrl, FetchAndPlayAdCallback(this))
            }, initialRefreshIntervalMs)
        } else {
            // For subsequent plays, load the ad and show it when ready
            // Same handling as the delayed path, without the wait.
            loadAd(vastUrl, FetchAndPlayAdCallback(this))
        }
    }

    // MARK: - Cached Ads System

    /**
     * Background ad prefetching
     * Fetches VAST data and caches it without displaying
     */
    private fun loadAd(vastUrl: String, onComplete: (Boolean) -> Unit) {
        // Callers must pass a callback; it always runs on the main thread with true only when a
        // playable ad was cached.
        Log.d(TAG, "loadAd: Fetching VAST data...")

        // Runs on the default dispatcher, so the advertising ID lookup and the VAST fetch stay off
        // the main thread.
        GlobalScope.launch {
            try {
                // Append Advertising ID to URL
                val urlWithAdid = appendAdvertisingIdToUrl(vastUrl)

                // Fetch VAST data directly (without displaying it)
                Log.d(TAG, "Fetching VAST XML from URL: $urlWithAdid")
                // The URL passed here already carries the adid parameter when an advertising ID is
                // available.
                val vastData = SolraVexVASTParser.fetchVAST(urlWithAdid)

                // An ad counts as loaded only with a non-empty audio URL and a non-null, non-empty
                // image URL; anything else reports failure.
                if (vastData != null && vastData.audioUrl.isNotEmpty() && !vastData.imageUrl.isNullOrEmpty()) {
                    // The cache is filled before the callback runs, so the showCachedAd call
                    // inside the callback finds it.
                    cachedVASTData = vastData
                    isAdLoaded = true
                    Log.d(TAG, "loadAd: VAST data cached successfully")
                    // Every branch switches to Main before calling onComplete, so callers can
                    // touch views directly.
                    withContext(Dispatchers.Main) {
                        reportLoadAdSuccess(onComplete)
                    }
                } else {
                    Log.e(TAG, "loadAd: Missing audio or image URL in VAST")
                    withContext(Dispatchers.Main) {
                        reportLoadAdFailure(onComplete)
                    }
                }
            } catch (e: Exception) {
                // Any exception, including one from building the URL or from the fetch, ends as
                // onComplete(false).
                Log.e(TAG, "loadAd: Error fetching VAST: ${e.message}")
                withContext(Dispatchers.Main) {
                    reportLoadFailure(onComplete)
                }
            }
        }
    }

    /**
     * Mute detection integration
     * Shows cached ad immediately and handles different scenarios
     */
    internal fun showCachedAd() {
        // If there is no ad that is already loaded, start the timer for the next
        if (!isAdLoaded || cachedVASTData == null) {
            // With nothing cached, the next attempt is left to the refresh timer.
            Log.d(TAG, "showCachedAd: No cached ad available")
            autoRefreshManager.startTimer()
            return
        }

        // Check app state and SDK pause state first
        if (!isAppInForeground || isPaused) {
            // In the background or while paused the ad stays cached without restarting the timer;
            // a later unmute event can still play it through playCachedAd.
            Log.d(TAG, "showCachedAd: App is in background or SDK is paused")
            return  // Does not play audio
        }

        // Do a detect mute again immediately
        muteDetector?.checkMuteStatus()

        // Check mute status
        if (muteDetector?.isMuted == true) {
            // A muted device never starts audio here: it either shows the mute banner and waits,
            // or skips and schedules the next attempt.
            if (muteBannerEnabled) {
                Log.d(TAG, "showCachedAd: Device is muted, showing mute banner and waiting for unmute")
                bannerManager.showMuteBanner(activity, context, muteBannerUrl, bannerSize, position, offsetX, offsetY)
            } else {
                Log.d(TAG, "showCachedAd: Device is muted, mute banner disabled — skipping")
                // The cached ad is kept and the timer is restarted.
                autoRefreshManager.startTimer()
            }
            return
        }

        // Useable of cached ads (unmute state)
        playCachedAd()
    }

    /**
     * Plays cached ads with the same display policy as the next timer
     */
    private fun playCachedAd() {
        // Takes a local copy of the cached ad before the cache is cleared below; a missing ad
        // restarts the timer instead.
        val vastData = cachedVASTData ?: run {
            Log.d(TAG, "playCachedAd: No cached ad to play")
            autoRefreshManager.startTimer()
            return
        }

        // Both cachedVASTData and isAdLoaded must be set; either being clear means there is
        // nothing to play.
        if (!isAdLoaded) {
            Log.d(TAG, "playCachedAd: No cached ad to play")
            autoRefreshManager.startTimer()
            return
        }

        // Check app state and SDK pause state
        if (!isAppInForeground || isPaused) {
            // Unlike the empty-cache case, this returns without restarting the timer and keeps the
            // ad cached.
            Log.d(TAG, "playCachedAd: App is in background or SDK is paused")
            return
        }

        Log.d(TAG, "playCachedAd: Playing cached ad")

        // Clear cache state
        waitingForMuteRelease = false
        // The cache is cleared before playback so the same ad cannot be played twice and the next
        // loadAd can refill it.
        isAdLoaded = false
        cachedVASTData = null

        // Increment frequency cap count
        incrementDailyImpressionCount()

        // Reset playback and tracking state before starting the new ad
        currentVASTData = vastData
        // Flags are reset after currentVASTData points at the new ad, so start and quartile events
        // go to its URLs.
        resetTrackingFlags()
        // Timer, earlier audio, tracking polling and progress updates are stopped so that nothing
        // from a previous ad runs next to the new one.
        autoRefreshManager.cancelTimer()
        audioPlayer.stop()
        stopTrackingTimer()
        bannerManager.stopProgressUpdates()

        // Hide any existing banner immediately (no animation)
        bannerManager.hideBannerImmediate(activity)
        // The old banner is removed at once without animation, and any mute banner is removed too.
        bannerManager.hideMuteBanner(activity)

        // Set click target URL (using vastData directly)
        bannerManager.setBannerTargetUrl(vastData.clickThroughUrl)

        // Start playing audio
        audioPlayer.play(vastData.audioUrl)
        // The order is: audio starts, onAdStarted, the banner shows, impression pixels fire, the
        // "start" event fires, and quartile polling begins.
        onAdStarted?.invoke()

        // Show new banner
        bannerManager.showBanner(
            activity,
            context,
            vastData.imageUrl ?: DEFAULT_BANNER_URL,
            DEFAULT_BANNER_SIZE,
            position,
            offsetX,
            offsetY,
            vastData.clickThroughUrl
        )

        // Fire impression tracking
        fireTrackingUrls(vastData.impressionUrls, "Impression")

        // Fire start tracking event
        fireTrackingEvent("start")
        // Marked only after the start pixels have been sent.
        hasFiredStart = true

        // Start tracking timer for quartile events
        startTrackingTimer()
    }

    /**
     * Pause the currently playing advertisement
     * Called when mute is detected or the banner is tapped
     */
    fun pause() {
        // isPaused is set first so that code gated on it stops; the tracking timer keeps ticking
        // but does nothing while audio is not playing.
        isPaused = true
        audioPlayer.pause()
        bannerManager.stopProgressUpdates()
        bannerManager.pauseBanners()
    }

    /**
     * Resume the paused advertisement
     * Called when unmuted or when returning after a banner tap
     */
    fun resume() {
        // Clears the pause gate and restarts audio, progress updates and banner animation
        // together.
        isPaused = false
        audioPlayer.resume()
        bannerManager.startProgressUpdates(audioPlayer)
        bannerManager.resumeBanners()
    }

    /** Reset all tracking flags */
    private fun resetTrackingFlags() {
        // All five flags are cleared together, so every event can fire once for the next ad.
        hasFiredStart = false
        hasFiredFirstQuartile = false
        hasFiredMidpoint = false
        hasFiredThirdQuartile = false
        hasFiredComplete = false
    }

    /**
     * Fire tracking URLs (impression, etc.)
     */
    private fun fireTrackingUrls(urls: List<String>, label: String) {
        // Each URL is handled on its own: a malformed one is logged and skipped, and each valid
        // one gets its own IO coroutine, so the requests run in no fixed order.
        for (urlString in urls) {
            try {
                val url = URL(urlString)
                Log.d(TAG, "Firing $label pixel: $urlString")
                GlobalScope.launch(Dispatchers.IO) {
                    fireTrackingUrl(url, label)
                }
            } catch (e: Exception) {
                // MalformedURLException and other errors from the URL constructor end up here.
                Log.e(TAG, "Invalid $label URL: $urlString")
            }
        }
    }

    /**
     * Fire tracking event pixels by event name (start, firstQuartile, midpoint, thirdQuartile, complete)
     */
    private fun fireTrackingEvent(eventName: String) {
        // Returns quietly when no ad is current or the VAST data has no entry for this event name.
        val urls = currentVASTData?.trackingEvents?.get(eventName) ?: return
        if (urls.isNotEmpty()) {
            fireTrackingUrls(urls, "Tracking[$eventName]")
        }
    }

    /**
     * Fire mute tracking with progress macro expansion
     * Replaces {progress} or %7Bprogress%7D with actual value (0.00-1.00)
     */
    private fun fireMuteTrackingEvent() {
        // Nothing fires unless the current ad defines "mute" tracking URLs.
        val muteUrls = currentVASTData?.trackingEvents?.get("mute") ?: return
        // Progress in 0.0–1.0, formatted to two decimals, e.g. 0.4567 gives "0.46".
        val progress = audioPlayer.progress
        // Format to 2 decimal places
        val progressStr = "%.2f".format(progress)

        // Both the URL-encoded and the plain macro are replaced, e.g. a query value
        // "%7Bprogress%7D" becomes "0.46".
        val expandedUrls = muteUrls.map { url ->
            url.replace("%7Bprogress%7D", progressStr)  // URL-encoded
               .replace("{progress}", progressStr)      // Not encoded (fallback)
        }

        // Expanded URLs go through the same request path as the other pixels.
        fireTrackingUrls(expandedUrls, "Tracking[mute]")
    }

    /** Start tracking timer to check progress */
    private fun startTrackingTimer() {
        // Any earlier runnable is removed first, so only one polling loop ever runs.
        stopTrackingTimer()

        // Posting to the main looper keeps progress checks on the UI thread, like the player
        // callbacks.
        trackingHandler = Handler(Looper.getMainLooper())
        trackingRunnable = object : Runnable {
            override fun run() {
                checkTrackingProgress()
                // The runnable posts itself again every 250 ms until stopTrackingTimer removes
                // this same instance.
                trackingHandler?.postDelayed(this, 250) // Check every 0.25 seconds
            }
        }

        // The first check runs right away instead of waiting 250 ms.
        trackingHandler?.post(trackingRunnable!!)
    }

    /** Stop tracking timer */
    private fun stopTrackingTimer() {
        // Pending callbacks are removed before the fields are nulled; after nulling,
        // removeCallbacks could no longer find the runnable.
        trackingRunnable?.let { trackingHandler?.removeCallbacks(it) }
        trackingHandler = null
        trackingRunnable = null
    }

    /**
     * Check tracking progress and fire appropriate events
     */
    private fun checkTrackingProgress() {
        // Skipped while paused, backgrounded or finished, so quartiles fire only during actual
        // playback.
        if (!audioPlayer.isPlaying) return

        // Progress is read once per tick, so the three checks below all use the same value.
        val progress = audioPlayer.progress

        // First Quartile (25%)
        if (progress >= 0.25f && !hasFiredFirstQuartile) {
            // The checks are independent: a jump from 0.2 to 0.8 between ticks fires
            // firstQuartile, midpoint and thirdQuartile in that order in one tick.
            fireTrackingEvent("firstQuartile")
            hasFiredFirstQuartile = true
        }

        // Midpoint (50%)
        if (progress >= 0.5f && !hasFiredMidpoint) {
            fireTrackingEvent("midpoint")
            hasFiredMidpoint = true
        }

        // Third Quartile (75%)
        if (progress >= 0.75f && !hasFiredThirdQuartile) {
            fireTrackingEvent("thirdQuartile")
            hasFiredThirdQuartile = true
        }

        // Complete (100%) - handled by playback finished callback
    }

    /** Stop audio and hide banner */
    fun stopAudioAndHideBanner() {
        // Called from the finish path after its delay, and callable from outside to end the
        // current ad at once.
        Log.d(TAG, "Stopping audio and hiding banner")

        // Audio, quartile polling and progress updates are stopped before onAdStopped is invoked.
        audioPlayer.stop()
        stopTrackingTimer()
        bannerManager.stopProgressUpdates()

        // Call onAdStopped callback
        onAdStopped?.invoke()

        // Reset saved position
        wasPlayingBeforeBackground = false
        // Cleared so that a later onStart does not seek and resume an ad that was stopped.
        savedPosition = 0

        // Clear target URL
        bannerManager.setBannerTargetUrl(null)

        // Start auto refresh timer
        autoRefreshManager.startTimer()

        // The refresh timer has already started by this point; the banner hide runs with a
        // completion that only logs.
        bannerManager.hideBanner(activity, BannerHiddenCallback)
    }

    /** Check if audio is currently playing */
    fun isPlaying(): Boolean = audioPlayer.isPlaying

    /** Get current playback position */
    fun getCurrentPosition(): Float = audioPlayer.currentPosition

    /** Get total duration */
    fun getDuration(): Float = audioPlayer.duration

    /** Get playback progress (0.0 to 1.0) */
    fun getProgress(): Float = audioPlayer.progress

    /** Get current volume level (0.0 - 1.0) */
    fun getCurrentVolume(): Float {
        // Returns 0 before initialize, because the detector does not exist yet.
        return muteDetector?.getCurrentVolume() ?: 0f
    }

    /** Set volume level (0.0 - 1.0) */
    fun setVolume(volume: Float) {
        // Before initialize this does nothing.
        muteDetector?.setVolume(volume)
    }

    /**
     * Set auto refresh settings
     * @param enabled Whether to enable auto refresh
     * @param intervalSeconds Refresh interval in seconds
     */
    fun setAutoRefresh(enabled: Boolean, intervalSeconds: Int) {
        // The refresh manager's callback is wired in initialize, so settings made before it are
        // rejected.
        if (!isInitialized) {
            Log.e(TAG, "SDK not initialized.")
            return
        }

        autoRefreshManager.enabled = enabled
        // The multiplication uses Long, e.g. 45 s becomes 45000 ms and large values cannot
        // overflow Int.
        autoRefreshManager.intervalMs = intervalSeconds * 1000L

        Log.d(TAG, "Auto refresh ${if (enabled) "enabled" else "disabled"} with interval: ${intervalSeconds}s")

        // Start timer immediately if just enabled and not currently playing
        if (enabled) {
            // The timer starts only when no banner is on screen; while an ad shows, the end of
            // playback starts it.
            if (bannerManager.getBannerView() == null) {
                autoRefreshManager.startTimer()
            }
        } else {
            // Stop timer if disabled
            autoRefreshManager.stopTimer()
        }
    }

    /** Check if auto refresh is enabled */
    fun isAutoRefreshEnabled(): Boolean = autoRefreshManager.enabled

    /** Enable or disable the mute notification banner */
    fun setMuteBannerEnabled(enabled: Boolean) {
        // Used by showCachedAd and handleMuteStateChanged when deciding whether to show the mute
        // banner.
        muteBannerEnabled = enabled
        Log.d(TAG, "muteBannerEnabled set to $enabled")
        if (!enabled) {
            // With the banner hidden and the wait cleared, a later unmute will not call resume().
            activity?.let { bannerManager.hideMuteBanner(it) }
            waitingForMuteRelease = false
        }
    }

    /**
     * Set media ID for the publisher's app/media
     * This can be called before or after initialize()
     * @param id The media ID
     */
    fun setMediaId(id: String) {
        // Also used as the frequency-cap storage key, so changing it switches to a separate daily
        // count.
        _mediaId = id
        Log.d(TAG, "Media ID set: $id")
    }

    /**
     * Set user ID for targeting and tracking
     * This can be called before or after initialize()
     * @param id The user ID
     */
    fun setUserId(id: String) {
        // Stored only; the shown code does not add it to any request.
        _userId = id
        Log.d(TAG, "User ID set: $id")
    }

    // ── Remote Config ──

    /** Fetch remote config from server */
    fun fetchRemoteConfig(mediaId: String, callback: (Boolean) -> Unit) {
        // The media ID is stored before the request, so the cap key uses it even if the request
        // fails.
        _mediaId = mediaId
        // Encoded so that characters such as spaces or '&' cannot break the query string.
        val encodedMediaId = URLEncoder.encode(mediaId, "UTF-8")
        GlobalScope.launch(Dispatchers.IO) {
            runRemoteConfigFetch(this@SolraVexSDK, encodedMediaId, callback)
        }
    }

    // ── Frequency Cap ──

    /** Check frequency cap before each playback */
    fun isFrequencyCapReached(): Boolean {
        // A disabled cap, a cap of 0 or less, or a missing context means never blocked.
        if (!frequencyCapEnabled || frequencyCapDaily <= 0) return false
        val ctx = context ?: return false
        val prefs = ctx.getSharedPreferences("solravex_sdk", Context.MODE_PRIVATE)
        // Keys are per media ID, e.g. media "m1" uses "fc_m1_date" and "fc_m1_count", and
        // "fc_default_…" applies when none is set.
        val key = "fc_${mediaId ?: "default"}"
        val storedDate = prefs.getString("${key}_date", null)
        val storedCount = prefs.getInt("${key}_count", 0)

        // Today's date in the device's local time zone; Locale.US keeps the digits ASCII so
        // comparisons with stored dates match.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // A count saved on another day never blocks; with a cap of 3, a count of 3 today blocks
        // and a count of 2 does not.
        if (storedDate != today || storedCount < frequencyCapDaily) return false

        Log.d(TAG, "[FrequencyCap] Daily cap reached: $storedCount/$frequencyCapDaily")
        return true
    }

    private fun incrementDailyImpressionCount() {
        // Uses the same gates as isFrequencyCapReached, so nothing is counted while the cap is
        // off.
        if (!frequencyCapEnabled || frequencyCapDaily <= 0) return
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("solravex_sdk", Context.MODE_PRIVATE)
        val key = "fc_${mediaId ?: "default"}"
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val storedDate = prefs.getString("${key}_date", null)
        // When the stored date is not today the count restarts from 0, e.g. yesterday's 5 becomes
        // 1 after this impression.
        val count = if (storedDate == today) prefs.getInt("${key}_count", 0) else 0

        // apply() writes the date and count together in one edit.
        prefs.edit()
            .putString("${key}_date", today)
            .putInt("${key}_count", count + 1)
            .apply()

        Log.d(TAG, "[FrequencyCap] Impression count: ${count + 1}/$frequencyCapDaily")
    }

    // Lifecycle callbacks
    override fun onStart(owner: LifecycleOwner) {
        // Foreground entry restarts refresh if idle, then resumes an ad paused by a tap or by
        // backgrounding.
        Log.d(TAG, "App moved to foreground")
        isAppInForeground = true

        // Start auto refresh timer when app moves to foreground
        if (autoRefreshManager.enabled &&
            bannerManager.getBannerView() == null &&
            !audioPlayer.isPlaying) {
            // The timer starts only when refresh is enabled, no banner is showing and no audio is
            // playing.
            autoRefreshManager.startTimer()
        }

        // A tap-paused ad takes priority and resumes through resume(), which also clears isPaused.
        if (isPausedByTap) {
            Log.d(TAG, "Resuming after banner tap")
            resume()
            isPausedByTap = false
        } else if (wasPlayingBeforeBackground) {
            if (!audioPlayer.isPlaying) {
                // The seek restores the millisecond position saved in onStop; it is skipped if
                // audio is somehow already playing.
                audioPlayer.seekTo(savedPosition)
                audioPlayer.resume()
                Log.d(TAG, "Resumed audio playback at position: $savedPosition")
                bannerManager.startProgressUpdates(audioPlayer)
                bannerManager.resumeBanners()
            }
            // Cleared in both cases so that a later onStart does not resume again.
            wasPlayingBeforeBackground = false
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.d(TAG, "App moved to background")
        // This makes showCachedAd, playCachedAd and auto-refresh hold back until onStart.
        isAppInForeground = false

        // Stop auto refresh timer when app moves to background
        autoRefreshManager.stopTimer()

        // Only playing audio is saved and paused; otherwise the flag is cleared so onStart does
        // nothing.
        if (audioPlayer.isPlaying) {
            wasPlayingBeforeBackground = true
            // Saved in milliseconds, the unit seekTo receives in onStart.
            savedPosition = audioPlayer.currentPositionMs
            audioPlayer.pause()
            Log.d(TAG, "Paused audio playback at position: $savedPosition")
            bannerManager.stopProgressUpdates()
            bannerManager.pauseBanners()
        } else {
            wasPlayingBeforeBackground = false
        }
    }

    /**
     * Stops monitoring, the timer, progress updates and audio; isInitialized, the callbacks and
     * any cached ad stay as they are.
     */
    fun cleanup() {
        muteDetector?.stopMonitoring()
        autoRefreshManager.stopTimer()
        bannerManager.stopProgressUpdates()
        audioPlayer.stop()
    }

    /**
     * Handle mute state change
     */
    private fun handleMuteStateChanged(isMuted: Boolean) {
        // Call the callback
        onMuteStateChanged?.invoke(isMuted)

        // Muted events either pause a playing ad or show the mute banner; unmuted events undo
        // that.
        if (isMuted) {
            Log.d(TAG, "Device is muted (volume <= 20%)")

            // If advertising is being displayed (including warm-up), pause it
            if (isAppInForeground && bannerManager.getBannerView() != null && audioPlayer.isPlaying) {
                // Pausing only when an ad is visible, playing and in the foreground means a mute
                // during playback holds the ad for later instead of ending it.
                Log.d(TAG, "Volume is low, pausing advertisement for later resume")
                // Fired before pause so the progress macro records the position at which the user
                // muted.
                fireMuteTrackingEvent()
                pause()
                // Set so that the next unmute resumes this ad.
                waitingForMuteRelease = true
                return
            }

            // If muted AND mute banner is enabled AND SDK is not paused AND no ad is warming up, show mute banner
            if (muteBannerEnabled && !isPaused) {
                // An existing wait means a mute banner is already showing, so it is not shown
                // again.
                if (!waitingForMuteRelease) {
                    // Mute banner display (may be postponed if animation is in progress)
                    if (bannerManager.isAnimatingBanner()) {
                        // While a banner animates, the mute banner is marked pending so the banner
                        // manager can show it afterwards.
                        bannerManager.isPendingMuteBanner = true
                        bannerManager.shouldShowMuteBannerAfterAnimation = true
                        Log.d(TAG, "Animation in progress, postponing mute banner display")
                    } else {
                        // Shown immediately when no animation is running.
                        bannerManager.showMuteBanner(activity, context, muteBannerUrl, bannerSize, position, offsetX, offsetY)
                    }
                }
            } else {
                // A paused SDK or a disabled mute banner means nothing is shown on mute.
                Log.d(TAG, "Mute banner skipped (muteBannerEnabled=$muteBannerEnabled, isPaused=$isPaused)")
            }
        } else {
            Log.d(TAG, "Device is not muted")

            // Hide mute banner and clear pending state
            bannerManager.hideMuteBanner(activity)
            // Pending flags are cleared as well, so an animation ending after unmute does not
            // bring the mute banner back.
            bannerManager.isPendingMuteBanner = false
            bannerManager.shouldShowMuteBannerAfterAnimation = false

            // Resume an ad that was paused waiting for unmute
            if (waitingForMuteRelease) {
                // Waiting on mute takes priority over playing the cache: resume() runs and the
                // handler returns.
                waitingForMuteRelease = false
                Log.d(TAG, "Mute released, resuming paused advertisement")
                resume()
                // Returning here means a cached ad is not also started in the same event.
                return
            }

            // Playback cached advertising upon unmute
            if (isAdLoaded) {
                Log.d(TAG, "Mute released, playing cached ad")
                // Otherwise a cached ad that was held in the background or while paused plays on
                // unmute.
                playCachedAd()
            }
        }
    }

    /** Get current mute state */
    fun isMuted(): Boolean {
        // Computes its own threshold from the detector's levels instead of asking the detector's
        // isMuted().
        val detector = muteDetector ?: return false
        val currentVolumeLevel = detector.getCurrentVolumeLevel()
        val maxVolumeLevel = detector.getMaxVolumeLevel()
        // Muted means at or below 20% of the maximum, truncated, e.g. max 15 gives 3, so levels
        // 0–3 count; max 4 gives 0, so only 0 counts.
        return currentVolumeLevel <= (maxVolumeLevel * 0.2).toInt()
    }

    /**
     * Auto refresh timer callback
     * Handles auto-refresh when timer fires
     *
     * Uses showCachedAd() for mute detection integration
     */
    private fun handleAutoRefresh() {
        // Do nothing if not enabled (failsafe check)
        if (!autoRefreshManager.enabled) {
            // Returns without restarting, so a disabled refresh ends the loop.
            return
        }

        // Safety check: Do not show if banner is already displayed
        if (bannerManager.getBannerView() != null) {
            // An ad or banner still on screen means this tick is dropped.
            return
        }

        // The daily cap holds for refreshes as for fetch calls; the timer runs on, so a new day
        // loads again.
        if (remoteConfigLoaded && isFrequencyCapReached()) {
            Log.d(TAG, "[FrequencyCap] Auto-refresh blocked — daily cap reached")
            autoRefreshManager.startTimer()
            return
        }

        // Check pause state and app foreground state
        if (isAppInForeground && !isPaused) {
            // Reload VAST ad data, and if successful, auto display it
            val url = currentVastUrl ?: vastUrl ?: "$BASE_URL/v1/vast?ad_slot_id=adslot01&media_id=media01"

            // The URL is chosen in order: the last fetched URL, then the configured vastUrl, then
            // a fixed endpoint built on BASE_URL.
            loadAd(url) { success ->
                if (success) {
                    showCachedAd()  // Goes through the mute check
                } else {
                    // 読み込み失敗時はタイマー再スタート
                    autoRefreshManager.startTimer()
                }
            }
        } else {
            Log.d(TAG, "App is in background or paused, skipping auto-refresh")
            // The timer restarts so that loading is tried again after the next interval.
            autoRefreshManager.startTimer()
        }
    }

    /**
     * Banner tap callback
     * Opens the target URL in external browser and pauses ad playback/tracking
     */
    private fun handleBannerTapped(targetUrl: String?) {
        // Taps without a target only log and leave playback running.
        if (targetUrl != null) {
            Log.d(TAG, "Banner tapped, resolving click-through URL: $targetUrl")

            // Pause ad playback and tracking
            pause()
            // Marked after pause() so onStart knows to resume via resume() once the user returns
            // from the browser.
            isPausedByTap = true

            // Redirect resolution does blocking network I/O, so it runs in a coroutine off the
            // main thread.
            GlobalScope.launch {
                // Resolve the final click-through URL from the tracking wrapper
                val resolvedUrl = resolveFinalClickThroughUrl(targetUrl)
                Log.d(TAG, "Opening resolved URL in external browser: $resolvedUrl")

                // The intent is started on the UI thread; nothing opens while activity is null.
                activity?.runOnUiThread {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(resolvedUrl))
                        // NEW_TASK lets the browser open in its own task.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                        activity?.startActivity(intent)

                        Log.d(TAG, "URL opened successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error opening URL: ${e.message}")
                    }
                }
            }
        } else {
            Log.d(TAG, "No target URL specified for banner")
        }
    }

    // ========== Advertising ID Helpers ==========

    /**
     * Get advertising ID (AAID) from Google Play Services
     * Returns an empty string when unavailable or when ad tracking is limited
     */
    private suspend fun getAdvertisingId(): String {
        // The ID lookup blocks, so it runs on the IO dispatcher; every failure path returns "".
        return withContext(Dispatchers.IO) {
            try {
                // Without a context there is no lookup and no adid is appended.
                val ctx = context ?: return@withContext ""
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx)
                // When limit ad tracking is on, the ID is withheld and "" is returned.
                if (!adInfo.isLimitAdTrackingEnabled) {
                    adInfo.id ?: ""
                } else {
                    ""
                }
            } catch (e: Exception) {
                // Any lookup error results in an empty ID instead of a failed ad load.
                Log.e(TAG, "Error getting advertising ID: ${e.message}")
                ""
            }
        }
    }

    /**
     * Append adid parameter to VAST URL
     * Resolves the advertising ID asynchronously
     */
    internal suspend fun appendAdvertisingIdToUrl(url: String): String {
        // An empty URL is returned unchanged without a lookup.
        if (url.isEmpty()) return url

        // Suspends until the lookup finishes, so the ad request waits for it.
        val adid = getAdvertisingId()
        if (adid.isNotEmpty()) {
            // A URL that already contains '?' gets "&adid=…", otherwise "?adid=…".
            val separator = if (url.contains("?")) "&" else "?"
            return "$url${separator}adid=$adid"
        }
        // With no ID available the URL is left untouched.
        return url
    }
}
