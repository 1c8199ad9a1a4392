/*
 * Identifies the device for the rest of the app with a stable ID, a display name, and a
 * TV-or-phone mode. getDeviceId tries the eth0 and then the wlan0 hardware address, then the
 * Android ID, then a random UUID persisted in "device_prefs". The parameterless getDeviceType
 * reads the system configuration and Build strings, while the Context overload delegates to isTv.
 * Once isTv decides the device is a TV, it stores that result in "device_mode_prefs", and every
 * later call returns true without rechecking.
 */
package com.dorvera.tv.utils

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.net.NetworkInterface
import java.util.Locale
import java.util.UUID

object DeviceManager {
    
    /**
     * A MAC comes back as uppercase colon-separated hex such as "A4:5E:60:01:02:03", while the
     * fallbacks are plain strings, so IDs can arrive in two formats.
     */
    fun getDeviceId(context: Context): String {
        // Prioridad 1: MAC real de la interfaz de red
        val mac = getHardwareMac()
        if (mac != null) {
            return mac
        }
        
        // Prioridad 2: Android ID
        var id: String? = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        
        // Filtrar IDs genericos que no son unicos por dispositivo
        if (id.isNullOrEmpty() || id == "9774d56d682e549c") {
            val deviceBaseName = "device_prefs"
            val keyName = "device_uuid"
            val prefs = context.getSharedPreferences(deviceBaseName, Context.MODE_PRIVATE)
            var uuid: String? = prefs.getString(keyName, null)

            // The UUID is only generated on first need; later calls reuse the stored value.
            if (uuid == null) {
                // Stripping the dashes leaves 32 hex characters; apply() writes in the background,
                // but this call already holds the value.
                uuid = UUID.randomUUID().toString().replace("-", "")
                prefs.edit().putString(keyName, uuid).apply()
            }

            id = uuid
        }
        
        // This is non-null here: either the Android ID passed the filter or it was replaced by the
        // UUID.
        return id!!
    }
    
    fun getDeviceName(): String {
        var manuf: String = Build.MANUFACTURER
        // Only the first letter is capitalized, so "samsung" becomes "Samsung"; an empty
        // manufacturer is left as is.
        if (manuf.length > 0) {
           val sb = StringBuilder()
           sb.append(manuf.substring(0, 1).uppercase())
           sb.append(manuf.substring(1))
           manuf = sb.toString()
        }
        
        val mod: String = Build.MODEL
        // This case-insensitive prefix check avoids doubling the brand. With manufacturer
        // "Samsung", MODEL "Samsung SM-T500" is returned alone, while MODEL "SM-T500" yields
        // "Samsung SM-T500". An empty manufacturer always matches, so just the model is returned.
        if (mod.startsWith(manuf, true)) {
            return mod
        } else {
            return manuf + " " + mod
        }
    }
    
    fun getDeviceType(): String {
        // This uses the system Resources instead of an app Context, so the method needs no
        // argument; the masked UI mode type is then compared with the literal 4.
        val conf = Resources.getSystem().configuration
        val mode = conf.uiMode and Configuration.UI_MODE_TYPE_MASK
        
        if (mode == 4) {
            return "tv"
        }
        
        val modelCheck: String = Build.MODEL
        // Any model containing "TV" in any case counts; the last check needs both a Google
        // manufacturer and "ADT" in the model.
        if (modelCheck.contains("TV", true)) {
            return "tv"
        }
        val manuf: String = Build.MANUFACTURER
        if (manuf.contains("Google", true) && modelCheck.contains("ADT", true)) {
            return "tv"
        }
        
        return "phone"
    }
    
    /**
     * The wired interface wins: a box exposing both eth0 and wlan0 reports the eth0 address.
     */
    private fun getHardwareMac(): String? {
        // eth0 para boxes con cable, wlan0 para boxes que solo usan WiFi.
        val eth = getInterfaceMac("eth0")
        if (eth != null) {
            return eth
        }

        val wifi = getInterfaceMac("wlan0")
        if (wifi != null) {
            return wifi
        }

        return null
    }
    
