/*
 * Maps an operation key to a document kind and opens OrderDocumentScreen with that kind and the
 * passed defaults.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

/**
 * Нова операция: operationKey "delivery" отваря Доставка, всяка друга стойност — Продажба.
 */
@Composable
fun NewOperationsScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    operationKey: String = "sale",
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    // Because of trim and lowercase, " DELIVERY " still selects Delivery; empty, unknown or
    // default "sale" keys all fall to Sale.
    val kind = when (operationKey.trim().lowercase()) {
        "delivery" -> OrderDocumentKind.Delivery
        else -> OrderDocumentKind.Sale
    }
    OrderDocumentScreen(kind, navController, viewModel, defaultObjectId, defaultObjectName, defaultUserId)
}
