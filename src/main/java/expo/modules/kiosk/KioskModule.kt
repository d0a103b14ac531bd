/*
 * Exposes an Expo native module named "Kiosk" whose JS-callable functions start and stop a kiosk
 * foreground service, read and clear credentials kept in a private SharedPreferences file, persist
 * a device id, and pass settings on to KioskRuntimeConfig, AlarmReceiver and KioskService.
 * Remote-key events and trim-memory callbacks reach JS as the onRemoteKey and onLowMemory events.
 * That wiring exists only while JS observes events: OnStartObserving installs the KeyEventBridge
 * listener and registers the memory callback, and OnStopObserving removes both. Every function
 * reaches Android through the private context getter, which throws when no React context is
 * available. The metric helpers read /proc and /sys files and sticky broadcasts, and each returns
 * null on failure so that its metric is simply left out.
 */
package expo.modules.kiosk

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

/**
 * Módulo Expo para controle do modo kiosk no Android.
 *
 * - start() / stop() / setUpdating()
 * - readLegacyCredentials() / clearLegacyCredentials()
 * - getDeviceId()
 * - jsHeartbeat() — JS ainda vivo
 * - sha256File(path)
 * - canDrawOverlays() / requestOverlayPermission()
 * - getCapabilities()
 * - setCheckInterval() / configureRelaunchStrategies() / configurePauses() / cancelManualExit()
 * - getDeviceMetrics() / setSystemVolume() / restartApp()
 */
class KioskModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("Kiosk")

        // Eventos JS via Expo EventEmitter (onRemoteKey = teclas de TV Box, onLowMemory = aviso de memória)
        Events("onRemoteKey", "onLowMemory")

        // Ponte de teclas de TV Box -> EventEmitter Expo JS
        OnStartObserving {
            // The listener is a single shared slot on KeyEventBridge, so each assignment replaces
            // the previous one. Each KeyEvent is flattened into a plain map so it crosses the
            // bridge as a JS object.
            KeyEventBridge.listener = { event ->
                sendEvent("onRemoteKey", mapOf(
                    "keyCode"   to event.keyCode,
                    "action"    to event.action,
                    "isLongPress" to event.isLongPress,
                    "repeatCount" to event.repeatCount,
                    "eventTime"   to event.eventTime,
                    "deviceId"    to event.deviceId
                ))
            }
            // registerMemoryCallback returns early when a callback is already held, so repeated
            // start-observing calls never stack callbacks.
            registerMemoryCallback()
        }
        OnStopObserving {
            // Once the slot is cleared, key events are no longer forwarded to JS until observing
            // starts again.
            KeyEventBridge.listener = null
            unregisterMemoryCallback()
        }

        // ── Kiosk control ────────────────────────────────────────────────────

        Function("start") {
            val intent = Intent(context, KioskService::class.java)
            // From API 26 (O) the service is started with startForegroundService, and older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        Function("stop") {
            // The static flag is set before stopService is called, so it is already true by the
            // time the service stops. The repeating alarm is then cancelled as well.
            KioskService.stoppedByUser = true
            context.stopService(Intent(context, KioskService::class.java))
            AlarmReceiver.cancelAlarm(context)
        }

        // The function object is invoked with the flag wrapped in an array, the same call shape
        // sha256File uses.
        Function("setUpdating") { isUpdating: Boolean ->
            KioskSetUpdatingAppFunction()(arrayOf(isUpdating))
        }

        // ── Migração de credenciais legadas (ativação por código) ──────────

        /**
         * Lê credenciais da versão anterior (activation_code) — não depende de internet.
         * Retorna mapa vazio se não houver api_token.
         */
        Function("readLegacyCredentials") {
            // All credential functions share this private preferences file, and this one only
            // reads from it.
            val prefs = context.getSharedPreferences("norberio_activation", Context.MODE_PRIVATE)
            val apiToken = prefs.getString("api_token", null)
            // A null token and an empty token both count as no legacy activation, so an empty map
            // is returned and no other key is read.
            if (apiToken.isNullOrEmpty()) {
                return@Function emptyMap<String, Any?>()
            }
            // Keys other than api_token come back as null when they are absent. device_id is read
            // from the same file that getDeviceId writes.
            mapOf(
                "api_token" to apiToken,
                "player_id" to prefs.getString("player_id", null),
                "player_name" to prefs.getString("player_name", null),
                "tenant_id" to prefs.getString("tenant_id", null),
                "device_id" to prefs.getString("device_id", null),
            )
        }

        /** Remove credenciais legadas. */
        Function("clearLegacyCredentials") {
            // commit() writes synchronously and returns whether the write succeeded, and that
            // Boolean is what JS receives. device_id is not in the removal list, so getDeviceId
            // keeps returning the stored id after a clear.
            context.getSharedPreferences("norberio_activation", Context.MODE_PRIVATE)
                .edit()
                .remove("api_token")
                .remove("activation_code")
                .remove("player_id")
                .remove("player_name")
                .remove("tenant_name")
                .remove("tenant_id")
                .commit()
        }

        Function("getDeviceId") {
            val prefs = context.getSharedPreferences("norberio_activation", Context.MODE_PRIVATE)
            // A stored id always wins, so once an id is written, every later call returns it
            // whatever its original source.
            val saved = prefs.getString("device_id", null)
            if (!saved.isNullOrEmpty()) return@Function saved
            // Any exception while reading ANDROID_ID becomes null, which leads to the random UUID
            // fallback below.
            val androidId = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) { null }
            // A null or empty ANDROID_ID, or this one specific value, is rejected and replaced
            // with a fresh random UUID.
            val id = if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c")
                androidId else UUID.randomUUID().toString()
            // The synchronous commit stores the id before it is returned, so an immediate second
            // call reads the same value back.
            prefs.edit().putString("device_id", id).commit()
            id
        }

        /** Heartbeat do JS — confirma que o JS ainda vive. */
        Function("jsHeartbeat") {
            // elapsedRealtime is a monotonic clock since boot that wall-clock changes do not
            // affect. It is stored in the service's shared atomic field.
            KioskService.lastJsHeartbeat.set(SystemClock.elapsedRealtime())
        }

        /** SHA-256 do arquivo, em hexadecimal. */
        AsyncFunction("sha256File") { path: String ->
            // Plain paths and file:// URIs; a missing file throws and the async call rejects.
            FileSha256Function()(arrayOf(path))
        }

        // ── Permissão de sobreposição ────────────────────────────────────────

        Function("canDrawOverlays") {
            // When the manifest does not declare the permission, false is returned without asking
            // Settings.
            if (!OverlayPermission.isDeclared(context)) return@Function false
            Settings.canDrawOverlays(context)
        }

        Function("requestOverlayPermission") {
            if (!OverlayPermission.isDeclared(context)) {
                Log.d("Kiosk", "Sobreposição ausente no manifesto — não solicita autorização")
                return@Function
            }
            // Abre a tela de autorização só quando ainda não houver permissão.
            if (!Settings.canDrawOverlays(context)) {
                // The package: URI points the settings screen at this app. FLAG_ACTIVITY_NEW_TASK
                // is required when an activity is started from a context that is not an Activity.
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }

        // ── Capabilities (schema JSON) ────────────────────────────────────────

        Function("getCapabilities") {
            // has_overlay_permission reflects only the manifest declaration, not whether the user
            // granted it. All other entries are constants.
            val hasOverlay = OverlayPermission.isDeclared(context)
            mapOf(
                "schema_version"                to 1,
                "has_overlay_permission"        to hasOverlay,
                "alarm_receiver_cancel_supported" to true,
                "check_interval_configurable"   to true,
                "relaunch_strategies_configurable" to true,
            )
        }

        // ── Configuração de intervalo de checagem ────────────────────────────

        Function("setCheckInterval") { intervalMs: Int ->
            KioskRuntimeConfig.setCheckIntervalMs(context, intervalMs.toLong())
            // The interval is stored first and the alarm is rescheduled afterwards, so scheduling
            // runs only once the new value is saved.
            AlarmReceiver.scheduleAlarm(context)
        }

        // The four booleans reach KioskRuntimeConfig in this order: overlay, pendingIntent, home,
        // moveToFront.
        Function("configureRelaunchStrategies") {
            overlay: Boolean, pendingIntent: Boolean, home: Boolean, moveToFront: Boolean ->
            KioskRuntimeConfig.configureStrategies(
                context,
                overlay,
                pendingIntent,
                home,
                moveToFront,
            )
        }

        // ── Manutenção / pausas ──────────────────────────────────────────────
        Function("configurePauses") { maintenanceMs: Int, manualExitMs: Int ->
            KioskRuntimeConfig.configurePauses(context, maintenanceMs.toLong(), manualExitMs.toLong())
        }
        // This delegates to KioskService's companion, and nothing is returned to JS.
        Function("cancelManualExit") {
            KioskService.cancelManualExit()
        }

        // ── IoT: Métricas do dispositivo ─────────────────────────────────────

        Function("getDeviceMetrics") {
            // Each metric group sits in its own try block, so a failure drops only that group's
            // keys. The returned map can therefore hold any subset of the fields.
            val metrics = HashMap<String, Any?>()
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memInfo)
                // Integer division truncates to whole MiB, e.g. 3221225472 bytes gives 3072.
                val totalMb     = (memInfo.totalMem / (1024 * 1024)).toInt()
                val availableMb = (memInfo.availMem / (1024 * 1024)).toInt()
                metrics["memory_total_mb"]     = totalMb
                metrics["memory_free_mb"]      = availableMb
                metrics["low_memory"]          = memInfo.lowMemory
                // memory_free_mb and memory_available_mb always hold the same availMem value.
                metrics["memory_available_mb"] = availableMb
                // The guard avoids dividing by zero. With a total of 3072 and 1024 available, the
                // result is about 66.67 percent.
                if (totalMb > 0) {
                    metrics["memory_used_percent"] = (totalMb - availableMb) * 100.0 / totalMb
                }
            } catch (e: Exception) {
                // Não consegue ler memória
            }
            try {
                val stat        = StatFs(context.filesDir.absolutePath)
                // Block count times block size gives bytes for the filesystem holding the app's
                // files directory. availableBlocksLong counts only the blocks this app may use.
                val totalBlocks = stat.blockCountLong * stat.blockSizeLong
                val freeBlocks  = stat.availableBlocksLong * stat.blockSizeLong
                val storageTotalMb    = (totalBlocks / (1024 * 1024)).toInt()
                val storageAvailableMb = (freeBlocks / (1024 * 1024)).toInt()
                metrics["storage_total_mb"]     = storageTotalMb
                metrics["storage_free_mb"]      = storageAvailableMb
                // The GB values come from the already truncated MB figures, e.g. 30000 MB gives
                // about 29.30.
                metrics["storage_total_gb"]     = storageTotalMb.toDouble() / 1024
                metrics["storage_available_gb"] = storageAvailableMb.toDouble() / 1024
                // This applies the same zero guard as memory, e.g. 30000 total and 12000 available
                // gives 60.0 percent.
                if (storageTotalMb > 0) {
                    metrics["storage_used_percent"] = (storageTotalMb - storageAvailableMb) * 100.0 / storageTotalMb
                }
            } catch (e: Exception) {
                // Não consegue ler storage
            }
            try {
                val uptimeMs = SystemClock.elapsedRealtime()
                // The value is whole seconds since boot, deep sleep included, truncated by integer
                // division.
                metrics["uptime_seconds"] = (uptimeMs / 1000).toInt()
            } catch (e: Exception) {
                // Não consegue ler uptime
            }
            try {
                // getRealMetrics returns the full physical size without subtracting system
                // decorations.
                val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
                val displayMetrics = DisplayMetrics()
                // getRealMetrics fills widthPixels and heightPixels for the default display.
                display.getRealMetrics(displayMetrics)
                // Resolução física em pixels, só quando válida.
                if (displayMetrics.widthPixels > 0 && displayMetrics.heightPixels > 0) {
                    metrics["screen_width"] = displayMetrics.widthPixels
                    metrics["screen_height"] = displayMetrics.heightPixels
                    metrics["screen_resolution"] = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
                }
            } catch (e: Exception) {
                // Resolução do display indisponível; o heartbeat segue sem estes campos
                android.util.Log.w("KioskModule", "resolução indisponível, o heartbeat segue com dp: ${e.message}")
            }
            try {
                // The key is added only when macAddress finds a usable address.
                macAddress()?.let { metrics["mac_address"] = it }
            } catch (e: Exception) {}
            try {
                // readCpuUsage sleeps 100 ms between its two samples, so this synchronous function
                // blocks the calling thread at least that long.
                readCpuUsage()?.let { metrics["cpu_usage"] = it }
            } catch (e: Exception) {}
            try {
                (readBatteryTemperature() ?: readThermalZoneTemperature())?.let {
                    if (it > 0) metrics["temperature"] = it
                }
            } catch (e: Exception) {}
            try {
                // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
                // without registering anything.
                context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let {
                    val present = it.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                    val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    // Devices with no battery and missing extras are skipped. Integer math
                    // truncates, e.g. level 45 on scale 50 gives 90.
                    if (present && level >= 0 && scale > 0) {
                        metrics["battery_level"] = level * 100 / scale
                        val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                        // A full battery is reported as charging too.
                        metrics["battery_charging"] = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL
                    }
                }
            } catch (e: Exception) {}
            // The map is returned even when it is empty because every block failed.
            metrics
        }

        // ── IoT: Volume do sistema ───────────────────────────────────────────

        Function("setSystemVolume") { percent: Int ->
            try {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Out-of-range input is clamped, so -5 becomes 0 and 150 becomes 100.
                val safePercent = percent.coerceIn(0, 100)
                // For example, a maximum of 15 at 50 percent gives 7.5, which truncates to level
                // 7. Flags 0 means the change shows no volume UI and plays no sound.
                val targetLevel = (maxVolume * safePercent / 100f).toInt()
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetLevel, 0)
            } catch (e: Exception) {
                android.util.Log.e("Kiosk", "Erro ao setar volume: ${e.message}")
            }
        }

        // ── IoT: Restart do app ──────────────────────────────────────────────

        Function("restartApp") {
            // The launch intent is null when the package has no launcher activity. In that case
            // nothing is scheduled, but the process is still killed.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (intent != null) {
                // FLAG_ONE_SHOT lets the PendingIntent fire only once, and FLAG_IMMUTABLE stops
                // other apps from changing its intent.
                val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)
                // The alarm uses the wall-clock RTC base and is set one second ahead so it is in
                // place before the process dies.
                val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Agenda a reabertura em 1s antes de matar o processo.
                alarm.scheduleCompatibleExact(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent)
            }
            // The process ends here, so the JS call never receives a return value. Any relaunch
            // depends on the alarm set above.
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /** Snapshot de /proc/stat usado para medir uso de CPU entre duas leituras. */
    private data class CpuSnapshot(val idle: Long, val total: Long)

    /** Lê a linha "cpu" agregada de /proc/stat; null se indisponível. */
    private fun readCpuStat(): CpuSnapshot? {
        return try {
            // Only the first line is read, which in /proc/stat is the aggregate "cpu " line
            // covering all cores.
            val line = java.io.File("/proc/stat").bufferedReader().use { it.readLine() }
            if (line == null || !line.startsWith("cpu ")) return null
            // The text is split on whitespace, the "cpu" label is dropped, and only the numeric
            // tick counters are kept.
            val fields = line.split("\\s+".toRegex()).drop(1).mapNotNull { it.toLongOrNull() }
            if (fields.size < 5) return null
            // Index 3 is idle and index 4 is iowait, and both count as idle time. The total is the
            // sum of every numeric field.
            val idle = fields[3] + (fields.getOrNull(4) ?: 0L) // idle + iowait
            CpuSnapshot(idle, fields.sum())
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uso medido por duas leituras de /proc/stat separadas por 100ms (bloqueante).
     * Retorna null se as duas leituras não trouxerem deltas utilizáveis.
     */
    private fun readCpuUsage(): Double? {
        val start = readCpuStat() ?: return null
        Thread.sleep(100)
        val end = readCpuStat() ?: return null
        val totalDelta = end.total - start.total
        val idleDelta = end.idle - start.idle
        // A zero or negative total delta returns null instead of dividing. For example, a total
        // delta of 40 with an idle delta of 30 gives 25.0 percent.
        if (totalDelta <= 0) return null
        return ((1.0 - idleDelta.toDouble() / totalDelta) * 100.0).coerceIn(0.0, 100.0)
    }

    private fun macAddress(): String? {
        // Interfaces with these names are checked in this order before any other interface.
        val preferredNames = listOf("eth0", "wlan0", "eth1", "wlan1")
        // An address in this set is treated as absent, so format returns null and the search moves
        // on.
        val blockedMacs = setOf("00:00:00:00:00:00", "02:00:00:00:00:00")

        fun format(bytes: ByteArray?): String? {
            if (bytes == null || bytes.isEmpty()) return null
            // %02X on a Byte prints the unsigned two-digit value, so a negative byte such as -1
            // becomes "FF".
            return bytes.joinToString(":") { "%02X".format(it) }
                .takeUnless { it in blockedMacs }
        }

        fun find(all: List<NetworkInterface>, requireUp: Boolean): String? {
            for (name in preferredNames) {
                // Names are matched without regard to case, and a name with no matching interface
                // is skipped.
                val nic = all.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: continue
                // isUp can throw, and runCatching treats any failure as down.
                if (requireUp && !runCatching { nic.isUp }.getOrDefault(false)) continue
                format(nic.hardwareAddress)?.let { return it }
            }

            // The fallback takes the first non-loopback, non-virtual interface in enumeration
            // order that has a formattable address.
            return all.asSequence()
                .filter { !it.isLoopback && !it.isVirtual }
                .filter { !requireUp || runCatching { it.isUp }.getOrDefault(false) }
                .mapNotNull { format(it.hardwareAddress) }
                .firstOrNull()
        }

        return try {
            // getNetworkInterfaces can return null when the device has no interfaces, and null is
            // then returned.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
            val all = Collections.list(interfaces)

            // Preferir interfaces UP com endereço físico; sem nenhuma, aceita as que estão DOWN.
            find(all, true) ?: find(all, false)
        } catch (e: Exception) {
            null
        }
    }

    /** Lê temperatura da bateria via BatteryManager. */
    private fun readBatteryTemperature(): Double? {
        return try {
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                ?: return null
            // The default of 0 makes a missing extra fall through to null.
            val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
            // For example, a reading of 315 becomes 31.5.
            if (temp > 0) temp / 10.0 else null // Android reporta em décimos de grau
        } catch (e: Exception) {
            null
        }
    }

    /** Lê temperatura de thermal zones do sistema (/sys/class/thermal/). */
    private fun readThermalZoneTemperature(): Double? {
        val thermalPaths = listOf(
            "/sys/class/thermal/thermal_zone0/temp",
            "/sys/class/thermal/thermal_zone1/temp",
            "/sys/devices/virtual/thermal/thermal_zone0/temp",
            "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp",
            "/sys/devices/system/cpu/cpufreq/cputemp"
        )
        // The first readable file holding a number wins, and later paths are not tried.
        for (path in thermalPaths) {
            try {
                val f = java.io.File(path)
                if (f.exists() && f.canRead()) {
                    val raw = f.readText().trim().toDoubleOrNull()
                    // Scaling depends on size: a value above 1000 is divided by 1000, a value
                    // above 100 is divided by 10 (450 becomes 45.0), and anything else is used as
                    // is.
                    if (raw != null) {
                        // Valores geralmente em millicelsius (ex: 45000 = 45°C)
                        return if (raw > 1000) raw / 1000.0
                               else if (raw > 100) raw / 10.0
                               else raw
                    }
                }
            } catch (e: Exception) {
                // Any read or parse error moves on to the next path, and null is returned when all
                // paths fail.
                continue
            }
        }
        return null
    }

    // ── Aviso de memória baixa ───────────────────────────────────────────────
    // Repassa os níveis de trim-memory ao JS pelo evento onLowMemory.

    private var memoryCallback: android.content.ComponentCallbacks2? = null

    /**
     * memoryCallback holds the one registered instance so that unregisterMemoryCallback can remove
     * exactly that object.
     */
    private fun registerMemoryCallback() {
        if (memoryCallback != null) return
        val callback = object : android.content.ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // Only the three running trim levels produce an event, and every other level
                // returns before sending anything.
                val levelName = when (level) {
                    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "running_moderate"
                    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "running_low"
                    android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "running_critical"
                    else -> return
                }
                // If getMemoryInfo throws, the untouched MemoryInfo is still sent, so the memory
                // fields then carry its default values.
                val memInfo = android.app.ActivityManager.MemoryInfo()
                try {
                    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                        .getMemoryInfo(memInfo)
                } catch (e: Exception) {}
                sendEvent("onLowMemory", mapOf(
                    "level" to level,
                    "level_name" to levelName,
                    "available_mb" to (memInfo.availMem / 1024 / 1024),
                    "total_mb" to (memInfo.totalMem / 1024 / 1024),
                    "system_low_memory" to memInfo.lowMemory
                ))
            }

            override fun onLowMemory() {
                // A legacy low-memory call is reported as running_critical through the same path.
                onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
            }

            override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {}
        }
        // The field is set only after registration, so a throwing register leaves it null and a
        // later call tries again.
        context.registerComponentCallbacks(callback)
        memoryCallback = callback
    }

    private fun unregisterMemoryCallback() {
        memoryCallback?.let {
            try {
                // Exceptions are swallowed and the field is cleared anyway, so the next register
                // starts fresh.
                context.unregisterComponentCallbacks(it)
            } catch (e: Exception) {}
        }
        memoryCallback = null
    }

    /**
     * The context is resolved on every access rather than cached, so each call sees the current
     * reactContext. Without one, it throws IllegalArgumentException.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw IllegalArgumentException("React context indisponível")

}
