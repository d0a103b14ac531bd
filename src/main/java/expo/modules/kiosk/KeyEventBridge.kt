package expo.modules.kiosk

import android.view.KeyEvent

/**
 * Holds the one listener of the key events that the app's activity hands on (TV-box remote keys).
 */
object KeyEventBridge {
  @Volatile
  var listener: ((KeyEvent) -> Unit)? = null
}
