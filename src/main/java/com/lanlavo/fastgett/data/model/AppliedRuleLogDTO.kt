/*
 * Gson maps a JSON object with a required name and an optional user_real_time string onto this
 * record.
 */
package com.lanlavo.fastgett.data.model

import com.google.gson.annotations.SerializedName

data class AppliedRuleLogDTO(
    @SerializedName("name") val name: String,
    @SerializedName("user_real_time") val userRealTime: String? = null
)
