package com.lanlavo.fastgett

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Robolectric drops the main looper's messages at the end of each test. Compose's UI dispatcher
 * lives on across tests: when a dispatch was still posted, it keeps waiting for it and runs no
 * effect or recomposition again. Called before each test that shows a screen, this clears its
 * wait and posts its queue anew.
 */
internal fun restartComposeUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}
