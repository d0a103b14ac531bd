/*
 * Returns the Kotlin reflection KType for Boolean on each call.
 */
package expo.modules.kiosk

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object KioskBooleanType6 : () -> KType {
  override fun invoke(): KType =
    typeOf<Boolean>()
}
