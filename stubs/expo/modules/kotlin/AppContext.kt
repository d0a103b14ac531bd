/*
 * Stand-in for the Expo modules runtime inside the React Native app (the host that loads these
 * modules), which can't be built or run here. It does the host's part: keeps each module's
 * functions, events and views by name, calls them as JavaScript does, and hands every module
 * event and view event to the one listener that the JavaScript side sets.
 */
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ViewDefinitionBuilder

class AppContext(val reactContext: Context?) {
  /** JavaScript's side: event name, body, and the view for a view event (null for a module's). */
  var eventListener: ((name: String, body: Map<String, Any?>?, view: View?) -> Unit)? = null

  private val modules = HashMap<String, ModuleDefinitionBuilder>()
  private val views = HashMap<String, ViewDefinitionBuilder<*>>()
  private val moduleNames = java.util.IdentityHashMap<Module, String>()

  /** Registers a module under its Name; its views go under their Name, or the module's. */
  fun registerModule(module: Module): String {
    module.appContext = this
    val definition = module.definition()
    val name = definition.name ?: module.javaClass.simpleName
    modules[name] = definition
    moduleNames[module] = name
    definition.views.forEach { views[it.name ?: name] = it }
    return name
  }

  /** Calls a function with JavaScript-style arguments; an AsyncFunction gives a settled [Promise]. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any? =
    definition(module).functions.getValue(function).call(args.toList())

  fun startObserving(module: String) = definition(module).onStartObserving?.invoke()

  fun stopObserving(module: String) = definition(module).onStopObserving?.invoke()

  /** Creates a view of the class registered under [name] with (Context, AppContext). */
  fun createView(name: String, context: Context = reactContext!!): View {
    val viewClass = views.getValue(name).viewClass.java
    return viewClass.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, this)
  }

  fun setViewProp(view: View, prop: String, value: Any?) = viewDefinition(view).setProp(view, prop, value)

  fun callViewFunction(view: View, function: String, vararg args: Any?): Any? =
    viewDefinition(view).functions.getValue(function).call(args.toList(), view)

  fun sendModuleEvent(module: Module, name: String, body: Map<String, Any?>?) {
    require(name in definition(moduleNames.getValue(module)).events) { "evento não declarado: $name" }
    eventListener?.invoke(name, body, null)
  }

  fun sendViewEvent(view: View, name: String, body: Map<String, Any?>) {
    require(name in viewDefinition(view).events) { "evento não declarado: $name" }
    eventListener?.invoke(name, body, view)
  }

  private fun definition(module: String) =
    modules[module] ?: throw IllegalArgumentException("módulo não registrado: $module")

  private fun viewDefinition(view: View) = views.values.first { it.viewClass.isInstance(view) }
}
