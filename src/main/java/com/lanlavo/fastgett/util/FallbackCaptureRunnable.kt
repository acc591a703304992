package com.lanlavo.fastgett.util

import kotlin.jvm.internal.Ref

/** Runnable, който изпълнява текущия captureRunnable, ако е зададен. */
private class FallbackCaptureRunnable(
    private val captureRunnable: Ref.ObjectRef<Runnable?>,
) : Runnable {
    /**
     * Reads the reference at run time, so it runs the current capture, or nothing when null.
     */
    override fun run() {
        captureRunnable.element?.run()
    }
}
