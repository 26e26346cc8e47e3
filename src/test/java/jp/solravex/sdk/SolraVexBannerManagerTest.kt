/*
 * Places a 160 dp banner in a plain Activity under each position name and checks the margins it
 * gets against the screen size, the 16 dp edge padding and the status bar height.
 */
package jp.solravex.sdk

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SolraVexBannerManagerTest {
  @Test
  fun showBannerPlacesTheBannerByItsPositionRules() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val banner = SolraVexBannerManager()
    val screen = activity.resources.displayMetrics
    val (width, height, size) = Triple(screen.widthPixels, screen.heightPixels, 168)
    val pad = (16 * screen.density).toInt()
    val top = SolraVexBannerManager.getStatusBarHeight(activity) + pad + 20
    // Shows the banner again with the given position and offsets, runs the posted main-thread
    // work, and returns its left and top margins.
    fun place(position: String, x: Float, y: Float): Pair<Int, Int> {
      banner.showBanner(activity, null, "", 160f, position, x, y, null)
      shadowOf(Looper.getMainLooper()).idle()
      val params = banner.getBannerView()!!.layoutParams as ViewGroup.MarginLayoutParams
      return params.leftMargin to params.topMargin
    }

    // Top corners sit below the status bar plus padding; x is added inward from the side edge and
    // y downward.
    assertEquals(pad + 10 to top, place("top-left", 10f, 20f))
    assertEquals(width - size - pad - 10 to top, place("top-right", 10f, 20f))
    // center adds the offsets to the centered spot, custom-center centers the banner on (x, y),
    // and custom puts its top-left corner there, e.g. (100, 200).
    assertEquals((width - size) / 2 + 10 to (height - size) / 2 + 20, place("center", 10f, 20f))
    assertEquals(100 - size / 2 to 200 - size / 2, place("custom-center", 100f, 200f))
    assertEquals(100 to 200, place("custom", 100f, 200f))
    assertEquals(pad + 10 to height - size - pad - 20, place("bottom-left", 10f, 20f))
    assertEquals(width - size - pad - 10 to height - size - pad - 20, place("bottom-right", 10f, 20f))
    // An unknown position name is expected to fall back to bottom-right.
    assertEquals(width - size - pad - 10 to height - size - pad - 20, place("anywhere", 10f, 20f))
    // Each showBanner call replaces the previous banner, so the content view keeps one child after
    // eight calls.
    assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
  }
}
