package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The created good, or ok false with a message.
 */
data class CreateGoodResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("id") val id: Int = 0,
    @SerializedName("code") val code: String? = null,
    @SerializedName("item") val item: ItemDTO? = null,
    @SerializedName("message") val message: String? = null,
)
