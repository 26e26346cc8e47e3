/*
 * A no-argument callback whose only action is to log that the banner was hidden.
 */
package jp.solravex.sdk

import android.util.Log

internal object BannerHiddenCallback : () -> Unit {
            override fun invoke() {
                Log.d("SolraVexSDK", "Banner hidden after stopAudioAndHideBanner")
            }
        }
