/*
 * Ignores its arguments and stores the current elapsedRealtime in KioskService.lastJsHeartbeat.
 */
package expo.modules.kiosk

import android.os.SystemClock

class KioskHeartbeatReset : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    KioskService.lastJsHeartbeat.set(SystemClock.elapsedRealtime())
  }
}
