/*
 * Shows the storno credit document by passing the StornoCredit kind and the defaults to the shared
 * OrderDocumentScreen, after the view model prepares a fresh storno credit session.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

@Composable
fun StornoCreditOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    // Keyed on Unit, this runs once when the screen enters composition, not on each recomposition,
    // so the session is not reset while it stays shown.
    LaunchedEffect(Unit) {
        viewModel.prepareFreshStornoCreditSession()
    }
    // Arguments are positional, so their order must match OrderDocumentScreen's parameters.
    OrderDocumentScreen(
        OrderDocumentKind.StornoCredit,
        navController,
        viewModel,
        defaultObjectId,
        defaultObjectName,
        defaultUserId
    )
}
