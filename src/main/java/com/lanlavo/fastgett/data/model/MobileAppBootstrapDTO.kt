/*
 * Startup payload naming the required app version, whether an update is required, and an optional
 * APK link with download token.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson also reads each key under its camelCase alternate name.
 */
data class MobileAppBootstrapDTO(
    @SerializedName("required_version_code", alternate = ["requiredVersionCode"])
    val requiredVersionCode: Int = 0,
    @SerializedName("required_version_name", alternate = ["requiredVersionName"])
    val requiredVersionName: String = "",
    @SerializedName("update_required", alternate = ["updateRequired"])
    val updateRequired: Boolean = false,
    @SerializedName("apk_url", alternate = ["apkUrl"])
    val apkUrl: String? = null,
    @SerializedName("download_token", alternate = ["downloadToken"])
    val downloadToken: String? = null
)
