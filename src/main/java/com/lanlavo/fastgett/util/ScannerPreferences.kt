package com.lanlavo.fastgett.util

import android.content.Context

/**
 * Barcode scanner mode chosen in the settings: "none", "camera", "bluetooth" (address under
 * "scanner_bt_address") or the built-in keyboard-wedge scanner.
 */
object ScannerPreferences {
    const val KEY_MODE = "scanner_mode"
    const val MODE_NONE = "none"

    fun getMode(context: Context): String =
        AppUserPreferences.prefs(context).getString(KEY_MODE, MODE_NONE)?.trim().orEmpty()
            .ifEmpty { MODE_NONE }
}
