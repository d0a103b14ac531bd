/*
 * Stand-in for the Expo modules runtime's view events (see expo.modules.kotlin.AppContext): a
 * delegated property whose name is the event's, sent to the host with its view.
 */
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(body: T)
}

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>) =
    ViewEventCallback<Map<String, Any>> { body -> view.appContext.sendViewEvent(view, property.name, body) }
}
