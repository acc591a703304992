/*
 * Runs a Datecs check print on the IO dispatcher with an 18 s limit. On success it rewrites the
 * selected printer's protocol and code page in the shared list and saves the list. Busy, ok and
 * message state are updated whether the print succeeds or not.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.google.gson.Gson
import com.lanlavo.fastgett.util.SettingsDiagnostics

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun datecsSetup(
    printers: SnapshotStateList<PrinterEntry>,
    context: Context,
    sel: PrinterEntry,
    userPrefs: SharedPreferences,
    gson: Gson,
    printerSetupBusy: MutableState<Boolean>,
    printerSetupOk: MutableState<Boolean>,
    printerSetupMessage: MutableState<String>,
) {
    val r = withContext(Dispatchers.IO) {
        // A timeout becomes a failed result, so the printer entry is left unchanged.
        withTimeoutOrNull(18_000L) {
            SettingsDiagnostics.printDatecsSetup(context, sel.type, sel.address)
        } ?: SettingsDiagnostics.PrinterSetupResult(false, "Таймаут при Datecs проверка.")
    }
    if (r.ok) {
        // The entry is looked up by id rather than replaced with sel. If it is no longer in the
        // list (idx -1), nothing is saved, but the result is still reported.
        val idx = printers.indexOfFirst { it.id == sel.id }
        if (idx >= 0) {
            val cur = printers[idx]
            // copy keeps every other field of the stored entry and changes only protocol and code
            // page.
            printers[idx] = cur.copy(escPosProtocol = "DATECS", escPosCodePage = "CP1251_DATECS")
            persistPrinters(userPrefs, gson, printers)
        }
    }
    printerSetupBusy.value = false
    printerSetupOk.value = r.ok
    printerSetupMessage.value = r.message
}
