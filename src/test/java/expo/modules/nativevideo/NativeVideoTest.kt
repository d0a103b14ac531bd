/*
 * Robolectric tests of the two video views, NativeVideo on ExoPlayer and NativeVideoLegacy on
 * MediaPlayer, driven through the host's view props and view functions. setUp registers a VP8
 * decoder so ExoPlayer can decode a WebM built in memory by webm, and records each event; tearDown
 * clears the codec shadows and ExoPlayer's decoder cache so the next test queries them afresh.
 * Each test gives its view a surface, sets a uri and pumps the main looper with runUntil until the
 * expected events arrive. Legacy clips are files of 16 zero bytes whose duration and preparation
 * delay come from ShadowMediaPlayer.addMediaInfo.
 */
package expo.modules.nativevideo

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NativeVideoTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  private val events = ArrayList<Pair<String, Map<String, Any?>?>>()

  @Before
  fun setUp() {
    // The device's VP8 decoder, stood in for by a codec that copies its input out.
    val vp8 = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP8, 1920, 1080)
    // A VP8 capability up to 1920 by 1080 in a flexible YUV format; the shadow codec, with
    // 4096-byte input and output buffers, copies each input buffer to its output.
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(vp8)
      .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName("fake.vp8.decoder").setCapabilities(capabilities).build()
    )
    ShadowMediaCodec.addDecoder("fake.vp8.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
    host.eventListener = { name, body, _ -> events += name to body }
    host.registerModule(NativeVideoModule())
  }

  @After
  fun tearDown() {
    // ExoPlayer caches the decoder lists it has queried, so that cache is cleared along with the
    // shadows.
    MediaCodecUtil.clearDecoderInfoCache()
    ShadowMediaCodecList.reset()
    ShadowMediaCodec.clearCodecs()
  }

  /** A view made by the host, given a surface as its TextureView would. */
  private fun videoView(name: String): View = host.createView(name).also {
    (it as TextureView.SurfaceTextureListener).onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
  }

  private fun names() = events.map { it.first }

  /** Runs the main looper in 10 ms steps until [done], at most [clockMs] of its clock. */
  private fun runUntil(clockMs: Long = 60_000, done: () -> Boolean) {
    // Each step moves the looper clock 10 ms and sleeps 2 ms so ExoPlayer's playback thread can
    // run in real time; the 60000 default allows up to 6000 steps, and the assertion lists the
    // event names seen if done never turns true.
    var left = clockMs
    while (!done() && left > 0) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
      left -= 10
    }
    assertTrue("esperava eventos; chegaram ${names()}", done())
  }

  private fun file(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { writeBytes(bytes) }

  /** A WebM of [frames] VP8 key frames, 40 ms apart, of [width] x [height]. */
  private fun webm(width: Int, height: Int, frames: Int): ByteArray {
    // An element is its ID bytes, then the body length written in 8 bytes with 1 in the top byte,
    // then the joined body; a 4-byte body gets the size bytes 01 00 00 00 00 00 00 04.
    fun element(id: Long, vararg body: ByteArray): ByteArray {
      val content = body.fold(ByteArray(0)) { all, part -> all + part }
      // BigInteger.toByteArray adds a zero sign byte when the top bit is set (0xA3 gives 00 A3),
      // so leading zeros are dropped to leave the ID bytes alone.
      val idBytes = BigInteger.valueOf(id).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
      return idBytes + ByteBuffer.allocate(8).putLong((1L shl 56) or content.size.toLong()).array() + content
    }
    fun uint(value: Int) = ByteBuffer.allocate(4).putInt(value).array()
    // Each block body: the byte 0x81, a 2-byte big-endian time of i times 40, a flags byte 0x80
    // and 64 bytes of 1; frame 3 gets the time 120.
    val blocks = Array(frames) { i ->
      element(0xA3, byteArrayOf(0x81.toByte()), ByteBuffer.allocate(2).putShort((i * 40).toShort()).array(), byteArrayOf(0x80.toByte()), ByteArray(64) { 1 })
    }
    // uint writes each number, width and height included, as 4 big-endian bytes inside the nested
    // elements.
    return element(0x1A45DFA3, element(0x4282, "webm".toByteArray())) + element(
      0x18538067,
      element(0x1549A966, element(0x2AD7B1, uint(1_000_000))),
      element(
        0x1654AE6B,
        element(
          0xAE,
          element(0xD7, uint(1)), element(0x73C5, uint(1)), element(0x83, uint(1)),
          element(0x86, "V_VP8".toByteArray()),
          element(0xE0, element(0xB0, uint(width)), element(0xBA, uint(height)))
        )
      ),
      element(0x1F43B675, element(0xE7, uint(0)), *blocks)
    )
  }

  /**
   * Reads the view's private player field by reflection; it fails until the view has created its
   * player, which mutedAndVolumeReachThePlayer waits out.
   */
  private fun exoPlayerOf(view: View) =
    NativeVideoView::class.java.getDeclaredField("player").apply { isAccessible = true }.get(view) as ExoPlayer

  @Test
  fun nativeVideoPlaysAVideoWithItsSizeThenCompletesAndResetReplaysIt() {
    // Five 64 by 48 frames 40 ms apart; onReady must carry that size and come before onCompletion.
    val view = videoView("NativeVideo")
    host.setViewProp(view, "uri", file("clip.webm", webm(64, 48, 5)).path)
    runUntil { "onCompletion" in names() }
    val ready = events.first { it.first == "onReady" }
    assertEquals(mapOf("width" to 64, "height" to 48), ready.second)
    assertTrue(names().indexOf("onReady") < names().indexOf("onCompletion"))

    events.clear()
    // reset resolves without error, and the clip then plays to completion a second time.
    val reset = host.callViewFunction(view, "reset") as Promise
    assertEquals(null, reset.error)
    runUntil { "onCompletion" in names() }
  }

  @Test
  fun nativeVideoReportsAMissingFileAndLoadsItAgainWhenItIsAskedForOnceMore() {
    val view = videoView("NativeVideo")
    // A missing path ends in onError whose message is ExoPlayer's error code name.
    host.setViewProp(view, "uri", "${app.filesDir}/nao-existe.webm")
    runUntil { "onError" in names() }
    assertEquals("ERROR_CODE_IO_FILE_NOT_FOUND", events.first { it.first == "onError" }.second!!["message"])

    // The errored player is not rewound: the same file with a play token is loaded again.
    file("nao-existe.webm", webm(64, 48, 5))
    // The #1 play token changes the prop for the same path; with the file now written, it plays to
    // completion.
    host.setViewProp(view, "uri", "${app.filesDir}/nao-existe.webm#1")
    runUntil { "onCompletion" in names() }
  }

  @Test
  fun bothViewsPlayAgainAfterLeavingTheWindowAndComingBack() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val clip = file("volta.mp4", ByteArray(16))
    // The legacy clip is 30000 ms long and prepared after 100 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(30_000, 100))
    for ((name, uri, event) in listOf(
      Triple("NativeVideo", file("volta.webm", webm(64, 48, 5)).path, "onCompletion"),
      Triple("NativeVideoLegacy", clip.path, "onProgress")
    )) {
      // Each view is put in the window, replaced by an empty layout so it leaves the window, then
      // put back; events are cleared before it returns, so only playback after coming back counts.
      val view = host.createView(name)
      activity.setContentView(view)
      activity.setContentView(FrameLayout(activity))
      events.clear()
      activity.setContentView(view)
      // Back in the window the TextureView hands over a new surface.
      (view as TextureView.SurfaceTextureListener).onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
      host.setViewProp(view, "uri", uri)
      runUntil { event in names() }
    }
  }

  @Test
  fun mutedAndVolumeReachThePlayer() {
    val view = videoView("NativeVideo")
    // Waits until the player field can be read, since the view creates it only after getting its
    // surface.
    runUntil { runCatching { exoPlayerOf(view) }.isSuccess }
    val player = exoPlayerOf(view)
    // A volume above 1 is clamped to 1, muted sets 0, and unmuting brings back the volume set
    // before, 1 here.
    host.setViewProp(view, "volume", 0.5)
    assertEquals(0.5f, player.volume)
    host.setViewProp(view, "volume", 3.0)
    assertEquals(1f, player.volume)
    host.setViewProp(view, "muted", true)
    assertEquals(0f, player.volume)
    host.setViewProp(view, "muted", false)
    assertEquals(1f, player.volume)
  }

  @Test
  fun theDrawStallWatchdogRecoversAPlayerThatDrawsNoFrames() {
    val clip = file("long.mp4", ByteArray(16))
    // The test expects no frame to reach the GL surface, so the draw-stall check fires and must
    // report gl_stall after at least 8000 ms idle.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(30_000, 100))
    val view = videoView("NativeVideoLegacy")
    host.setViewProp(view, "uri", clip.path)
    runUntil { "onRecovered" in names() }
    val recovered = events.first { it.first == "onRecovered" }.second!!
    assertEquals("gl_stall", recovered["reason"])
    assertTrue(recovered["idleMs"] as Long >= 8000L)
  }

  @Test
  fun legacyPlaysWithReadyProgressAndCompletionAPlayTokenRewindsAndAnErrorReloads() {
    val players = ArrayList<ShadowMediaPlayer>()
    // Calls a player can't take in its state report an error, as on a device.
    ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow.apply { invalidStateBehavior = InvalidStateBehavior.EMULATE } }
    val clip = file("legacy.mp4", ByteArray(16))
    // A 5000 ms clip with a 1000 ms preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.path), ShadowMediaPlayer.MediaInfo(5000, 1000))
    val view = videoView("NativeVideoLegacy")
    host.setViewProp(view, "uri", "file://${clip.path}")
    // Waits until the single player is prepared before the size change that draws the first frame.
    runUntil { players.singleOrNull()?.isPrepared == true }
    // A layout pass of the TextureView redraws the first frame, which reports ready.
    (view as TextureView.SurfaceTextureListener).onSurfaceTextureSizeChanged(SurfaceTexture(0), 640, 360)
    runUntil { "onReady" in names() }
    runUntil { "onProgress" in names() }

    // The same file with a play token rewinds the prepared player at once: no new 1 s preparation.
    val readyBefore = names().count { it == "onReady" }
    host.setViewProp(view, "uri", "file://${clip.path}#1")
    runUntil(500) { names().count { it == "onReady" } > readyBefore }
    assertEquals(1, players.size)
    assertTrue(players[0].currentPositionRaw < 500)
    runUntil { "onCompletion" in names() }

    // After a player error the same file is loaded again, not rewound on the errored player.
    players[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
    runUntil { "onError" in names() }
    host.setViewProp(view, "uri", "file://${clip.path}#2")
    runUntil { names().count { it == "onCompletion" } == 2 }
  }

  @Test
  fun legacyReportsADataSourceThatCannotBeOpened() {
    val clip = file("broken.mp4", ByteArray(16))
    // Opening this data source throws the IOException, whose message onError must pass on
    // unchanged.
    ShadowMediaPlayer.addException(DataSource.toDataSource(clip.path), IOException("formato inválido"))
    val view = videoView("NativeVideoLegacy")
    host.setViewProp(view, "uri", clip.path)
    runUntil { "onError" in names() }
    assertEquals("formato inválido", events.first { it.first == "onError" }.second!!["message"])
  }
}
