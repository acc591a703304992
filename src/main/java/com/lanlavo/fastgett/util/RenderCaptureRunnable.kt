/*
 * Renders an offscreen WebView into a bitmap exactly once and resumes the waiting continuation
 * with it. The shared finished flag lets whichever trigger runs first do the work, and any later
 * run returns immediately. If rendering throws, the continuation still receives a blank white
 * bitmap of the requested size. The WebView is destroyed on every path after the capture.
 */
package com.lanlavo.fastgett.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/** Runnable, който при изпълнение рендерира WebView в Bitmap и завършва continuation-а. */
internal class RenderCaptureRunnable(
    private val finished: BooleanArray,
    private val cont: CancellableContinuation<Bitmap>,
    private val webView: WebView,
    private val widthPx: Int,
    private val heightPx: Int,
    private val scope: CoroutineScope,
    private val captureRunnable: Ref.ObjectRef<Runnable?>,
    private val fallbackRunnable: Ref.ObjectRef<Runnable?>,
    private val mainHandler: android.os.Handler,
) : Runnable {
    override fun run() {
        // The flag is set before anything else, so a second trigger, or a cancelled continuation,
        // returns without rendering.
        if (finished[0] || !cont.isActive) return
        finished[0] = true
        // Both shared runnable holders and the handler are passed to cancelPending, so that
        // pending triggers are cleared once capture has begun.
        RenderHtmlToBitmapCallbacks.cancelPending(captureRunnable, fallbackRunnable, mainHandler)
        try {
            // The view is measured and laid out at exactly widthPx by heightPx, so the draw
            // matches the bitmap size rather than any earlier layout.
            webView.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY),
            )
            webView.layout(0, 0, widthPx, heightPx)
            val b = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            Canvas(b).apply {
                // The bitmap is filled white before drawing, so transparent areas of the page come
                // out white.
                drawColor(Color.WHITE)
                webView.draw(this)
            }
            cont.resume(b)
        } catch (_: Exception) {
            val b = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            Canvas(b).drawColor(Color.WHITE)
            cont.resume(b)
        } finally {
            // The WebView is destroyed in finally after either resume, and any exception from
            // destroy is swallowed.
            runCatching { webView.destroy() }
        }
    }
}
