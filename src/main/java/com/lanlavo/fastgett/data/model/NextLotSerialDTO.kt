package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Следующий свободный номер.
 */
data class NextLotSerialDTO(
    @SerializedName("next")
    val next: Long = 1L,
    @SerializedName("scope")
    val scope: String? = null,
    @SerializedName("good_id")
    val goodId: Int? = null
)
