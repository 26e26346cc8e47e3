/*
 * The example app: one Activity that joins the SDK as an app does. It points the SDK at the server
 * that the solravex.server setting names, registers it as the observer of its lifecycle, sets it
 * up, and plays an ad once the remote config has loaded.
 */
package jp.solravex.example

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import jp.solravex.sdk.SolraVexSDK

class ExampleActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar)
    super.onCreate(savedInstanceState)
    val server = System.getProperty("solravex.server", "http://127.0.0.1:8080")
    SolraVexSDK.setBaseUrl(server)
    val sdk = SolraVexSDK.instance
    sdk.activity = this
    lifecycle.addObserver(sdk)
    sdk.onAdStarted = { Log.i(TAG, "onAdStarted") }
    sdk.onAdCompleted = { x, y -> Log.i(TAG, "onAdCompleted at ($x, $y) dp") }
    sdk.onAdStopped = { Log.i(TAG, "onAdStopped") }
    sdk.onMuteStateChanged = { muted -> Log.i(TAG, "onMuteStateChanged muted=$muted") }
    sdk.initialize(
      applicationContext,
      "$server/v1/vast?ad_slot_id=adslot01&media_id=media01",
      "$server/mute.png",
      "bottom-right",
      0f,
      0f,
    )
    sdk.fetchRemoteConfig("media01") { sdk.fetchAndPlayAd() }
  }

  private companion object {
    const val TAG = "Example"
  }
}
