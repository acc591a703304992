/*
 * Same as showSettlementMessageSnackbar: shows msg as a snackbar and suspends until dismissed.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showSettlementMessageSnackbarAlt(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
