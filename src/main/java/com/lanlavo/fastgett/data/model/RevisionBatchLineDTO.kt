package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One counted line of a revision.
 */
data class RevisionBatchLineDTO(
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("qtty") val qtty: Double = 0.0,
    @SerializedName("system_qtty") val systemQtty: Double? = null,
    @SerializedName("price_in") val priceIn: Double? = null,
    @SerializedName("price_out") val priceOut: Double? = null,
    @SerializedName("lot") val lot: String = "NA",
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("lot_end_date") val lotEndDate: String? = null,
    @SerializedName("lot_serial_no") val lotSerialNo: String? = null,
    @SerializedName("lot_production_date") val lotProductionDate: String? = null,
    @SerializedName("storage_location") val storageLocation: String? = null,
)
