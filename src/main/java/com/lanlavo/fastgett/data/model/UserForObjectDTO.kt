package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A user allowed at an object.
 */
data class UserForObjectDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("object_id") val objectId: Int? = null,
)
