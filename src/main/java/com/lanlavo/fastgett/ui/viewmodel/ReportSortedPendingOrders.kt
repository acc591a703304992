/*
 * Forwards the given pending-order card list to onLoaded as is, without sorting it again.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal fun reportSortedPendingOrders(
    onLoaded: (List<PendingOrderCardUi>) -> Unit,
    sorted: List<PendingOrderCardUi>
) {
    onLoaded(sorted)
}
