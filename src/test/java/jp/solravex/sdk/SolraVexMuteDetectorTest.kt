/*
 * Checks the volume-based mute detector on a music stream with 15 steps. A level is muted at or
 * under 20 percent, the callback fires only when the state changes, and monitoring polls about
 * once a second until stopped.
 */
package jp.solravex.sdk

import android.media.AudioManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SolraVexMuteDetectorTest {
  private val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
  private val changes = mutableListOf<Boolean>()
  private val detector = SolraVexMuteDetector(audio).apply { onMuteStateChanged = { changes += it } }

  private fun volume(level: Int) = audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)

  @Test
  fun mutedAtOrUnderTwentyPercentAndEachChangeFiresOnce() {
    // At 15 steps, level 3 is exactly 20 percent and counts as muted, while 4 does not.
    assertEquals(15, detector.getMaxVolumeLevel())
    volume(4)
    detector.checkMuteStatus()
    assertFalse(detector.isMuted)
    volume(3)
    detector.checkMuteStatus()
    // 0 is muted as well, but the state does not change, so no second callback fires.
    volume(0)
    detector.checkMuteStatus()
    assertTrue(detector.isMuted)
    assertEquals(listOf(true), changes)
  }

  @Test
  fun monitoringPollsEverySecondUntilStopped() {
    volume(8)
    detector.startMonitoring()
    volume(2)
    // One second of looper time is enough for one poll to see level 2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    assertEquals(listOf(true), changes)
    detector.stopMonitoring()
    volume(8)
    // Three seconds after stopping, the return to level 8 goes unreported.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
    assertEquals(listOf(true), changes)
  }
}
