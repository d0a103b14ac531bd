/*
 * Returns the Kotlin reflection KType for String on each call.
 */
package expo.modules.kiosk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FileSha256StringType : () -> KType {
  override fun invoke(): KType =
    typeOf<String>()
}
