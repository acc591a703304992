package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Configuration of the device user sent with the bootstrap. Each key matches the app_settings key
 * it is stored under.
 */
data class StartupConfigDTO(
    @SerializedName("user_id") val userId: Int = 1,
    @SerializedName("user_name") val userName: String = "",
    @SerializedName("object_id") val objectId: Int = -1,
    @SerializedName("object_name") val objectName: String = "",
    @SerializedName("allowed_object_ids") val allowedObjectIds: List<Int> = emptyList(),
    @SerializedName("lock_users_by_object") val lockUsersByObject: Boolean = false,
    @SerializedName("number_documents_by_object") val numberDocumentsByObject: Boolean = false,
    @SerializedName("vat_included") val vatIncluded: Boolean = true,
    @SerializedName("work_mode") val workMode: Int = 0,
    @SerializedName("max_discount_percent") val maxDiscountPercent: Double = 0.0,
    @SerializedName("allow_price_rules") val allowPriceRules: Boolean = true,
    @SerializedName("allow_edit_sale_price") val allowEditSalePrice: Boolean = true,
    @SerializedName("show_available_quantities") val showAvailableQuantities: Boolean = true,
    @SerializedName("show_cost_prices") val showCostPrices: Boolean = true,
    @SerializedName("revision_obligation_use_sale_price") val revisionObligationUseSalePrice: Boolean = false,
    @SerializedName("allow_negative_store") val allowNegativeStore: Boolean = false,
    @SerializedName("blocked_controls") val blockedControls: List<String> = emptyList(),
)
