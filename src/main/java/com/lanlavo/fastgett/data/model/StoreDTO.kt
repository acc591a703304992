package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One stock row: a lot of a good at an object. price is the lot's cost price.
 */
data class StoreDTO(
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("object_id") val objectId: Int? = null,
    @SerializedName("qtty") val quantity: Double? = null,
    @SerializedName("lot") val lot: String? = null,
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("price") val price: Double? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("serial_number") val serialNumber: String? = null,
    @SerializedName("lot_production_date") val lotProductionDate: String? = null,
    @SerializedName("storage_location") val storageLocation: String? = null,
)
