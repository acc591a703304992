/*
 * Shows msg unchanged as a snackbar and suspends until it is dismissed.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showSettlementMessageSnackbar(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
