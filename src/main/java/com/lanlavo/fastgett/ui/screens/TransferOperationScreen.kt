package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

/** Route new_operations: the shared order document screen with the Transfer kind. */
@Composable
fun TransferOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    objectId: Int = -1,
    objectName: String = "",
    userId: Int = 1,
) {
    OrderDocumentScreen(
        kind = OrderDocumentKind.Transfer,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = objectId,
        defaultObjectName = objectName,
        defaultUserId = userId,
    )
}
