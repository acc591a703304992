package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request to create a new good.
 */
data class CreateGoodRequestDTO(
    @SerializedName("barcode1")
    val barcode1: String? = null,
    
    @SerializedName("name")
    val name: String,
    
    @SerializedName("code")
    val code: String? = null,
    
    @SerializedName("measure")
    val measure: String? = null,
    
    @SerializedName("group_id")
    val groupId: Int = 0,
    
    @SerializedName("catalog1")
    val catalog1: String? = null,
    
    @SerializedName("description")
    val description: String? = null,
    
    @SerializedName("type")
    val type: Int = 0,

    @SerializedName("tax_group_id")
    val taxGroupId: Int = 0,

    @SerializedName("user_id")
    val userId: Int = 0,

    @SerializedName("object_id")
    val objectId: Int = 0
)
