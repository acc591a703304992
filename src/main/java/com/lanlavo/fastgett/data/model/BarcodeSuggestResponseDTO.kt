/*
 * Gson maps a barcode suggestion reply onto this record: fields for a local match plus an optional
 * nested platform suggestion.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so missing keys read as false, 0 or null.
 */
data class BarcodeSuggestResponseDTO(
    @SerializedName("found_local") val foundLocal: Boolean = false,
    @SerializedName("local_id") val localId: Int = 0,
    @SerializedName("local_name") val localName: String? = null,
    @SerializedName("local_hidden") val localHidden: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("platform") val platform: PlatformBarcodeSuggestDTO? = null,
)
