package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Partners group; the tree is built from code.
 */
data class PartnersGroupDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("code") val code: String = "",
    @SerializedName("name") val name: String = "",
)
