/*
 * Runs the SDK singleton end to end against a StandInAdServer under Robolectric. Before each test,
 * an Activity is built, the SDK observes its lifecycle, is initialized with the server's VAST and
 * mute-image URLs at bottom-right, and waits for the remote config; every callback appends to
 * events. After each test the timer is cancelled and the SDK is resumed, re-enabled, stopped and
 * cleaned up, because the singleton carries state into the next test. Time passes through short
 * real sleeps plus looper advances, and checks read the request lines the server recorded.
 */
package jp.solravex.sdk

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import jp.solravex.adserver.StandInAdServer
import jp.solravex.adserver.standInDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

/** One test a job of the SDK, driven as an app drives it, against the stand-in ad server. */
@RunWith(RobolectricTestRunner::class)
class SolraVexJobsTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * Started on construction, so each test gets a fresh server on a free port and an empty request
   * list.
   */
  private val server = StandInAdServer().start()
  private val sdk = SolraVexSDK.instance
  /**
   * Callback names in firing order: "started", "stopped", "completed <x>" and "muted=<flag>".
   */
  private val events = mutableListOf<String>()
  private val application = RuntimeEnvironment.getApplication()
  private val prefs = application.getSharedPreferences("solravex_sdk", Context.MODE_PRIVATE)
  private val vastUrl = "${server.baseUrl}/v1/vast?ad_slot_id=adslot01&media_id=media01"
  private lateinit var app: ActivityController<ComponentActivity>

  @Before
  fun joinTheSdkAsAnAppDoes() {
    // A paused choreographer makes animation frames follow the looper clock that idle advances.
    ShadowChoreographer.setPaused(true)
    standInDevice(application)
    SolraVexSDK.setBaseUrl(server.baseUrl)
    app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    sdk.activity = app.get()
    app.get().lifecycle.addObserver(sdk)
    sdk.initialize(app.get().applicationContext, vastUrl, "${server.baseUrl}/mute.png", "bottom-right", 0f, 0f)
    sdk.onAdStarted = { events += "started" }
    sdk.onAdStopped = { events += "stopped" }
    sdk.onAdCompleted = { x, y -> events += "completed $x" }
    sdk.onMuteStateChanged = { events += "muted=$it" }
    var loaded = false
    sdk.fetchRemoteConfig("media01") { loaded = true }
    // Waiting here means each test starts from the values of the server's init.json.
    idleUntil { loaded }
  }

  @After
  fun leaveTheSdkForTheNextTest() {
    // Cancelled first so that no refresh starts another ad during the waits that let requests and
    // exit animations finish.
    sdk.autoRefreshManager.cancelTimer()
    Thread.sleep(200)
    idle(600)
    // Undoes what single tests switch off: a pause, a disabled mute banner and a disabled timer.
    sdk.resume()
    sdk.setMuteBannerEnabled(true)
    sdk.stopAudioAndHideBanner()
    sdk.cleanup()
    sdk.autoRefreshManager.enabled = true
    sdk.autoRefreshManager.cancelTimer()
    idle(600)
    server.stop()
  }

  /**
   * Each step sleeps 2 ms and advances the looper 50 ms, so idle(600) is 12 steps; the real sleeps
   * give background requests time to complete.
   */
  private fun idle(ms: Long) = repeat((ms / 50).toInt()) {
    Thread.sleep(2)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
  }

  /**
   * Checks done up to 1000 times, each after 5 ms real and 20 ms looper time, so it fails after
   * about 20 s of looper time.
   */
  private fun idleUntil(done: () -> Boolean) {
    repeat(1000) {
      if (done()) return
      Thread.sleep(5)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    fail("timed out")
  }

  /**
   * Matches the whole request line, query included.
   */
  private fun count(request: String) = server.requests.count { it == "GET $request" }

  private fun vastRequests(on: StandInAdServer = server) = on.requests.filter { it.startsWith("GET /v1/vast") }

  private fun volume(level: Int) =
    application.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)

  /**
   * Returns once playback has begun, not when the request is sent.
   */
  private fun playAd(url: String = vastUrl) {
    sdk.fetchAndPlayAdWithUrl(url, "bottom-right", 0f, 0f)
    idleUntil { sdk.isPlaying() }
  }

  /**
   * Copies the default data folder into a temp folder, rewrites its vast.xml with edit and starts
   * a second server there; the caller stops it.
   */
  private fun serverWithVast(edit: (String) -> String): StandInAdServer {
    val data = folder.newFolder()
    File("stubs/adserver/data").copyRecursively(data, overwrite = true)
    File(data, "vast.xml").writeText(edit(File(data, "vast.xml").readText()))
    return StandInAdServer(dataDir = data).start()
  }

  /**
   * The tap is expected to stop playback at once and later start a VIEW intent; its data string is
   * the URL that was opened.
   */
  private fun tapAndOpenedUrl(): String {
    sdk.bannerManager.getBannerView()!!.performClick()
    assertFalse(sdk.isPlaying())
    val shadowApp = shadowOf(application)
    idleUntil { shadowApp.peekNextStartedActivity() != null }
    return shadowApp.nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString!!
  }

  /**
   * The empty base URL is expected to be ignored, so the init request still reaches other.
   */
  @Test
  fun job01_setBaseUrlSendsLaterRequestsThereAndIgnoresEmpty() {
    val other = StandInAdServer().start()
    SolraVexSDK.setBaseUrl(other.baseUrl)
    SolraVexSDK.setBaseUrl("")
    var done = false
    sdk.fetchRemoteConfig("media01") { done = true }
    idleUntil { done }
    other.stop()
    assertEquals(listOf("GET /v1/init?media_id=media01"), other.requests)
  }

  @Test
  fun job02_remoteConfigSetsCapCoinDelayAndIntervalThenCallsBackOnMain() {
    // Reset first so the asserted values can only have come from this fetch.
    sdk.remoteConfigLoaded = false
    sdk.initialRefreshIntervalMs = 30000
    sdk.autoRefreshManager.intervalMs = 30000
    var result: Boolean? = null
    // Records true only if the fetch succeeded and the callback runs on the main looper.
    sdk.fetchRemoteConfig("media 01") { result = it && Looper.myLooper() == Looper.getMainLooper() }
    idleUntil { result != null }
    assertEquals(true, result)
    // The space in the media id reaches the server form-encoded as +.
    assertEquals("GET /v1/init?media_id=media+01", server.requests.last())
    assertTrue(sdk.remoteConfigLoaded && sdk.frequencyCapEnabled)
    assertEquals(3, sdk.frequencyCapDaily)
    assertEquals("${server.baseUrl}/coin.png", sdk.coinImageUrl)
    assertEquals(1000L, sdk.initialRefreshIntervalMs)
    assertEquals(5000L, sdk.autoRefreshManager.intervalMs)
  }

  @Test
  fun failedConfigRequestCallsBackFalseAndStillMarksTheConfigLoaded() {
    // No handler serves this path, so the server answers 404.
    SolraVexSDK.setBaseUrl("${server.baseUrl}/missing")
    sdk.remoteConfigLoaded = false
    var result: Boolean? = null
    sdk.fetchRemoteConfig("media01") { result = it }
    idleUntil { result != null }
    assertEquals(false, result)
    // The flag is expected to be set even when the request fails.
    assertTrue(sdk.remoteConfigLoaded)
  }

  @Test
  fun job03_initializeStartsMuteMonitoringAndFetchBeforeItIsRefused() {
    // Cleans up and clears the private flag by reflection to reach the uninitialized state.
    sdk.cleanup()
    ReflectionHelpers.setField(sdk, "isInitialized", false)
    // A fetch before initialize is expected to send no VAST request.
    sdk.fetchAndPlayAd()
    idle(1500)
    assertTrue(vastRequests().isEmpty())
    sdk.initialize(app.get().applicationContext, vastUrl, "${server.baseUrl}/mute.png", "top-left", 0f, 0f)
    assertTrue(sdk.isInitialized)
    // Volume 0 is reported within one second of polling, so initialize started the mute monitor.
    volume(0)
    idle(1100)
    assertEquals(listOf("muted=true"), events)
    volume(8)
    idle(1100)
  }

  @Test
  fun job04_fetchWaitsTheFirstAdDelayThenPlaysWithBannerRingAndPixels() {
    // Marking the next play as the first makes the fetch wait: no VAST request goes out within 900
    // ms.
    ReflectionHelpers.setField(sdk, "isFirstPlay", true)
    sdk.fetchAndPlayAdWithUrl(vastUrl, "top-left", 10f, 20f)
    idle(900)
    assertTrue(vastRequests().isEmpty())
    // Waits for playback, the start pixel and a loaded banner image together.
    idleUntil { sdk.isPlaying() && count("/v1/track/start") == 1 && sdk.bannerManager.getBannerImageView()?.drawable != null }
    val adid = AdvertisingIdClient.getAdvertisingIdInfo(application).id
    // The advertising id from the Play services client is appended as adid.
    assertEquals(listOf("GET /v1/vast?ad_slot_id=adslot01&media_id=media01&adid=$adid"), vastRequests())
    assertEquals(listOf("started"), events)
    val banner = sdk.bannerManager.getBannerView()!!
    assertSame(app.get().findViewById(android.R.id.content), banner.parent)
    assertTrue(banner.getChildAt(0) is ProgressRingView)
    // Equals the 16 edge padding plus the x offset of 10.
    assertEquals(16 + 10, (banner.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
    // Both impression URLs from the VAST are fired, one request each.
    idleUntil { count("/v1/track/impression") + count("/v1/track/impression2") == 2 }
  }

  @Test
  fun job05_quartilePixelsFireOnceEachAndTheRingFills() {
    playAd()
    val ring = sdk.bannerManager.getProgressView()!!
    idle(1000)
    // One second into an ad that job14 measures at 3 s, the ring's progress should lie between 0.2
    // and 0.6.
    assertTrue(ReflectionHelpers.getField<Float>(ring, "progress") in 0.2f..0.6f)
    idleUntil { "completed 220.0" in events }
    assertEquals(1f, ReflectionHelpers.getField<Float>(ring, "progress"))
    idleUntil { count("/v1/track/thirdQuartile") == 1 }
    // The extra wait gives a duplicate pixel time to arrive before the counts are checked.
    idle(500)
    assertEquals(listOf(1, 1, 1), listOf("firstQuartile", "midpoint", "thirdQuartile").map { count("/v1/track/$it") })
  }

  @Test
  fun job06_completionReportsTheCenterHidesTheBannerTwoSecondsLaterAndStartsTheTimer() {
    playAd()
    idleUntil { "completed 220.0" in events }
    // The banner still shows 1.8 s after completion and is gone by 2.6 s.
    idle(1800)
    assertNotNull(sdk.bannerManager.getBannerView())
    idle(800)
    assertNull(sdk.bannerManager.getBannerView())
    assertEquals(listOf("started", "completed 220.0", "stopped"), events)
    // A second VAST request shows the refresh timer started after completion; the refreshed ad
    // then plays to completion too.
    idleUntil { vastRequests().size == 2 }
    assertEquals(1, count("/v1/track/complete"))
    // A manual fetch after the refreshed ad starts a third ad, still playing 2.5 s later.
    idleUntil { events.count { it == "completed 220.0" } == 2 }
    sdk.fetchAndPlayAd()
    idleUntil { events.count { it == "started" } == 3 }
    idle(2500)
    assertTrue(sdk.isPlaying())
  }

  @Test
  fun job07_autoRefreshReloadsTheLastVastUrlUntilDisabled() {
    // The extra query parameter marks the URL so the refresh request can be recognised as a reload
    // of it.
    playAd("$vastUrl&slot=refresh")
    idleUntil { vastRequests().size == 2 && sdk.isPlaying() }
    assertTrue(vastRequests().all { "slot=refresh" in it })
    // After disabling, the current ad runs to its stop and no third VAST request follows within 3
    // s.
    sdk.setAutoRefresh(false, 1)
    assertFalse(sdk.isAutoRefreshEnabled())
    idleUntil { events.count { it == "stopped" } == 2 }
    idle(3000)
    assertEquals(2, vastRequests().size)
  }

  @Test
  fun autoRefreshWhilePausedSkipsAndRestartsTheTimer() {
    playAd()
    sdk.pause()
    sdk.stopAudioAndHideBanner()
    // A short interval lets several refreshes fall due during the 7 s while paused; none is
    // expected to send a request.
    sdk.autoRefreshManager.intervalMs = 1000
    idle(7000)
    assertEquals(1, vastRequests().size)
    sdk.resume()
    idleUntil { sdk.isPlaying() }
  }

  @Test
  fun job08_mutedDeviceWaitsWithTheMuteBannerAndMuteDuringPlaybackPausesWithAPixel() {
    // Level 3 of 15 is at the 20 percent line, which counts as muted.
    volume(3)
    idle(1100)
    sdk.fetchAndPlayAd()
    // The VAST is fetched, but the mute banner shows instead of playback starting.
    idleUntil { vastRequests().size == 1 && sdk.bannerManager.getMuteBannerView() != null }
    idle(500)
    assertFalse(sdk.isPlaying())
    volume(8)
    idleUntil { sdk.isPlaying() }
    idle(1000)
    // Muting mid-play pauses playback and fires the mute pixel once, its progress filled in as 0
    // and two decimals.
    volume(0)
    idleUntil { server.requests.any { it.startsWith("GET /v1/track/mute") } }
    assertTrue(server.requests.single { it.startsWith("GET /v1/track/mute") }.matches(Regex("GET /v1/track/mute\\?progress=0.\\d\\d")))
    assertFalse(sdk.isPlaying())
    volume(8)
    idleUntil { sdk.isPlaying() }
    // The device starts muted and unmuted before "started"; the mid-play mute adds a second pair.
    assertEquals(listOf("muted=true", "muted=false", "started", "muted=true", "muted=false"), events)
  }

  @Test
  fun mutedDeviceWithTheMuteBannerOffSkipsTheAdAndRestartsTheTimer() {
    // With the mute banner off, a muted device is expected to fetch, show nothing, and retry on
    // the timer until the volume returns.
    sdk.setMuteBannerEnabled(false)
    volume(0)
    idle(1100)
    sdk.fetchAndPlayAd()
    idleUntil { vastRequests().size == 1 }
    idle(500)
    assertNull(sdk.bannerManager.getMuteBannerView())
    assertNull(sdk.bannerManager.getBannerView())
    idleUntil { vastRequests().size == 2 }
    volume(8)
    idleUntil { sdk.isPlaying() }
  }

  @Test
  fun job09_pauseHidesTheBannersAndStopsAudioUntilResume() {
    playAd()
    val banner = sdk.bannerManager.getBannerView()!!
    // Pause hides the banner with GONE rather than removing it, so resume can show the same view.
    sdk.pause()
    idle(500)
    assertFalse(sdk.isPlaying())
    assertEquals(View.GONE, banner.visibility)
    // Resume is expected to restart playback before returning, with no looper step.
    sdk.resume()
    assertTrue(sdk.isPlaying())
    assertEquals(View.VISIBLE, banner.visibility)
  }

  @Test
  fun job10_tapPausesOpensTheServersResolvedUrlAndTheReturnResumes() {
    playAd()
    // The URL opened is the click endpoint's resolvedClickThroughUrl.
    assertEquals("${server.baseUrl}/landing", tapAndOpenedUrl())
    val adid = AdvertisingIdClient.getAdvertisingIdInfo(application).id
    // The click request carries the target, platform and adid.
    assertEquals(1, count("/v1/click?to=${server.baseUrl}/landing&platform=android&adid=$adid"))
    // Leaving the app and coming back resumes the ad that the tap paused.
    app.pause().stop()
    app.restart().resume()
    assertTrue(sdk.isPlaying())
  }

  @Test
  fun clickThroughAnswerWithoutJsonOpensTheOriginalUrl() {
    // Pointing the click-through at a PNG makes the answer not JSON, so the VAST's click URL
    // itself is opened.
    val other = serverWithVast { it.replace("{base}/v1/click?to={base}/landing", "{base}/banner.png") }
    playAd("${other.baseUrl}/v1/vast")
    assertEquals("${other.baseUrl}/banner.png", tapAndOpenedUrl())
    app.pause().stop()
    app.restart().resume()
    other.stop()
  }

  @Test
  fun vastWithoutImageOrAudioPlaysNothingAndRestartsTheTimer() {
    // Cutting the companion drops the image, and cutting the media files drops the audio; either
    // way nothing plays and no callback fires.
    val cuts = listOf(Regex("<CompanionAds>.*</CompanionAds>", RegexOption.DOT_MATCHES_ALL), Regex("<MediaFiles>.*</MediaFiles>", RegexOption.DOT_MATCHES_ALL))
    for (cut in cuts) {
      val other = serverWithVast { it.replace(cut, "") }
      sdk.fetchAndPlayAdWithUrl("${other.baseUrl}/v1/vast", "bottom-right", 0f, 0f)
      // A second request to the edited server shows the timer restarted after the refused ad.
      idleUntil { vastRequests(other).size == 2 }
      assertFalse(sdk.isPlaying())
      assertNull(sdk.bannerManager.getBannerView())
      other.stop()
    }
    assertTrue(events.isEmpty())
  }

  @Test
  fun job11_backgroundPausesAtThePositionAndForegroundResumesFromIt() {
    playAd()
    idle(1000)
    // Stopping the activity pauses at the current position, and after 2 s away the restart resumes
    // within 50 ms of it.
    app.pause().stop()
    val position = sdk.audioPlayer.currentPositionMs
    assertFalse(sdk.isPlaying())
    idle(2000)
    app.restart().resume()
    assertTrue(sdk.isPlaying())
    assertEquals(position.toFloat(), sdk.audioPlayer.currentPositionMs.toFloat(), 50f)
  }

  @Test
  fun job12_dailyCapRefusesTheNextFetchAndANewDayCountsFromZero() {
    // A count of 3 from a past date does not block, and the play resets the count to 1 under
    // today's date.
    prefs.edit().putString("fc_media01_date", "2000-01-01").putInt("fc_media01_count", 3).commit()
    playAd()
    assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()), prefs.getString("fc_media01_date", null))
    assertEquals(1, prefs.getInt("fc_media01_count", 0))
    sdk.stopAudioAndHideBanner()
    // With today's count at the cap of 3, the fetch is refused: no VAST request now or 4 s later.
    prefs.edit().putInt("fc_media01_count", 3).commit()
    sdk.fetchAndPlayAd()
    idle(2000)
    assertEquals(1, vastRequests().size)
    idle(4000)
    assertEquals(1, vastRequests().size)
  }

  @Test
  fun job13_stopNowStopsAudioHidesTheBannerAndStartsTheTimer() {
    playAd()
    sdk.stopAudioAndHideBanner()
    assertFalse(sdk.isPlaying())
    assertEquals(listOf("started", "stopped"), events)
    idle(600)
    assertNull(sdk.bannerManager.getBannerView())
    idleUntil { vastRequests().size == 2 }
  }

  @Test
  fun job14_stateAndVolumeAreLive() {
    playAd()
    idle(1500)
    assertEquals(3f, sdk.getDuration(), 0.01f)
    assertTrue(sdk.getCurrentPosition() in 1.4f..2f)
    assertEquals(sdk.getCurrentPosition() / 3f, sdk.getProgress(), 0.01f)
    // 0.4 plays aloud, while 0.2, at the 20 percent line, counts as muted.
    sdk.setVolume(0.4f)
    assertEquals(0.4f, sdk.getCurrentVolume(), 0.001f)
    assertFalse(sdk.isMuted())
    sdk.setVolume(0.2f)
    // Back to 0.5 so later checks in this test don't see a muted device.
    assertTrue(sdk.isMuted())
    sdk.setVolume(0.5f)
  }

  @Test
  fun job15_idsAreStoredAndTheMediaIdKeysTheCap() {
    // The cap is keyed by media id: media02's full count blocks and media01's does not, and the
    // coin image URL survives the change.
    sdk.setMediaId("media02")
    sdk.setUserId("user01")
    assertEquals("user01", sdk.userId)
    assertEquals("${server.baseUrl}/coin.png", sdk.coinImageUrl)
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    prefs.edit().putString("fc_media02_date", today).putInt("fc_media02_count", 3).commit()
    assertTrue(sdk.isFrequencyCapReached())
    sdk.setMediaId("media01")
    assertFalse(sdk.isFrequencyCapReached())
  }

  @Test
  fun job16_cleanupStopsMonitoringTimerProgressAndAudio() {
    playAd()
    val ring = sdk.bannerManager.getProgressView()!!
    // After cleanup the ring's progress, mute polling, callbacks and the refresh timer stay still
    // through 6 s and a volume change.
    sdk.autoRefreshManager.startTimer()
    sdk.cleanup()
    assertFalse(sdk.isPlaying())
    val progress = ReflectionHelpers.getField<Float>(ring, "progress")
    volume(0)
    idle(6000)
    assertEquals(progress, ReflectionHelpers.getField<Float>(ring, "progress"))
    assertEquals(listOf("started"), events)
    assertEquals(1, vastRequests().size)
  }

  @Test
  fun job17_bannerScalesOrSlidesInAndOut() {
    // SCALE grows the banner from under full size to 1 on entry, then shrinks and fades it on exit
    // until it is detached.
    sdk.bannerManager.setBannerAnimationStyle(SolraVexBannerManager.BannerAnimationStyle.SCALE)
    sdk.fetchAndPlayAdWithUrl(vastUrl, "center", 0f, 0f)
    idleUntil { sdk.bannerManager.getBannerView() != null }
    val scaled = sdk.bannerManager.getBannerView()!!
    assertTrue(scaled.scaleX < 1f)
    idle(500)
    assertEquals(1f, scaled.scaleX)
    sdk.stopAudioAndHideBanner()
    idle(150)
    assertTrue(scaled.scaleX < 1f && scaled.alpha < 1f)
    idle(300)
    assertNull(scaled.parent)

    // SLIDE at bottom-left starts off to the left and moves to translation 0.
    sdk.bannerManager.setBannerAnimationStyle(SolraVexBannerManager.BannerAnimationStyle.SLIDE)
    sdk.fetchAndPlayAdWithUrl(vastUrl, "bottom-left", 0f, 0f)
    idleUntil { sdk.bannerManager.getBannerView() != null }
    val slid = sdk.bannerManager.getBannerView()!!
    assertTrue(slid.translationX < 0f)
    idle(600)
    assertEquals(0f, slid.translationX)
    sdk.stopAudioAndHideBanner()
    // A new banner shown while the old one slides out: the old one ends detached and the new one
    // stays attached.
    sdk.bannerManager.showBanner(app.get(), null, "", 160f, "center", 0f, 0f, null)
    idle(600)
    assertNull(slid.parent)
    assertNotNull(sdk.bannerManager.getBannerView()!!.parent)
  }
}
