package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One result per requested line, in order.
 */
data class PriceRulePreviewBatchResponseDTO(
    @SerializedName("results") val results: List<PriceRulePreviewResponseDTO> = emptyList(),
)
