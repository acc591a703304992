package com.lanlavo.fastgett.util

import android.app.Activity
import android.content.Context
import android.view.KeyEvent

/**
 * Lets a hardware key (the volume keys) start the camera scan of the screen that registered last.
 * Activity path: [handleKeyEvent] from Activity.dispatchKeyEvent. Dialog windows do not pass
 * through the activity, so they use the cameraHardwareVolumeScanKeyHandler modifier, which asks
 * [matchesConfiguredVolumeKey].
 */
object CameraHardwareButtonBridge {
    class Registration internal constructor(internal val onTrigger: () -> Unit)

    private val registrations = ArrayList<Registration>()

    fun register(onTrigger: () -> Unit): Registration =
        Registration(onTrigger).also { synchronized(registrations) { registrations.add(it) } }

    fun unregister(registration: Registration) {
        synchronized(registrations) { registrations.remove(registration) }
    }

    private fun isScanKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP

    /** First press (not a repeat, not the release) of a scan key. */
    fun matchesConfiguredVolumeKey(context: Context, event: KeyEvent): Boolean =
        isScanKey(event.keyCode) && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0

    /**
     * With a registration, a scan key is consumed (press, repeats and release, so the volume does
     * not change) and its first press fires the newest registration. Otherwise nothing is consumed.
     */
    fun handleKeyEvent(activity: Activity, event: KeyEvent): Boolean {
        if (!isScanKey(event.keyCode)) return false
        val newest = synchronized(registrations) { registrations.lastOrNull() } ?: return false
        if (matchesConfiguredVolumeKey(activity, event)) newest.onTrigger()
        return true
    }
}
