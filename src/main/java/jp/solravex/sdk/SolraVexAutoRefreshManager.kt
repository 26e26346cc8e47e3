/*
 * Runs a one-shot refresh countdown on the main looper and lets callers pause it and resume it
 * with the time that was left. startTimer() posts a single runnable that counts the refresh and
 * calls onRefreshNeeded. Nothing reposts it, so each cycle needs another startTimer() call.
 * stopTimer() records the remaining time for the next start. cancelTimer() discards the remaining
 * time.
 */
package jp.solravex.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Auto Refresh Manager — 一時停止/再開可能な自動更新タイマーを維持
 *
 * デフォルトで30秒間隔。
 */
class SolraVexAutoRefreshManager {
    companion object {
        private const val TAG = "SolraVexAutoRefreshManager"
    }

    /** 自動更新の有効/無効 */
    var enabled: Boolean = true

    /** 更新間隔 (ms)、デフォルト30秒 */
    var intervalMs: Long = 30_000L

    /** バナー更新が必要な時のコールバック */
    var onRefreshNeeded: (() -> Unit)? = null

    private var handler: Handler? = null
    private var runnable: Runnable? = null
    private var refreshCount: Int = 0
    private var lastRefreshTime: Long = 0L
    private var timerStartTimeMs: Long = 0L
    /** Length of the running countdown, remainder or full interval, so a pause measures against it. */
    private var scheduledMs: Long = 0L

    /** 残り時間追跡（一時停止/再開用） */
    private var remainingMs: Long = 0L

    /** 自動更新タイマー開始（残り時間があればそれを使用） */
    fun startTimer() {
        if (!enabled) {
            Log.d(TAG, "Auto refresh is disabled, not starting timer")
            return
        }

        // Removes any pending runnable so a restart never double-posts. The false flag leaves
        // remainingMs intact for the next line to use.
        stopTimer(false)

        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
        }

        // A saved remainder wins once and is then cleared. For example, a 12000 ms remainder
        // schedules 12000 ms, and the following cycle uses the full interval.
        val scheduleMs = if (remainingMs > 0) remainingMs else intervalMs
        remainingMs = 0L
        scheduledMs = scheduleMs
        timerStartTimeMs = System.currentTimeMillis()
        Log.d(TAG, "Starting auto refresh timer for ${scheduleMs / 1000}s")

        runnable = Runnable {
            Log.d(TAG, "Auto refresh timer fired")
            // Clearing the start time means a stopTimer() after firing records no remainder.
            timerStartTimeMs = 0L
            lastRefreshTime = System.currentTimeMillis()
            refreshCount++
            Log.d(TAG, "Auto refreshing banner - count: $refreshCount")
            onRefreshNeeded?.invoke()
        }

        // Posted once. The timer does not repeat by itself.
        handler?.postDelayed(runnable!!, scheduleMs)
    }

    /** 自動更新タイマー停止・残り時間を記録（enabledフラグは変更しない） */
    fun stopTimer() {
        stopTimer(true)
    }

    /** タイマー停止＋残り時間リセット（最終破棄用） */
    fun cancelTimer() {
        // Cleared before stopping, so nothing carries over to the next startTimer().
        remainingMs = 0L
        stopTimer(false)
    }

    /** タイマー停止（recordRemaining が true なら再開用に残り時間を記録） */
    private fun stopTimer(recordRemaining: Boolean) {
        // With no pending runnable, nothing is recorded, and any earlier remainder is kept.
        runnable?.let { r ->
            if (recordRemaining && timerStartTimeMs > 0L) {
                val elapsed = System.currentTimeMillis() - timerStartTimeMs
                // For a run started from the full 30000 ms, pausing after 18000 ms leaves 12000. A
                // run that has already overdue clamps to 0, and 0 later counts as "no remainder",
                // so the full interval is used.
                remainingMs = maxOf(0L, scheduledMs - elapsed)
                Log.d(TAG, "Auto refresh timer paused — ${remainingMs / 1000}s remaining")
            }
            handler?.removeCallbacks(r)
        }
        runnable = null
        timerStartTimeMs = 0L
        Log.d(TAG, "Auto refresh timer stopped")
    }
}
