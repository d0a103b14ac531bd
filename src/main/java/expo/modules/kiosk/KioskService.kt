package expo.modules.kiosk

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.util.concurrent.atomic.AtomicLong

/**
 * Watchdog do kiosk: serviço em primeiro plano. Cada start command (vindo de KioskModule.start ou
 * do AlarmReceiver) é uma checagem: agenda o próximo alarme e, fora das pausas, traz o app de volta
 * para a frente quando ele não está na frente ou o heartbeat do JS parou.
 */
class KioskService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    stoppedByUser = false
    startForeground(NOTIFICATION_ID, notification())
    AlarmReceiver.scheduleAlarm(this)
    if (!isPaused(this) && (!isAppInFront() || isHeartbeatStale(this))) {
      bringAppToFront()
    }
    return START_STICKY
  }

  /** O usuário removeu a tarefa do app: saída manual, sem relançar até ela expirar. */
  override fun onTaskRemoved(rootIntent: Intent?) {
    manualExitAt = SystemClock.elapsedRealtime()
    super.onTaskRemoved(rootIntent)
  }

  private fun notification(): Notification {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      @Suppress("DEPRECATION")
      return Notification.Builder(this).setSmallIcon(android.R.drawable.ic_media_play).build()
    }
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Kiosk", NotificationManager.IMPORTANCE_LOW)
    )
    return Notification.Builder(this, CHANNEL_ID)
      .setContentTitle("Kiosk ativo")
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setOngoing(true)
      .build()
  }

  private fun isAppInFront(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.runningAppProcesses.orEmpty().any {
      it.processName == packageName &&
        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
  }

  /** Tenta as estratégias habilitadas nesta ordem; para na primeira que funcionar. */
  private fun bringAppToFront() {
    val launch = packageManager.getLaunchIntentForPackage(packageName)
      ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    val strategies = listOf(
      "overlay" to {
        // Com a sobreposição permitida, o app pode abrir uma activity a partir do segundo plano.
        KioskRuntimeConfig.useOverlay(this) && Settings.canDrawOverlays(this) && launch != null &&
          run { startActivity(launch); true }
      },
      "pendingIntent" to {
        KioskRuntimeConfig.usePendingIntent(this) && launch != null && run {
          PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
          true
        }
      },
      "home" to {
        // Só quando o próprio app é uma tela inicial (HOME).
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        KioskRuntimeConfig.useHome(this) && home.resolveActivity(packageManager) != null &&
          run { startActivity(home); true }
      },
      "moveToFront" to {
        val task = (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.firstOrNull()
        KioskRuntimeConfig.useMoveToFront(this) && task != null && run { task.moveToFront(); true }
      },
    )
    for ((name, strategy) in strategies) {
      val done = try {
        strategy()
      } catch (e: Exception) {
        Log.w(TAG, "estratégia $name falhou: ${e.message}")
        false
      }
      if (done) {
        Log.i(TAG, "app trazido para a frente por $name")
        return
      }
    }
  }

  companion object {
    private const val TAG = "KioskService"
    private const val CHANNEL_ID = "kiosk_watchdog"
    private const val NOTIFICATION_ID = 1001

    /** Definido por stop(): nem o alarme nem nada mais reinicia o watchdog. */
    @Volatile
    var stoppedByUser = false

    /** elapsedRealtime do último heartbeat do JS; 0 = nenhum ainda. */
    val lastJsHeartbeat = AtomicLong(0L)

    // elapsedRealtime do início de cada pausa; 0 = sem pausa.
    @Volatile
    private var updatingSince = 0L

    @Volatile
    private var manualExitAt = 0L

    fun setUpdatingApp(updating: Boolean) {
      updatingSince = if (updating) SystemClock.elapsedRealtime() else 0L
    }

    fun cancelManualExit() {
      manualExitAt = 0L
    }

    private fun isPaused(context: Context): Boolean {
      val now = SystemClock.elapsedRealtime()
      if (updatingSince != 0L && now - updatingSince >= KioskRuntimeConfig.updatePauseMaxMs(context)) {
        updatingSince = 0L
      }
      val manualExitMax = KioskRuntimeConfig.manualExitMaxMs(context)
      if (manualExitAt != 0L && manualExitMax != KioskRuntimeConfig.MANUAL_EXIT_NEVER_EXPIRES &&
        now - manualExitAt >= manualExitMax
      ) {
        manualExitAt = 0L
      }
      return updatingSince != 0L || manualExitAt != 0L
    }

    /** Um heartbeat mais velho que dois intervalos de checagem conta como JS morto. */
    private fun isHeartbeatStale(context: Context): Boolean {
      val last = lastJsHeartbeat.get()
      return last != 0L && SystemClock.elapsedRealtime() - last > 2 * KioskRuntimeConfig.checkIntervalMs(context)
    }
  }
}
