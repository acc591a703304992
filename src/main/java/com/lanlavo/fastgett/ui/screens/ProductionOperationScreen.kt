/*
 * Composable entry point that shows the shared order document screen in its Production kind,
 * passing navigation, view model and default object and user values through unchanged.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

/**
 * When no view model is passed, viewModel() supplies the instance scoped to the current owner.
 */
@Composable
fun ProductionOperationScreen(
    navController          : NavController,
    viewModel              : OrdersViewModel = viewModel(),
    defaultObjectId        : Int = -1,
    defaultObjectName      : String = "",
    defaultUserId          : Int = 1,
) {
    OrderDocumentScreen(
        kind = OrderDocumentKind.Production,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = defaultObjectId,
        defaultObjectName = defaultObjectName,
        defaultUserId = defaultUserId,
    )
}
