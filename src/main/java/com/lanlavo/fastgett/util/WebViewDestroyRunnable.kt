/*
 * Destroys the held WebView when run. Any exception thrown by destroy is swallowed by runCatching.
 */
package com.lanlavo.fastgett.util

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope

/** Runnable, който при изпълнение унищожава WebView-то. */
internal class WebViewDestroyRunnable(
    private val scope: CoroutineScope,
    private val webView: WebView,
) : Runnable {
    override fun run() {
        runCatching { webView.destroy() }
    }
}
