/*
 * Reports a failed partner documents response by its HTTP status code alone, so a 404 gives "HTTP
 * 404".
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO
import retrofit2.Response

fun OrdersViewModel.reportPartnerDocumentsHttpError(onError: (String) -> Unit, resp: Response<List<OperationDTO>>) {
    onError("HTTP ${resp.code()}")
}
