/*
 * Reads an id and document number from JSON; either may be null.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class OperationResponseDTO(
    @SerializedName("id") val id: Int?,
    @SerializedName("document_number") val documentNumber: Int?
)
