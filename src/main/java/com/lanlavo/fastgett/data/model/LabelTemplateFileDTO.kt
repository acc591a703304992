package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * One label template file: Label-N.tspl/epl/html or PalletCard-N.html.
 */
data class LabelTemplateFileDTO(
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("content") val content: String? = null,
)
