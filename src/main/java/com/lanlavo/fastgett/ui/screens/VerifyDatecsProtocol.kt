/*
 * Runs a protocol-mode check for the selected printer through SettingsDiagnostics, passing only
 * its type and address and returning the setup result unchanged.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import com.lanlavo.fastgett.util.SettingsDiagnostics

internal fun verifyDatecsProtocol(
    context: Context,
    sel: PrinterEntry,
): SettingsDiagnostics.PrinterSetupResult =
    SettingsDiagnostics.verifyDatecsProtocolMode(context, sel.type, sel.address)
