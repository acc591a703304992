package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One document line. The body of api/proxy/operation is a bare list of these, so each line carries
 * the document header (type, partner, object, user, note).
 */
data class CreateOperationDTO(
    @SerializedName("operation_type") val operationType: Int = 0,
    @SerializedName("partner_id") val partnerId: Int? = null,
    @SerializedName("object_id") val objectId: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("operator_id") val operatorId: Int = 0,
    @SerializedName("good_id") val goodId: Int = 0,
    @SerializedName("qtty") val qtty: Double = 0.0,
    @SerializedName("price_out") val priceOut: Double = 0.0,
    @SerializedName("price_in") val priceIn: Double? = null,
    @SerializedName("discount") val discount: Double = 0.0,
    @SerializedName("vat_rate") val vatRate: Double? = null,
    @SerializedName("lot") val lot: String = "NA",
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("lot_end_date") val lotEndDate: String? = null,
    @SerializedName("lot_serial_no") val lotSerialNo: String? = null,
    @SerializedName("lot_production_date") val lotProductionDate: String? = null,
    @SerializedName("storage_location") val storageLocation: String? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("date") val date: String? = null,
    @SerializedName("src_doc_id") val srcDocId: Int? = null,
    @SerializedName("payment_type_id") val paymentTypeId: Int? = null,
    @SerializedName("user_real_time") val userRealTime: String? = null,
)
