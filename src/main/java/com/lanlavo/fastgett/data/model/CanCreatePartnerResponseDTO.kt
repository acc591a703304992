/*
 * Gson maps a reply for one user id onto this record; a missing can_create_partner flag reads as
 * true.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class CanCreatePartnerResponseDTO(
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("can_create_partner") val canCreatePartner: Boolean = true,
)
