/*
 * Robolectric tests of the kiosk watchdog: starting and stopping KioskService through the module,
 * the alarm that drives each check, the relaunch strategies, the check interval, the update and
 * manual-exit pauses, the JS heartbeat and restartApp. KioskService keeps its flags in a companion
 * object, so setUp resets them before registering the module. A check is run by starting the
 * service and reading the next started activity, where an intent to MainActivity means the app was
 * brought to the front. advance moves the main looper's clock, which SystemClock follows here.
 */
package expo.modules.kiosk

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import br.com.norberio.player.MainActivity
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class KioskWatchdogTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = AppContext(app)
  /**
   * A getter, so each use reads the shadow of the current AlarmManager.
   */
  private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  @Before
  fun setUp() {
    // Companion state outlives a single test; without these resets one test's stop, heartbeat or
    // pause would carry into the next.
    KioskService.stoppedByUser = false
    KioskService.lastJsHeartbeat.set(0L)
    KioskService.setUpdatingApp(false)
    KioskService.cancelManualExit()
    host.registerModule(KioskModule())
  }

  private fun call(function: String, vararg args: Any?) = host.callFunction("Kiosk", function, *args)

  /**
   * Makes this package the one running process, at foreground or cached importance, which is what
   * the service's front check reads.
   */
  private fun setAppInFront(inFront: Boolean) {
    val process = RunningAppProcessInfo().apply {
      processName = app.packageName
      importance = if (inFront) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
    }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
  }

  /** One watchdog check, as an alarm starts it; true when it brought the app back to the front. */
  private fun checkRelaunches(): Boolean {
    // Each create and startCommand is one check; the started activity is taken off the queue, so
    // each call sees only what its own check started.
    Robolectric.buildService(KioskService::class.java).create().startCommand(0, 1)
    return shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name
  }

  private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun startRunsTheWatchdogInTheForegroundAndStopEndsItForGood() {
    call("start")
    val started = shadowOf(app).nextStartedService
    assertEquals(KioskService::class.java.name, started.component?.className)
    // The service started by start runs once: it must show a foreground notification and set its
    // next alarm one default interval after now.
    val service = Robolectric.buildService(KioskService::class.java, started).create().startCommand(0, 1).get()
    assertNotNull(shadowOf(service).lastForegroundNotification)
    val alarm = alarms.peekNextScheduledAlarm()!!
    assertEquals(SystemClock.elapsedRealtime() + KioskRuntimeConfig.DEFAULT_CHECK_INTERVAL_MS, alarm.triggerAtTime)

    // The alarm starts the next check...
    alarm.operation!!.send()
    // Idling the looper delivers the broadcast to AlarmReceiver, which starts the service again.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(KioskService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

    // ...until stop: the alarm is gone and a late one starts nothing.
    call("stop")
    assertTrue(KioskService.stoppedByUser)
    assertEquals(KioskService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    assertNull(alarms.peekNextScheduledAlarm())
    // With stoppedByUser set, the receiver returns before starting anything, so this late alarm
    // starts no service.
    alarm.operation!!.send()
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun aCheckBringsTheAppBackOnlyWhenItIsAwayAndAStrategyIsEnabled() {
    // Before any process is set, the check starts nothing.
    assertTrue(!checkRelaunches())
    setAppInFront(false)
    ShadowSettings.setCanDrawOverlays(true)
    // With the app cached and overlays allowed, the overlay strategy, tried first, relaunches it.
    assertTrue(checkRelaunches())
    ShadowSettings.setCanDrawOverlays(false)
    assertTrue(checkRelaunches()) // overlay not allowed: the pendingIntent strategy

    // The four flags follow the order in which the service tries its strategies: overlay,
    // pendingIntent, home, moveToFront.
    call("configureRelaunchStrategies", false, false, true, true)
    assertTrue(!checkRelaunches()) // the app is no HOME screen and has no task to move
    call("configureRelaunchStrategies", false, true, false, false)
    assertTrue(checkRelaunches())
  }

  @Test
  fun setCheckIntervalStoresItsValueWithTheFloorAndReschedules() {
    // 5000 ms is below the 15000 ms floor, so 15000 is stored and the alarm moves to now plus
    // 15000.
    call("setCheckInterval", 5000.0)
    assertEquals(15_000L, KioskRuntimeConfig.checkIntervalMs(app))
    assertEquals(SystemClock.elapsedRealtime() + 15_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    call("setCheckInterval", 60_000.0)
    // Setting 60000 replaces the alarm rather than adding a second, since the same PendingIntent
    // is used each time.
    assertEquals(1, alarms.scheduledAlarms.size)
    assertEquals(SystemClock.elapsedRealtime() + 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
  }

  @Test
  fun anUpdatePausesRelaunchingUntilItEndsOrItsMaximum() {
    setAppInFront(false)
    // A 60 s update pause; the second value is the manual-exit maximum, 0 here.
    call("configurePauses", 60_000.0, 0.0)
    call("setUpdating", true)
    assertTrue(!checkRelaunches())
    // After 61 s the pause is past its 60 s maximum, so the check clears it and relaunches.
    advance(61_000)
    assertTrue(checkRelaunches())

    // Ending the update by hand clears the pause at once, without waiting for its maximum.
    call("setUpdating", true)
    call("setUpdating", false)
    assertTrue(checkRelaunches())
  }

  @Test
  fun aManualExitPausesRelaunchingForItsMaximumOrUntilCancelled() {
    setAppInFront(false)
    call("configurePauses", 60_000.0, 120_000.0)
    // onTaskRemoved records the time of a manual exit, which pauses relaunching for up to 120 s.
    Robolectric.buildService(KioskService::class.java).create().get().onTaskRemoved(null)
    assertTrue(!checkRelaunches())
    advance(121_000)
    assertTrue(checkRelaunches())

    // With the never-expires value the pause outlasts 24 hours and ends only through
    // cancelManualExit.
    call("configurePauses", 60_000.0, KioskRuntimeConfig.MANUAL_EXIT_NEVER_EXPIRES.toDouble())
    Robolectric.buildService(KioskService::class.java).create().get().onTaskRemoved(null)
    advance(24 * 3600_000L)
    assertTrue(!checkRelaunches())
    call("cancelManualExit")
    assertTrue(checkRelaunches())
  }

  @Test
  fun aStaleHeartbeatCountsAsADeadAppAndAFreshOneDoesNot() {
    call("jsHeartbeat")
    // At exactly two intervals the heartbeat is not yet stale, because the check uses a strict
    // greater-than; one more second makes it stale and the check relaunches.
    advance(2 * KioskRuntimeConfig.DEFAULT_CHECK_INTERVAL_MS)
    assertTrue(!checkRelaunches())
    advance(1000)
    assertTrue(checkRelaunches())
  }

  @Test
  fun restartAppSchedulesTheLaunchActivityAboutOneSecondAhead() {
    // restartApp sets an RTC alarm, which runs on wall-clock time, so System.currentTimeMillis is
    // the reference; the trigger must fall 1000 to 1100 ms after the time read before the call.
    val before = System.currentTimeMillis()
    call("restartApp")
    val alarm = alarms.peekNextScheduledAlarm()!!
    assertEquals(AlarmManager.RTC, alarm.type)
    assertTrue(alarm.triggerAtTime - before in 1000L..1100L)
    // The alarm's PendingIntent opens MainActivity.
    val launch: Intent = shadowOf(alarm.operation).savedIntent
    assertEquals(MainActivity::class.java.name, launch.component?.className)
  }
}
