/*
 * Reports a false load result by invoking the callback directly.
 */
package jp.solravex.sdk

/** Passes a failed ad load result to [onComplete]. */
internal suspend fun reportLoadAdFailure(onComplete: (Boolean) -> Unit) {
  onComplete(false)
}
