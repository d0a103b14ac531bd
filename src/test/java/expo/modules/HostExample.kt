/*
 * Runs under Robolectric as a single test that plays the host side: it registers the kiosk and
 * video modules on an AppContext, calls a few kiosk functions and prints their answers. It then
 * sends a remote key to MainActivity while the kiosk module is observed, and finally feeds a
 * generated WAV file to a video view, pumping the main looper until the view reports completion or
 * 20 seconds of wall time pass. The event listener prints every event with the view that sent it.
 */
package expo.modules

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.KeyEvent
import br.com.norberio.player.MainActivity
import expo.modules.kiosk.KioskModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.nativevideo.NativeVideoModule
import expo.modules.nativevideo.NativeVideoView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The example: does the host's part (the Expo runtime and JavaScript) and prints what the modules
 * answer. Run with the README's example command.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val host = AppContext(app)
    var completed = false
    // Every event is printed; onCompletion also sets the flag that ends the wait loop at the end
    // of run.
    host.eventListener = { name, body, view ->
      println("evento $name $body" + (view?.let { " de ${it.javaClass.simpleName}" } ?: ""))
      if (name == "onCompletion") completed = true
    }
    host.registerModule(KioskModule())
    host.registerModule(NativeVideoModule())

    println("getDeviceId -> ${host.callFunction("Kiosk", "getDeviceId")}")
    println("getCapabilities -> ${host.callFunction("Kiosk", "getCapabilities")}")
    val text = File(app.filesDir, "exemplo.txt").apply { writeText("abc") }
    // sha256File answers with a Promise, read here through its value.
    val digest = host.callFunction("Kiosk", "sha256File", "file://${text.path}") as Promise
    println("sha256File(file://${text.name}) -> ${digest.value}")

    // The key is sent between startObserving and stopObserving, the window in which key events
    // reach the listener.
    host.startObserving("Kiosk")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
    host.stopObserving("Kiosk")

    // One second of silence as a PCM WAV: the video view plays it through ExoPlayer to the end.
    val rate = 8000
    // A 44-byte header: RIFF size 36 plus the data length, a 16-byte fmt chunk, format 1, one
    // channel, 8000 samples per second, byte rate 8000 and block align 1 for one byte per sample,
    // 8 bits; then 8000 samples of 0x80, the midpoint of unsigned 8-bit audio.
    val wav = ByteBuffer.allocate(44 + rate).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + rate).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
      .put("data".toByteArray()).putInt(rate).put(ByteArray(rate) { 0x80.toByte() })
    val clip = File(app.filesDir, "silencio.wav").apply { writeBytes(wav.array()) }
    val view = host.createView("NativeVideo") as NativeVideoView
    // The surface is handed over at 1280 by 720, as the TextureView would do once laid out.
    view.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
    host.setViewProp(view, "uri", clip.path)
    // Each pass moves the main looper's clock 10 ms and sleeps 2 ms of real time so the player's
    // own threads can run; 20 s of wall time bounds the wait.
    val until = System.currentTimeMillis() + 20_000
    while (!completed && System.currentTimeMillis() < until) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }
}
