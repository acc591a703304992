/*
 * Server suggestion for a new goods code, offering the lowest free code and max-plus-one variants,
 * with default group and tax group ids.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class NextGoodsCodeDTO(
    @SerializedName("code") val code: String? = null,
    @SerializedName("code_min_free") val codeMinFree: String? = null,
    @SerializedName("code_max_plus_one") val codeMaxPlusOne: String? = null,
    @SerializedName("default_group_id") val defaultGroupId: Int = 0,
    @SerializedName("default_tax_group_id") val defaultTaxGroupId: Int = 0
)
