/*
 * Draws one open-debt document as a card row with a checkbox, the operation label and number, the
 * date and the open amount. Selection lives in the shared selectedDocs state: the checkbox reads
 * whether this row's key is in the set and writes through ToggleDocSelection. Pointer input on the
 * card goes to a DocPointerInputHandler, which is given the payment-dialog, snackbar and
 * open-document states so that gestures on a row can act on them. invoke must run in composition
 * for a lazy item, with index inside items.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one open-debt row for a lazy list. A document is identified by its (operationType,
 * documentNumber) pair in selectedDocs.
 */
internal class DocItemContent(
    private val items: List<OpenDebtDoc>,
    private val coroutineScope: CoroutineScope,
    private val selectedDocs: MutableState<Set<Pair<Int, Int>>>,
    private val postSaleHideListUntilPaymentDialog: MutableState<Boolean>,
    private val postSalePaymentFlow: MutableState<Boolean>,
    private val hadPaymentDialogSession: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val paymentDialogPaidPrefill: MutableState<String>,
    private val openDocs: MutableState<List<OpenDebtDoc>>,
    private val showPaymentDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexes items directly, so an index outside the list this object was built with throws.
        val doc = items[index]
        // This pair has the same shape as the entries in selectedDocs. Two documents with equal
        // operation type and number share one selection state.
        val key = doc.operationType to doc.documentNumber
        // The value is read during composition, so the row recomposes when selectedDocs is
        // replaced with a new set.
        val checked = key in selectedDocs.value
        // The handler is kept across recompositions and rebuilt only when coroutineScope or doc
        // changes. The state holders are passed as objects, so the handler still sees their later
        // values without being rebuilt.
        val handler =
            remember(
                coroutineScope,
                doc,
            ) {
                DocPointerInputHandler(
                    doc,
                    coroutineScope,
                    postSaleHideListUntilPaymentDialog,
                    postSalePaymentFlow,
                    hadPaymentDialogSession,
                    snackbarHostState,
                    paymentDialogPaidPrefill,
                    selectedDocs,
                    openDocs,
                    showPaymentDialog,
                )
            }
        // Gesture detection restarts when the operation type, document number or handler changes,
        // so a reused row does not keep the previous document's handler.
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .pointerInput(doc.operationType, doc.documentNumber, handler),
            colors = CardDefaults.cardColors(),
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 62.dp)
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is keyed only on the document key, so a row that shows a different document
                // gets a toggle bound to that document.
                val checkHandler =
                    remember(key) {
                        ToggleDocSelection(key, selectedDocs)
                    }
                Checkbox(checked = checked, onCheckedChange = checkHandler, modifier = Modifier.height(52.dp))
                // weight(1f) gives this column the width left over after the checkbox and the
                // amount, which keeps the amount at the trailing edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "${opLabel(doc.operationType)} ${doc.documentNumber}",
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A null date shows as a dash, so the second line is never blank.
                    Text(
                        doc.date ?: "-",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Uses two decimals in the default locale. For example, 1234.5 becomes 1234.50,
                // with the decimal separator following the locale.
                Text(
                    "%.2f".format(doc.openAmount),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
