/*
 * Supplies the fixed Bulgarian wording for dialogs on the order document screen. Each function
 * emits one Material3 Text with a hard-coded string and no styling, so size, color and layout come
 * from the composable that calls it. Functions that extend RowScope fit Row-scoped slots such as
 * button bodies, while the titles have no receiver and work in any composable context. Nothing is
 * stored or shared between calls.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text content of the button and title composables on the order document screen.
internal object OrderDocumentScreenDialogLabels {
    @Composable
    fun RowScope.partnerPickCloseLabel() {
        Text(
            text = "Затвори",
        )
    }
    @Composable
    fun deliveryRequestsTitle() {
        Text(
            text = "Заявки за доставка (последни 10)",
        )
    }
    @Composable
    fun RowScope.deliveryRequestsLoadLabel() {
        Text(
            text = "Зареди",
        )
    }
    @Composable
    fun RowScope.deliveryRequestsRejectLabel() {
        Text(
            text = "Отказ",
        )
    }
    @Composable
    fun deliveriesTitle() {
        Text(
            text = "Доставки (последни 10)",
        )
    }
    @Composable
    fun RowScope.deliveriesAddLabel() {
        Text(
            text = "Добави",
        )
    }
    /**
     * Same text as deliveryRequestsRejectLabel but a separate function. Editing one label leaves the others
     * unchanged, so a wording change must be repeated in each copy.
     */
    @Composable
    fun RowScope.deliveriesRejectLabel() {
        Text(
            text = "Отказ",
        )
    }
    @Composable
    fun salesTitle() {
        Text(
            text = "Продажби (последни 10)",
        )
    }
    @Composable
    fun RowScope.salesAddLabel() {
        Text(
            text = "Добави",
        )
    }
    @Composable
    fun RowScope.salesRejectLabel() {
        Text(
            text = "Отказ",
        )
    }
    @Composable
    fun printTemplateTitle() {
        Text(
            text = "Шаблон за печат",
        )
    }
    @Composable
    fun RowScope.printTemplateCloseLabel() {
        Text(
            text = "Затвори",
        )
    }
    @Composable
    fun palletCardTitle() {
        Text(
            text = "Шаблон за палетна карта",
        )
    }
    @Composable
    fun RowScope.passLabel() {
        Text(
            text = "Пропусни",
        )
    }
    @Composable
    fun RowScope.customerOrdersLoadLabel() {
        Text(
            text = "Зареди",
        )
    }
    @Composable
    fun RowScope.customerOrdersRejectLabel() {
        Text(
            text = "Отказ",
        )
    }
    @Composable
    fun targetObjectTitle() {
        Text(
            text = "Обект (целеви)",
        )
    }
    @Composable
    fun RowScope.locationPickCloseLabel() {
        Text(
            text = "Затвори",
        )
    }
}
