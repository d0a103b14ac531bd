/*
 * Stand-in for the Expo modules runtime's definition DSL (see expo.modules.kotlin.AppContext):
 * the builder calls that the modules make, kept by name for the host stand-in.
 */
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** A function's JavaScript parameter types and its body, which takes the converted arguments. */
class FunctionDefinition(private val types: List<KType>, private val async: Boolean, private val body: (Array<Any?>) -> Any?) {
  /** Numbers arrive from JavaScript as Double and become the declared Int, Long or Float. */
  fun call(args: List<Any?>, view: View? = null): Any? {
    if (!async) return body(convert(args, view))
    // The body runs here on the calling thread, and the promise comes back already resolved or
    // rejected; Expo instead runs an AsyncFunction body on a background queue and settles the
    // promise later.
    val promise = Promise()
    try {
      promise.resolve(body(convert(args, view)))
    } catch (e: Exception) {
      promise.reject(e)
    }
    return promise
  }

  private fun convert(args: List<Any?>, view: View?): Array<Any?> {
    require(args.size == types.size) { "esperava ${types.size} argumentos, recebeu ${args.size}" }
    val converted = args.mapIndexed { i, arg ->
      when (types[i].classifier) {
        Int::class -> (arg as Number?)?.toInt()
        Long::class -> (arg as Number?)?.toLong()
        Float::class -> (arg as Number?)?.toFloat()
        Double::class -> (arg as Number?)?.toDouble()
        else -> arg
      }
    }
    return (listOfNotNull(view) + converted).toTypedArray()
  }
}

class ModuleDefinitionBuilder {
  var name: String? = null
  val events = HashSet<String>()
  val functions = HashMap<String, FunctionDefinition>()
  val views = ArrayList<ViewDefinitionBuilder<*>>()
  var onStartObserving: (() -> Unit)? = null
  var onStopObserving: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun addFunction(name: String, function: FunctionDefinition) {
    functions[name] = function
  }

  fun <R> Function(name: String, body: () -> R) = addFunction(name, FunctionDefinition(emptyList(), false) { body() })

  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    addFunction(name, FunctionDefinition(listOf(typeOf<P0>()), true) { body(it[0] as P0) })

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views += ViewDefinitionBuilder(viewClass).apply(body)
  }
}

class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) {
  var name: String? = null
  val events = HashSet<String>()
  val props = HashMap<String, FunctionDefinition>()
  val functions = HashMap<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    props[name] = FunctionDefinition(listOf(typeOf<P>()), false) { body(it[0] as T, it[1] as P) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <R> AsyncFunction(name: String, body: (T) -> R) {
    functions[name] = FunctionDefinition(emptyList(), true) { body(it[0] as T) }
  }

  fun setProp(view: View, prop: String, value: Any?) {
    props.getValue(prop).call(listOf(value), view)
  }
}
