/*
 * Describes one production batch line for Gson: a good id, a quantity, purchase and sale prices,
 * and lot and storage details.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * When a caller omits lot, it defaults to the text NA. The lot id, dates, serial number and
 * storage location stay null unless they are given.
 */
data class ProductionBatchLineDTO(
    @SerializedName("good_id") val goodId: Int,
    @SerializedName("qtty") val qtty: Double,
    @SerializedName("price_in") val priceIn: Double,
    @SerializedName("price_out") val priceOut: Double,
    @SerializedName("lot") val lot: String = "NA",
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("lot_end_date") val lotEndDate: String? = null,
    @SerializedName("lot_serial_no") val lotSerialNo: String? = null,
    @SerializedName("lot_production_date") val lotProductionDate: String? = null,
    @SerializedName("storage_location") val storageLocation: String? = null
)
