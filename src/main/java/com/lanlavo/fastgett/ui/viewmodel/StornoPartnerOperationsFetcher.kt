/*
 * Holds one operation type, partner, object and date range so that fetch() can later query the
 * model's storno sale operations with no arguments; only the partner's id is passed on.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.PartnerDTO

internal class StornoPartnerOperationsFetcher(
    private val model: OrdersViewModel,
    private val opType: Int,
    private val partner: PartnerDTO,
    private val objectId: Int,
    private val dateFrom: String,
    private val dateTo: String
) {
    suspend fun fetch(): List<OperationDTO> {
        return model.fetchPartnerSaleOperationsForStorno(
            opType,
            partner.id,
            objectId,
            dateFrom,
            dateTo
        )
    }
}
