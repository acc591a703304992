package com.lanlavo.fastgett.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Device-local user settings (printers, label templates, theme, scanner, operation flags). Kept
 * apart from "app_settings", which holds the Manager connection and licence data.
 */
object AppUserPreferences {
    private const val FILE_NAME = "app_user_settings"

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /** A null value removes the key. */
    fun putString(context: Context, key: String, value: String?) {
        val editor = prefs(context).edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }

    /**
     * Start-up step, safe to run on every start: loads the file once, so the first screen does
     * not wait for it, and runs the one-time migration of the legacy auto-quantity flag.
     */
    fun ensureOnAppStart(context: Context) {
        OperationDraftPreferences.migrateLegacyAutoQtyOne(context)
    }
}