    private fun getInterfaceMac(name: String): String? {
        return try {
            val iface = NetworkInterface.getByName(name) ?: return null
            val raw = iface.hardwareAddress ?: return null
            // Only 6-byte addresses are formatted; a missing interface, a missing address or any
            // other length gives null.
            if (raw.size != 6) return null

            val mac = StringBuilder()
            for (index in raw.indices) {
                if (index > 0) mac.append(":")
                // Masking with 0xFF turns a signed byte such as -1 into 255, so %02X prints "FF"
                // and not a sign-extended value.
                val value = raw[index].toInt() and 0xFF
                mac.append(String.format(Locale.US, "%02X", value))
            }

            val result = mac.toString()
            // Three fixed addresses are rejected, so the caller falls through to the next source.
            if (result == "02:00:00:00:00:00" || result == "00:00:00:00:00:00" || result == "FF:FF:FF:FF:FF:FF") {
                null
            } else {
                result
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Unlike the parameterless getDeviceType, this follows isTv and therefore also reflects the
     * stored flag.
     */
    fun getDeviceType(context: Context): String {
        return if (isTv(context)) "tv" else "phone"
    }

    /**
     * The checks stop at the first TV signal: the forced intent extra, the UI mode, the leanback
     * or television feature, hardware keywords, and finally screen size. Only the automotive and
     * small-touchscreen exits return false. A non-automotive device without a touchscreen always
     * ends up as TV.
     */
    fun isTv(context: Context): Boolean {
        try {
            val sp = context.getSharedPreferences("device_mode_prefs", Context.MODE_PRIVATE)
            val savedTv = sp.getBoolean("tv_mode_detected", false)

            // Once the flag is stored, every later call returns true at once, even if the device
            // would now fail the checks.
            if (!savedTv) {
                val activity = context as? Activity
                // This applies only when the Context is an Activity; other contexts skip this
                // check.
                val activityForcedTv = activity?.intent?.getBooleanExtra("force_tv_mode", false) == true

                if (!activityForcedTv) {
                    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    val uiModeTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

                    if (!uiModeTv) {
                        val packageManager = context.packageManager
                        val androidTv =
                            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            packageManager.hasSystemFeature("android.hardware.type.television")

                        if (!androidTv) {
                            // An automotive device returns false here. Only non-automotive
                            // devices reach the keyword check.
                            if (packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
                                return false
                            }

                            // Nombres conocidos de TV / TV box en los datos del equipo
                            val hardwareId = (Build.MODEL + " " + Build.DEVICE + " " + Build.PRODUCT + " " +
                                Build.MANUFACTURER).lowercase(Locale.getDefault())
                            val tvKeywords = listOf(
                                "android tv", "google tv", "smarttv", "tv box", "bravia", "shield",
                                "mibox", "mi box", "mitv", "firetv", "aft", "chromecast", "aquos", " atv "
                            )
                            // The keywords are matched as substrings of the lowercased,
                            // space-joined Build fields; " atv " needs a space on both sides, so
                            // it cannot match the first word or the end of the manufacturer.
                            val hardwareTv = tvKeywords.any { hardwareId.contains(it) }

                            if (!hardwareTv) {
                                // Con pantalla tactil solo cuenta como TV si la pantalla es grande
                                if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                                    val configuration = context.resources.configuration
                                    // Both conditions must hold for phone mode. A touchscreen
                                    // device whose smallest width is 600dp or more, for example
                                    // 720dp, falls through and is recorded as TV.
                                    if (configuration.smallestScreenWidthDp < 600 &&
                                        (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) <
                                        Configuration.SCREENLAYOUT_SIZE_XLARGE
                                    ) {
                                        return false
                                    }
                                }
                            }
                        }
                    }
                }

                // Every path that reaches this line persists the flag, so detection runs until its
                // first true result and never again.
                sp.edit().putBoolean("tv_mode_detected", true).apply()
                Log.i("DEVICE_MODE", "Modo TV detectado y fijado para toda la sesion")
            }
            // This returns true both for a freshly detected TV and for the stored flag.
            return true
        } catch (e: Exception) {
            Log.w("DEVICE_MODE", "No se pudo completar la deteccion TV", e)
            // An error reports phone mode but stores nothing, so the next call tries detection
            // again.
            return false
        }
    }
}
