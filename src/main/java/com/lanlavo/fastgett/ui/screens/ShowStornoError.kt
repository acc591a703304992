/*
 * Shows a storno error text in a snackbar and suspends until the snackbar closes.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showStornoError(snackbarHostState: SnackbarHostState, err: String) {
    snackbarHostState.showSnackbar(err)
}
