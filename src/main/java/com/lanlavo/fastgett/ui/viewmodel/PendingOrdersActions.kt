package com.lanlavo.fastgett.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.lineNetTotal
import com.lanlavo.fastgett.data.model.storedDiscountPercent
import com.lanlavo.fastgett.ui.PendingSaleFromOrderHandoff
import kotlinx.coroutines.launch
import java.time.LocalDate

/** Orders of the pending-orders list: by course, by the time they were taken, by city; then by number. */
enum class PendingOrdersSort(val label: String, val comparator: Comparator<PendingOrderCardUi>) {
    Course("Курс", PendingOrdersThenByDocumentNumberForCourse(PendingOrdersByCourse())),
    Time("Час", PendingOrdersThenByDocumentNumberForTime(PendingOrdersByUserRealTime())),
    City("Град", PartnerCityComparator().thenComparing(PendingOrdersByDocumentNumber())),
}

/**
 * Customer orders (operation 19) for delivery on [day] that no sale has taken over yet
 * (order_transformed 0), one card a document, sorted by [sort]. The course is the order's note.
 */
fun OrdersViewModel.loadPendingOrders(
    day: LocalDate,
    sort: PendingOrdersSort,
    onLoaded: (List<PendingOrderCardUi>) -> Unit,
    onError: (String) -> Unit,
) {
    viewModelScope.launch {
        try {
            val resp = api.getOperations(OperationType.ORDER, dateFrom = day.toString(), dateTo = day.toString(), pageSize = 5000)
            if (!resp.isSuccessful) return@launch reportPendingOrderError(onError, resp)
            val cards = resp.body().orEmpty().filter { (it.orderTransformed ?: 0) == 0 }
                .groupBy { it.documentNumber }
                .map { (number, lines) ->
                    val head = lines.first()
                    PendingOrderCardUi(
                        documentNumber = number,
                        partnerId = head.partnerId ?: 0,
                        partnerName = head.partnerName.orEmpty(),
                        partnerCity = head.partnerCity.orEmpty(),
                        course = lines.firstNotNullOfOrNull { it.note?.trim()?.takeIf(String::isNotEmpty) }.orEmpty(),
                        userRealTime = head.userRealTime,
                        totalNet = lines.sumOf { it.lineNetTotal() * (1 - it.storedDiscountPercent() / 100) },
                        doc = DeliveryRequestDocUi(number, lines),
                    )
                }
            reportSortedPendingOrders(onLoaded, cards.sortedWith(sort.comparator))
        } catch (e: Exception) {
            reportPendingOrdersException(onError, e)
        }
    }
}

/**
 * The sale's side of [PendingSaleFromOrderHandoff]: takes the offered order, loads its lines,
 * selects its partner and links the order to the sale. Nothing happens when no order waits.
 */
fun OrdersViewModel.consumePendingSaleFromOrderHandoff(onApplied: () -> Unit, onError: (String) -> Unit) {
    val req = PendingSaleFromOrderHandoff.take() ?: return
    viewModelScope.launch {
        try {
            val resp = api.getOperations(OperationType.ORDER, documentNumber = req.documentNumber)
            if (!resp.isSuccessful) return@launch consumeHttpError(onError, resp)
            val lines = resp.body().orEmpty()
            if (lines.isEmpty()) return@launch consumeOrderNotFound(onError, req)
            if (_newOrderState.value.partners.none { it.id == req.partnerId }) appContext?.let { ensureSaleDeliveryCatalogLoaded(it) }
            val partner = _newOrderState.value.partners.firstOrNull { it.id == req.partnerId }
                ?: return@launch consumeClientNotFound(onError, req)
            consumeApplySelection(partner, DeliveryRequestDocUi(req.documentNumber, lines), onApplied)
        } catch (e: Exception) {
            consumeExceptionError(onError, e)
        }
    }
}
