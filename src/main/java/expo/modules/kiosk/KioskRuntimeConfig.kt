/*
 * Reads and writes kiosk settings in private SharedPreferences: a check interval, two pause limits
 * and four on/off strategy flags. Each getter falls back to a default when its key was never
 * written. The setters clamp or replace out-of-range values before saving. Writes use apply, so
 * readers in the same process see the new values at once while the disk write finishes in the
 * background.
 */
package expo.modules.kiosk

import android.content.Context

object KioskRuntimeConfig {
  private const val PREFS = "norberio_kiosk_config"
  private const val KEY_CHECK_INTERVAL_MS = "check_interval_ms"
  private const val KEY_MANUAL_EXIT_MAX_MS = "manual_exit_max_ms"
  private const val KEY_UPDATE_PAUSE_MAX_MS = "update_pause_max_ms"
  private const val KEY_STRATEGY_OVERLAY = "strategy_overlay"
  private const val KEY_STRATEGY_PENDING_INTENT = "strategy_pending_intent"
  private const val KEY_STRATEGY_HOME = "strategy_home"
  private const val KEY_STRATEGY_MOVE_TO_FRONT = "strategy_move_to_front"

  /**
   * The defaults are in milliseconds: 2 minutes is 120000, 10 minutes is 600000 and 30 minutes is
   * 1800000.
   */
  const val DEFAULT_CHECK_INTERVAL_MS = 2 * 60 * 1000L
  const val DEFAULT_UPDATE_PAUSE_MAX_MS = 10 * 60 * 1000L
  const val DEFAULT_MANUAL_EXIT_MAX_MS = 30 * 60 * 1000L
  /**
   * configurePauses raises negative manual-exit limits to this 0.
   */
  const val MANUAL_EXIT_NEVER_EXPIRES = 0L

  private const val MIN_CHECK_INTERVAL_MS = 15 * 1000L

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun checkIntervalMs(context: Context): Long =
    prefs(context).getLong(KEY_CHECK_INTERVAL_MS, DEFAULT_CHECK_INTERVAL_MS)

  fun setCheckIntervalMs(context: Context, ms: Long) {
    // Intervals under 15 seconds are raised to the floor, so 5000 is stored as 15000.
    prefs(context).edit().putLong(KEY_CHECK_INTERVAL_MS, ms.coerceAtLeast(MIN_CHECK_INTERVAL_MS)).apply()
  }

  /**
   * Each strategy flag reads as true until it has been written.
   */
  fun useOverlay(context: Context): Boolean =
    prefs(context).getBoolean(KEY_STRATEGY_OVERLAY, true)

  fun usePendingIntent(context: Context): Boolean =
    prefs(context).getBoolean(KEY_STRATEGY_PENDING_INTENT, true)

  fun useHome(context: Context): Boolean =
    prefs(context).getBoolean(KEY_STRATEGY_HOME, true)

  fun useMoveToFront(context: Context): Boolean =
    prefs(context).getBoolean(KEY_STRATEGY_MOVE_TO_FRONT, true)

  fun updatePauseMaxMs(context: Context): Long =
    prefs(context).getLong(KEY_UPDATE_PAUSE_MAX_MS, DEFAULT_UPDATE_PAUSE_MAX_MS)

  fun manualExitMaxMs(context: Context): Long =
    prefs(context).getLong(KEY_MANUAL_EXIT_MAX_MS, DEFAULT_MANUAL_EXIT_MAX_MS)

  fun configurePauses(
    context: Context,
    updatePauseMs: Long,
    manualExitMs: Long
  ) {
    // A zero or negative update pause stores the 10-minute default, and a negative manual-exit
    // limit becomes 0, so (-1, -5) stores 600000 and 0.
    prefs(context).edit()
      .putLong(KEY_UPDATE_PAUSE_MAX_MS, if (updatePauseMs > 0) updatePauseMs else DEFAULT_UPDATE_PAUSE_MAX_MS)
      .putLong(KEY_MANUAL_EXIT_MAX_MS, manualExitMs.coerceAtLeast(MANUAL_EXIT_NEVER_EXPIRES))
      .apply()
  }

  fun configureStrategies(
    context: Context,
    overlay: Boolean,
    pendingIntent: Boolean,
    home: Boolean,
    moveToFront: Boolean
  ) {
    // All four flags go into one edit, so they are saved together.
    prefs(context).edit()
      .putBoolean(KEY_STRATEGY_OVERLAY, overlay)
      .putBoolean(KEY_STRATEGY_PENDING_INTENT, pendingIntent)
      .putBoolean(KEY_STRATEGY_HOME, home)
      .putBoolean(KEY_STRATEGY_MOVE_TO_FRONT, moveToFront)
      .apply()
  }
}
