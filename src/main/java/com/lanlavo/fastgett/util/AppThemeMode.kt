package com.lanlavo.fastgett.util

import android.content.SharedPreferences

/** App colour theme; stored as [prefValue] under "app_theme_mode" in [AppUserPreferences]. */
enum class AppThemeMode(val prefValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        const val PREF_KEY = "app_theme_mode"

        /** A missing or unknown value follows the system setting. */
        fun fromPrefs(prefs: SharedPreferences): AppThemeMode {
            val v = prefs.getString(PREF_KEY, null)
            return entries.firstOrNull { it.prefValue == v } ?: SYSTEM
        }
    }
}
