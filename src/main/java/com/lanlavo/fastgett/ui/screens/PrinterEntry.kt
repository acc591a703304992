package com.lanlavo.fastgett.ui.screens

import com.google.gson.annotations.SerializedName

// ─── PrinterEntry — единица принтера ─────────────────────────────────────────

internal data class PrinterEntry(
    val id:            String,
    val type:          String,
    val name:          String,
    val address:       String,
    @SerializedName("paper_width_mm")
    val paperWidthMm:  Int = 79,
    @SerializedName("esc_pos_profile")
    val escPosProfile: String? = null,
    @SerializedName("esc_pos_protocol")
    val escPosProtocol: String? = null,
    @SerializedName("esc_pos_code_page")
    val escPosCodePage: String? = null,
)
