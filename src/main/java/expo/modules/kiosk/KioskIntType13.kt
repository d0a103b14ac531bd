/*
 * Returns the Kotlin reflection KType for Int on each call.
 */
package expo.modules.kiosk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object KioskIntType13 : () -> KType {
  override fun invoke(): KType =
    typeOf<Int>()
}
