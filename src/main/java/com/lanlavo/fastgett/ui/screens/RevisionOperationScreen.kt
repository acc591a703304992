/*
 * Shows the revision screen by passing every argument to OrderDocumentScreen with
 * OrderDocumentKind.Revision.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

@Composable
fun RevisionOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1,
) {
    // The arguments are passed by position, so their order must match OrderDocumentScreen's
    // parameters after the kind.
    OrderDocumentScreen(
        OrderDocumentKind.Revision,
        navController,
        viewModel,
        defaultObjectId,
        defaultObjectName,
        defaultUserId,
    )
}
