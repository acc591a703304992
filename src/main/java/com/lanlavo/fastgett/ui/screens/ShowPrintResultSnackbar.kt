package com.lanlavo.fastgett.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Snackbar за резултата от печат: „Успешен печат“ или съдържанието на грешката. */
private suspend fun showPrintResultSnackbar(snackbarHostState: SnackbarHostState, err: String?) {
    // Only null counts as success; any non-null text, even empty, is shown as an error.
    if (err == null)
        snackbarHostState.showSnackbar("Успешен печат")
    else
        snackbarHostState.showSnackbar("Грешка при печат: $err")
}
