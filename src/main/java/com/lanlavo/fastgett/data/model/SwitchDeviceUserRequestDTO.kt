package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

/**
 * Switches the device to another user after a PIN check.
 */
data class SwitchDeviceUserRequestDTO(
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("user_id") val userId: Int = 0,
    @SerializedName("pin") val pin: String? = null,
    @SerializedName("object_id") val objectId: Int? = null,
)
