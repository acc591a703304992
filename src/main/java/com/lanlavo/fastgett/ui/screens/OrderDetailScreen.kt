/*
 * Loads one sale document's lines through the view model and keeps them in local state. It then
 * shows either the load error, a spinner while nothing has arrived, or the document itself: a head
 * taken from the first line, the numbered lines, and discount and total rows. The print action
 * appears only once lines are loaded. It passes those lines to reprintOrderReceipt and reports the
 * result in a snackbar. Every money amount goes through money(), and every net amount through
 * discountedNet(), so the line figures and the totals are computed the same way.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.lineNetTotal
import com.lanlavo.fastgett.data.model.storedDiscountInfoLabel
import com.lanlavo.fastgett.data.model.storedDiscountPercent
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.loadOrderDocument
import com.lanlavo.fastgett.ui.viewmodel.reprintOrderReceipt
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Locale.ROOT keeps the decimal separator a dot whatever the device locale, with two decimals,
 * e.g. 3.456 gives "3.46" and 2.0 gives "2.00".
 */
private fun money(x: Double) = "%.2f".format(Locale.ROOT, x)

/** Net of a line after its stored discount. */
private fun OperationDTO.discountedNet() = lineNetTotal() * (1 - storedDiscountPercent() / 100)

/** A sale document from the Manager: head, numbered lines, totals, and a copy of its receipt. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderDetailScreen(navController: NavController, documentNumber: Int, viewModel: OrdersViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Null means not loaded yet and shows the spinner, which is distinct from a loaded list.
    var lines by remember { mutableStateOf<List<OperationDTO>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on documentNumber, so the load runs again only when the number changes. The two
    // callbacks write the result or the error into local state, which triggers recomposition.
    LaunchedEffect(documentNumber) { viewModel.loadOrderDocument(documentNumber, { lines = it }, { error = it }) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Документ №$documentNumber") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    val rows = lines
                    if (!rows.isNullOrEmpty()) IconButton(onClick = {
                        scope.launch { showPrintingSnackbar(snackbarHostState) }
                        viewModel.reprintOrderReceipt(context, rows, documentNumber) { msg ->
                            snackbarHostState.currentSnackbarData?.dismiss()
                            // Dismissing the current snackbar first lets the result message show
                            // at once. Without it, the message would wait behind the printing
                            // notice, because snackbars are shown one at a time.
                            scope.launch { snackbarHostState.showSnackbar(msg) }
                        }
                    }) { Icon(Icons.Default.Print, contentDescription = "Печат на копие") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        val rows = lines
        Column(Modifier.padding(padding).padding(horizontal = 12.dp)) {
            // The branches are checked in order, so an error hides the document even if lines were
            // also delivered.
            when {
                error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                rows == null -> CircularProgressIndicator()
                else -> {
                    // The head fields come from the first line, so this branch needs a non-empty
                    // list; first() throws on an empty one.
                    val head = rows.first()
                    Text(head.partnerName.orEmpty(), style = MaterialTheme.typography.titleMedium)
                    // listOfNotNull drops a missing date or object name, so a single remaining
                    // value shows without the " · " separator.
                    Text(listOfNotNull(head.date, head.objectName).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    HorizontalDivider()
                    // weight(1f) gives the list the height left in the Column, which keeps the
                    // divider and the totals rows below it on screen.
                    LazyColumn(Modifier.weight(1f)) { items(rows.size, itemContent = itemContent(rows)) }
                    HorizontalDivider()
                    // Example: a line of 10.00 at 15% and a line of 5.00 at 0% give a total of
                    // 8.50 + 5.00 = 13.50. The discount is then (10.00 + 5.00) − 13.50 = 1.50.
                    val total = rows.sumOf { it.discountedNet() }
                    val discount = rows.sumOf { it.lineNetTotal() } - total
                    // The discount row is always drawn before the total, including when the
                    // discount is 0.00.
                    for ((label, value) in listOf("Отстъпка" to discount, "Общо" to total)) {
                        Row(Modifier.fillMaxWidth()) {
                            Text(label, Modifier.weight(1f))
                            Text(money(value))
                        }
                    }
                }
            }
        }
    }
}

/** Line [no] of a document: goods, lot, quantity × price, discount and the line's net. */
@Composable
internal fun RowItem(no: Int, op: OperationDTO) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The number is printed as passed in; the caller decides where numbering starts.
        Text("$no.", Modifier.padding(end = 6.dp))
        Column(Modifier.weight(1f)) {
            // The name falls back to the item code, then to an empty string.
            Text(op.itemName ?: op.itemCode.orEmpty())
            // A lot that is null, blank or exactly "NA" is left out, so no "Партида" part appears
            // for it.
            val lot = op.lot?.takeIf { it.isNotBlank() && it != "NA" }?.let { "Партида $it" }
            // A missing quantity or price shows as zero. The quantity uses Double's default text
            // and the price uses money(), so 2 pieces at 3.5 read "2.0 … × 3.50".
            val qty = "${op.quantity ?: 0.0} ${op.measure1.orEmpty()} × ${money(op.priceOut ?: 0.0)}"
            Text(listOfNotNull(qty, lot, op.storedDiscountInfoLabel()).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
        }
        // This is the same discountedNet() that the total sums, so the line amounts add up to
        // "Общо".
        Text(money(op.discountedNet()), textAlign = TextAlign.End)
    }
}
