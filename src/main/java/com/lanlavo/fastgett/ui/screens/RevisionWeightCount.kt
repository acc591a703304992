/*
 * Totals several weight readings for one item before passing the sum on. add turns each typed
 * entry or camera scan into a quantity with revisionWeightScanQty. That function uses the item's
 * weight-only mask when the mask yields a quantity, and otherwise calls parseQtyExpression on the
 * raw text. Accepted values go into a state list that drives the numbered rows and the running
 * total. Done passes the sum to onDone, which is 0.0 when nothing was added. Cancel or dismissing
 * calls onDismiss instead.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.util.BarcodeMask
import com.lanlavo.fastgett.util.barcodeCameraScanOptions
import com.lanlavo.fastgett.util.itemWeightOnlyBarcodeMask
import com.lanlavo.fastgett.util.parseQtyExpression
import java.util.Locale


/** Количеството от едно сканиране: теглото по маската на стоката или въведено число. */
internal fun revisionWeightScanQty(item: ItemDTO, code: String): Double? =
    itemWeightOnlyBarcodeMask(item)?.let { mask -> BarcodeMask.parse(mask, code)?.quantity } ?: parseQtyExpression(code)

/**
 * Ревизия „Броене“ на тегловна стока: всяко сканиране на етикет с тегло (или въведено
 * количество) е ред; „Готово“ дава сбора им като преброено количество.
 */
@Composable
fun RevisionWeightCountOverlay(item: ItemDTO, onDismiss: () -> Unit, onDone: (Double) -> Unit) {
    // Only positive quantities are stored. Because this is a state list, each add or removal
    // recomposes the rows and the total.
    val scans = remember { mutableStateListOf<Double>() }
    var input by remember { mutableStateOf("") }
    fun add(code: String) {
        // Entries that cannot be parsed, and zero or negative values, are dropped without notice.
        revisionWeightScanQty(item, code)?.takeIf { it > 0.0 }?.let { scans.add(it) }
        // The field clears whether or not the entry was accepted, so a rejected entry must be
        // typed again.
        input = ""
    }
    // A cancelled scan has null contents and adds nothing. Scanned text goes through the same add
    // as typed text.
    val camera = rememberLauncherForActivityResult(ScanContract()) { r -> r.contents?.let(::add) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.name) },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The field is submitted only by the keyboard's Done action.
                    OutlinedTextField(
                        input, { input = it }, Modifier.weight(1f), singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { add(input) }),
                    )
                    IconButton(onClick = { camera.launch(barcodeCameraScanOptions()) }, content = RevisionWeightCountOverlayLabels.cameraIcon)
                }
                // The height is capped at 280dp, so long lists scroll inside the dialog.
                LazyColumn(Modifier.heightIn(max = 280.dp)) {
                    if (scans.isEmpty()) item(content = RevisionWeightCountOverlayLabels.noScansItem)
                    itemsIndexed(scans) { i, q ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Rows are numbered from 1 and show three decimals with a dot
                            // separator under Locale.US, so a first scan of 0.5 reads "1.  0.500".
                            Text("${i + 1}.  ${"%.3f".format(Locale.US, q)}", Modifier.weight(1f))
                            // Deletion is by position, so the rows below move up and are
                            // renumbered.
                            IconButton(onClick = { scans.removeAt(i) }, content = RevisionWeightCountOverlayLabels.deleteIcon)
                        }
                    }
                }
                // The running total uses the same format: scans of 0.5 and 1.25 show 1.750.
                Text("%.3f".format(Locale.US, scans.sum()), style = MaterialTheme.typography.titleMedium)
            }
        },
        confirmButton = { TextButton(onClick = { onDone(scans.sum()) }, content = RevisionWeightCountOverlayLabels.doneButtonText) },
        dismissButton = { TextButton(onClick = onDismiss, content = RevisionWeightCountOverlayLabels.cancelButtonText) },
    )
}
