package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/** Единица измерения. */
data class MeasureOptionDTO(
    @SerializedName("measure") val measure: String
)
