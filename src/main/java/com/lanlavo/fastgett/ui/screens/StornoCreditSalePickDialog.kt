/*
 * Shows a two-step dialog for choosing a receipt-backed sale to reverse (storno). In the month
 * step the user picks one of three recent months. In the list step the caller's sales for that
 * month are shown. The caller owns the data: it gets `onLoadMonth` requests and passes back
 * `sales`, `error` and `loading`. The dialog itself only keeps the phase, the month offset and the
 * current selection. Sales with an invoice can never be selected or confirmed; tapping one shows a
 * Toast. `onConfirm` receives the chosen sale.
 */
package com.lanlavo.fastgett.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanlavo.fastgett.ui.viewmodel.StornoCreditSalePickUi
import com.lanlavo.fastgett.util.StornoPostSettlementPrint
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Bulgarian locale shared by the month labels, the date-time formatting and the decimal separator
 * of the sale totals.
 */
private val LocaleBg: Locale = Locale.forLanguageTag("bg-BG")

// Month name and year of the first day of the month, e.g. "Март 2024", with a capitalised first letter.
private fun stornoSaleMonthLabel(monthsAgo: Int): String {
    // minusMonths clamps the day to the target month's length, so the month and year are always
    // right; withDayOfMonth(1) then fixes the day. For example, 31 May minus 3 months gives 28 or
    // 29 February, then 1 February.
    val date = LocalDate.now().minusMonths(monthsAgo.toLong()).withDayOfMonth(1)
    // "LLLL" is the stand-alone month form. replaceFirstChar uppercases the first letter only when
    // the locale returns it in lowercase, and leaves other characters as they are.
    return date
        .format(DateTimeFormatter.ofPattern("LLLL yyyy", LocaleBg))
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(LocaleBg) else it.toString() }
}

/**
 * `sales` null and `sales` empty both show the "no sales" text. `startAtSaleList` opens straight
 * on the list for `initialMonthsAgo`. `singleSaleMode` hides the back arrow, titles the dialog
 * with `initialSelected`'s number and sends no load request on open. A non-blank
 * `saleListTitleOverride` replaces the month title in the list step.
 */
