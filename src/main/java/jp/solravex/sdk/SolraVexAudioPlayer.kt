/*
 * Plays one audio file at a time through Android's MediaPlayer, shared through a lazily created
 * singleton. play() releases any earlier player, builds a new one with media attributes and the
 * given source, and prepares it asynchronously. Playback starts in the prepared listener, which
 * also forwards to onPrepared. The completion and error listeners forward to the caller's
 * callbacks. The position properties read the single current player, and report zero when there is
 * none.
 */
package jp.solravex.sdk

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.util.Log

import java.io.IOException

/**
 * Android ネイティブ MediaPlayer を使ったオーディオ再生ラッパー
 * プリロードなし — 指定パスから直接再生（準備完了後に即座に再生開始）
 */
class SolraVexAudioPlayer {
    companion object {
        private const val TAG = "SolraVexAudioPlayer"
        /**
         * Created lazily on first access. The constructor stays public, so separate instances can
         * also exist.
         */
        val instance: SolraVexAudioPlayer by lazy { SolraVexAudioPlayer() }
    }

    /**
     * Null when nothing is loaded. stop() releases the player and clears this, and play() replaces
     * it.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Non-null only while the player prepares: whether the prepared listener starts it. pause()
     * and resume() set it then, since the player cannot pause or start before it is prepared.
     */
    private var startWhenPrepared: Boolean? = null

    /** 再生完了コールバック */
    var onPlaybackFinished: (() -> Unit)? = null

    /** エラーコールバック (what, extra) */
    var onPlaybackError: ((Int, Int) -> Unit)? = null

    /** prepareAsync準備完了コールバック */
    var onPrepared: (() -> Unit)? = null

    val isPlaying: Boolean
        get() = mediaPlayer?.isPlaying ?: false

    // 秒（Float）で値を返す
    val currentPosition: Float
        get() = mediaPlayer?.let { it.currentPosition.toFloat() / 1000f } ?: 0f

    /**
     * Reads the duration only while playing, so it is 0 while paused or still preparing; a 90000
     * ms track reads 90.0 only during playback.
     */
    val duration: Float
        get() = mediaPlayer?.let { if (it.isPlaying) it.duration.toFloat() / 1000f else 0f } ?: 0f

    val progress: Float
        get() {
            val dur = duration
            // A ratio from 0 to 1, for example 30 s into a 120 s track gives 0.25. It falls to 0
            // whenever duration is 0, such as while paused.
            return if (dur > 0) currentPosition / dur else 0f
        }

    /**
     * オーディオパスから再生開始 — プリロード不要
     */
    fun play(audioPath: String): Boolean {
        // Releases any previous player first, so a second play() never leaves two players
        // sounding. The callback fields carry over to the new player.
        stop()

        val player = MediaPlayer()
        try {
            mediaPlayer = player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .apply {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // On Android Q and later, lets other apps capture this audio.
                                // Older versions skip the call.
                                setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL)
                            }
                        }
                        .build()
                )
                setDataSource(audioPath)
                // 準備完了後に自動再生
                setOnPreparedListener {
                    // Playback begins here rather than in play(), so a true result from play()
                    // only means preparation was requested; a pause() meanwhile leaves it paused.
                    if (startWhenPrepared != false) it.start()
                    startWhenPrepared = null
                    Log.d(TAG, "Audio started: $audioPath")
                    onPrepared?.invoke()
                }
                setOnCompletionListener {
                    Log.d(TAG, "Audio playback completed")
                    onPlaybackFinished?.invoke()
                }
                setOnErrorListener { _, what, extra ->
                    Log.e(TAG, "MediaPlayer error: what=$what, extra=$extra")
                    onPlaybackError?.invoke(what, extra)
                    // Returning false leaves the error unhandled, so MediaPlayer then calls the
                    // completion listener and onPlaybackFinished fires as well.
                    false
                }
                startWhenPrepared = true
                prepareAsync() // バックグラウンドで準備
            }
            return true
        } catch (e: IOException) {
            // setDataSource throws before the assignment completes, so mediaPlayer stays null
            // after this failure, and the new player is released here.
            player.release()
            Log.e(TAG, "Error preparing audio: ${e.message}")
            return false
        }
    }

    /** 再生一時停止 */
    fun pause() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.pause()
                Log.d(TAG, "Audio paused")
            } else if (startWhenPrepared != null) {
                startWhenPrepared = false
            }
        }
    }

    /** 再生再開 */
    fun resume() {
        mediaPlayer?.let {
            // Calling start() on a player that has completed replays the track from the beginning;
            // one still preparing is started by the prepared listener instead.
            if (startWhenPrepared != null) {
                startWhenPrepared = true
            } else if (!it.isPlaying) {
                it.start()
                Log.d(TAG, "Audio resumed")
            }
        }
    }

    /** 再生停止・MediaPlayer解放 */
    fun stop() {
        mediaPlayer?.apply {
            // stop() is called only during playback, but release() always runs, whether the player
            // is paused or preparing.
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
        Log.d(TAG, "Audio stopped")
    }

    /** 指定位置にシーク（ミリ秒） */
    fun seekTo(position: Int) {
        // Takes milliseconds, unlike currentPosition, which reports seconds.
        mediaPlayer?.seekTo(position)
    }

    /** 現在の再生位置（ミリ秒） */
    val currentPositionMs: Int
        get() = mediaPlayer?.currentPosition ?: 0
}
