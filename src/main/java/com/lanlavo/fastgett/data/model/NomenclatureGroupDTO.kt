/*
 * Holds one nomenclature group that Gson fills from the JSON keys id, code and name.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class NomenclatureGroupDTO(
    @SerializedName("id")
    val id: Int,
    @SerializedName("code")
    val code: String,
    @SerializedName("name")
    val name: String
)
