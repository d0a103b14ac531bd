/*
 * Passes args[0] as a Boolean to KioskService.setUpdatingApp, and when it is false also sets
 * lastJsHeartbeat to now.
 */
package expo.modules.kiosk

import android.os.SystemClock

class KioskSetUpdatingAppFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    val active = args[0] as Boolean

    KioskService.setUpdatingApp(active)

    if (!active) {
      KioskService.lastJsHeartbeat.set(SystemClock.elapsedRealtime())
    }
  }
}
