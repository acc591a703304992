package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned when the effect started nothing that needs releasing.
 */
private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
