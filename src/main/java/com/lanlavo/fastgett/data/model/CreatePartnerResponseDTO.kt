package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The created partner, or ok false with a message.
 */
data class CreatePartnerResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("partner") val partner: PartnerDTO? = null,
    @SerializedName("message") val message: String? = null,
)
