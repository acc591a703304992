package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result for effects that have nothing to release.
 */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
