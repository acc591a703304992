/*
 * Goes through revision, production and label documents of OrdersViewModel against a
 * ManagerStandIn whose tables the tests read directly after each submit. loaded() prepares a view
 * model as the document screen would: catalogue first, then draft style, location 1 and that
 * object's stock, waiting until item 2's lots arrive. Each test then builds rows through view
 * model calls, submits, and checks the lines, stock or drafts written on the server, plus the
 * state left behind. The label test also saves a LAN label printer in the preferences, runs
 * printLabelsAndFinish from the screen layer with Compose state holders, and reads the job the
 * PrinterStandIn received.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.ui.screens.printLabelsAndFinish
import androidx.navigation.NavHostController
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.DebouncedNavBack
import com.lanlavo.fastgett.util.LabelPrinting
import com.lanlavo.fastgett.util.OperationDraftPreferences
import com.lanlavo.fastgett.util.ProductionLotAlgorithm
import com.lanlavo.fastgett.util.ProductionLotAlgorithmPreferences
import com.lanlavo.fastgett.util.ProductionModePreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.ManagerStandIn
import stubs.manager.int
import stubs.manager.dbl
import stubs.manager.str
import stubs.printer.PrinterStandIn
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Revision, production and labels through the view model against the Manager and printer stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RevisionProductionLabelsTest {
    private val manager = ManagerStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtStandIn() {
        val port = manager.start(0)
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1").putString("manager_port", port.toString()).commit()
        RetrofitClient.init(app)
    }

    @After
    fun stop() = manager.stop()

    /**
     * Idles the main looper and polls for up to 15 s, then throws AssertionError.
     */
    private fun <T : Any> awaitMain(value: () -> T?): T {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no result in time")
    }

    /** A view model with the catalogue and object 1's stock loaded, as the document screen leaves it. */
    private fun loaded(style: String): OrdersViewModel = OrdersViewModel(app).apply {
        runBlocking { ensureSaleDeliveryCatalogLoaded(app) }
        setOrderDraftStyle(style)
        setLocation(newOrderState.value.locations.first { it.id == 1 })
        loadStoreForObject(app, 1)
        awaitMain<Any> { newOrderState.value.storeLotsByItem[2] }
    }

    /**
     * Returns the operation rows saved on the server with the given operation_type.
     */
    private fun docLines(type: Int) = manager.data.table("operations").filter { it.int("operation_type") == type }
    /**
     * Reads the stored quantity of one item and lot on object 1. Throws if no such row exists.
     */
    private fun stock(goodId: Int, lot: String) =
        manager.data.table("store").first { it.int("object_id") == 1 && it.int("good_id") == goodId && it.str("lot") == lot }.dbl("qtty")

    @Test
    fun uncountedGoodsGoAsZeroAndTheDraftComesBackForItsObject() {
        val vm = loaded("revision")
        // Loads group 3, but only goods in stock. Only the first row gets a count.
        vm.loadRevisionGroup(groupId = 3, onlyAvailable = true)
        vm.setRevisionCountedQty(0, 23.0)
        vm.saveRevisionDraft(app)

        // Another session, standing on object 2, finds the draft of object 1 and takes it back.
        val next = loaded("revision")
        next.setLocation(next.newOrderState.value.locations.first { it.id == 2 })
        assertEquals(1, next.pendingRevisionLocationId(app))
        // Restoring moves the selection back to object 1. Only the counted row is marked
        // revisionCountedExplicit.
        assertTrue(next.restorePendingRevision(app))
        val s = next.newOrderState.value
        assertEquals(1, s.selectedLocation?.id)
        assertEquals(listOf(23.0, 0.0, 0.0), s.selectedRows.map { it.quantity })
        assertEquals(listOf(true, false, false), s.selectedRows.map { it.revisionCountedExplicit })

        // With uncountedAsZero, both uncounted rows go out as 0. This empties lot S77 of good 3,
        // and the saved draft is dropped.
        assertTrue(runBlocking { next.submitRevision(app, uncountedAsZero = true) } is DocumentSubmitOutcome.Saved)
        assertEquals(listOf(23.0, 0.0, 0.0), docLines(4).map { it.dbl("qtty") })
        assertEquals(0.0, stock(3, "S77")!!, 1e-9)
        assertNull(next.pendingRevisionLocationId(app))
    }

    @Test
    fun revisionGoesAsAManagerDraftWhenTheSettingAsksForIt() {
        // With this setting on, the revision is saved as a draft on the server instead of as
        // operation lines.
        OperationDraftPreferences.setMiDraftEnabled(app, OperationDraftPreferences.Op.Revision, true)
        val vm = loaded("revision")
        vm.loadRevisionGroup(groupId = 3, onlyAvailable = true)
        vm.setRevisionCountedQty(0, 23.0)
        // Without uncountedAsZero, the draft holds only the counted line of 23.
        assertTrue(runBlocking { vm.submitRevision(app, uncountedAsZero = false) } is DocumentSubmitOutcome.Saved)
        assertTrue(docLines(4).isEmpty())
        val draft = manager.data.table("drafts").single()
        assertEquals("Revision", draft.str("kind"))
        assertEquals(listOf(23.0), draft.getAsJsonArray("lines").map { it.asJsonObject.dbl("qtty") })
    }

    @Test
    fun simpleProductionFromARecipeIsSentWithItsRawMaterialsAndProductLot() {
        // Turns on automatic lots and the non-expanded production mode, which the lot and serial
        // checks below depend on.
        ProductionLotAlgorithmPreferences.setAutoLotsEnabled(app, true)
        ProductionModePreferences.setExpanded(app, false)
        val vm = loaded("production")
        assertEquals(listOf("Питка"), runBlocking { vm.fetchProductionRecipes("simple") }.map { it.recipeName })
        // A null result means the recipe was added. At 10 pieces it needs 4 of raw item 4.
        assertNull(runBlocking { vm.addProductionRecipe(1, "simple", 10.0) })
        val s = vm.newOrderState.value
        assertEquals(listOf(4 to 4.0), s.productionRawRows.map { it.item.id to it.quantity })
        assertEquals(listOf(1 to 10.0), s.productionProductRows.map { it.item.id to it.quantity })
        // The product carries the raw materials' cost per piece: 4 kg × 1.2 / 10.
        assertEquals(0.48, s.productionProductRows[0].priceIn!!, 1e-9)

        // After the toggle, selectedRows shows the product row.
        vm.toggleProductionPane()
        assertEquals(listOf(1), vm.newOrderState.value.selectedRows.map { it.item.id })
        // Raw materials and the product are saved as lines of two different operation types. The
        // product gets today's date as its lot and serial number 1.
        assertTrue(runBlocking { vm.submitProduction(app) } is DocumentSubmitOutcome.Saved)
        assertEquals(listOf(4 to 4.0), docLines(5).map { it.int("good_id") to it.dbl("qtty") })
        val product = docLines(6).single()
        assertEquals(1 to 10.0, product.int("good_id") to product.dbl("qtty"))
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")), product.str("lot"))
        assertEquals("1", product.str("serial_number"))
        assertEquals(0.48, product.dbl("price_in")!!, 1e-9)
        // After a successful submit, the product rows are cleared.
        assertTrue(vm.newOrderState.value.productionProductRows.isEmpty())
    }

    @Test
    fun templateProductionDatesReadBackAsTheDayTheyWereWrittenFor() {
        // A fixed day is passed as today, so the result does not depend on the clock.
        val day = LocalDate.of(2025, 3, 4)
        for (template in listOf("{yyMMdd}", "{MM/dd/yyyy}")) {
            val section = ProductionLotAlgorithm.DateSection(source = "template", template = template)
            // Each template, whatever its order or separators, must read back as the same ISO
            // date.
            val applied = ProductionLotAlgorithm.apply(ProductionLotAlgorithm.Config(productionDate = section), ItemDTO(id = 1), null, today = day)
            assertEquals(template, "2025-03-04", applied.lotProductionDate)
        }
    }

    /**
     * use closes the printer after the block. The saved printer list holds one LAN label printer
     * at the printer's address.
     */
    private fun withLabelPrinter(block: (PrinterStandIn) -> Unit) = PrinterStandIn().use { printer ->
        AppUserPreferences.prefs(app).edit()
            .putString("saved_printers_json", """[{"type":"${LabelPrinting.TYPE_LABEL_LAN}","address":"${printer.address}","name":"Етикети"}]""")
            .commit()
        block(printer)
    }

    private val label1 = LabelPrinting.BUILTIN_TEMPLATES.first { it.number == 1 }
    /**
     * The job is decoded as windows-1251, so the Cyrillic item names can be searched for.
     */
    private fun ByteArray.text() = toString(Charset.forName("windows-1251"))

    @Test
    fun labelsDocumentPrintsItsItemsNamesAndBarcodes() = withLabelPrinter { printer ->
        val vm = loaded("labels")
        // Takes the first sale on object 1 that has two lines. Its lines become label rows of 10
        // and 6, and the second row keeps lot L2401.
        val sale = runBlocking { vm.fetchReferenceDocuments(2, partnerId = null, objectId = 1) }.first { d -> d.lines.size == 2 }
        vm.loadLabelsFromDocument(sale)
        val rows = vm.newOrderState.value.selectedRows
        assertEquals(listOf(1 to 10.0, 2 to 6.0), rows.map { it.item.id to it.quantity })
        assertEquals("L2401", rows[1].lot)

        val after = mutableStateOf(rows)
        val error = mutableStateOf<String?>(null)
        val dialog = mutableStateOf(true)
        // The mutable states stand for the screen's state. After printing, no error is set, the
        // dialog is closed and the document rows are cleared.
        runBlocking {
            printLabelsAndFinish(app, true, label1, rows, mutableStateOf(vm.newOrderState.value), mutableStateOf(true), vm,
                dialog, after, error, DebouncedNavBack(NavHostController(app)))
        }
        assertNull(error.value)
        assertFalse(dialog.value)
        assertTrue(vm.newOrderState.value.selectedRows.isEmpty())
        // One print job has to carry both items' names and both barcodes.
        val job = printer.nextJob()!!.text()
        assertTrue(job, job.contains("Хляб бял 500г") && job.contains("Прясно мляко"))
        assertTrue(job, job.contains("3800001000011") && job.contains("3800001000028"))
    }
}
