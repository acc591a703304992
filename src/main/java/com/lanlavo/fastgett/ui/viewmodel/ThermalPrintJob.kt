/*
 * Prints an order on a thermal printer. It announces the job with a toast, builds ESC/POS bytes
 * from the order rows, the partner data and the stored registration, sends them to the resolved
 * printer and toasts the result. Only the toasts are switched onto the main thread. The formatting
 * and sending run in the caller's context, so the caller chooses the dispatcher for that work.
 * Invoice mode picks the invoice template, and every other mode prints as a sale.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanlavo.fastgett.data.model.RegistrationDTO
import com.lanlavo.fastgett.util.OrderReceiptFormatter
import com.lanlavo.fastgett.util.SettingsDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runThermalPrintJob(
    prefs: SharedPreferences,
    printMode: OrdersViewModel.SubmitPrintMode,
    vatIncluded: Boolean,
    printer: OrdersViewModel.ResolvedThermalPrinter,
    ctx: Context,
    rows: List<OrderRow>,
    documentDiscountPercent: Double,
    maxDiscountPercent: Double,
    documentNumber: Int?,
    partnerName: String,
    partnerBulstat: String,
    partnerCity: String,
    partnerAddress: String,
    note: String,
) {
    withContext(Dispatchers.Main) { showPrintingToast(ctx) }
    // A missing, blank or unparsable registration JSON becomes null instead of failing the print.
    val dto = runCatching {
        val raw = prefs.getString("registration_json", null)?.trim().orEmpty()
        if (raw.isEmpty()) null else Gson().fromJson(raw, RegistrationDTO::class.java)
    }.getOrNull()
    val userName = prefs.getString("user_name", "") ?: ""
    val tpl = if (printMode == OrdersViewModel.SubmitPrintMode.INVOICE) {
        OrderReceiptFormatter.ReceiptTemplateType.INVOICE
    } else {
        OrderReceiptFormatter.ReceiptTemplateType.SALE
    }
    // VAT-included pricing applies only to sales, so invoices always print with it turned off.
    val isSale = printMode != OrdersViewModel.SubmitPrintMode.INVOICE
    val bytes = OrderReceiptFormatter.withEscPosSettings(
        printer.protocol,
        printer.codePage,
    ) {
        OrderReceiptFormatter.buildEscPos(
            registration = dto,
            rows = rows,
            documentDiscountPercent = documentDiscountPercent,
            maxDiscountPercent = maxDiscountPercent,
            userName = userName,
            documentNumber = documentNumber,
            partnerCompanyName = partnerName,
            partnerBulstat = partnerBulstat,
            partnerCity = partnerCity,
            partnerAddress = partnerAddress,
            paperWidthMm = printer.paperMm,
            vatIncluded = isSale && vatIncluded,
            orderNote = note.trim().takeIf { it.isNotEmpty() },
            templateType = tpl,
        )
    }
    // A null result means success, and any non-null string is the error text that is shown to the
    // user.
    val err = SettingsDiagnostics.sendThermalEscPos(
        ctx,
        printer.type,
        printer.address,
        bytes,
        printer.protocol,
    )
    withContext(Dispatchers.Main) { showPrintResultToast(ctx, err) }
}
