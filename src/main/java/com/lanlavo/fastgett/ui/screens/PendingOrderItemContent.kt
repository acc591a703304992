/*
 * Builds the per-index content for a lazy list of pending orders: each index shows its order's
 * card, and tapping the card opens the sale screen.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.lanlavo.fastgett.ui.PendingSaleFromOrderHandoff
import com.lanlavo.fastgett.ui.viewmodel.PendingOrderCardUi

internal fun pendingOrderItemContent(
    items: List<PendingOrderCardUi>,
    navController: NavController,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val ui = items[index]
    PendingOrderCard(
        ui,
        {
            // The order's partner id and document number are offered to the handoff before the
            // sale route is opened.
            PendingSaleFromOrderHandoff.offer(ui.partnerId, ui.documentNumber)
            navController.navigate("new_operations/sale") {
                // launchSingleTop keeps repeated taps from stacking a second sale screen when it
                // is already on top.
                launchSingleTop = true
            }
        },
    )
}
