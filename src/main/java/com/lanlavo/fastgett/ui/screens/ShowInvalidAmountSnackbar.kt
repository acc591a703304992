/*
 * Shows a fixed Bulgarian snackbar asking for a valid payment amount, suspending until dismissed.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showInvalidAmountSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Въведете валидна сума за плащане.")
}
