/*
 * Reports a failed operations response by its HTTP status code alone.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO

internal fun OrdersViewModel.consumeHttpError(onError: (String) -> Unit, resp: retrofit2.Response<List<OperationDTO>>) {
    onError("HTTP ${resp.code()}")
}
