/*
 * Wraps a production batch request with a string-keyed Int map and a flag, defaulting to empty and
 * false.
 */
package com.lanlavo.fastgett.data.local

import com.lanlavo.fastgett.data.model.CreateProductionBatchRequestDTO

data class QueuedProductionPayload(
    val request: CreateProductionBatchRequestDTO,
    val recipeAcctByGoodId: Map<String, Int> = emptyMap(),
    val sideRaw: Boolean = false,
)
