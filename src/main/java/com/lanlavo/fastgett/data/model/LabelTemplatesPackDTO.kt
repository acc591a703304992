package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The label templates kept on the server; empty keeps the local files.
 */
data class LabelTemplatesPackDTO(
    @SerializedName("templates") val templates: List<LabelTemplateFileDTO> = emptyList(),
)
