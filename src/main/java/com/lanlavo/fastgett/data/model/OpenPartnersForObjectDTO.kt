package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Партнёры для указанного object_id.
 */
data class OpenPartnersForObjectDTO(
    @SerializedName("object_id")
    val objectId: Int,
    @SerializedName("partner_ids")
    val partnerIds: List<Int> = emptyList()
)
