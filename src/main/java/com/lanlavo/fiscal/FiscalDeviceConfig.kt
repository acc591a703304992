package com.lanlavo.fiscal

import com.lanlavo.fiscal.eltrade.EltradeConstants

/**
 * Настройки на фискалното устройство (LAN): адрес и порт, оператор и колони за печат.
 * Пази ги и ги зарежда `util.FiscalDevicePreferences`.
 */
data class FiscalDeviceConfig(
    val brand: FiscalBrand = FiscalBrand.ELTRADE,
    val host: String = "",
    val port: Int = EltradeConstants.DEFAULT_LAN_PORT,
    val operatorNumber: String = "1",
    val printColumns: Int = EltradeConstants.COMMENT_TEXT_MAX,
) {
    fun isConfigured(): Boolean = host.isNotBlank() && port in 1..65535
}
