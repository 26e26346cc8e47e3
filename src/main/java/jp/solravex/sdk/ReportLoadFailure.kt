/*
 * Always finishes the load-failure report by passing false to the callback, and does nothing else.
 */
package jp.solravex.sdk

internal suspend fun SolraVexSDK.reportLoadFailure(onComplete: (Boolean) -> Unit) {
        onComplete(false)
    }
