/*
 * Carries one operation as JSON for Gson, with each property bound to its snake_case key by its
 * annotation. Document header fields (type, number, date, partner, object) sit flat beside one
 * item's fields: quantity, prices, lot, expiry, discount and VAT rate. So each instance holds a
 * single item line together with its document data.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The key good_id fills itemId, and order_transformed is also read from orderTransformed. The
 * Kotlin defaults apply only when the object is built in code; with no no-arg constructor, Gson
 * leaves absent keys null.
 */
data class OperationDTO(
    @SerializedName("id") val id: Int,
    @SerializedName("operation_type") val operationType: Int,
    @SerializedName("document_number") val documentNumber: Int,
    @SerializedName("date") val date: String?,

    @SerializedName("partner_id") val partnerId: Int?,
    @SerializedName("partner_name") val partnerName: String?,
    @SerializedName("partner_city") val partnerCity: String? = null,
    @SerializedName("partner_bank_vat_acct") val partnerBankVatAcct: String? = null,

    @SerializedName("object_id") val objectId: Int?,
    @SerializedName("object_name") val objectName: String?,

    // ── ТОВАР
    @SerializedName("good_id") val itemId: Int?,
    @SerializedName("item_name") val itemName: String?,
    @SerializedName("item_code") val itemCode: String?,
    @SerializedName("measure1") val measure1: String? = null,
    @SerializedName("serial_number") val serialNumber: String? = null,

    @SerializedName("qtty") val quantity: Double?,
    @SerializedName("price_out") val priceOut: Double?,

    @SerializedName("lot") val lot: String? = null,
    @SerializedName("lot_id") val lotId: Int? = null,
    @SerializedName("end_date") val endDate: String? = null,
    @SerializedName("discount") val discount: Double? = null,
    @SerializedName("price_in") val priceIn: Double? = null,
    @SerializedName("lot_production_date") val lotProductionDate: String? = null,
    @SerializedName("storage_location") val storageLocation: String? = null,

    @SerializedName("note") val note: String?,
    @SerializedName("src_doc_id") val srcDocId: Int? = 0,
    @SerializedName(value = "order_transformed", alternate = ["orderTransformed"]) val orderTransformed: Int? = 0,

    @SerializedName("user_real_time") val userRealTime: String? = null,
    @SerializedName("vat_rate") val vatRate: Double? = null
)
