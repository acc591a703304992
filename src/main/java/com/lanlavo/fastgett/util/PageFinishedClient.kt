package com.lanlavo.fastgett.util

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

/** WebViewClient, който след зареждане на страницата чака 800ms и после хваща екрана. */
internal class PageFinishedClient(
    private val captureRunnable: Ref.ObjectRef<Runnable?>,
    private val mainHandler: android.os.Handler,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Repeated page-finished calls may post again, but the finished flag makes extra runs
        // no-ops. The 800 ms delay lets rendering settle before capture.
        captureRunnable.element?.let { mainHandler.postDelayed(it, 800) }
    }
}
