/*
 * Reports an operations response to onError by its status code alone, without reading the body.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO
import retrofit2.Response

internal fun reportPendingOrderError(
    onError: (String) -> Unit,
    resp: Response<List<OperationDTO>>
) {
    // For example, status 500 is reported as "HTTP 500".
    onError("HTTP ${resp.code()}")
}
