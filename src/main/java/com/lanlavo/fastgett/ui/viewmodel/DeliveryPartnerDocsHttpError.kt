/*
 * Reports a response to onError as "HTTP" plus its status code, e.g. "HTTP 404"; the body is not
 * read.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO
import retrofit2.Response

internal class DeliveryPartnerDocsHttpError(private val onError: (String) -> Unit, private val resp: Response<List<OperationDTO>>) {
    operator fun invoke() {
        onError("HTTP ${resp.code()}")
    }
}
