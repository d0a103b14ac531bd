/*
 * Stand-in for the Expo modules runtime's Module base class (see expo.modules.kotlin.AppContext).
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendModuleEvent(this, name, body)

  // The one-or-more-parameter Function forms are member extensions here, so that the builder's
  // own zero-parameter Function is tried first and a lambda without parameters is not ambiguous.
  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    addFunction(name, FunctionDefinition(listOf(typeOf<P0>()), false) { body(it[0] as P0) })

  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1) -> R) =
    addFunction(name, FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) })

  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.Function(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R
  ) = addFunction(
    name,
    FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), false) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  )
}
