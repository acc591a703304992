package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A good marked for a partner: 71 favourite, 72 mandatory (OperationType).
 */
data class PartnerItemMarkerDTO(
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("marker") val marker: Int = 0,
    @SerializedName("qtty") val qtty: Double? = null,
)
