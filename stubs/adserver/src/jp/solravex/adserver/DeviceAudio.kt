/*
 * Device stand-in for Robolectric's audio: the music volume is set to half, and each data source of
 * ShadowMediaPlayer gets the duration that its WAV header gives, read from the server that serves it.
 */
package jp.solravex.adserver

import android.content.Context
import android.media.AudioManager
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.util.ReflectionHelpers

fun standInDevice(context: Context) {
  val audio = context.getSystemService(AudioManager::class.java)!!
  audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
  ShadowMediaPlayer.setMediaInfoProvider { source ->
    val url = ReflectionHelpers.getField<String>(source, "dataSource")
    MediaInfo(wavDurationMs(URL(url).openStream().use { it.readBytes() }), 0)
  }
}

/** The data chunk's length over the fmt chunk's byte rate, in milliseconds. */
private fun wavDurationMs(wav: ByteArray): Int {
  val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
  var position = 12
  var byteRate = 0
  while (position + 8 <= wav.size) {
    val id = String(wav, position, 4, Charsets.US_ASCII)
    val size = header.getInt(position + 4)
    if (id == "fmt ") byteRate = header.getInt(position + 16)
    if (id == "data") return (size * 1000L / byteRate).toInt()
    position += 8 + size + (size and 1)
  }
  error("no data chunk in the WAV")
}
