/*
 * Runs OrdersViewModel against a ManagerStandIn served on a local port, covering the licence
 * check, catalogue and stock loading, barcode lookup and the offline catalogue. Before each test,
 * the app_settings preferences are pointed at the port, ANDROID_ID is set and RetrofitClient is
 * re-initialised, so every view model call goes through HTTP. Results that arrive on the main
 * thread are awaited by idling the Robolectric main looper. Some tests stop the server part way
 * through to check the offline fallbacks.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.update.LicenseCheckOutcome
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.LICENCE_REFUSED
import stubs.manager.ManagerStandIn

/** The view model against the Manager stand-in: licence, catalogue, store lots and barcodes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrdersViewModelManagerTest {
    private val manager = ManagerStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the preferences afresh and sees commits made during the test.
     */
    private val prefs get() = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    @Before
    fun pointAtStandIn() {
        // start(0) returns the port actually bound, and that port goes into manager_port.
        val port = manager.start(0)
        prefs.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", port.toString()).commit()
        // A fixed ANDROID_ID makes the manager_device_id checked below predictable.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // init comes after the commit, so anything it reads from app_settings already holds the
        // address.
        RetrofitClient.init(app)
    }

    @After
    fun stop() = manager.stop()

    /** Runs the main looper until [value] gives something (results come back on Main). */
    private fun <T : Any> awaitMain(value: () -> T?): T {
        // Waits at most 15 s. Each round idles the main looper before polling, so posted callbacks
        // get a chance to set the value.
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no result in time")
    }

    private fun check(vm: OrdersViewModel): LicenseCheckOutcome {
        var outcome: LicenseCheckOutcome? = null
        // checkLicense reports through a callback, which sets outcome once the main looper runs
        // it.
        vm.checkLicense(app) { outcome = it }
        return awaitMain { outcome }
    }

    @Test
    fun licenceRefusedByManagerBlocksWithItsMessage() {
        assertEquals(LicenseCheckOutcome.LicenseBlocked(LICENCE_REFUSED), check(OrdersViewModel(app)))
        // The refused check still stores the device id, but leaves the last online success time at
        // its default of 0.
        assertEquals("standin-a1b2c3", prefs.getString("manager_device_id", null))
        assertEquals(0L, prefs.getLong("license_last_online_ok_ms", 0L))
    }

    @Test
    fun unreachableOrUnsetManagerGivesNoLicence() {
        manager.stop()
        // With the server stopped, the result is a block whose message starts with "Грешка".
        val blocked = check(OrdersViewModel(app))
        assertTrue(blocked.toString(), blocked is LicenseCheckOutcome.LicenseBlocked && blocked.message.startsWith("Грешка"))

        // An empty address skips the network and asks for manager settings instead.
        prefs.edit().putString("manager_ip", "").commit()
        assertEquals(LicenseCheckOutcome.NeedsManagerSettings, check(OrdersViewModel(app)))
    }

    @Test
    fun catalogueAndStoreLotsLoadInTheDocumentsOrder() {
        val vm = OrdersViewModel(app)
        runBlocking { vm.ensureSaleDeliveryCatalogLoaded(app) }
        val s = vm.newOrderState.value
        // Only ids up to 5 are compared, so other catalogue items do not affect the order checked.
        assertEquals(listOf(1, 2, 3, 4), s.items.map { it.id }.filter { it <= 5 })
        assertEquals(3, s.partners.size)
        assertEquals(listOf(1, 2), s.locations.map { it.id })
        assertTrue(s.canCreatePartner)
        assertEquals(false, s.isCatalogLoading)

        // The lots load asynchronously and arrive on the main thread, so they are awaited.
        vm.loadStoreForObject(app, 1)
        val lots = awaitMain { vm.newOrderState.value.storeLotsByItem[2] }
        assertEquals(listOf("L2401", "L2402"), lots.map { it.lot })
        // Stock per item is the sum of its lots' quantities. Item 4, with no lots, has no entry.
        assertEquals(lots.sumOf { it.quantity ?: 0.0 }, vm.newOrderState.value.storeItems[2]!!, 1e-9)
        assertEquals(null, vm.newOrderState.value.storeItems[4])

        // In revision style the same lots come back in reverse order. The await waits until L2402
        // is first, so the earlier list cannot pass it.
        vm.setOrderDraftStyle("revision")
        vm.loadStoreForObject(app, 1)
        assertEquals(listOf("L2402", "L2401"), awaitMain { vm.newOrderState.value.storeLotsByItem[2]?.takeIf { it[0].lot == "L2402" } }.map { it.lot })
    }

    @Test
    fun barcodeLookupAsksManagerOnlyUntilTheCatalogueIsLoaded() {
        val vm = OrdersViewModel(app)
        fun find(code: String): List<Int> {
            var found: List<Int>? = null
            runBlocking { vm.findItemsByBarcode(code) { r -> found = r.map { it.id } } }
            return found!!
        }
        // Surrounding spaces and the CR/LF are stripped before lookup. Before the catalogue loads,
        // the view model asks the server.
        assertEquals(listOf(2), find(" 3800001000035\r\n"))
        assertEquals(emptyList<Int>(), find("3800001000059"))

        runBlocking { vm.ensureSaleDeliveryCatalogLoaded(app) }
        assertEquals(listOf(2), vm.findCatalogItemsByBarcode("3800001000028").map { it.id })
        // With the server gone, findItemsByBarcode still answers from the loaded catalogue, and an
        // unknown code gives an empty list.
        manager.stop()
        assertEquals(listOf(1), find("3800001000011"))
        assertEquals(emptyList<Int>(), find("0000000000000"))
    }

    @Test
    fun cataloguePersistedOnStopIsUsedWhenTheManagerIsGone() {
        val online = OrdersViewModel(app)
        runBlocking { online.ensureSaleDeliveryCatalogLoaded(app) }
        online.loadStoreForObject(app, 1)
        awaitMain { online.newOrderState.value.storeLotsByItem[2] }
        // Saves the catalogue and lots to preferences, so a new view model can load them without
        // the server.
        online.persistOfflineNomenclatureToPreferences(app)
        manager.stop()

        val offline = OrdersViewModel(app)
        runBlocking { offline.ensureSaleDeliveryCatalogLoaded(app) }
        val s = offline.newOrderState.value
        assertEquals(online.newOrderState.value.items, s.items)
        assertEquals(online.newOrderState.value.partners, s.partners)
        assertEquals(online.newOrderState.value.storeLotsByItem, s.storeLotsByItem)
        // The barcode index is rebuilt from the stored catalogue too.
        assertEquals(listOf(2), offline.findCatalogItemsByBarcode("3800001000035").map { it.id })
    }
}
