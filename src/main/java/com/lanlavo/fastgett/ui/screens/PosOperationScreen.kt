/*
 * Shows the POS form of the order document screen, passing the caller's default object, object
 * name and user to OrderDocumentScreen along with the shared OrdersViewModel. It also watches the
 * view model's new-order state and asks the view model to apply a POS default partner while the
 * draft style is "pos".
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

@Composable
fun PosOperationScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    val context = LocalContext.current
    val newOrderState by viewModel.newOrderState.collectAsState()
    // Re-apply the POS default partner whenever the partners list,
    // the selected partner or the draft style changes.
    LaunchedEffect(
        newOrderState.partners.size,
        newOrderState.selectedPartner?.id,
        newOrderState.orderDraftStyle
    ) {
        // For any other draft style the effect still restarts on changes but leaves the selected
        // partner alone.
        if (newOrderState.orderDraftStyle != "pos") return@LaunchedEffect
        viewModel.applyPosDefaultPartner(context)
    }
    OrderDocumentScreen(
        kind = OrderDocumentKind.Pos,
        navController = navController,
        viewModel = viewModel,
        defaultObjectId = defaultObjectId,
        defaultObjectName = defaultObjectName,
        defaultUserId = defaultUserId
    )
}
