package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * ok false carries the reason in message.
 */
data class UpdateSalePriceResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
)
