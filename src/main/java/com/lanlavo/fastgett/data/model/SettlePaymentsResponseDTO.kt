package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A non-null body means the settlement was stored.
 */
data class SettlePaymentsResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("settled_amount") val settledAmount: Double = 0.0,
    @SerializedName("message") val message: String? = null,
)
