/*
 * Keeps the production screen mode in the user preferences as "simple" or "expanded". Both reads
 * and writes collapse any other value to expanded, so a missing, blank or unknown stored string
 * always reads as expanded, and the boolean helpers are thin wrappers over getMode and setMode.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import android.content.SharedPreferences

object ProductionModePreferences {
    const val KEY_MODE = "production_ui_mode"
    const val MODE_SIMPLE = "simple"
    const val MODE_EXPANDED = "expanded"

    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    fun getMode(context: Context): String {
        val stored = prefs(context).getString(KEY_MODE, MODE_EXPANDED)?.trim().orEmpty()
        // Trimmed before comparing, so " simple " still counts as simple.
        return if (stored == MODE_SIMPLE) MODE_SIMPLE else MODE_EXPANDED
    }

    fun isExpanded(context: Context): Boolean = getMode(context) == MODE_EXPANDED

    fun isSimple(context: Context): Boolean = getMode(context) == MODE_SIMPLE

    fun setMode(context: Context, mode: String) {
        val normalized = if (mode == MODE_SIMPLE) MODE_SIMPLE else MODE_EXPANDED
        prefs(context).edit().putString(KEY_MODE, normalized).apply()
    }

    fun setExpanded(context: Context, expanded: Boolean) {
        setMode(context, if (expanded) MODE_EXPANDED else MODE_SIMPLE)
    }
}
