package com.lanlavo.fastgett.ui.components

import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager

/** The tracker of the nearest [OutsideTapDismissHost]; null outside one (modifiers do nothing). */
internal val LocalOutsideTapDismissTracker = staticCompositionLocalOf<OutsideTapDismissTracker?> { null }

/** Bounds of [coordinates] in screen pixels, the space of MotionEvent.rawX / rawY. */
internal fun toScreenRect(coordinates: LayoutCoordinates): Rect {
    val topLeft = coordinates.positionOnScreen()
    return Rect(topLeft, androidx.compose.ui.geometry.Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat()))
}

/** [r] grown by [pad] on every side contains (x, y). */
internal fun containsPadded(r: Rect, x: Float, y: Float, pad: Float): Boolean =
    x >= r.left - pad && x <= r.right + pad && y >= r.top - pad && y <= r.bottom + pad

/** A tap on this element (e.g. the app keypad) does not close the keyboard. */
fun Modifier.excludeFromOutsideTapDismiss(): Modifier = composed {
    val tracker = LocalOutsideTapDismissTracker.current ?: return@composed this
    val key = remember { Any() }
    DisposableEffect(tracker, key) { onDispose { tracker.setExcludeRegion(key, null) } }
    onGloballyPositioned { tracker.setExcludeRegion(key, it) }
}

/** While this input field has focus, taps on it do not close the keyboard. */
fun Modifier.trackAsInputField(): Modifier = composed {
    val tracker = LocalOutsideTapDismissTracker.current ?: return@composed this
    var coordinates: LayoutCoordinates? = null
    var focused = false
    onGloballyPositioned {
        coordinates = it
        if (focused) tracker.updateFocused(it)
    }.onFocusChanged { state ->
        focused = state.hasFocus
        if (focused) tracker.updateFocused(coordinates) else tracker.clearFocused()
    }
}

/**
 * Hides the soft keyboard and clears focus when the user touches down outside the focused field
 * and the excluded regions. The touch itself still reaches its target.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun OutsideTapDismissHost(content: @Composable () -> Unit) {
    val tracker = remember { OutsideTapDismissTracker() }
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    Box(
        Modifier.pointerInteropFilter { ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN &&
                tracker.focusedFieldScreenBounds.value != null &&
                !tracker.isInsideProtected(ev.rawX, ev.rawY)
            ) {
                hideImeForActivity(context)
                focusManager.clearFocus()
            }
            false
        }
    ) {
        CompositionLocalProvider(LocalOutsideTapDismissTracker provides tracker, content = content)
    }
}
