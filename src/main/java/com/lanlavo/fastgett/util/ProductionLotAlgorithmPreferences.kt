/*
 * Stores one switch in the user preferences that says whether production applies lots
 * automatically; it defaults to false when nothing has been saved.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Production-only setting: whether lots are applied automatically.
 */
object ProductionLotAlgorithmPreferences {

    fun prefs(context: Context): SharedPreferences =
        AppUserPreferences.prefs(context)

    const val KEY_AUTO_LOTS = "production_auto_lots_enabled"

    fun isAutoLotsEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_LOTS, false)

    fun setAutoLotsEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_LOTS, enabled).apply()
    }
}
