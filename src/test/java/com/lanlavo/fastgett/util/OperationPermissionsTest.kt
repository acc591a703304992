/*
 * Stores the list of blocked controls in the app_settings preferences and reads it back. Entries
 * are trimmed and lower-cased and blank ones dropped, a new list replaces the old one, and a set
 * holding "settings" makes isSettingsAllowed false.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import com.lanlavo.fastgett.FastGettApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OperationPermissionsTest {
    private val app: FastGettApplication = RuntimeEnvironment.getApplication() as FastGettApplication
    private val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    @Test
    fun blockedSettingsSurviveAndCloseTheSettingsEntry() {
        OperationPermissions.storeBlockedControls(prefs, listOf(" Settings ", "", "sale"))
        // Read through a newly fetched handle of the same preferences file, not the one used to
        // store.
        val loaded = OperationPermissions.loadBlockedControls(
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        )
        // " Settings " became "settings", "" was dropped and "sale" kept.
        assertEquals(setOf("settings", "sale"), loaded)
        assertFalse(OperationPermissions.isSettingsAllowed(loaded))
    }

    @Test
    fun aNewListReplacesTheOldOne() {
        OperationPermissions.storeBlockedControls(prefs, listOf("settings"))
        // An empty list also replaces the stored one, so nothing stays blocked.
        OperationPermissions.storeBlockedControls(prefs, emptyList())
        assertTrue(OperationPermissions.isSettingsAllowed(OperationPermissions.loadBlockedControls(prefs)))
    }
}
