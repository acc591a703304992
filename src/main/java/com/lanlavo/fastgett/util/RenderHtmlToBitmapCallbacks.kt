package com.lanlavo.fastgett.util

import android.os.Handler
import kotlin.jvm.internal.Ref

/** Shared step of the render runnables: drops both queued callbacks (capture and fallback). */
internal object RenderHtmlToBitmapCallbacks {
    fun cancelPending(
        captureRunnable: Ref.ObjectRef<Runnable?>,
        fallbackRunnable: Ref.ObjectRef<Runnable?>,
        mainHandler: Handler,
    ) {
        captureRunnable.element?.let { mainHandler.removeCallbacks(it) }
        fallbackRunnable.element?.let { mainHandler.removeCallbacks(it) }
    }
}
