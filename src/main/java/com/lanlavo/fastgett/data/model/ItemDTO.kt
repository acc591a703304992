package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * A good of the catalogue. Alternate keys accept barcode1 and measure1 from the operation rows.
 */
data class ItemDTO(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("name2") val name2: String? = null,
    @SerializedName(value = "barcode", alternate = ["barcode1"]) val barcode: String? = null,
    @SerializedName("barcode2") val barcode2: String? = null,
    @SerializedName("barcode3") val barcode3: String? = null,
    @SerializedName("catalog1") val catalog1: String? = null,
    @SerializedName("catalog2") val catalog2: String? = null,
    @SerializedName("catalog3") val catalog3: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("group_id") val groupId: Int? = null,
    @SerializedName(value = "measure", alternate = ["measure1"]) val measure: String? = null,
    @SerializedName("price_in") val priceIn: Double? = null,
    @SerializedName("price_out1") val priceOut1: Double? = null,
    @SerializedName("price_out2") val priceOut2: Double? = null,
    @SerializedName("price_out3") val priceOut3: Double? = null,
    @SerializedName("price_out4") val priceOut4: Double? = null,
    @SerializedName("price_out5") val priceOut5: Double? = null,
    @SerializedName("price_out6") val priceOut6: Double? = null,
    @SerializedName("price_out7") val priceOut7: Double? = null,
    @SerializedName("price_out8") val priceOut8: Double? = null,
    @SerializedName("price_out9") val priceOut9: Double? = null,
    @SerializedName("price_out10") val priceOut10: Double? = null,
    @SerializedName("vat_group") val vatGroup: String? = null,
    @SerializedName(value = "vat_rate_percent", alternate = ["vat_rate"]) val vatRatePercent: Double? = null,
    @SerializedName("deleted") val deleted: Boolean = false,
)
