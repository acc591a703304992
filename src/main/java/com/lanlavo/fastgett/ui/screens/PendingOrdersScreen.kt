/*
 * Lists customer orders for one day and sort order. Day and sort are saved state. An effect keyed
 * on day, sort and a reload counter clears the result and asks the view model to load again.
 * Results and errors come back through callbacks, and the content then shows an error, a spinner
 * while the list is null, an empty-day message, or the cards. The date picker moves days through
 * UTC epoch millis, and PendingOrderCard renders a single order.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.PendingOrderCardUi
import com.lanlavo.fastgett.ui.viewmodel.PendingOrdersSort
import com.lanlavo.fastgett.ui.viewmodel.loadPendingOrders
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Customer orders waiting for delivery on a chosen day (today at first): ‹ day ›, a date picker on
 * the day, sort by course, time or city. A tap hands the order to a new sale.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PendingOrdersScreen(navController: NavController, viewModel: OrdersViewModel = viewModel()) {
    // LocalDate is Serializable, so the chosen day survives rotation and process recreation; it
    // starts as the device's current date.
    var day by rememberSaveable { mutableStateOf(LocalDate.now()) }
    var sort by rememberSaveable { mutableStateOf(PendingOrdersSort.Course) }
    // The refresh action increments this counter to re-run the load with the same day and sort.
    var reload by remember { mutableIntStateOf(0) }
    // Null means loading, which is distinct from an empty day.
    var orders by remember { mutableStateOf<List<PendingOrderCardUi>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf(false) }
    // Each key change restarts this effect. Clearing both states first shows the spinner and hides
    // a stale error before the new load.
    LaunchedEffect(day, sort, reload) {
        orders = null
        error = null
        // The results come back through these two callbacks, not as a return value.
        viewModel.loadPendingOrders(day, sort, { orders = it }, { error = it })
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = titleLambda,
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = backIconLambda) },
                actions = { IconButton(onClick = { reload++ }, content = refreshIconLambda) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrows move one calendar day at a time, and each move reloads through the
                // effect.
                IconButton(onClick = { day = day.minusDays(1) }, content = backIconNoDescLambda)
                TextButton(onClick = { picking = true }, modifier = Modifier.weight(1f)) {
                    Text(day.format(DateTimeFormatter.ofPattern("EEE, dd.MM.yyyy", Locale.forLanguageTag("bg"))))
                }
                IconButton(onClick = { day = day.plusDays(1) }, content = rotatedBackIconLambda)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per sort option; tapping a chip changes the sort and reloads.
                for (s in PendingOrdersSort.entries) FilterChip(selected = s == sort, onClick = { sort = s }, label = { Text(s.label) })
            }
            // Copied into a local val so the checks below can smart-cast it, which a delegated var
            // would not allow.
            val list = orders
            when {
                // An error takes priority over any list.
                error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                list == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                list.isEmpty() -> Text("Няма поръчки за деня.")
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(list.size, itemContent = pendingOrderItemContent(list, navController))
                }
            }
        }
    }
    if (picking) {
        // The picker works in UTC millis, so the day is converted at the UTC offset. Reading it
        // back at UTC below returns the same calendar date in any device time zone.
        val pickerState = rememberDatePickerState(day.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { day = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
                    picking = false
                }, content = okButtonTextLambda)
            },
            dismissButton = {
                Row {
                    // Today and tomorrow are taken from the device clock and zone.
                    TextButton(onClick = { day = LocalDate.now(); picking = false }, content = todayButtonTextLambda)
                    TextButton(onClick = { day = LocalDate.now().plusDays(1); picking = false }, content = tomorrowButtonTextLambda)
                    TextButton(onClick = { picking = false }, content = cancelButtonTextLambda)
                }
            },
        ) { DatePicker(pickerState) }
    }
}

/** One customer order: number, partner and city, course and time, net total. */
@Composable
internal fun PendingOrderCard(ui: PendingOrderCardUi, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(8.dp)) {
            Text("№${ui.documentNumber} · ${ui.partnerName}", style = MaterialTheme.typography.titleSmall)
            // City, "Курс N" when a course is set, and time are joined; blanks are dropped first,
            // so a missing course gives "city · time" with no stray separator.
            Text(listOf(ui.partnerCity, ui.course.takeIf { it.isNotBlank() }?.let { "Курс $it" }.orEmpty(), ui.userRealTime.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall)
            // The net total has two decimals and a dot separator regardless of locale.
            Text("%.2f".format(Locale.ROOT, ui.totalNet))
        }
    }
}
