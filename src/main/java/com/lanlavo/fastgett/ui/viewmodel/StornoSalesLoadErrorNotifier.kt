/*
 * Passes a fixed message about failing to load sales to the error callback.
 */
package com.lanlavo.fastgett.ui.viewmodel

internal class StornoSalesLoadErrorNotifier(
    private val onError: (String) -> Unit
) {
    suspend fun notify() {
        onError("Няма връзка с Мениджъра за зареждане на продажби.")
    }
}
