/*
 * Keeps the minimum app version demanded by Manager in the private "app_settings" preferences. It
 * reads that value back to decide whether this build must be updated and to label the required
 * version. storeRequirement and clearRequirement write or remove both keys together via apply. The
 * readers go through prefs.
 */
package com.lanlavo.fastgett.update

import android.content.Context
import android.content.SharedPreferences

/**
 * Минимална версия на приложението, изисквана от Manager.
 * Ако приложението е по-старо (versionCode), се изисква актуализация.
 */
object AppUpdateGate {
    const val PREF_REQUIRED_CODE = "manager_required_app_version_code"
    const val PREF_REQUIRED_NAME = "manager_required_app_version_name"

    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun storeRequirement(prefs: SharedPreferences, code: Int, name: String) {
        prefs.edit()
            .putInt(PREF_REQUIRED_CODE, code)
            .putString(PREF_REQUIRED_NAME, name)
            .apply()
    }

    fun clearRequirement(prefs: SharedPreferences) {
        prefs.edit()
            .remove(PREF_REQUIRED_CODE)
            .remove(PREF_REQUIRED_NAME)
            .apply()
    }

    /**
     * A missing or zero stored code means there is no requirement. Otherwise 56 or more triggers
     * an update, while 55 or less does not.
     */
    fun isUpdateRequired(context: Context): Boolean {
        val min = prefs(context).getInt(PREF_REQUIRED_CODE, 0)
        // 55 е versionCode на тази сборка
        return min > 0 && 55 < min
    }

    fun requiredVersionLabel(context: Context): String {
        val p = prefs(context)
        val c = p.getInt(PREF_REQUIRED_CODE, 0)
        val n = p.getString(PREF_REQUIRED_NAME, "").orEmpty().trim()
        // A name of "2.1" with code 60 gives "2.1 (60)". A blank or missing name falls back to
        // "код 60", and with nothing stored it gives "код 0".
        return if (n.isNotEmpty()) "$n ($c)" else "код $c"
    }
}
