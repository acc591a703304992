package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.OperationType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.LocalDateTime

/**
 * The lines of sale document [documentNumber] from the Manager (sale, then the other sale code).
 * The route carries only the number, so the document is looked up as a sale.
 */
fun OrdersViewModel.loadOrderDocument(
    documentNumber: Int,
    onLoaded: (List<OperationDTO>) -> Unit,
    onError: (String) -> Unit,
) {
    viewModelScope.launch {
        try {
            for (type in listOf(OperationType.SALE, OperationType.SALE_ALT)) {
                val resp = api.getOperations(type, documentNumber = documentNumber)
                if (!resp.isSuccessful) return@launch onError("HTTP ${resp.code()}")
                val lines = resp.body().orEmpty()
                if (lines.isNotEmpty()) return@launch onLoaded(lines)
            }
            onError("Документ №$documentNumber не е намерен.")
        } catch (e: Exception) {
            onError(e.message ?: e.javaClass.simpleName)
        }
    }
}

/** Prints the document's receipt again, as a copy; [onFinished] gets the outcome's text. */
fun OrdersViewModel.reprintOrderReceipt(context: Context, lines: List<OperationDTO>, documentNumber: Int, onFinished: (String) -> Unit) {
    val app = context.applicationContext
    viewModelScope.launch(Dispatchers.IO) {
        runReprintOrderReceipt(app, lines, lines.firstOrNull()?.partnerName, documentNumber, LocalDateTime.now(), onFinished)
    }
}
