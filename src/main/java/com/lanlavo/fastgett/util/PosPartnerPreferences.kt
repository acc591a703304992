/*
 * Keeps the last POS partner id in the user preferences. Save ignores non-positive ids, and read
 * returns null for a stored value of 0 or below, since 0 is the missing-value default.
 */
package com.lanlavo.fastgett.util

import android.content.Context

/** Remembers the last partner id used for POS. */
object PosPartnerPreferences {
    private const val PREF_LAST_PARTNER_ID = "pos_last_partner_id"

    fun savePartnerId(context: Context, partnerId: Int) {
        if (partnerId <= 0) return
        AppUserPreferences.prefs(context).edit()
            .putInt(PREF_LAST_PARTNER_ID, partnerId)
            .apply()
    }

    fun readPartnerId(context: Context): Int? {
        val id = AppUserPreferences.prefs(context).getInt(PREF_LAST_PARTNER_ID, 0)
        return id.takeIf { it > 0 }
    }
}
