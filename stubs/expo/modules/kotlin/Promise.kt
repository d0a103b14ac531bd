/*
 * Stand-in for the Expo runtime's promise: what JavaScript gets from an AsyncFunction. The host
 * stand-in settles it before the call returns.
 */
package expo.modules.kotlin

class Promise {
  var value: Any? = null
    private set
  var error: Throwable? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
  }

  fun reject(error: Throwable) {
    this.error = error
  }
}
