package expo.modules.kiosk

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * The watchdog's clock: each alarm starts KioskService for one check, unless the user stopped the
 * kiosk.
 */
class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (KioskService.stoppedByUser) return
    val service = Intent(context, KioskService::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(service)
    } else {
      context.startService(service)
    }
  }

  companion object {
    // The same PendingIntent each time, so a new alarm replaces the previous one.
    private fun pendingIntent(context: Context): PendingIntent =
      PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, AlarmReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    fun scheduleAlarm(context: Context) {
      val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      alarm.scheduleCompatibleExact(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + KioskRuntimeConfig.checkIntervalMs(context),
        pendingIntent(context)
      )
    }

    fun cancelAlarm(context: Context) {
      (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(context))
    }
  }
}

/**
 * An exact alarm that fires in idle too where the app may set exact alarms (from Android 12 that
 * is a permission the user can deny), else the inexact allow-while-idle one.
 */
fun AlarmManager.scheduleCompatibleExact(type: Int, triggerAtMillis: Long, operation: PendingIntent) {
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || canScheduleExactAlarms()) {
    setExactAndAllowWhileIdle(type, triggerAtMillis, operation)
  } else {
    setAndAllowWhileIdle(type, triggerAtMillis, operation)
  }
}
