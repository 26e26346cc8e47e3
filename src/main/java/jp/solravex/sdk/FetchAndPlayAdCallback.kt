/*
 * Turns a fetch result into an action: success shows the cached ad, failure starts the
 * auto-refresh timer.
 */
package jp.solravex.sdk

/** Callback for fetchAndPlayAdWithUrl: show ad on success, start refresh timer on failure. */
internal class FetchAndPlayAdCallback(private val sdk: SolraVexSDK) : (Boolean) -> Unit {
  override fun invoke(success: Boolean) {
    if (success) sdk.showCachedAd() else sdk.autoRefreshManager.startTimer()
  }
}
