/*
 * Robolectric tests of the Kiosk module's functions, each called through an AppContext as
 * JavaScript would call them and checked against shadowed Android services. setUp records every
 * event sent to JavaScript in events and registers a new KioskModule; the activation preferences
 * are read directly to see what the module stored. The tests cover the legacy credential store,
 * the device id, SHA-256 of files, the overlay settings screen, capabilities, device metrics,
 * system volume, and the forwarding of remote keys and memory warnings.
 */
package expo.modules.kiosk

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.provider.Settings
import android.view.KeyEvent
import br.com.norberio.player.MainActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class KioskModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  private val events = ArrayList<Pair<String, Map<String, Any?>?>>()
  /**
   * A getter, so each use fetches the preferences file stored under that name rather than holding
   * one instance.
   */
  private val activation get() = app.getSharedPreferences("norberio_activation", Context.MODE_PRIVATE)

  @Before
  fun setUp() {
    host.eventListener = { name, body, _ -> events += name to body }
    host.registerModule(KioskModule())
  }

  /**
   * Passes the arguments on as a JavaScript call to the Kiosk module would and returns the
   * function's result as is.
   */
  private fun call(function: String, vararg args: Any?) = host.callFunction("Kiosk", function, *args)

  @Test
  fun legacyCredentialsAreReadOnlyWithATokenAndClearedKeepingTheDeviceId() {
    // With no token and with an empty token alike, an empty map comes back, even though a player
    // id is already stored.
    assertEquals(emptyMap<String, Any?>(), call("readLegacyCredentials"))
    activation.edit().putString("api_token", "").putString("player_id", "p1").commit()
    assertEquals(emptyMap<String, Any?>(), call("readLegacyCredentials"))

    // Once a non-empty token exists, all four keys come back, including player_id written before
    // the token.
    activation.edit().putString("api_token", "tok").putString("tenant_id", "t1").putString("device_id", "dev").commit()
    val credentials = call("readLegacyCredentials") as Map<*, *>
    assertEquals("tok", credentials["api_token"])
    assertEquals("p1", credentials["player_id"])
    assertEquals("t1", credentials["tenant_id"])
    assertEquals("dev", credentials["device_id"])

    // Clearing removes the credentials but keeps device_id, so the device id stays the same
    // afterwards.
    call("clearLegacyCredentials")
    assertEquals(emptyMap<String, Any?>(), call("readLegacyCredentials"))
    assertNull(activation.getString("player_id", null))
    assertEquals("dev", activation.getString("device_id", null))
  }

  @Test
  fun getDeviceIdIsStoredAndStableAndTheRejectedAndroidIdGivesAUuid() {
    // The test treats this ANDROID_ID as one the module rejects: a random UUID in lowercase
    // 8-4-4-4-12 hex is made, stored under device_id and returned again on the next call.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    val id = call("getDeviceId") as String
    assertTrue(id.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")))
    assertEquals(id, call("getDeviceId"))
    assertEquals(id, activation.getString("device_id", null))

    // With the stored id cleared and an accepted ANDROID_ID set, that value is returned unchanged.
    activation.edit().clear().commit()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    assertEquals("a1b2c3d4e5f60718", call("getDeviceId"))
  }

  @Test
  fun sha256FileHashesByPathAndByFileUriAndRejectsAMissingFile() {
    val file = File(app.filesDir, "abc.txt").apply { writeText("abc") }
    val abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
    assertEquals(abc, (call("sha256File", file.path) as Promise).value)
    assertEquals(abc, (call("sha256File", "file://${file.path}") as Promise).value)
    // A missing file rejects the promise with FileNotFoundException instead of throwing from the
    // call.
    val missing = call("sha256File", "file://${app.filesDir}/nada.bin") as Promise
    assertTrue(missing.error is FileNotFoundException)
    // The promise form takes the same path from its arguments and resolves with the same digest.
    val promise = Promise()
    FileSha256PromiseFunction()(arrayOf("file://${file.path}"), promise)
    assertEquals(abc, promise.value)
  }

  @Test
  fun overlaySettingsScreenIsAskedForOnlyWhileNotAllowed() {
    // While overlays are not allowed, the request starts the system overlay settings screen with a
    // package: URI for this app; once allowed, the same call starts no activity.
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, call("canDrawOverlays"))
    call("requestOverlayPermission")
    val request = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
    assertEquals("package:${app.packageName}", request.dataString)

    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, call("canDrawOverlays"))
    call("requestOverlayPermission")
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun getCapabilitiesReportsTheDeclaredOverlayPermission() {
    val capabilities = call("getCapabilities") as Map<*, *>
    // Expects schema version 1, has_overlay_permission true in this test environment, and a
    // configurable check interval.
    assertEquals(1, capabilities["schema_version"])
    assertEquals(true, capabilities["has_overlay_permission"])
    assertEquals(true, capabilities["check_interval_configurable"])
  }

  @Test
  fun getDeviceMetricsReadsMemoryStorageDisplayAndBattery() {
    // 2048 MB total and 512 MB available, shifted left by 20 bits into bytes; used is (2048 - 512)
    // / 2048 = 75%.
    val memory = ActivityManager.MemoryInfo().apply { totalMem = 2048L shl 20; availMem = 512L shl 20 }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
    // 30720 MB in 4096-byte blocks, 7680 MB of them available.
    ShadowStatFs.registerStats(app.filesDir, 30720 * 256, 7680 * 256, 7680 * 256)
    // Real size 1920 by 1080, expected back as the single string 1920x1080.
    shadowOf(ShadowDisplay.getDefaultDisplay()).apply { setRealWidth(1920); setRealHeight(1080) }
    // A sticky battery broadcast like the one the system keeps: level 3 of scale 4 gives 75%,
    // status full counts as charging, and 325 tenths of a degree give 32.5.
    app.sendStickyBroadcast(
      Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_PRESENT, true)
        .putExtra(BatteryManager.EXTRA_LEVEL, 3)
        .putExtra(BatteryManager.EXTRA_SCALE, 4)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
    )

    val metrics = call("getDeviceMetrics") as Map<*, *>
    assertEquals(2048, metrics["memory_total_mb"])
    assertEquals(512, metrics["memory_free_mb"])
    assertEquals(75.0, metrics["memory_used_percent"])
    // 30720 times 256 blocks of 4096 bytes is 30720 MB, expected as 30.0 GB, so the total is
    // divided by 1024; 7680 MB free leaves 75% used.
    assertEquals(30.0, metrics["storage_total_gb"])
    assertEquals(7680, metrics["storage_free_mb"])
    assertEquals(75.0, metrics["storage_used_percent"])
    assertEquals("1920x1080", metrics["screen_resolution"])
    assertEquals(75, metrics["battery_level"])
    assertEquals(true, metrics["battery_charging"])
    assertEquals(32.5, metrics["temperature"])
  }

  @Test
  fun setSystemVolumeTakesAPercentOfTheMaximumClamped() {
    // With a maximum of 15, 50% gives 7.5, which becomes 7; 150% and -20% are clamped to 15 and 0.
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    shadowOf(audio).setStreamMaxVolume(15)
    call("setSystemVolume", 50.0)
    assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    call("setSystemVolume", 150.0)
    assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    call("setSystemVolume", -20.0)
    assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
  }

  @Test
  fun remoteKeysAndMemoryWarningsReachJavaScriptOnlyWhileObserved() {
    // MainActivity is built so its dispatchKeyEvent hands keys on; events are expected only
    // between startObserving and stopObserving.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    host.startObserving("Kiosk")
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    // The UI_HIDDEN trim level adds no event, so the only memory event is RUNNING_LOW, named
    // running_low.
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    assertEquals(listOf("onRemoteKey", "onLowMemory"), events.map { it.first })
    assertEquals(KeyEvent.KEYCODE_DPAD_UP, events[0].second!!["keyCode"])
    assertEquals("running_low", events[1].second!!["level_name"])

    // After stopObserving neither a key nor a critical memory warning adds an event, so the list
    // stays at the two from before.
    host.stopObserving("Kiosk")
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
    app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    assertEquals(2, events.size)
  }
}
