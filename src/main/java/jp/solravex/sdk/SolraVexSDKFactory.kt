/*
 * Builds a fresh SolraVexSDK on every invocation, as a function object.
 */
package jp.solravex.sdk

/** Creates the shared [SolraVexSDK] instance. */
internal object SolraVexSDKFactory : () -> SolraVexSDK {
  override operator fun invoke(): SolraVexSDK = SolraVexSDK()
}
