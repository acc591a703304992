package com.lanlavo.fastgett.util

import android.content.Context
import com.lanlavo.fiscal.FiscalBrand
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.eltrade.EltradeConstants

/** The fiscal device of this phone, kept in [AppUserPreferences] under the keys below. */
object FiscalDevicePreferences {
    const val KEY_BRAND = "fiscal_brand"
    const val KEY_HOST = "fiscal_host"
    const val KEY_PORT = "fiscal_port"
    const val KEY_OPERATOR = "fiscal_operator_number"
    const val KEY_PRINT_COLUMNS = "fiscal_print_columns"

    /** Null when no fiscal device was ever set up; an unknown brand name also gives null. */
    fun load(context: Context): FiscalDeviceConfig? {
        val p = AppUserPreferences.prefs(context)
        if (!p.contains(KEY_HOST)) return null
        val brand = FiscalBrand.entries.firstOrNull { it.name == p.getString(KEY_BRAND, FiscalBrand.ELTRADE.name) }
            ?: return null
        return FiscalDeviceConfig(
            brand = brand,
            host = p.getString(KEY_HOST, "").orEmpty().trim(),
            port = p.getInt(KEY_PORT, EltradeConstants.DEFAULT_LAN_PORT),
            operatorNumber = p.getString(KEY_OPERATOR, "1").orEmpty().trim().ifEmpty { "1" },
            printColumns = p.getInt(KEY_PRINT_COLUMNS, EltradeConstants.COMMENT_TEXT_MAX),
        )
    }

    fun isConfigured(context: Context): Boolean = load(context)?.isConfigured() == true
}
