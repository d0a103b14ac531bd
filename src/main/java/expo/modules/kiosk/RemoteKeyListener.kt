/*
 * Forwards each key string to the module as an onRemoteKey event.
 */
package expo.modules.kiosk

class RemoteKeyListener(private val module: KioskModule) : (String) -> Unit {
  override fun invoke(key: String) {
    module.sendEvent("onRemoteKey", mapOf("key" to key))
  }
}
