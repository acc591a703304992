package com.lanlavo.fastgett.util

import android.content.SharedPreferences

/**
 * UI controls the Manager blocks for this device (bootstrap "blocked controls"), kept in
 * "app_settings" so the login screen can gate the settings entry offline.
 */
object OperationPermissions {
    private const val KEY_BLOCKED_CONTROLS = "blocked_controls"
    const val CONTROL_SETTINGS = "settings"

    /** Replaces the stored list; ids are kept trimmed and lower-case, blanks dropped. */
    fun storeBlockedControls(prefs: SharedPreferences, blocked: Collection<String>?) {
        val clean = blocked.orEmpty().map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        prefs.edit().putStringSet(KEY_BLOCKED_CONTROLS, clean).apply()
    }

    fun loadBlockedControls(prefs: SharedPreferences): Set<String> =
        prefs.getStringSet(KEY_BLOCKED_CONTROLS, null)?.toSet().orEmpty()

    fun isSettingsAllowed(blocked: Set<String>): Boolean = CONTROL_SETTINGS !in blocked
}
