package com.lanlavo.fiscal

/** Марка на фискалното устройство; командите на [ELTRADE] са в `fiscal.eltrade`. */
enum class FiscalBrand {
    ELTRADE,
}
