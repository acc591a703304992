package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * An effect result that releases nothing when disposed.
 */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
