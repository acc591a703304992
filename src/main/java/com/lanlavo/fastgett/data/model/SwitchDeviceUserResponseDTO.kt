package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * ok false carries the reason in message.
 */
data class SwitchDeviceUserResponseDTO(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("config") val config: StartupConfigDTO? = null,
)
