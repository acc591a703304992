/*
 * Drives the fiscal device and the Manager around a finished sale or storno. Stored operation
 * lines, or the open document's rows, become device sale lines, from which it prints a sale
 * receipt, a storno receipt or a daily Z report, and it records each printed sale receipt. Every
 * device call first reloads the saved fiscal settings through boundFiscalConfig and rebinds
 * fiscalDeviceService, and device printing runs on Dispatchers.IO. The print functions wrap their
 * work in runCatching, so device and network failures come back as a failed Result. The sale
 * receipt also shows a toast for either outcome.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import com.lanlavo.fastgett.data.local.offline.OfflineFiscalSourceReceiptCache
import com.lanlavo.fastgett.data.model.FiscalAllocateUnpResponseDTO
import com.lanlavo.fastgett.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastgett.util.FiscalDevicePreferences
import com.lanlavo.fastgett.util.StornoFiscalBonFormData
import com.lanlavo.fiscal.FiscalDeviceConfig
import com.lanlavo.fiscal.FiscalPaymentKind
import com.lanlavo.fiscal.FiscalPaymentLine
import com.lanlavo.fiscal.FiscalPrintResult
import com.lanlavo.fiscal.FiscalSaleDocument
import com.lanlavo.fiscal.FiscalSaleLine
import com.lanlavo.fiscal.FiscalStornoDocument
import com.lanlavo.fiscal.FiscalVatGroupParser
import com.lanlavo.fiscal.eltrade.EltradeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Out-of-line members of [OrdersViewModel]: fiscal receipts (sale, storno, Z report) and the
 * thermal receipt printer.
 */

/** Настройките на фискалното устройство, вързани към услугата. */
private fun OrdersViewModel.boundFiscalConfig(): FiscalDeviceConfig {
    // Falls back to _application when appContext is null. Missing or incomplete settings throw
    // EltradeException, which the callers' runCatching turns into a failed Result.
    val ctx = appContext ?: _application
    val cfg = FiscalDevicePreferences.load(ctx)?.takeIf { it.isConfigured() }
        ?: throw EltradeException("Фискалното устройство не е настроено.")
    // Rebinding on every call makes the device service use the latest saved settings before it
    // connects or prints.
    fiscalDeviceService.rebindConfig(cfg)
    return cfg
}

/** „ДД.ММ.ГГГГ ЧЧ:ММ“ от формата → ISO дата и час; неразчетено остава както е. */
internal fun isoStornoDateTime(typed: String): String = runCatching {
    // The pattern has no seconds, and LocalDateTime.toString leaves out zero seconds, so ":00" is
    // appended: a typed time of 14:30 ends as "T14:30:00". Text that does not match the pattern is
    // passed on trimmed.
    LocalDateTime.parse(typed.trim(), DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")).toString() + ":00"
}.getOrDefault(typed.trim())

/**
 * Goes through BigDecimal.valueOf, which uses the Double's shortest decimal text, so 2.345 rounds
 * half up to 2.35.
 */
private fun money(v: Double): BigDecimal = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP)

/** Ред за фискалния бон: цена след отстъпките, група по ДДС от стоката или от ставката. */
private fun fiscalLine(row: OrderRow, documentDiscountPercent: Double, maxDiscountPercent: Double): FiscalSaleLine {
    // Example: priceOut 10.00 with an effective discount of 15 gives a unitPrice of 8.50, and a
    // quantity of 1.2345 keeps three decimals as 1.235. The VAT group is taken from the item's
    // group name first, then from the row's rate, and otherwise the literal fallback is used.
    val pct = OrdersViewModel.effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent)
    return FiscalSaleLine(
        name = row.item.name,
        vatGroup = FiscalVatGroupParser.fromVatGroupName(row.item.vatGroup)
            ?: FiscalVatGroupParser.fromVatRatePercent(row.vatRatePercent) ?: "Б",
        unitPrice = money(row.priceOut * (1.0 - pct / 100.0)),
        quantity = BigDecimal.valueOf(row.quantity).setScale(3, RoundingMode.HALF_UP),
    )
}

/** Начин на плащане от Manager → вид плащане на фискалното устройство (1 — в брой). */
internal fun fiscalPaymentKind(paymentMethod: Int): FiscalPaymentKind = when (paymentMethod) {
    // Only codes 2, 3 and 4 map to non-cash kinds; 1, 0 and any other value print as cash.
    2 -> FiscalPaymentKind.BANK
    3 -> FiscalPaymentKind.DEBIT_CARD
    4 -> FiscalPaymentKind.VOUCHER
    else -> FiscalPaymentKind.CASH
}

