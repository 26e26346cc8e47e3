/*
 * Feeds VAST fragments to the parser and checks what it extracts: the audio URL, the image, the
 * click-through, impressions and tracking URLs grouped by event.
 */
package jp.solravex.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SolraVexVASTParserTest {
  /**
   * Wraps a fragment in VAST, Ad and InLine so each test writes only the inner elements.
   */
  private fun parse(xml: String) = SolraVexVASTParser.parseVASTXML("<VAST><Ad><InLine>$xml</InLine></Ad></VAST>")

  @Test
  fun readsCdataAndPlainFormsAndSkipsNonAudioMediaFiles() {
    // The video MediaFile comes first, so the audio one has to be chosen by its type; the spaces
    // around the CDATA URL are trimmed.
    val cdata = parse(
      """<MediaFile type="video/mp4"><![CDATA[https://a/v.mp4]]></MediaFile>
      <MediaFile type="audio/mpeg"><![CDATA[ https://a/ad ]]></MediaFile>
      <Companion><StaticResource><![CDATA[https://a/b.png]]></StaticResource>
      <CompanionClickThrough><![CDATA[https://a/click]]></CompanionClickThrough></Companion>"""
    )!!
    assertEquals("https://a/ad", cdata.audioUrl)
    assertEquals("https://a/b.png", cdata.imageUrl)
    assertEquals("https://a/click", cdata.clickThroughUrl)

    // A MediaFile without a type is accepted as the audio, and a plain StaticResource is trimmed
    // like CDATA.
    val plain = parse(
      """<MediaFile type="video/mp4">https://a/v.mp4</MediaFile><MediaFile>https://a/ad.m4a</MediaFile>
      <Companion><StaticResource> https://a/p.png </StaticResource>
      <CompanionClickThrough>https://a/c</CompanionClickThrough></Companion>"""
    )!!
    assertEquals("https://a/ad.m4a", plain.audioUrl)
    assertEquals("https://a/p.png", plain.imageUrl)
    assertEquals("https://a/c", plain.clickThroughUrl)
  }

  @Test
  fun imageFallsBackToStaticResourceOutsideCompanionThenToImageMediaFile() {
    // With no Companion, the image comes from a bare StaticResource in either form, then from an
    // image MediaFile, and is otherwise null.
    val audio = """<MediaFile type="audio/wav"><![CDATA[https://a/ad.wav]]></MediaFile>"""
    assertEquals("https://a/s.png", parse("$audio<StaticResource><![CDATA[https://a/s.png]]></StaticResource>")!!.imageUrl)
    assertEquals("https://a/t.png", parse("$audio<StaticResource>https://a/t.png</StaticResource>")!!.imageUrl)
    assertEquals(
      "https://a/m.png",
      parse("""$audio<MediaFile type="image/png"><![CDATA[https://a/m.png]]></MediaFile>""")!!.imageUrl,
    )
    assertNull(parse(audio)!!.imageUrl)
  }

  @Test
  fun collectsImpressionsOnceAndTrackingByEvent() {
    // Impression URLs are kept once in first-seen order, even when attributes differ; Tracking
    // URLs group by event with duplicates dropped and placeholders such as {progress} left as
    // written.
    val data = parse(
      """<MediaFile type="audio/wav">https://a/ad.wav</MediaFile>
      <Impression><![CDATA[https://a/i1]]></Impression><Impression id="x">https://a/i1</Impression>
      <Impression>https://a/i2</Impression>
      <Tracking event="start"><![CDATA[https://a/s1]]></Tracking><Tracking event="start">https://a/s2</Tracking>
      <Tracking event="start">https://a/s1</Tracking><Tracking event="mute"><![CDATA[https://a/m?p={progress}]]></Tracking>"""
    )!!
    assertEquals(listOf("https://a/i1", "https://a/i2"), data.impressionUrls)
    assertEquals(mapOf("start" to listOf("https://a/s1", "https://a/s2"), "mute" to listOf("https://a/m?p={progress}")), data.trackingEvents)
  }

  @Test
  fun noAudioGivesNull() {
    // A video and an image without any audio give no ad data at all.
    assertNull(parse("""<MediaFile type="video/mp4">https://a/v.mp4</MediaFile><StaticResource>https://a/s.png</StaticResource>"""))
  }
}
