/*
 * Detects muting by polling the STREAM_MUSIC volume once a second on the main looper. A volume at
 * or below 20% of the maximum counts as muted. onMuteStateChanged fires only when that state
 * flips. isMuted starts false, so the immediate first check reports a volume that is already low.
 * Helper methods read or set the volume as a 0–1 ratio.
 */
package jp.solravex.sdk

import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * ミュート検知 — AudioManager の音量レベルをポーリングしてミュート状態を検知
 */
class SolraVexMuteDetector(private val audioManager: AudioManager?) {
    companion object {
        private const val TAG = "SolraVexMuteDetector"
    }

    /** 現在ミュート状態か */
    var isMuted: Boolean = false
        /**
         * Changed only by checkMuteStatus().
         */
        private set

    /** ミュート状態変化コールバック */
    var onMuteStateChanged: ((Boolean) -> Unit)? = null

    private var volumeCheckHandler: Handler? = null
    private var volumeCheckRunnable: Runnable? = null
    private var lastVolume: Int = 0

    /** 音量監視開始 — 1秒間隔チェック */
    fun startMonitoring() {
        // Stops any earlier loop so two pollers never run at once.
        stopMonitoring()
        lastVolume = getCurrentVolumeLevel()

        volumeCheckHandler = Handler(Looper.getMainLooper())
        volumeCheckRunnable = object : Runnable {
            override fun run() {
                checkMuteStatus()
                // Reposts itself, so polling continues until stopMonitoring() removes the
                // callback.
                volumeCheckHandler?.postDelayed(this, 1000)
            }
        }
        // post() runs the first check right away instead of after one second.
        volumeCheckHandler?.post(volumeCheckRunnable!!)
    }

    /** 音量監視停止 */
    fun stopMonitoring() {
        volumeCheckRunnable?.let {
            volumeCheckHandler?.removeCallbacks(it)
        }
        volumeCheckHandler = null
        volumeCheckRunnable = null
    }

    /** 現在のミュート状態を検査 */
    fun checkMuteStatus() {
        val currentVolume = getCurrentVolumeLevel()
        val maxVolume = getMaxVolumeLevel()

        // 音量が最大の20%以下ならミュートとみなす
        val nowMuted = currentVolume <= (maxVolume * 0.2).toInt()

        // Polls that see no change stay silent.
        if (nowMuted != isMuted) {
            isMuted = nowMuted
            onMuteStateChanged?.invoke(isMuted)
        }

        lastVolume = currentVolume
    }

    /** 現在の音量レベル取得（STREAM_MUSIC） */
    fun getCurrentVolumeLevel(): Int {
        return audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
    }

    /** 最大音量レベル取得 */
    fun getMaxVolumeLevel(): Int {
        // Falls back to 1 so getCurrentVolume() never divides by zero.
        return audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 1
    }

    /** 音量比率取得 0.0-1.0 */
    fun getCurrentVolume(): Float {
        val current = getCurrentVolumeLevel()
        val max = getMaxVolumeLevel()
        return current.toFloat() / max.toFloat()
    }

    /** 指定音量比率設定 */
    fun setVolume(volume: Float) {
        val max = getMaxVolumeLevel()
        // For example, 0.5 with a maximum of 15 gives 7.5, truncated to 7. Out-of-range ratios are
        // clamped, so 1.5 becomes 15. Flags of 0 show no volume UI.
        val targetVolume = (volume * max).toInt().coerceIn(0, max)
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0)
    }
}
