package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A VAT group.
 */
data class VatGroupDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("percent") val percent: Double = 0.0,
)
