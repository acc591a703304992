/*
 * Loads storno candidate rows for one partner, object and date range by querying both sale
 * operation types at the same time on the IO dispatcher, inside the caller's scope.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class StornoServerRowsLoader(
    private val model: OrdersViewModel,
    private val partner: PartnerDTO,
    private val objectId: Int,
    private val dateFrom: String,
    private val dateTo: String
) {
    // Fetches operation types 2 and 16 in parallel and merges the results.
    suspend fun load(scope: CoroutineScope): List<OperationDTO> {
        // The merged list keeps SALE rows before SALE_ALT rows; if either request throws, awaitAll
        // rethrows and no partial list is returned.
        return listOf(OperationType.SALE, OperationType.SALE_ALT).map { opType ->
            scope.async(Dispatchers.IO) {
                model.fetchPartnerSaleOperationsForStorno(
                    opType,
                    partner.id,
                    objectId,
                    dateFrom,
                    dateTo
                )
            }
        }.awaitAll().flatten()
    }
}
