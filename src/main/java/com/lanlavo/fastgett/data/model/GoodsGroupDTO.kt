package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Goods group; the tree is built from code.
 */
data class GoodsGroupDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("code") val code: String = "",
    @SerializedName("name") val name: String = "",
)
