/*
 * Sends real key events through CameraHardwareButtonBridge on a Robolectric activity. The newest
 * registered handler receives a configured volume key; the key's down and up events are both
 * consumed while the handler runs only once, and other keys pass through. With no handler
 * registered the volume key is not consumed, though it is still recognised as the configured key.
 */
package com.lanlavo.fastgett.util

import android.view.KeyEvent
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraHardwareButtonBridgeTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Gives the consume result of the down event, then of the up event.
     */
    private fun press(keyCode: Int): List<Boolean> = listOf(
        CameraHardwareButtonBridge.handleKeyEvent(activity, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)),
        CameraHardwareButtonBridge.handleKeyEvent(activity, KeyEvent(KeyEvent.ACTION_UP, keyCode)),
    )

    @Test
    fun volumeKeyFiresTheNewestScreenOnceAndIsConsumed() {
        val fired = mutableListOf<String>()
        val older = CameraHardwareButtonBridge.register { fired += "older" }
        val newer = CameraHardwareButtonBridge.register { fired += "newer" }
        assertEquals(listOf(true, true), press(KeyEvent.KEYCODE_VOLUME_DOWN))
        // One entry after a full press: only the newest registration runs, and only once for the
        // two events.
        assertEquals(listOf("newer"), fired)
        // Other keys pass through.
        assertEquals(listOf(false, false), press(KeyEvent.KEYCODE_ENTER))
        // After the newer screen leaves, the older one gets the key again.
        CameraHardwareButtonBridge.unregister(newer)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(listOf("newer", "older"), fired)
        // Registrations are made on CameraHardwareButtonBridge itself, not on this test instance,
        // so this call keeps the handler from reaching later tests such as the one that expects no
        // registration.
        CameraHardwareButtonBridge.unregister(older)
    }

    @Test
    fun withoutARegistrationTheVolumeKeyKeepsItsJob() {
        assertFalse(CameraHardwareButtonBridge.handleKeyEvent(activity, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        // Nothing in this test changes the key setting, and volume down still counts as the
        // configured key even though nothing consumed it.
        assertTrue(CameraHardwareButtonBridge.matchesConfiguredVolumeKey(activity, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
    }
}