@Composable
fun StornoCreditSalePickDialog(
    sales: List<StornoCreditSalePickUi>?,
    error: String?,
    loading: Boolean,
    onLoadMonth: (monthsAgo: Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (StornoCreditSalePickUi) -> Unit,
    startAtSaleList: Boolean = false,
    initialMonthsAgo: Int = 0,
    initialSelected: StornoCreditSalePickUi? = null,
    singleSaleMode: Boolean = false,
    saleListTitleOverride: String? = null,
) {
    // Keyed on startAtSaleList, so the phase resets only when that flag changes and survives other
    // recompositions.
    var phase by remember(startAtSaleList) {
        mutableStateOf(
            if (startAtSaleList) StornoSalePickPhase.SALE_LIST else StornoSalePickPhase.CHOOSE_MONTH,
        )
    }
    // The month offset starts at initialMonthsAgo only when the dialog opens on the list.
    // Otherwise it starts at 0 and is overwritten when a month button is pressed.
    var monthsAgo by remember(startAtSaleList, initialMonthsAgo) {
        mutableIntStateOf(if (startAtSaleList) initialMonthsAgo else 0)
    }
    // An invoiced initialSelected is dropped here, so the dialog never starts with a blocked sale
    // selected. The selection is reset whenever either key changes.
    var selected by remember(startAtSaleList, initialSelected) {
        mutableStateOf(initialSelected?.takeIf { !it.hasInvoice })
    }
    // Context is needed only for the Toasts shown when an invoiced sale is tapped or confirmed.
    val context = LocalContext.current

    // remember without keys computes the three labels once for as long as the dialog stays in
    // composition. Offsets 0, 1 and 2 are the only months offered.
    val saleMonthChoices = remember {
        listOf(
            StornoSaleMonthChoice(
                monthsAgo = 0,
                title = "Текущ месец",
                subtitle = stornoSaleMonthLabel(0),
            ),
            StornoSaleMonthChoice(
                monthsAgo = 1,
                title = "Предходен месец",
                subtitle = stornoSaleMonthLabel(1),
            ),
            StornoSaleMonthChoice(
                monthsAgo = 2,
                title = "Преди 2 месеца",
                subtitle = stornoSaleMonthLabel(2),
            ),
        )
    }

    // Requests the initial month once when the dialog opens on the list, and again if any key
    // changes. In singleSaleMode nothing is requested, so the list shows whatever `sales` the
    // caller already passed.
    LaunchedEffect(startAtSaleList, initialMonthsAgo, singleSaleMode) {
        if (startAtSaleList && !singleSaleMode) {
            onLoadMonth(initialMonthsAgo)
        }
    }

    // Turning off the platform default width lets the Surface below take 96% of the window width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The height is bounded between 420 and 680 dp. The weighted Spacer and Box further down
        // share whatever height is left.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .heightIn(min = 420.dp, max = 680.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 4.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Going back also clears the selection, so a sale from the previous month
                    // cannot stay selected while another month is shown.
                    if (phase == StornoSalePickPhase.SALE_LIST && !singleSaleMode) {
                        IconButton(
                            onClick = {
                                phase = StornoSalePickPhase.CHOOSE_MONTH
                                selected = null
                            },
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = when (phase) {
                                StornoSalePickPhase.CHOOSE_MONTH -> "Зареждане от продажба"
                                StornoSalePickPhase.SALE_LIST -> {
                                    if (singleSaleMode) {
                                        "Продажба № ${initialSelected?.documentNumber ?: "—"}"
                                    } else {
                                        saleListTitleOverride
                                            ?.takeIf { it.isNotBlank() }
                                            ?: "Продажби — ${stornoSaleMonthLabel(monthsAgo)}"
                                    }
                                }
                            },
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        if (phase == StornoSalePickPhase.SALE_LIST) {
                            Text(
                                text = "Само продажби с издаден фискален бон — сторно ФБ или сторно ФБ + кредитно известие",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                when (phase) {
                    StornoSalePickPhase.CHOOSE_MONTH -> {
                        Text(
                            text = "Изберете период за зареждане на продажбите на клиента:",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Sets the month, clears the selection and switches to the list before
                        // asking the caller to load. This way the list step is already visible
                        // when the caller sets `loading`.
                        saleMonthChoices.forEach { choice ->
                            FilledTonalButton(
                                onClick = {
                                    monthsAgo = choice.monthsAgo
                                    selected = null
                                    phase = StornoSalePickPhase.SALE_LIST
                                    onLoadMonth(choice.monthsAgo)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                ) {
                                    Text(
                                        choice.title,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                    Text(
                                        choice.subtitle,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            }
                        }
                        // Pushes the Cancel button to the bottom of the dialog.
                        Spacer(Modifier.weight(1f))
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Отказ")
                        }
                    }

                    StornoSalePickPhase.SALE_LIST -> {
                        // weight(1f) gives the list area all the height between the header and the
                        // button row, so the buttons stay visible for long lists.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                        ) {
                            // Only one state is shown, in this order: loading, then error, then
                            // empty, then the list. For example, loading=true with an error set
                            // still shows the spinner.
                            when {
                                loading -> Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Column(
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        CircularProgressIndicator()
                                        Spacer(Modifier.height(12.dp))
                                        Text("Зареждане на продажби…")
                                    }
                                }
                                // A blank error string counts as no error and falls through to the
                                // next branch.
                                !error.isNullOrBlank() -> Text(
                                    error,
                                    color = MaterialTheme.colorScheme.error,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                                // Reached for both a null list and an empty list.
                                sales.isNullOrEmpty() -> Text(
                                    "Няма продажби с фискален бон за избрания клиент, обект и период.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                                else -> LazyColumn(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // Each key joins the operation type and the document number,
                                    // so equal numbers under different operation types stay
                                    // separate rows. LazyColumn requires each such pair to be
                                    // unique in `sales`.
                                    items(
                                        sales,
                                        key = { "${it.operationType}_${it.documentNumber}" },
                                    ) { sale ->
                                        Card(
                                            onClick = {
                                                if (sale.hasInvoice) {
                                                    // Tapping an invoiced sale only shows the message;
                                                    // the current selection is left unchanged.
                                                    Toast.makeText(
                                                        context,
                                                        StornoPostSettlementPrint
                                                            .saleWithInvoiceBlockedMessage(),
                                                        Toast.LENGTH_LONG,
                                                    ).show()
                                                } else {
                                                    selected = sale
                                                }
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            // The selected sale stands out from the others.
                                            colors = if (selected == sale) {
                                                // `selected == sale` uses equals, so highlighting
                                                // depends on how StornoCreditSalePickUi defines
                                                // equality.
                                                CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                                            } else {
                                                CardDefaults.cardColors()
                                            },
                                        ) {
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(10.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                Text(
                                                    text = "📄",
                                                    style = MaterialTheme.typography.titleMedium,
                                                    modifier = Modifier.padding(end = 8.dp),
                                                )
                                                Column(modifier = Modifier.weight(1f)) {
                                                    Text(
                                                        sale.documentNumber.toString(),
                                                        fontWeight = FontWeight.Bold,
                                                    )
                                                    // Shows only the first ten characters of docDate;
                                                    // see formatSaleDate.
                                                    Text(
                                                        "Дата: ${formatSaleDate(sale.docDate)}",
                                                        style = MaterialTheme.typography.bodySmall,
                                                    )
                                                    // The sale's time, formatted by formatSaleTime; a
                                                    // raw value that does not parse is shown as it is.
                                                    Text(
                                                        formatSaleTime(sale.userRealTime),
                                                        style = MaterialTheme.typography.bodySmall,
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                    )
                                                }
                                                // The sale's total on the right of the row.
                                                String.format(LocaleBg, "%.2f", sale.totalSum).let { amt ->
                                                    Text(
                                                        amt,
                                                        fontWeight = FontWeight.Bold,
                                                        style = MaterialTheme.typography.titleSmall,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            OutlinedButton(
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("Отказ")
                            }
                            // The onClick check repeats the enabled rule below. The button stays
                            // disabled with no selection, while loading, or when the selected sale
                            // has an invoice; `!= true` also covers a null selection.
                            FilledTonalButton(
                                onClick = {
                                    selected?.let { sale ->
                                        if (sale.hasInvoice) {
                                            Toast.makeText(
                                                context,
                                                StornoPostSettlementPrint
                                                    .saleWithInvoiceBlockedMessage(),
                                                Toast.LENGTH_LONG,
                                            ).show()
                                        } else {
                                            // Confirming does not call onDismiss; closing the
                                            // dialog after a choice is left to the caller.
                                            onConfirm(sale)
                                        }
                                    }
                                },
                                enabled = selected != null && !loading && selected?.hasInvoice != true,
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("Зареди")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes the first ten characters without validating them. For example, "2024-03-15T10:22:00" gives
 * "2024-03-15", while null, blank or shorter input gives "—".
 */
internal fun formatSaleDate(raw: String?): String {
    val t = raw?.trim() ?: ""
    return if (t.length >= 10) t.take(10) else "—"
}

/**
 * Turns the first space into 'T' and drops everything from the first '.', then parses an ISO local
 * date-time. For example, "2024-03-15 10:22:05.123" becomes "2024-03-15T10:22:05" and is shown as
 * "15.03.2024 10:22". Blank input gives "—". Any text that fails to parse, such as one carrying a
 * zone offset, comes back trimmed but otherwise unchanged.
 */
internal fun formatSaleTime(raw: String?): String {
    val t = raw?.trim() ?: ""
    if (t.isEmpty()) return "—"
    return try {
        val normalized = t.replace(' ', 'T').substringBefore('.')
        val ldt = LocalDateTime.parse(normalized)
        ldt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", LocaleBg))
    } catch (e: Exception) {
        t
    }
}
