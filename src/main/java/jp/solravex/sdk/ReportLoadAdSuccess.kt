/*
 * Reports a true load result by invoking the callback directly.
 */
package jp.solravex.sdk

/** Passes a successful ad load result to [onComplete]. */
internal suspend fun reportLoadAdSuccess(onComplete: (Boolean) -> Unit) {
  onComplete(true)
}
