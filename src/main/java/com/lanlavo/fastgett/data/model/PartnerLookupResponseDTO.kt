package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Found only when ok and found are set and lookup is present.
 */
data class PartnerLookupResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("found") val found: Boolean = false,
    @SerializedName("lookup") val lookup: PartnerLookupInfoDTO? = null,
    @SerializedName("message") val message: String = "",
)
