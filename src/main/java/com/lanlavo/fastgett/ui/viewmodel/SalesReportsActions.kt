package com.lanlavo.fastgett.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastgett.data.model.isInvoiced
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

/** One sale of the report: its head, partner name and what has been paid on it. */
data class SalesReportDocument(val meta: SaleDocumentMetaDTO, val partnerName: String, val paid: Double)

/** Sales of a period and user: the documents, their total, the invoiced and the paid part. */
data class SalesReport(val rows: List<SalesReportDocument>) {
    val total: Double get() = rows.sumOf { it.meta.total ?: 0.0 }
    val invoicedTotal: Double get() = rows.filter { it.meta.isInvoiced() }.sumOf { it.meta.total ?: 0.0 }
    val paidTotal: Double get() = rows.sumOf { it.paid }
}

/**
 * Sales of [userId] (all users when null) at [objectId] made from [from] to [to], both days
 * included, with the partners' names from the operations and the payments made on them.
 */
fun OrdersViewModel.loadSalesReport(
    objectId: Int?,
    userId: Int?,
    from: LocalDate,
    to: LocalDate,
    onLoaded: (SalesReport) -> Unit,
    onError: (String) -> Unit,
) {
    viewModelScope.launch {
        try {
            val (f, t) = from.toString() to "$to 23:59:59"
            coroutineScope {
                val meta = async { api.getSaleDocumentsMeta(objectId, userId, f, t) }
                val ops = async { api.getOperations(OperationType.SALE, objectId = objectId, userId = userId, userRealTimeFrom = f, userRealTimeTo = t, pageSize = 5000) }
                val pays = async { api.getPayments(OperationType.SALE, dateFrom = f) }
                val m = meta.await()
                if (!m.isSuccessful) return@coroutineScope onError("HTTP ${m.code()}")
                val docs = m.body().orEmpty().sortedBy { it.userRealTime }
                val names: Map<Int, String?> = ops.await().body().orEmpty().associate { it.documentNumber to it.partnerName }
                val paid = pays.await().body().orEmpty().filter { it.mode == 1 }
                val rows = docs.map { d ->
                    SalesReportDocument(
                        d, names[d.documentNumber].orEmpty(),
                        paid.filter { it.operationType == d.operationType && it.documentNumber == d.documentNumber }.sumOf { it.amount },
                    )
                }
                onLoaded(SalesReport(rows))
            }
        } catch (e: Exception) {
            onError(e.message ?: e.javaClass.simpleName)
        }
    }
}
