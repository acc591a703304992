/*
 * Chooses a printer test by the entry's type string and returns its result as a user-facing
 * message. Label types go to LabelPrinting, Bluetooth gets a time-limited SettingsDiagnostics
 * test, and every other value falls back to the LAN test.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import com.lanlavo.fastgett.util.LabelPrinting
import com.lanlavo.fastgett.util.SettingsDiagnostics

import kotlinx.coroutines.withTimeoutOrNull

// Runs the connection test matching the printer type; unknown types are tested as LAN printers.
internal suspend fun printerTestMessage(context: Context, sel: PrinterEntry): String {
    // All four label types share one call that receives the raw type, so the label test itself
    // must tell the LAN, Bluetooth and EPL variants apart.
    return when (sel.type) {
        "LABEL_LAN" -> LabelPrinting.testLabelPrinter(context, sel.type, sel.address)
        "LABEL_LAN_EPL" -> LabelPrinting.testLabelPrinter(context, sel.type, sel.address)
        "LABEL_BT" -> LabelPrinting.testLabelPrinter(context, sel.type, sel.address)
        "LABEL_BT_EPL" -> LabelPrinting.testLabelPrinter(context, sel.type, sel.address)
        "BLUETOOTH" ->
            withTimeoutOrNull(18_000L) {
                // The test is capped at 18,000 ms. On timeout, withTimeoutOrNull yields null and
                // the elvis operator substitutes a fixed hint text. The protocol and code page
                // come from the resolvedProtocol and resolvedCodePage helpers, not from raw entry
                // fields.
                SettingsDiagnostics.testBluetoothPrinter(
                    context,
                    sel.address,
                    resolvedProtocol(sel),
                    resolvedCodePage(sel),
                    sel.name
                )
            } ?: "Таймаут при Bluetooth тест. Проверете принтера и DIP режима (Sw4)."
        else -> SettingsDiagnostics.testLanPrinter(context, sel.address, sel.name)
    }
}
