package expo.modules.kiosk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object OverlayPermission {
  /**
   * Whether the app's manifest requests SYSTEM_ALERT_WINDOW; without it the user can't be asked.
   */
  fun isDeclared(context: Context): Boolean =
    context.packageManager
      .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      .requestedPermissions
      ?.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) == true
}
