/*
 * Stand-in for the Expo modules runtime's ExpoView (see expo.modules.kotlin.AppContext): the
 * native view that the host creates with (Context, AppContext).
 */
package expo.modules.kotlin.views

import android.content.Context
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : FrameLayout(context)
