package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Looks a partner up by bulstat, VAT number or name.
 */
data class PartnerLookupRequestDTO(
    @SerializedName("query") val query: String = "",
)
