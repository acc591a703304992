/*
 * Composable entry point for label work that renders OrderDocumentScreen with the Labels document
 * kind and the chosen labelsMode, passing navigation, the view model and the default object and
 * user through unchanged.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

/**
 * Without explicit arguments, the view model comes from viewModel(), the object id is -1, the
 * object name is empty and the user id is 1.
 */
@Composable
fun LabelsOperationScreen(
    navController: NavController,
    labelsMode: LabelsMode,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    // Прямое делегирование к OrderDocumentScreen с типом Labels и переданным режимом.
    OrderDocumentScreen(
        kind = OrderDocumentKind.Labels,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = defaultObjectId,
        defaultObjectName = defaultObjectName,
        defaultUserId = defaultUserId,
        labelsMode = labelsMode
    )
}
