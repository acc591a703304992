package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The rights of a user.
 */
data class UserSecurityResponseDTO(
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("blocked_controls") val blockedControls: List<String> = emptyList(),
    @SerializedName("max_discount_percent") val maxDiscountPercent: Double = 0.0,
    @SerializedName("user_level") val userLevel: Int = 0,
    @SerializedName("can_create_partner") val canCreatePartner: Boolean = true,
)
