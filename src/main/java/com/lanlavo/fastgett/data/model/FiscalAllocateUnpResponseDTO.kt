/*
 * Holds a fiscal unp allocation reply, with each property read by Gson from a snake_case JSON key.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * unpCounter is a Long, so its JSON value must be a number.
 */
data class FiscalAllocateUnpResponseDTO(
    @SerializedName("unp") val unp: String,
    @SerializedName("unp_counter") val unpCounter: Long,
    @SerializedName("unp_description") val unpDescription: String,
    @SerializedName("ecr_id") val ecrId: String,
    @SerializedName("user_code") val userCode: String,
)
