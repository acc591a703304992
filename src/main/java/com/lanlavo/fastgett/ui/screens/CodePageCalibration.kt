/*
 * Runs the Cyrillic code-page test print off the main thread and publishes the outcome to Compose
 * state. It clears the busy flag but never sets it. On success it pre-selects the first known code
 * page's mark and opens the picker dialog.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.util.SettingsDiagnostics
import com.lanlavo.fiscal.ThermalEscPosProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun calibrateCodePage(
    context: Context,
    sel: PrinterEntry,
    printerSetupBusy: MutableState<Boolean>,
    printerSetupOk: MutableState<Boolean>,
    printerSetupMessage: MutableState<String>,
    pendingCodePageMark: MutableState<String>,
    showCodePagePickDialog: MutableState<Boolean>,
) {
    val r = withContext(Dispatchers.IO) {
        // After 45 s, withTimeoutOrNull yields null, and that becomes a failed result with a
        // timeout message, so the state below is always updated.
        withTimeoutOrNull(45_000L) {
            SettingsDiagnostics.printCodePageCalibration(context, sel.type, sel.address)
        } ?: SettingsDiagnostics.PrinterSetupResult(false, "Таймаут при печат на теста за кирилица.")
    }
    printerSetupBusy.value = false
    printerSetupOk.value = r.ok
    printerSetupMessage.value = r.message
    if (r.ok) {
        // first() throws if codePages is empty.
        pendingCodePageMark.value = ThermalEscPosProfile.codePages.first().calibrateMark
        showCodePagePickDialog.value = true
    }
}
