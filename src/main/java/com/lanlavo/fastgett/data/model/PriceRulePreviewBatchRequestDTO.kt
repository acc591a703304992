package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Several preview lines at once.
 */
data class PriceRulePreviewBatchRequestDTO(
    @SerializedName("lines") val lines: List<PriceRulePreviewRequestDTO> = emptyList(),
)
