package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A product found for a barcode outside the local catalogue.
 */
data class PlatformBarcodeSuggestDTO(
    @SerializedName("barcode") val barcode: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("measure") val measure: String? = null,
    @SerializedName("group_name") val groupName: String? = null,
)
