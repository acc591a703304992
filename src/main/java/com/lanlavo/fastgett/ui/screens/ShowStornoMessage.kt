/*
 * Shows a storno message in a snackbar and suspends until the snackbar closes.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showStornoMessage(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
