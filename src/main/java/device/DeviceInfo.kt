/*
 * Maps the device's current UI mode to a device-type label and exposes the OS release string.
 * deviceType relies on uiModeType, which gets the UiModeManager from the application context. It
 * caches that manager in a file-level volatile field shared by every caller.
 */
package device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

object DeviceInfo {
    /** The Android version that the User-Agent ends with, e.g. "15". */
    fun androidVersion(context: Context): String = Build.VERSION.RELEASE
}

/**
 * Stays null when the service lookup or cast fails, so a later call repeats the lookup.
 */
@Volatile
private var uiModeManager: UiModeManager? = null

/**
 * Branches are tested in order. In normal mode, a smallest screen width of 599 dp gives mobile and
 * 600 dp gives tablet. VR headset mode matches no branch and falls to else.
 */
internal fun Context.deviceType() = when {
    uiModeType() == Configuration.UI_MODE_TYPE_TELEVISION -> "television"
    uiModeType() == Configuration.UI_MODE_TYPE_WATCH -> "watch"
    uiModeType() == Configuration.UI_MODE_TYPE_CAR -> "car"
    uiModeType() == Configuration.UI_MODE_TYPE_DESK -> "desk"
    uiModeType() == Configuration.UI_MODE_TYPE_APPLIANCE -> "appliance"
    uiModeType() == Configuration.UI_MODE_TYPE_NORMAL
            && resources.configuration.smallestScreenWidthDp < 600 -> "mobile"
    uiModeType() == Configuration.UI_MODE_TYPE_NORMAL
            && resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"

    else -> "unkonwn"
}

/** Looks up the UiModeManager once and caches it. */
internal fun Context.uiModeType(): Int {
    // The read outside the lock skips locking once the manager is cached. The second read inside
    // the lock avoids a repeated lookup by a racing thread.
    val manager = uiModeManager ?: synchronized(this) {
        uiModeManager ?: applicationContext
            .getSystemService(Context.UI_MODE_SERVICE)
            .let { it as? UiModeManager }
            .also { uiModeManager = it }
    }
    return manager?.currentModeType
        // Unknown mode types fall back to the normal mode.
        ?.takeIf { it in (Configuration.UI_MODE_TYPE_DESK..Configuration.UI_MODE_TYPE_VR_HEADSET) }
        ?: Configuration.UI_MODE_TYPE_NORMAL
}
