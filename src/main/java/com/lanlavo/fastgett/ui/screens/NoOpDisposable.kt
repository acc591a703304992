package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result for effects that started nothing that needs releasing: it releases nothing when
 * disposed.
 */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
