package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * dateTimestampUnix is a Long while the other ids are Int; correspondentId and note default to null and may be
 * omitted.
 */
data class MicroinvestDraftRequestDTO(
    @SerializedName("kind") val operationType: String,
    @SerializedName("form_id") val dateTimestampUnix: Long,
    @SerializedName("partner_id") val employeeId: Int,
    @SerializedName("object_id") val objectId: Int,
    @SerializedName("operator_id") val assignedEmployeeId: Int,
    @SerializedName("dest_object_id") val correspondentId: Int? = null,
    @SerializedName("note") val note: String? = null,
    @SerializedName("lines") val lines: List<MicroinvestDraftLineDTO>
)
