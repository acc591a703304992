/*
 * Shows a dialog that takes barcode scans for one item and turns each accepted scan into a print
 * request through onScanPrint. Scans come from the text field (typed and sent with Done, or
 * arriving with line breaks), from pendingExternalScan, or from auto-submit once the text stops
 * changing. All of them go through acceptScan, which reads a quantity, merges lot fields and calls
 * onScanPrint. mergeRelabelLotFieldsForScan and pickString decide whether the manual lot values or
 * the values parsed from the barcode win. A counter state triggers a delayed refocus of the
 * hardware scan field when the dialog opens and after each successful scan.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.widget.EditText
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.ui.components.SuppressDialogKeyboardEffect
import com.lanlavo.fastgett.ui.components.ScannerBarcodeOutlineField
import com.lanlavo.fastgett.ui.components.refocusHardwareScanField
import com.lanlavo.fastgett.ui.components.cameraHardwareVolumeScanKeyHandler
import com.lanlavo.fastgett.util.playScanErrorBeep
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Trims and lowercases the template, then tests it for any of the substrings "ey", "em" or "ed",
 * so a template such as " XEY " counts as containing an expiry mask.
 */
private fun templateHasExpiryMask(template: String): Boolean {
    val t = template.trim().lowercase(Locale.ROOT)
    return t.contains("ey") || t.contains("em") || t.contains("ed")
}

/**
 * Returns only placeholders when lots are not supported. Otherwise the lot and expiry come from
 * the barcode or the manual fields, and production, serial and location come only from the manual
 * fields. A null match gives an empty template and no parsed values, so only manual input is used.
 */
fun mergeRelabelLotFieldsForScan(
    manual: RelabelManualLotFields,
    match: RevisionTemplateBarcodeMatch?,
    lotsSupported: Boolean,
    normalizeManualDate: (String) -> String
): RelabelResolvedLotFields {
    // When lots are unsupported, the manual fields are ignored and the lot is "NA" with every
    // other field null.
    if (!lotsSupported) {
        return RelabelResolvedLotFields("NA", null, null, null, null)
    }
    val template = match?.template.orEmpty()
    val parsed = match?.parsed
    // If the template has a lot placeholder, a non-blank parsed lot overrides the manual lot.
    val lotFromBarcode = barcodeMaskHasLotPlaceholder(template)
    // A blank or missing result becomes "NA". For example, an empty manual lot with no parsed lot
    // gives "NA".
    val lot = pickString(
        preferred = manual.lot,
        fallback = parsed?.lot,
        preferFallback = lotFromBarcode
    )?.takeIf { it.isNotBlank() } ?: "NA"
    // Срок: от баркода, ако шаблонът съдържа срок; иначе ръчно поле „срок“; иначе от баркода.
    val lotEnd = when {
        // The manual expiry is passed untrimmed to normalizeManualDate. Only its blankness is
        // checked here.
        templateHasExpiryMask(template) && !parsed?.expiryIso.isNullOrBlank() -> parsed?.expiryIso
        manual.expiry.isNotBlank() ->
            normalizeManualDate(manual.expiry)
        !parsed?.expiryIso.isNullOrBlank() -> parsed?.expiryIso
        else -> null
    }
    // Production goes through normalizeManualDate only when it is non-empty after trimming. Serial
    // and location are trimmed, and empty values become null.
    val lotProduction = manual.production.trim().takeIf { it.isNotEmpty() }?.let(normalizeManualDate)
    val lotSerial = manual.serial.trim().takeIf { it.isNotEmpty() }
    val location = manual.location.trim().takeIf { it.isNotEmpty() }

    return RelabelResolvedLotFields(
        lot = lot,
        lotEndDate = lotEnd,
        lotProductionDate = lotProduction,
        lotSerialNo = lotSerial,
        storageLocation = location
    )
}

/**
 * Picks one of two strings and trims it. Example: preferred " A1 " with fallback "B2" gives "A1"
 * when preferFallback is false and "B2" when it is true. Blank inputs on both sides give null.
 */
