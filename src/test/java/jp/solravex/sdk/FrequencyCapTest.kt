/*
 * Checks the daily frequency cap against the counts in the solravex_sdk preferences, which the
 * test writes directly under fc_<mediaId>_date and fc_<mediaId>_count. The cap is expected to
 * block only when it is enabled, the daily limit is above zero, the stored date is today and the
 * count has reached the limit.
 */
package jp.solravex.sdk

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrequencyCapTest {
  @Test
  fun capBlocksAtTodaysCountOnlyWhileItIsOn() {
    val sdk = SolraVexSDK.instance
    val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("solravex_sdk", Context.MODE_PRIVATE)
    // Today's date in the yyyy-MM-dd form stored beside the count; Locale.US keeps the digits
    // ASCII.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    sdk.context = RuntimeEnvironment.getApplication()
    sdk.setMediaId("capped")
    sdk.frequencyCapEnabled = true
    sdk.frequencyCapDaily = 2
    prefs.edit().putString("fc_capped_date", today).putInt("fc_capped_count", 1).commit()
    assertFalse(sdk.isFrequencyCapReached())
    prefs.edit().putInt("fc_capped_count", 2).commit()
    assertTrue(sdk.isFrequencyCapReached())
    // A daily limit of zero switches the cap off instead of blocking every play.
    sdk.frequencyCapDaily = 0
    assertFalse(sdk.isFrequencyCapReached())
    sdk.frequencyCapDaily = 2
    sdk.frequencyCapEnabled = false
    assertFalse(sdk.isFrequencyCapReached())
    sdk.frequencyCapEnabled = true
    // A past date makes even a count of 9 not count.
    prefs.edit().putString("fc_capped_date", "2000-01-01").putInt("fc_capped_count", 9).commit()
    assertFalse(sdk.isFrequencyCapReached())
  }
}
