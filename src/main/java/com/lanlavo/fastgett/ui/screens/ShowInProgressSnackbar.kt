/*
 * Shows a fixed snackbar message on the given host; show suspends until that snackbar is
 * dismissed.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

internal class ShowInProgressSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend fun show() {
        snackbarHostState.showSnackbar("В процес на разработка")
    }
}
