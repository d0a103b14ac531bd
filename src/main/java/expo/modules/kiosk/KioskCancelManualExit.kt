/*
 * Ignores its arguments and calls KioskService.cancelManualExit.
 */
package expo.modules.kiosk

class KioskCancelManualExit : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    KioskService.cancelManualExit()
  }
}
