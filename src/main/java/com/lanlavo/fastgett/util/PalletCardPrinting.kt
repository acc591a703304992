package com.lanlavo.fastgett.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Renders HTML off-screen into a bitmap of the given size, returning null on timeout, on a render
 * error or when either size is not positive.
 */
internal object PalletCardPrinting {
    suspend fun renderHtmlToBitmap(
        context: Context,
        html: String,
        widthPx: Int,
        heightPx: Int,
    ): Bitmap? {
        // The WebView is created, driven and destroyed on the main thread.
        return withContext(Dispatchers.Main) {
            // After 12 seconds the result is null, and the cancellation handler below frees the
            // WebView.
            withTimeoutOrNull(12_000L) {
                suspendCancellableCoroutine<Bitmap?> { cont ->
                    val mainHandler = Handler(Looper.getMainLooper())
                    // Must run before any WebView exists so that draw() paints the whole page.
                    WebView.enableSlowWholeDocumentDraw()
                    val rasterContext: Context = rasterContext(context)

                    // Capture can be triggered by both onPageFinished and the fallback, so this
                    // flag makes it run and resume at most once.
                    val completed = booleanArrayOf(false)
                    val webView = WebView(rasterContext)
                    webView.setBackgroundColor(Color.WHITE)
                    // Software layer so the page can be drawn into a bitmap canvas.
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    webView.settings.apply {
                        javaScriptEnabled = false
                        useWideViewPort = false
                        loadWithOverviewMode = false
                        builtInZoomControls = false
                        displayZoomControls = false
                        // Fixed 100% text and page scale keep the layout unaffected by the user's
                        // font-size setting.
                        textZoom = 100
                        defaultZoom = WebSettings.ZoomDensity.MEDIUM
                    }
                    webView.setInitialScale(100)

                    var captureRunnable: Runnable? = null
                    var fallbackRunnable: Runnable? = null

                    fun cancelPending() {
                        captureRunnable?.let { mainHandler.removeCallbacks(it) }
                        fallbackRunnable?.let { mainHandler.removeCallbacks(it) }
                    }

                    captureRunnable = Runnable {
                        // Skips capture once timed out or cancelled, because the cancellation
                        // handler already destroys the view.
                        if (completed[0] || !isActive) return@Runnable
                        completed[0] = true
                        // Drops whichever of the two runnables did not trigger this capture.
                        cancelPending()
                        var bmp: Bitmap? = null
                        try {
                            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                                widthPx,
                                View.MeasureSpec.EXACTLY,
                            )
                            val heightSpec = View.MeasureSpec.makeMeasureSpec(
                                heightPx,
                                View.MeasureSpec.EXACTLY,
                            )
                            // The view is never attached to a window, so it is measured and laid
                            // out by hand at the exact size.
                            webView.measure(widthSpec, heightSpec)
                            webView.layout(0, 0, widthPx, heightPx)
                            // Falls back to the requested size if measuring gave zero.
                            val w = webView.measuredWidth.takeIf { it > 0 } ?: widthPx
                            val h = webView.measuredHeight.takeIf { it > 0 } ?: heightPx
                            if (w > 0 && h > 0) {
                                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bmp!!)
                                // White fill so transparent areas print as white.
                                canvas.drawColor(Color.WHITE)
                                webView.draw(canvas)
                            }
                        } catch (_: Exception) {
                            bmp = null
                        } finally {
                            // The WebView is single-use and is destroyed on every path.
                            webView.stopLoading()
                            webView.destroy()
                        }
                        cont.resume(bmp)
                    }

                    // Captures anyway if the page never reports that it finished loading.
                    fallbackRunnable = Runnable {
                        captureRunnable?.run()
                    }

                    webView.webViewClient = object : WebViewClient() {
                        // Each finish event restarts a 250 ms delay, giving layout time to settle
                        // before capture.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            captureRunnable?.let {
                                mainHandler.removeCallbacks(it)
                                mainHandler.postDelayed(it, 250L)
                            }
                        }
                    }
                    // Captures after 2.5 seconds even if loading never reports finished.
                    mainHandler.postDelayed(fallbackRunnable!!, 2500L)

                    cont.invokeOnCancellation {
                        cancelPending()
                        // Destruction is posted because the cancellation handler may run off the
                        // main thread.
                        mainHandler.post {
                            webView.stopLoading()
                            webView.destroy()
                        }
                    }

                    // Base64 avoids loadData's URL decoding of '%' and '#'. The declared charset
                    // keeps non-ASCII text intact.
                    val bytes = html.toByteArray(charset = Charsets.UTF_8)
                    webView.loadData(
                        Base64.encodeToString(bytes, Base64.NO_WRAP),
                        "text/html; charset=utf-8",
                        "base64",
                    )
                }
            }
        }
    }

}
