/*
 * Runs the manager API check for SettingsScreen off the main thread: it pings with the entered IP
 * and port, and adds catalog device advice only when the ping reached the server. The final text
 * then sets the OK and partial flags, clears the testing flag and becomes the shown message.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.util.SettingsDiagnostics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Проверка на manager API от [SettingsScreen] със стойностите от полетата в екрана.
 */
internal suspend fun runManagerApiTest(
    context: Context,
    managerIpState: MutableState<String>,
    managerPortState: MutableState<String>,
    managerDatabaseNameState: MutableState<String>,
    apiTestStrongOkState: MutableState<Boolean>,
    apiTestPartialState: MutableState<Boolean>,
    apiTestingState: MutableState<Boolean>,
    apiTestMessageState: MutableState<String>,
) {
    // The ping and catalog calls run on IO, and detail is the finished message.
    val detail = withContext(Dispatchers.IO) {
        val first = SettingsDiagnostics.pingManagerApi(
            managerIp = managerIpState.value,
            managerPort = managerPortState.value,
            context = context,
        )
        // Without either phrase, the ping text is returned unchanged and no catalog call is made.
        val needCatalog =
            first.contains("Връзката е ОК") || first.contains("Сървърът отговаря")
        if (!needCatalog) {
            first
        } else {
            val (msg, offered) = SettingsDiagnostics.appendCatalogDeviceAdvice(
                context = context,
                pingDetail = first,
                managerIp = managerIpState.value,
                managerPort = managerPortState.value,
            )
            // Предложеното име на базата се записва в полето на главната нишка
            if (offered != null && offered.isNotBlank()) {
                withContext(Dispatchers.Main) {
                    managerDatabaseNameState.value = offered
                }
            }
            msg
        }
    }
    // Both flags test the final text rather than the raw ping, so both can be true if both phrases
    // appear.
    apiTestStrongOkState.value = detail.contains("Връзката е ОК")
    apiTestPartialState.value = detail.contains("Сървърът отговаря")
    // If the IO block throws, these writes are skipped and the testing flag stays set.
    apiTestingState.value = false
    apiTestMessageState.value = detail
}
