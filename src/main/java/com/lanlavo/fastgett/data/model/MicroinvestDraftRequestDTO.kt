/*
 * Request body for a draft: kind, form, partner, object and operator ids plus its lines; the
 * destination object and note are optional and may stay null.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class MicroinvestDraftRequestDTO(
    @SerializedName("kind") val kind: String,
    @SerializedName("form_id") val formId: Long,
    @SerializedName("partner_id") val partnerId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("operator_id") val operatorId: Int,
    @SerializedName("dest_object_id") val destObjectId: Int? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("lines") val lines: List<MicroinvestDraftLineDTO>
)
