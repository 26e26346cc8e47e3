/*
 * Drives the auto-refresh timer at a 1000 ms interval on the main looper. stopTimer is expected to
 * keep the remaining time for the next startTimer, while cancelTimer drops it so the next start
 * waits a full interval; a disabled manager never fires.
 */
package jp.solravex.sdk

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SolraVexAutoRefreshManagerTest {
  private var fired = 0
  private val manager = SolraVexAutoRefreshManager().apply {
    intervalMs = 1000
    onRefreshNeeded = { fired++ }
  }

  /**
   * Advances both the real clock and the main looper's clock by ms, so the timer sees the same
   * time pass whichever clock it reads.
   */
  private fun pass(ms: Long) {
    Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  }

  @Test
  fun stopKeepsTheRemainingTimeForTheNextStartAndCancelDropsIt() {
    manager.startTimer()
    pass(400)
    manager.stopTimer()
    pass(1000)
    assertEquals(0, fired)
    manager.startTimer()
    pass(700)
    // 400 ms ran before the stop, so 600 ms were left, and the 700 ms after the restart fire once.
    assertEquals(1, fired)

    manager.startTimer()
    pass(400)
    manager.cancelTimer()
    manager.startTimer()
    pass(700)
    // The cancel dropped the 600 ms remainder, so 700 ms is short of the full 1000 ms until 300 ms
    // more pass.
    assertEquals(1, fired)
    pass(300)
    assertEquals(2, fired)

    // A second pause counts from the remainder the run was resumed with: 600, then 400 ms left.
    manager.startTimer()
    pass(400)
    manager.stopTimer()
    manager.startTimer()
    pass(200)
    manager.stopTimer()
    manager.startTimer()
    pass(500)
    assertEquals(3, fired)
  }

  @Test
  fun disabledTimerNeverFires() {
    manager.enabled = false
    manager.startTimer()
    pass(1500)
    assertEquals(0, fired)
  }
}
