/*
 * Launches a camera scan from hardware buttons in two ways: an effect that keeps a callback
 * registered with CameraHardwareButtonBridge while enabled, and a modifier that intercepts preview
 * key events matching the configured volume key.
 */
package com.lanlavo.fastgett.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import com.lanlavo.fastgett.util.CameraHardwareButtonBridge

@Composable
fun CameraHardwareScanTriggerEffect(
    enabled: Boolean,
    onLaunchCameraScan: () -> Unit,
) {
    // Always holds the latest lambda, so the registered callback calls the current one after
    // recomposition without registering again.
    val launchState = rememberUpdatedState(onLaunchCameraScan)
    // Keyed only on enabled, so turning it on or off registers or unregisters, while a new
    // callback goes through launchState.
    DisposableEffect(enabled) {
        if (!enabled) {
            onDispose { }
        } else {
            val registration = CameraHardwareButtonBridge.register {
                launchState.value()
            }
            // Runs when enabled turns false or the composable leaves composition, releasing
            // exactly the registration made above.
            onDispose {
                CameraHardwareButtonBridge.unregister(registration)
            }
        }
    }
}

fun Modifier.cameraHardwareVolumeScanKeyHandler(
    enabled: Boolean,
    onLaunchCameraScan: () -> Unit,
): Modifier = composed {
    if (!enabled) {
        this
    } else {
        val context = LocalContext.current
        val launchState = rememberUpdatedState(onLaunchCameraScan)
        val onKey = remember(context, launchState) {
            { event: KeyEvent ->
                if (CameraHardwareButtonBridge.matchesConfiguredVolumeKey(context, event.nativeKeyEvent)) {
                    launchState.value()
                    // Returning true consumes the key so later handlers do not see it; false lets
                    // unmatched keys pass on.
                    true
                } else {
                    false
                }
            }
        }
        onPreviewKeyEvent(onKey)
    }
}
