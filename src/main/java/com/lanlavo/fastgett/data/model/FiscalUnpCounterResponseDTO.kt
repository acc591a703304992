package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The current UNP counter of a user on a fiscal device.
 */
data class FiscalUnpCounterResponseDTO(
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("ecr_id") val ecrId: String? = null,
    @SerializedName("unp_counter") val unpCounter: Long = 0L,
    @SerializedName("user_code") val userCode: String? = null,
)
