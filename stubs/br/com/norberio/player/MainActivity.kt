/*
 * Stand-in for the app's React Native launcher activity, which can't be built or run here. Of it,
 * this code needs only that the key events it receives reach KeyEventBridge.listener.
 */
package br.com.norberio.player

import android.app.Activity
import android.view.KeyEvent
import expo.modules.kiosk.KeyEventBridge

class MainActivity : Activity() {
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    KeyEventBridge.listener?.invoke(event)
    return super.dispatchKeyEvent(event)
  }
}
