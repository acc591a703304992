/*
 * Routes the sale picks to one of two callbacks, depending on how many picks there are.
 */
package com.lanlavo.fastgett.ui.viewmodel

private class StornoSaleResultDispatcher(
    private val sorted: List<StornoCreditSalePickUi>,
    private val onFound: (StornoCreditSalePickUi) -> Unit,
    private val onMultipleFound: (List<StornoCreditSalePickUi>) -> Unit,
) {
    fun invoke() {
        // Only exactly one entry counts as found; an empty list also goes to onMultipleFound.
        if (sorted.size == 1) {
            onFound(sorted.first())
        } else {
            onMultipleFound(sorted)
        }
    }
}
