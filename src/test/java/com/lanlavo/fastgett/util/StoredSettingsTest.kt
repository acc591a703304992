/*
 * Checks decisions the app takes from stored settings: which print choices a storno offers,
 * whether the manager is set up and its documents are pulled at start, and which theme mode
 * applies. Each value is written with commit, so it is in place before the next check reads it.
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
class StoredSettingsTest {
    private val app = RuntimeEnvironment.getApplication() as FastGettApplication
    private val appSettings = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    @Test
    fun stornoPrintChoicesNeedAConfiguredFiscalDevice() {
        val scenario = StornoPostSettlementScenario.STORNO_FISCAL_OR_COMPLAINT
        // With no fiscal host stored, this scenario offers no print choice at all.
        assertEquals(emptyList<StornoSettlementPrintChoice>(), StornoPostSettlementPrint.availablePrintChoices(app, scenario, 10.0))
        // A blank host counts as no fiscal device.
        AppUserPreferences.prefs(app).edit().putString(FiscalDevicePreferences.KEY_HOST, " ").commit()
        assertFalse(StornoPostSettlementPrint.canPrintFiscal(app))
        AppUserPreferences.prefs(app).edit().putString(FiscalDevicePreferences.KEY_HOST, "127.0.0.1").commit()
        // With a host, this scenario and an amount of 10.0 offer only the fiscal storno.
        assertEquals(
            listOf(StornoSettlementPrintChoice.FISCAL_STORNO_ONLY),
            StornoPostSettlementPrint.availablePrintChoices(app, scenario, 10.0),
        )
    }

    @Test
    fun managerUseNeedsHostAndDeviceTokenAndThePullAnObject() {
        appSettings.edit().putString("manager_ip", "127.0.0.1").commit()
        // A host without a device token is not enough.
        assertFalse(LicenseManagerClient.isManagerUseConfigured(app))
        appSettings.edit().putString("device_token", "t").commit()
        assertTrue(LicenseManagerClient.isManagerUseConfigured(app))
        // Pulling documents at start also needs an object_id, stored as an int.
        assertFalse(LicenseManagerClient.shouldPullManagerDocumentsOnStartup(app))
        appSettings.edit().putInt("object_id", 3).commit()
        assertTrue(LicenseManagerClient.shouldPullManagerDocumentsOnStartup(app))
    }

    @Test
    fun themeModeIsReadBackFromItsStoredValue() {
        AppUserPreferences.putString(app, AppThemeMode.PREF_KEY, AppThemeMode.DARK.prefValue)
        assertEquals(AppThemeMode.DARK, AppThemeMode.fromPrefs(AppUserPreferences.prefs(app)))
        // After null is written, fromPrefs gives SYSTEM.
        AppUserPreferences.putString(app, AppThemeMode.PREF_KEY, null)
        assertEquals(AppThemeMode.SYSTEM, AppThemeMode.fromPrefs(AppUserPreferences.prefs(app)))
    }
}
