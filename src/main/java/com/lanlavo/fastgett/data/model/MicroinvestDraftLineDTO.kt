package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One line of a draft document.
 */
data class MicroinvestDraftLineDTO(
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("qtty") val qtty: Double = 0.0,
    @SerializedName("price") val price: Double = 0.0,
    @SerializedName("discount") val discount: Double = 0.0,
    @SerializedName("lot") val lot: String? = null,
    @SerializedName("note") val note: String? = null,
)
