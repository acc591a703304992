/*
 * Shows a fixed snackbar message and suspends until the snackbar is dismissed or times out.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNoObjectSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        "Няма избран обект — изберете обект в Продажба."
    )
}
