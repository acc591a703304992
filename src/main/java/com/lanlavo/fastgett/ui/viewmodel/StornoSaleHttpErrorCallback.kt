package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.FiscalSourceReceiptDTO

import retrofit2.Response

/**
 * Съобщава за HTTP грешка, като включва кода на отговора в съобщението.
 */
internal suspend fun stornoSaleHttpErrorCallback(
    onError: (String) -> Unit,
    resp: Response<List<FiscalSourceReceiptDTO>>,
) {
    // Only the status code is reported; the response body is not read.
    onError("HTTP ${resp.code()} при търсене по QR.")
}
