/*
 * Holds one location record mapped by Gson from snake_case JSON keys, including group, price-group
 * and soft-delete fields.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class LocationDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName("price_group") val priceGroup: Int = 2,
    @SerializedName("group_id") val groupId: Int = -1,
    @SerializedName("deleted") val deleted: Boolean = false
)
