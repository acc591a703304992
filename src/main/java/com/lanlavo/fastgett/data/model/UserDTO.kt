package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A user of the back office.
 */
data class UserDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("group_id") val groupId: Int? = null,
    @SerializedName("user_level") val userLevel: Int = 0,
    @SerializedName("deleted") val deleted: Boolean = false,
)
