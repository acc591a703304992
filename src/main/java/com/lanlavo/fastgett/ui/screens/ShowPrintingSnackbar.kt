/*
 * Shows a fixed printing message and suspends until that snackbar is dismissed or replaced.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Snackbar „Принтиране…“. */
internal suspend fun showPrintingSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Принтиране…")
}
