/*
 * Builds and shares a diagnostic export from the activity, then resets the exporting flag and
 * stores the result's error message in Compose state.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.util.DiagnosticExport

internal suspend fun exportDiagnostics(
    activity: ComponentActivity,
    diagnosticExportingDelegate: MutableState<Boolean>,
    diagnosticExportErrorDelegate: MutableState<String?>,
) {
    val result = DiagnosticExport.buildAndShare(activity)
    setDiagnosticExporting(diagnosticExportingDelegate, false)
    // On success exceptionOrNull() is null, so any earlier error text is cleared; on failure the
    // exception's message is stored, and that message itself may be null.
    setDiagnosticExportError(diagnosticExportErrorDelegate, result.exceptionOrNull()?.message)
}
