/*
 * Provides Context extensions that classify the device from the system UI mode, and one that
 * deletes a stored preferences file. currentUiModeType fetches the UiModeManager once and caches
 * it process-wide, falling back to UI_MODE_TYPE_NORMAL. deviceType maps that mode to a label.
 * PrefsEventStore calls clearLegacyPrefs when opening its encrypted file fails.
 */
package app.device

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import java.io.File

/**
 * Volatile, so a manager cached inside the synchronized block is visible to other threads without
 * locking.
 */
@JvmField @Volatile var cachedUiModeManager: UiModeManager? = null

fun Context.deviceType() =
    when {
        currentUiModeType() == Configuration.UI_MODE_TYPE_TELEVISION ->
            "television"
        currentUiModeType() == Configuration.UI_MODE_TYPE_WATCH ->
            "watch"
        currentUiModeType() == Configuration.UI_MODE_TYPE_CAR ->
            "car"
        currentUiModeType() == Configuration.UI_MODE_TYPE_DESK ->
            "desk"
        currentUiModeType() == Configuration.UI_MODE_TYPE_APPLIANCE ->
            "appliance"
        // Normal mode splits at 600dp of smallest width, so 411 gives "mobile" and 800 gives
        // "tablet".
        currentUiModeType() == Configuration.UI_MODE_TYPE_NORMAL && resources.configuration.smallestScreenWidthDp < 600 ->
            "mobile"
        currentUiModeType() == Configuration.UI_MODE_TYPE_NORMAL && resources.configuration.smallestScreenWidthDp >= 600 ->
            "tablet"
        else -> "unkonwn"
    }

@SuppressLint("ServiceCast")
fun Context.currentUiModeType(): Int {
    // The cache is checked again inside the lock, which is taken on the receiver Context. Mode
    // types outside DESK..VR_HEADSET, such as UNDEFINED, become NORMAL.
    return (cachedUiModeManager ?: synchronized(this) {
        cachedUiModeManager ?: (applicationContext
            .getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            .also { cachedUiModeManager = it }
    })?.currentModeType
        ?.takeIf { it in Configuration.UI_MODE_TYPE_DESK..Configuration.UI_MODE_TYPE_VR_HEADSET }
        ?: Configuration.UI_MODE_TYPE_NORMAL
}

fun Context.clearLegacyPrefs() {
    val prefsDir = File(filesDir.parent + "/shared_prefs/")
    if (prefsDir.exists()) {
        val list = prefsDir.list() ?: emptyArray()
        if (list.contains("wysitat_prefs.xml")) {
            // Clearing through the framework first empties its in-memory copy before the file
            // itself is deleted.
            getSharedPreferences("wysitat_prefs", 0).edit().clear().commit()
            File(prefsDir,"wysitat_prefs.xml").delete()
        }
    }
}