private fun pickString(
    preferred: String,
    fallback: String?,
    preferFallback: Boolean
): String? {
    val pref = preferred.trim()
    if (preferFallback && !fallback.isNullOrBlank()) {
        return fallback.trim()
    }
    if (pref.isNotEmpty()) return pref
    if (!fallback.isNullOrBlank()) return fallback.trim()
    return null
}

@Composable
fun SingleRelabelDirectScanOverlay(
    item: ItemDTO,
    salePricePerUnit: Double,
    lotsSupported: Boolean,
    manualLots: RelabelManualLotFields,
    normalizeManualDate: (String) -> String,
    onDismiss: () -> Unit,
    onScanPrint: (
        quantity: Double,
        lot: String?,
        lotEndDate: String?,
        lotProductionDate: String?,
        lotSerialNo: String?,
        storageLocationName: String?
    ) -> Unit,
    onLaunchCameraScan: (() -> Unit)? = null,
    scannerModeUsesCamera: Boolean = false,
    builtinScannerAutoSubmit: Boolean = false,
    pendingExternalScan: String? = null,
    onPendingExternalScanConsumed: () -> Unit = {}
) {
    // scanInput holds the field text. weightScanEditText holds the platform view that gets
    // refocused. refocusScanTick is bumped to restart the refocus effect.
    val context = LocalContext.current
    val scanInput = remember { mutableStateOf(TextFieldValue("")) }
    val weightScanEditText = remember { mutableStateOf<EditText?>(null) }
    val refocusScanTick = remember { mutableStateOf(0) }

    fun scheduleWeightScanRefocus() {
        refocusScanTick.value++
    }

    // Gives a beep and a short toast, and leaves the field content and focus unchanged.
    fun rejectScan(message: String) {
        context.playScanErrorBeep()
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    // Clears the field before anything else, so rejected or empty scans also leave it blank. The
    // quantity decides acceptance: null or ≤ 0 rejects the scan, while a null template match still
    // lets it through with manual lot data. Only a successful print schedules a refocus.
    fun acceptScan(scannedRaw: String) {
        scanInput.value = TextFieldValue("")
        val scanned = normalizeBarcodeScanInput(scannedRaw)
        if (scanned.isEmpty()) {
            return
        }
        val fullBarcodeMatch = parseRevisionTemplateBarcodeForItem(item, scanned)
        val quantity = parseBarcodeCountQuantityForItem(item, scanned)
        if (quantity == null || quantity <= 0.0) {
            rejectScan("Баркодът не съвпада с тази стока.")
            return
        }
        val resolved = mergeRelabelLotFieldsForScan(
            manual = manualLots,
            match = fullBarcodeMatch,
            lotsSupported = lotsSupported,
            normalizeManualDate = normalizeManualDate
        )
        onScanPrint(
            quantity,
            resolved.lot,
            resolved.lotEndDate,
            resolved.lotProductionDate,
            resolved.lotSerialNo,
            resolved.storageLocation
        )
        scheduleWeightScanRefocus()
    }

    // Waits 150 ms after the dialog first composes before the initial refocus request.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(150)
        scheduleWeightScanRefocus()
    }

    // acceptScan is rebuilt on each recomposition with the current item and lot inputs. Effects
    // and callbacks that outlive a recomposition call it through this state, so they always use
    // the newest version.
    val acceptScanLatest = rememberUpdatedState(::acceptScan)

    // Runs again whenever the tick changes or the EditText reference arrives, then refocuses after
    // 40 ms.
    LaunchedEffect(refocusScanTick.value, weightScanEditText.value) {
        kotlinx.coroutines.delay(40)
        context.refocusHardwareScanField(weightScanEditText.value)
    }

    // A blank value returns without calling the consumed callback. After a scan is accepted, the
    // caller is told so it can clear the value. If the same value stayed set, this effect would
    // not run again.
    LaunchedEffect(pendingExternalScan) {
        val code = pendingExternalScan?.trim().orEmpty()
        if (code.isEmpty()) return@LaunchedEffect
        acceptScanLatest.value(code)
        onPendingExternalScanConsumed()
    }

    // Keyed on the field text, so each keystroke cancels the pending run and starts a new one. The
    // delay therefore works as a debounce.
    LaunchedEffect(scanInput.value.text, builtinScannerAutoSubmit, item.id) {
        if (!builtinScannerAutoSubmit) return@LaunchedEffect
        val raw = scanInput.value.text
        if (raw.isBlank()) return@LaunchedEffect
        val normalized = normalizeBarcodeScanInput(raw)
        if (normalized.isEmpty()) return@LaunchedEffect
        // Example: "1234567890123" (13 digits) fires at once. "12345678" or a 10–12 digit string
        // waits 280 ms. A non-numeric string that yields a quantity waits 120 ms. Anything else is
        // never auto-submitted.
        val looksLikeFull = normalized.all { it.isDigit() } &&
            (normalized.length == 13 || normalized.length == 8 || normalized.length in 10..48)
        val looksLikeQty = !looksLikeFull && parseBarcodeCountQuantityForItem(item, normalized) != null
        if (!looksLikeFull && !looksLikeQty) return@LaunchedEffect
        delay(
            when {
                looksLikeFull && normalized.length >= 13 -> 0L
                looksLikeFull -> 280L
                else -> 120L
            }
        )
        // Re-reads the text after the delay and submits only if it still normalizes to the same
        // code and, for the quantity path, still parses.
        val input = normalizeBarcodeScanInput(scanInput.value.text)
        if (input != normalized) return@LaunchedEffect
        if (!looksLikeFull && parseBarcodeCountQuantityForItem(item, input) == null) return@LaunchedEffect
        acceptScanLatest.value(scanInput.value.text)
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .cameraHardwareVolumeScanKeyHandler(
                    enabled = scannerModeUsesCamera && onLaunchCameraScan != null,
                    onScan = { onLaunchCameraScan?.invoke() }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            SuppressDialogKeyboardEffect()
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.95f)
                    .padding(horizontal = 4.dp, vertical = 0.dp),
                shape = RoundedCornerShape(16.dp),
                tonalElevation = 6.dp
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Директно сканиране",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The price is formatted with two decimals in Locale.US, so 3.5 shows as
                    // "3.50".
                    Text(
                        text = "Ед. цена: ${"%.2f".format(Locale.US, salePricePerUnit)} EUR · сканирай → печат",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The trailing camera button is created only under the same condition as the
                    // volume-key handler. Otherwise the field has no trailing icon.
                    val scanTrailingCamera = when {
                        scannerModeUsesCamera && onLaunchCameraScan != null -> {
                            {
                                IconButton(onClick = onLaunchCameraScan) {
                                }
                            }
                        }
                        else -> null
                    }
                    ScannerBarcodeOutlineField(
                        value = scanInput.value,
                        onValueChange = { raw ->
                            when {
                                // Text without line breaks is stored with the caret moved to the
                                // end.
                                !raw.contains('\n') && !raw.contains('\r') -> {
                                    scanInput.value = TextFieldValue(
                                        raw,
                                        selection = androidx.compose.ui.text.TextRange(raw.length)
                                    )
                                }
                                else -> {
                                    // Text containing line breaks is split into lines. Each
                                    // non-empty normalized line is accepted in order, and then the
                                    // field is cleared.
                                    raw.split('\n', '\r')
                                        .map { normalizeBarcodeScanInput(it) }
                                        .filter { it.isNotEmpty() }
                                        .forEach { scannedCode ->
                                            acceptScanLatest.value(scannedCode)
                                        }
                                    scanInput.value = TextFieldValue("")
                                }
                            }
                        },
                        onDone = { typedCode -> acceptScan(typedCode) },
                        modifier = Modifier.fillMaxWidth(),
                        label = "Сканирай баркод",
                        placeholder = "Само за тази стока",
                        trailingIcon = scanTrailingCamera,
                        editTextRef = { weightScanEditText.value = it }
                    )
                    FilledTonalButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
