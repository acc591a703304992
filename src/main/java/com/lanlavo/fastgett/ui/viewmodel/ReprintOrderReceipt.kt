/*
 * Reprints a stored sale as an ESC/POS thermal receipt. The print toggle and printer come from
 * AppUserPreferences, while registration, user name, discount cap and VAT flag come from the
 * app_settings preferences. Operation rows become order rows, their notes are placed at line or
 * document level, and the formatter's bytes go to the configured printer. Every exit, early or
 * final, reports one message through onFinished.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.RegistrationDTO
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.OrderReceiptFormatter
import com.lanlavo.fastgett.util.SettingsDiagnostics
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OrdersViewModel.runReprintOrderReceipt(
    app: Context,
    operationRows: List<OperationDTO>,
    partnerCompanyName: String?,
    documentNumber: Int,
    printedAt: LocalDateTime,
    onFinished: (String) -> Unit,
) {
    val sharedPrefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val orderPreferences = AppUserPreferences.prefs(app)
    val printOrderThermal = orderPreferences.getBoolean("print_order_enabled", false)
    if (!printOrderThermal) {
        // Each of the four onFinished calls runs inside withContext(Dispatchers.Main), so the
        // callback always runs on the main thread.
        withContext(Dispatchers.Main) {
            onFinished("Печать кассового документа отключена в настройках.")
        }
        return
    }

    val printer = resolveThermalPrinter(orderPreferences)
    if (printer == null) {
        withContext(Dispatchers.Main) {
            onFinished("Принтер печати документов не настроен. Проверьте настройки.")
        }
        return
    }

    // Rows whose quantity is not above zero are dropped, and if none remain nothing is built or
    // sent.
    val orderRowsForPrint = operationRows.map { operationDtoToOrderRow(it) }.filter { it.quantity > 0.0 }
    if (orderRowsForPrint.isEmpty()) {
        withContext(Dispatchers.Main) {
            onFinished("Нет позиций для печати.")
        }
        return
    }

    val distinctLineNotes = orderRowsForPrint.mapNotNull { it.lineNote?.trim()?.takeIf { s -> s.isNotEmpty() } }.distinct()
    // A single shared line note moves to the document level; without line notes the operation note is used.
    val (orderRowsReprint, receiptDocumentNote) =
        when {
            // Example: three rows noted "urgent", "urgent" and blank print without line notes, and
            // "urgent" becomes the document note. A single row keeps its own note.
            orderRowsForPrint.size > 1 && distinctLineNotes.size == 1 ->
                orderRowsForPrint.map { it.copy(lineNote = null) } to distinctLineNotes.first()
            // With no line notes, the first non-blank trimmed operation note becomes the document
            // note. Mixed line notes stay on their rows with no document note.
            orderRowsForPrint.all { it.lineNote.isNullOrBlank() } ->
                orderRowsForPrint to
                    operationRows
                        .asSequence()
                        .mapNotNull { it.note?.trim()?.takeIf { n -> n.isNotEmpty() } }
                        .firstOrNull()
            else ->
                orderRowsForPrint to null
        }
    // Missing, blank or unparsable registration JSON yields null instead of aborting the reprint.
    val registration =
        runCatching {
            sharedPrefs.getString("registration_json", null)?.trim()?.takeIf { it.isNotEmpty() }?.let {
                Gson().fromJson(it, RegistrationDTO::class.java)
            }
        }.getOrNull()
    val saleFooterUserName = sharedPrefs.getString("user_name", "") ?: ""
    val maxPrintDiscountPercent =
        sharedPrefs.getFloat("max_discount_percent", 100f).toDouble().coerceIn(0.0, 100.0)
    val vatIncludedInPrices = sharedPrefs.getBoolean("vat_included", true)
    // A blank partner name is passed as null rather than as an empty string.
    val buyerNameTrimmed = (partnerCompanyName?.trim() ?: "").takeIf { it.isNotBlank() }
    // The printer's protocol and code page wrap the build. The document discount is fixed at 0.0,
    // with pricesAlreadyDiscounted set and the reprint template selected.
    val bytes =
        OrderReceiptFormatter
            .withEscPosSettings(printer.protocol, printer.codePage) {
                OrderReceiptFormatter.buildEscPos(
                    registration = registration,
                    rows = orderRowsReprint,
                    documentDiscountPercent = 0.0,
                    maxDiscountPercent = maxPrintDiscountPercent,
                    userName = saleFooterUserName,
                    documentNumber = documentNumber,
                    partnerCompanyName = buyerNameTrimmed,
                    paperWidthMm = printer.paperMm,
                    printedAt = printedAt,
                    vatIncluded = vatIncludedInPrices,
                    orderNote = receiptDocumentNote,
                    pricesAlreadyDiscounted = true,
                    templateType = OrderReceiptFormatter.ReceiptTemplateType.REPRINT_SALE,
                )
            }
    val printResult =
        SettingsDiagnostics.sendThermalEscPos(app, printer.type, printer.address, bytes, printer.protocol)
    withContext(Dispatchers.Main) {
        // A null send result is reported as a fixed success message, and any non-null result is
        // passed on unchanged.
        onFinished(printResult ?: "Успешен печат")
    }
}
