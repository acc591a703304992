package com.lanlavo.fastgett.device

import android.content.Context
import android.os.Build
import android.provider.Settings

/** How this device introduces itself to the Manager (POST /api/device/resolve). */
object DeviceIdentity {

    /** Settings.Secure.ANDROID_ID; blank when the system gives none. */
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.trim().orEmpty()

    /** "Manufacturer Model", without repeating a manufacturer the model already names. */
    fun getDeviceModelLabel(): String {
        val maker = Build.MANUFACTURER.orEmpty().trim().replaceFirstChar { it.uppercaseChar() }
        val model = Build.MODEL.orEmpty().trim()
        return when {
            model.startsWith(maker, ignoreCase = true) -> model
            maker.isEmpty() -> model
            else -> "$maker $model"
        }
    }
}
