/*
 * Drives OrdersViewModel's receipt printing after a settlement against a FiscalDeviceStandIn
 * reached over TCP on localhost, whose host, port and operator go into the user preferences before
 * each test. stornoSession() sets a storno row, the original receipt form and a pending
 * DeferredSettlementReceiptPrint. The finalize call must print a storno receipt and clear that
 * pending print, or keep it when the device refuses. The device records each command by code, and
 * the tests compare the data sent with the expected text. The last test first saves a sale through
 * ManagerStandIn, then prints a POS receipt for it from the saved lines.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.FiscalDevicePreferences
import com.lanlavo.fastgett.util.StornoFiscalBonFormData
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fiscal.FiscalDeviceStandIn
import stubs.manager.ManagerStandIn
import java.math.BigDecimal

/** Fiscal receipts after a settlement, through the view model, on the fiscal device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrdersViewModelSettlementTest {
    private val device = FiscalDeviceStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own view model and device.
     */
    private val vm = OrdersViewModel(app)
    private val milk = ItemDTO(id = 2, name = "Мляко", vatGroup = "Б", vatRatePercent = 20.0)
    /**
     * Holds the original receipt's numbers, the reason and the receipt time that the storno
     * command has to quote.
     */
    private val form = StornoFiscalBonFormData("44000001", "ED000001", "0003", "0000012", "1", "Върната стока", "16.12.2026 09:15")

    @Before
    fun pointAtDevice() {
        AppUserPreferences.prefs(app).edit().putString(FiscalDevicePreferences.KEY_HOST, "127.0.0.1")
            .putInt(FiscalDevicePreferences.KEY_PORT, device.port).putString(FiscalDevicePreferences.KEY_OPERATOR, "3").commit()
    }

    @After
    fun tearDown() {
        // Disconnects before closing the device, so the service does not keep a socket to a port
        // that is gone.
        vm.fiscalDeviceService.disconnect()
        device.close()
    }

    /** Runs [block] off the main thread and the main looper meanwhile (toasts go to Main). */
    private fun <T> offMain(block: suspend () -> T): T {
        // Runs the block on the IO dispatcher and idles the main looper every 10 ms for up to 15
        // s. After that, runBlocking waits for the result or throws its failure.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val until = System.currentTimeMillis() + 15_000
        while (!job.isCompleted && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return runBlocking { job.await() }
    }

    private fun stornoSession() {
        // One row of 2 × 2.20 gives a receipt total of 4.40.
        vm._newOrderState.value = NewOrderUiState(selectedRows = listOf(OrderRow(milk, 2.0, 2.2)), stornoFiscalBonForm = form)
        // A pending settlement print shows the session is open. Finalizing has to clear it.
        vm.deferredSettlementReceiptPrint = OrdersViewModel.DeferredSettlementReceiptPrint(34, 15, 100, null)
    }

    @Test
    fun stornoAfterSettlementPrintsTheOriginalReceiptsStornoAndEndsTheSession() {
        stornoSession()
        runBlocking { vm.finalizeStornoAfterSettlement(15, 3, 1, StornoSettlementPrintChoice.FISCAL_STORNO_ONLY) }

        // The storno command joins the operator from the preferences with the form's fields, and
        // the form's time is rewritten in ISO form.
        assertEquals("3,ED000001-0003-0000012,S,44000001,R,1,2026-12-16T09:15:00", device.commandsWithCode(144).single().data)
        assertEquals(listOf("Мляко\n\tБ2.20*2.00"), device.commandsWithCode(49).map { it.data })
        assertEquals(listOf("\tP4.40"), device.commandsWithCode(53).map { it.data })
        // A storno takes the full 2 × 2.20 off the day's turnover.
        assertEquals(BigDecimal("-4.40"), device.dayTurnover)
        assertNull(vm.deferredSettlementReceiptPrint)
    }

    @Test
    fun refusedStornoKeepsTheSessionUntilAZReportClearsTheDevice() {
        stornoSession()
        // The device now refuses receipts until a Z report, so finalize fails and the pending
        // print has to stay.
        device.zReportRequired = true
        val refused = runCatching { runBlocking { vm.finalizeStornoAfterSettlement(15, 3, 1, StornoSettlementPrintChoice.FISCAL_STORNO_ONLY) } }
        assertTrue(refused.isFailure)
        assertNotNull(vm.deferredSettlementReceiptPrint)

        assertTrue(runBlocking { vm.printFiscalZReportForSettlement() }.isSuccess)
        // After the Z report the retry goes through. It is the device's first receipt since the
        // report, numbered 1.
        runBlocking { vm.finalizeStornoAfterSettlement(15, 3, 1, StornoSettlementPrintChoice.FISCAL_STORNO_ONLY) }
        assertEquals(1, device.lastReceiptNumber)
        assertNull(vm.deferredSettlementReceiptPrint)
    }

    @Test
    fun posReceiptAfterSettlementPrintsTheSavedSaleFromTheManager() {
        val manager = ManagerStandIn()
        try {
            val port = manager.start(0)
            app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("manager_ip", "127.0.0.1").putString("manager_port", port.toString()).commit()
            RetrofitClient.init(app)
            runBlocking { vm.ensureSaleDeliveryCatalogLoaded(app) }
            val created = runBlocking {
                // Two sale lines, 2 × 1.10 = 2.20 and 0.5 × 11.00 = 5.50, total 7.70, which is the
                // amount paid in the print call below.
                RetrofitClient.apiService.createOperation(listOf(
                    CreateOperationDTO(operationType = 2, partnerId = 3, objectId = 1, userId = 1, goodId = 1, qtty = 2.0, priceOut = 1.1),
                    CreateOperationDTO(operationType = 2, partnerId = 3, objectId = 1, userId = 1, goodId = 3, qtty = 0.5, priceOut = 11.0, lotId = 4, lot = "S77"),
                )).body()!!.string()
            }
            // The document number is parsed from the server's response body and used to fetch the
            // saved sale.
            val docNo = documentNumberFromResponse(created)!!

            // Runs off the main thread because the call posts toasts to Main. The looper has to
            // keep running while the print waits.
            val result = offMain { vm.printPosFiscalReceiptAfterSettlement(2, docNo, 1, 1, 7.7, "В брой", 1, 1) }

            assertEquals("1", result.getOrThrow().receiptNumber)
            // The receipt lines come from the sale saved on the server, named from the loaded
            // catalogue, and not from any rows in the view model.
            assertEquals(listOf("Хляб бял 500г\n\tБ1.10*2.00", "Сирене краве\n\tБ11.00*0.50"), device.commandsWithCode(49).map { it.data })
            assertEquals(listOf("\tP7.70"), device.commandsWithCode(53).map { it.data })
        } finally {
            manager.stop()
        }
    }
}