/** Ред от записан документ → ред на документа (стоката от каталога или само с името ѝ). */
internal fun OrdersViewModel.operationDtoToOrderRow(op: OperationDTO): OrderRow {
    // A row whose item is not in the loaded catalog gets a minimal ItemDTO built from the
    // operation's code, name and measure, with id 0 when itemId is null.
    val item = _newOrderState.value.items.firstOrNull { it.id == op.itemId }
        ?: ItemDTO(id = op.itemId ?: 0, code = op.itemCode, name = op.itemName.orEmpty(), measure = op.measure1)
    // Discount and VAT rate are clamped to 0–100. A blank or missing lot becomes "NA" and a
    // missing lotId becomes 1, so every row carries lot data.
    return OrderRow(
        item = item,
        quantity = op.quantity ?: 0.0,
        priceOut = op.priceOut ?: 0.0,
        priceIn = op.priceIn,
        lineDiscountPercent = (op.discount ?: 0.0).coerceIn(0.0, 100.0),
        vatRatePercent = (op.vatRate ?: item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
        lot = op.lot?.takeIf { it.isNotBlank() } ?: "NA",
        lotId = op.lotId ?: 1,
        lotEndDate = op.endDate,
        lotProductionDate = op.lotProductionDate,
        lotSerialNo = op.serialNumber,
        storageLocation = op.storageLocation,
        lineNote = op.note,
    )
}

/** Проверява, че фискалното устройство е настроено и отговаря. */
internal fun OrdersViewModel.queryFiscalDeviceIdentifiers(): OrdersViewModel.FiscalDeviceIdQuery =
    try {
        // Both identifiers are always null here. Success only means the settings loaded and
        // connect returned, and a failure carries the exception message or, when it has none, its
        // class name.
        boundFiscalConfig()
        fiscalDeviceService.connect()
        OrdersViewModel.FiscalDeviceIdQuery(null, null)
    } catch (e: Exception) {
        OrdersViewModel.FiscalDeviceIdQuery(null, null, e.message ?: e.javaClass.simpleName)
    }

/**
 * Фискален бон за записаната продажба след плащането: редовете ѝ от Manager (или от документа,
 * ако Manager не отговаря), платени изцяло с избрания вид плащане.
 */
internal suspend fun OrdersViewModel.runPrintPosFiscalReceiptAfterSettlement(
    operationType: Int,
    documentNumber: Int,
    paymentMethod: Int,
    paymentTypeId: Int,
    amount: Double,
    paymentTypeName: String,
    userId: Int,
    objectId: Int,
): Result<FiscalPrintResult> {
    val ctx = appContext ?: _application
    // The "printing" toast is shown on the main thread before any network or device work starts.
    withContext(Dispatchers.Main) { FiscalReceiptPrintingToast(ctx)() }
    val result = runCatching {
        val device = queryFiscalDeviceIdentifiersOnIo()
        // A device error is thrown inside runCatching, so printing stops before any Manager lines
        // are fetched.
        device.error?.let { throw EltradeException(it) }
        val state = _newOrderState.value
        // When Manager is unreachable, or returns no lines for this number, the open document's
        // rows are printed instead.
        val stored = if (isManagerReachableOnIo(ctx)) {
            api.getOperations(operationType, documentNumber = documentNumber, objectId = objectId).body().orEmpty()
                .filter { it.documentNumber == documentNumber }.map { operationDtoToOrderRow(it) }
        } else {
            emptyList()
        }
        // The Manager's lines already hold the document discount; only the document's own rows add it.
        val documentDiscount = if (stored.isEmpty()) state.documentDiscountPercent else 0.0
        val rows = stored.ifEmpty { state.selectedRows }
        if (rows.isEmpty()) throw IllegalStateException("Няма редове за фискален бон.")
        // The Manager gives the receipt's unique sale number; without it the device numbers the sale.
        val unp = runCatching { api.allocateFiscalUnp(userId, null).body() }.getOrNull()
        withContext(Dispatchers.IO) {
            val cfg = boundFiscalConfig()
            // The whole amount is paid in one payment line, and the detail lines drop a blank
            // payment type name.
            fiscalDeviceService.printSale(
                FiscalSaleDocument(
                    operatorNumber = cfg.operatorNumber,
                    uniqueSaleNumber = unp?.unp,
                    lines = rows.map { fiscalLine(it, documentDiscount, allowedMaxDiscountPercent(state)) },
                    payments = listOf(FiscalPaymentLine(fiscalPaymentKind(paymentMethod), money(amount))),
                    detailTextLines = listOf("Документ № $documentNumber", paymentTypeName).filter { it.isNotBlank() },
                    printColumns = cfg.printColumns,
                )
            )
        }.also { recordFiscalReceipt(ctx, operationType, documentNumber, userId, objectId, unp, it, amount) }
    }
    // Toasts are shown for both outcomes, and the Result is still returned for the caller to act
    // on.
    result.onSuccess { showFiscalReceiptSuccessToast(ctx, it) }
        .onFailure { showFiscalReceiptErrorToast(ctx, it) }
    return result
}

/** Отпечатаният бон на документа: в Manager (с УНП от него) и в кеша за сторно по QR без връзка. */
private suspend fun OrdersViewModel.recordFiscalReceipt(
    ctx: Context, type: Int, number: Int, userId: Int, objectId: Int, unp: FiscalAllocateUnpResponseDTO?, printed: FiscalPrintResult, total: Double,
) {
    // A receipt number that is missing or not numeric stops here, so nothing is cached or sent to
    // Manager.
    val receiptId = printed.receiptNumber?.toLongOrNull() ?: return
    val date = LocalDate.now().toString()
    // The cache entry is written even without a UNP, so a storno by QR code can find this receipt
    // without a connection.
    OfflineFiscalSourceReceiptCache.remember(ctx, FiscalSourceReceiptDTO(type, number, receiptId, date, unp?.ecrId, unp?.unp, total, 1))
    // The Manager record needs the allocated UNP's fields. A failure here is swallowed and does
    // not fail the print.
    if (unp != null) runCatching {
        api.recordEcrReceipt(RecordEcrReceiptRequestDTO(type, number, userId, objectId, unp.ecrId, unp.unpCounter, unp.unpDescription, receiptId, date, total))
    }
}

/**
 * Сторно бон на фискалното устройство по формата на първоначалния бон: редовете на документа,
 * платени в брой.
 */
internal suspend fun OrdersViewModel.printSettlementFiscalStorno(
    stornoDocumentNumber: Int,
    partnerId: Int,
    objectId: Int?,
    form: StornoFiscalBonFormData?,
): Result<FiscalPrintResult> = runCatching {
    val state = _newOrderState.value
    // Form precedence is the argument, then the form kept for settlement, then the one in state;
    // when none is present, the function fails.
    val f = form ?: pendingStornoFiscalBonFormForSettlement ?: state.stornoFiscalBonForm
        ?: throw IllegalStateException("Липсват данни за сторно фискален бон.")
    var rows = state.selectedRows
    var documentDiscount = state.documentDiscountPercent
    // With no open rows, the storno document's lines are fetched from Manager using the deferred
    // storno operation type, or REFUND. As in the sale receipt, fetched lines add no document
    // discount.
    if (rows.isEmpty() && stornoDocumentNumber > 0) {
        val op = peekDeferredStornoCreditOperationType() ?: OperationType.REFUND
        documentDiscount = 0.0
        rows = api.getOperations(op, documentNumber = stornoDocumentNumber, objectId = objectId).body().orEmpty()
            .filter { it.documentNumber == stornoDocumentNumber }.map { operationDtoToOrderRow(it) }
    }
    if (rows.isEmpty()) throw IllegalStateException("Няма редове за сторно бон.")
    withContext(Dispatchers.IO) {
        val cfg = boundFiscalConfig()
        val lines = rows.map { fiscalLine(it, documentDiscount, allowedMaxDiscountPercent(state)) }
        // The cash payment equals the sum of the line totals: 8.50 × 2.000 plus 1.20 × 1.000 gives
        // 18.20 after rounding to two places.
        val total = lines.fold(BigDecimal.ZERO) { acc, l -> acc + l.unitPrice * l.quantity }.setScale(2, RoundingMode.HALF_UP)
        // The original UNP is the trimmed device number, operator code and sale number joined by
        // hyphens.
        fiscalDeviceService.printStorno(
            FiscalStornoDocument(
                operatorNumber = cfg.operatorNumber,
                originalUnp = "${f.deviceNumber.trim()}-${f.operatorCode.trim()}-${f.saleNumber.trim()}",
                originalFmNumber = f.fiscalMemoryNumber,
                originalReceiptNumber = f.receiptNumber,
                originalDateTime = isoStornoDateTime(f.dateTime),
                lines = lines,
                payments = listOf(FiscalPaymentLine(FiscalPaymentKind.CASH, total)),
                detailTextLines = listOf(f.reason).filter { it.isNotBlank() },
                printColumns = cfg.printColumns,
            )
        )
    }
}

/** Дневен Z отчет (при пълна памет за сторно се иска преди повторен опит). */
internal suspend fun OrdersViewModel.runPrintFiscalZReportForSettlement(): Result<FiscalPrintResult> = runCatching {
    withContext(Dispatchers.IO) {
        // Binding first makes the device service use the current settings before the report
        // prints.
        boundFiscalConfig()
        fiscalDeviceService.printZReport()
    }
}

/**
 * Thin wrappers: each passes the context to a toast helper and returns that helper's result.
 */
internal suspend fun OrdersViewModel.showStornoFiscalPreview(context: Context?) = creditNotePrintedToast(context)

internal suspend fun OrdersViewModel.showStornoFiscalBon(context: Context?, bonNo: String) = creditNoteBonToast(context, bonNo)

internal suspend fun OrdersViewModel.showCreditNotePrintPreview(context: Context?) = creditNoteSentToManagerToast(context)
