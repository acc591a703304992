package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.StornoCreditSalePickUi
import com.lanlavo.fastgett.ui.viewmodel.applyStornoSourceSale
import com.lanlavo.fastgett.ui.viewmodel.deferStornoCreditForSettlement
import com.lanlavo.fastgett.ui.viewmodel.loadStornoSaleByFiscalQr
import com.lanlavo.fastgett.ui.viewmodel.loadStornoSalesForMonth
import com.lanlavo.fastgett.ui.viewmodel.setStornoCreditIsCreditNote
import com.lanlavo.fastgett.util.FiscalReceiptQrParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The StornoCredit kind's part of OrderDocumentScreen: the source sale (by month or by the fiscal
 * receipt's QR), the credit-note flag, and the save that hands the storno to the settlement.
 */
internal class StornoCreditSourceHost(
    private val viewModel: OrdersViewModel,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) {
    private var showPick by mutableStateOf(false)
    private var qrSales by mutableStateOf<List<StornoCreditSalePickUi>?>(null)
    private var sales by mutableStateOf<List<StornoCreditSalePickUi>?>(null)
    private var error by mutableStateOf<String?>(null)
    private var loading by mutableStateOf(false)

    private fun message(text: String) {
        scope.launch { snackbar.showSnackbar(text) }
    }

    private fun apply(pick: StornoCreditSalePickUi) {
        showPick = false
        qrSales = null
        viewModel.applyStornoSourceSale(pick) { err -> err?.let(::message) }
    }

    /** A scanned code that is a fiscal receipt's QR loads its sale; false for any other code. */
    fun onScan(code: String, objectId: Int): Boolean {
        if (FiscalReceiptQrParser.parse(code) == null) return false
        viewModel.loadStornoSaleByFiscalQr(code, objectId, ::message, ::apply) { found ->
            qrSales = found
            showPick = true
        }
        return true
    }

    /** Records nothing yet: the storno is written and printed from the settlement after payment. */
    fun save(objectId: Int, userId: Int, openSettlement: () -> Unit) {
        val err = viewModel.deferStornoCreditForSettlement(objectId, userId)
        if (err != null) message(err) else openSettlement()
    }

    @Composable
    fun Bar(state: NewOrderUiState) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { qrSales = null; showPick = true }) { Text("От продажба") }
            Checkbox(checked = state.stornoCreditIsCreditNote, onCheckedChange = { viewModel.setStornoCreditIsCreditNote(it) })
            Text("Кредитно известие")
        }
        if (showPick) {
            val byQr = qrSales
            StornoCreditSalePickDialog(
                sales = byQr ?: sales,
                error = error,
                loading = loading,
                onLoadMonth = { monthsAgo ->
                    if (byQr == null) scope.launch {
                        loading = true
                        error = null
                        runCatching { viewModel.loadStornoSalesForMonth(monthsAgo, state.selectedLocation?.id ?: 0) }
                            .onSuccess { sales = it }.onFailure { error = it.message }
                        loading = false
                    }
                },
                onDismiss = { showPick = false; qrSales = null },
                onConfirm = ::apply,
                startAtSaleList = byQr != null,
                saleListTitleOverride = byQr?.let { "Продажби по касов бон" },
            )
        }
    }
}
