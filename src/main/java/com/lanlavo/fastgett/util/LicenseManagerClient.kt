package com.lanlavo.fastgett.util

import android.content.Context

/** What the stored Manager connection allows, read from "app_settings". */
object LicenseManagerClient {

    /** A Manager host is set and this device holds the token the Manager issued to it. */
    fun isManagerUseConfigured(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return !prefs.getString("manager_ip", "")?.trim().isNullOrEmpty() &&
            !prefs.getString("device_token", "")?.trim().isNullOrEmpty()
    }

    /** Documents belong to an object, so they are pulled only once one is chosen. */
    fun shouldPullManagerDocumentsOnStartup(context: Context): Boolean {
        if (!isManagerUseConfigured(context)) return false
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        return prefs.getInt("object_id", -1) > 0
    }
}
