/*
 * The host's part of the example, run by `mvn -Pexample test`: it starts the stand-in ad server and
 * the stand-in device (volume at half, each WAV's length from the server), launches ExampleActivity
 * under Robolectric with the server's URL, and advances the main looper's clock, which animations
 * follow too, in small steps for example.seconds (18) while the SDK's background requests complete.
 * The SDK's log lines and the server's requests are printed; adserver.data names another data folder.
 */
package jp.solravex.example

import android.os.Looper
import java.time.Duration
import jp.solravex.adserver.StandInAdServer
import jp.solravex.adserver.standInDevice
import jp.solravex.sdk.SolraVexSDK
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExampleStart {
  @Test
  fun run() {
    ShadowLog.stream = System.out
    ShadowChoreographer.setPaused(true)
    val server = StandInAdServer().start()
    standInDevice(RuntimeEnvironment.getApplication())
    System.setProperty("solravex.server", server.baseUrl)
    val app = Robolectric.buildActivity(ExampleActivity::class.java).setup()
    repeat(Integer.getInteger("example.seconds", 18) * 20) {
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    app.pause().stop().destroy()
    SolraVexSDK.instance.cleanup()
    server.stop()
    println("[Example] the server received:")
    server.requests.forEach { println("  $it") }
  }
}
