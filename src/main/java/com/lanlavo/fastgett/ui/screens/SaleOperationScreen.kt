package com.lanlavo.fastgett.ui.screens

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.consumePendingSaleFromOrderHandoff

/** Route new_operations: the shared order document screen with the Sale kind. */
@Composable
fun SaleOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    objectId: Int = -1,
    objectName: String = "",
    userId: Int = 1,
) {
    OrderDocumentScreen(
        kind = OrderDocumentKind.Sale,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = objectId,
        defaultObjectName = objectName,
        defaultUserId = userId,
    )
    // An order handed over from the pending orders comes in with its partner and lines.
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        viewModel.consumePendingSaleFromOrderHandoff({}) { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
}
