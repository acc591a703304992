/*
 * Gson maps the bootstrap reply onto this record: a validity flag, a device id and a message, plus
 * config, registration and mobile app sections that may each be null.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * The mobile app section is read from either the mobile_app key or the mobileApp key.
 */
data class BootstrapResponseDTO(
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("config") val config: StartupConfigDTO? = null,
    @SerializedName("registration") val registration: RegistrationDTO? = null,
    @SerializedName(value = "mobile_app", alternate = ["mobileApp"]) val mobileApp: MobileAppBootstrapDTO? = null,
    @SerializedName("data_generation") val dataGeneration: Long = 0L,
)
