package com.lanlavo.fastgett.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.isInvoiced
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.SalesReport
import com.lanlavo.fastgett.ui.viewmodel.loadSalesReport
import java.time.LocalDate
import java.util.Locale

/** Periods of the report, each ending today. */
private enum class ReportPeriod(val label: String, val from: (LocalDate) -> LocalDate) {
    Today("Днес", { it }),
    Week("7 дни", { it.minusDays(6) }),
    Month("Месец", { it.withDayOfMonth(1) }),
}

/**
 * Sales of the object in a period, of the logged-in user or of all: the totals (invoiced and paid
 * among them) and each document, which opens its detail.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalesReportsScreen(navController: NavController, viewModel: OrdersViewModel) {
    val prefs = LocalContext.current.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    var period by rememberSaveable { mutableStateOf(ReportPeriod.Today) }
    var mine by rememberSaveable { mutableStateOf(true) }
    var report by remember { mutableStateOf<SalesReport?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(period, mine) {
        report = null
        error = null
        val today = LocalDate.now()
        viewModel.loadSalesReport(
            prefs.getInt("object_id", -1).takeIf { it > 0 }, prefs.getInt("user_id", 1).takeIf { mine },
            period.from(today), today, { report = it }, { error = it },
        )
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = SalesReportsScreenLabels.title,
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }, content = SalesReportsScreenLabels.backIcon)
                },
                actions = {
                    IconButton(onClick = { navController.navigate("settings") }, content = SalesReportsScreenLabels.settingsIcon)
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (p in ReportPeriod.entries) FilterChip(selected = p == period, onClick = { period = p }, label = { Text(p.label) })
                FilterChip(selected = mine, onClick = { mine = !mine }, label = { Text("Моите") })
            }
            val r = report
            when {
                error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                r == null -> CircularProgressIndicator()
                else -> {
                    Text("Продажби: ${r.rows.size} · Общо ${money(r.total)}", style = MaterialTheme.typography.titleMedium)
                    Text("Фактурирани ${money(r.invoicedTotal)} · Платени ${money(r.paidTotal)}")
                    HorizontalDivider()
                    LazyColumn {
                        items(r.rows) { row ->
                            val m = row.meta
                            Column(Modifier.fillMaxWidth().clickable { navController.navigate("order_detail/${m.documentNumber}") }.padding(vertical = 4.dp)) {
                                Row {
                                    Text("№${m.documentNumber} · ${row.partnerName}", Modifier.weight(1f))
                                    Text(money(m.total ?: 0.0))
                                }
                                val invoice = if (m.isInvoiced()) "Фактура ${m.invoiceNumber.orEmpty()}" else null
                                Text(listOfNotNull(m.userRealTime, m.paymentTypeName, invoice, "платено ${money(row.paid)}").joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun money(x: Double) = "%.2f".format(Locale.ROOT, x)
