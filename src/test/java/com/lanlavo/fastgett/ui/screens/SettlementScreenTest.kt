/*
 * Drives SettlementScreen and StornoCreditOperationScreen in a Robolectric activity. The screens
 * talk to a ManagerStandIn server and a FiscalDeviceStandIn device on the loopback host. Each test
 * checks what the screen shows, what manager.data stores and which commands the device received.
 * Tests seed data through OrdersViewModel state or manager.data and open a route with open().
 * After that they act only through semantics actions that nodes() and find() collect across every
 * window, so dialogs are reached the same way as the screen. await() keeps idling the main looper
 * between checks, because server and device calls finish on other threads while the main looper
 * only advances when idled.
 */
package com.lanlavo.fastgett.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.gson.JsonObject
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.restartComposeUiDispatcher
import com.lanlavo.fastgett.ui.viewmodel.DeliveryRequestDocUi
import com.lanlavo.fastgett.ui.viewmodel.DocumentSubmitOutcome
import com.lanlavo.fastgett.ui.viewmodel.DocumentSubmitSpec
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.applyStornoSourceSaleSelectionInternal
import com.lanlavo.fastgett.ui.viewmodel.buildStornoPickForSaleDocument
import com.lanlavo.fastgett.ui.viewmodel.deferStornoCreditForSettlement
import com.lanlavo.fastgett.ui.viewmodel.submitDocument
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.FiscalDevicePreferences
import com.lanlavo.fastgett.util.OperationDraftPreferences
import com.lanlavo.fastgett.util.ScannerPreferences
import java.time.LocalDate
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.fiscal.FiscalDeviceStandIn
import stubs.manager.ManagerStandIn

/** Settlement and storno against the Manager and fiscal device stand-ins, driven through the semantics tree. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h800dp")
class SettlementScreenTest {
    /**
     * JUnit creates a new test class instance for each test, so every test gets its own server
     * data and device counters, such as lastReceiptNumber starting from nothing.
     */
    private val manager = ManagerStandIn()
    private val device = FiscalDeviceStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Tests also write its _newOrderState directly, which skips the order-entry screens and puts a
     * ready document into the view model.
     */
    private lateinit var vm: OrdersViewModel
    /**
     * Assigned from inside the composition in open(), so it exists only after setContent has
     * composed; route() called before that would fail on the lateinit.
     */
    private lateinit var nav: NavHostController
    private lateinit var activity: ComponentActivity

    @Before
    fun pointAtStandIns() {
        restartComposeUiDispatcher()
        // start(0) returns the port the server is listening on, and that number is what gets
        // written to the preferences below.
        val port = manager.start(0)
        // commit() writes synchronously, so host, port and fiscal settings are stored before
        // RetrofitClient.init and the view model are created further down.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1").putString("manager_port", port.toString()).commit()
        AppUserPreferences.prefs(app).edit().putString(FiscalDevicePreferences.KEY_HOST, "127.0.0.1")
            .putInt(FiscalDevicePreferences.KEY_PORT, device.port).putString(FiscalDevicePreferences.KEY_OPERATOR, "1").commit()
        RetrofitClient.init(app)
        vm = OrdersViewModel(app)
        // Blocks until the catalogue is loaded, so newOrderState already holds locations, partners
        // and items; the first{} below throws if no location has id 1.
        runBlocking { vm.ensureSaleDeliveryCatalogLoaded(app) }
        val s = vm.newOrderState.value
        vm.setLocation(s.locations.first { it.id == 1 })
    }

    @After
    fun stop() {
        // runCatching lets the device and the server still shut down when the test never connected
        // or disconnect throws.
        runCatching { vm.fiscalDeviceService.disconnect() }
        device.close()
        manager.stop()
    }

    // ── Harness: windows, semantics nodes, actions

    private fun idle() {
        // Pushes pending snapshot writes to Compose so they recompose during the looper idle that
        // follows.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        // Asks every Compose root for a new layout and idles again, so changes from the first pass
        // are measured and placed before bounds or nodes are read.
        nodes().map { it.first }.distinct().forEach { it.view.requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    }

    private fun await(what: String, ok: () -> Boolean) {
        // A 60 s wall-clock limit, checked after each idle.
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            idle()
            if (ok()) return
            // A real sleep gives other threads, such as HTTP calls to the server, time to finish
            // between rounds.
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        // Depth-first search that returns the first ViewRootForTest under the window view, or null
        // for a window without Compose content.
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> {
        // Reads the platform's hidden list of every window root view through reflection; dialog
        // windows appear there although they are not under the activity's decor view.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().mapNotNull(::composeRoot).flatMap { root ->
            val out = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
            // Pre-order walk. Each node is paired with its window's root so that swipeLeft can
            // send touch events to the view that holds the node.
            fun walk(n: SemanticsNode) { out += root to n; n.children.forEach(::walk) }
            walk(root.semanticsOwner.rootSemanticsNode)
            out
        }
    }

    /**
     * Joins the node's Text entries and its EditableText with a space. A node with neither gives
     * an empty string.
     */
    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
    ).joinToString(" ")

    /**
     * Takes the last match in window order and pre-order, so a window added later, such as an open
     * dialog, wins over the screen behind it. On timeout it prints every node's text with the
     * prefix NODE before rethrowing; hit!! cannot fail after await returns.
     */
    private fun find(what: String, pick: (SemanticsNode) -> Boolean): SemanticsNode {
        var hit: SemanticsNode? = null
        try { await(what) { hit = nodes().map { it.second }.lastOrNull(pick); hit != null } }
        catch (e: AssertionError) { nodes().forEach { println("NODE " + it.second.text()) }; throw e }
        return hit!!
    }

    private fun shown(text: String) = nodes().any { it.second.text().contains(text) }

    private fun click(text: String) {
        // Matches with contains, not equality, and takes the last clickable node whose text
        // includes the word.
        val n = find("click $text") { SemanticsActions.OnClick in it.config && it.text().contains(text) }
        // Invokes the semantics click action directly; no pointer events are sent.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(label: String, value: String) {
        val n = find("field $label") { SemanticsActions.SetText in it.config && it.text().contains(label) }
        // SetText replaces the field's whole content with the value.
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun swipeLeft(text: String, steps: Int = 10) {
        // find waits for the node to appear; the line below then reads the same node again
        // together with the window root it belongs to.
        find("swipe $text") { it.text() == text }
        val (root, n) = nodes().last { it.second.text() == text }
        // The drag starts 4 px inside the node's right edge, at its vertical centre. Bounds are in
        // root coordinates, matching events dispatched to the root view.
        val y = n.boundsInRoot.center.y
        val x = n.boundsInRoot.right - 4f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, ex: Float, t: Long) {
            // Every event shares the same downTime, so all of them form one gesture; t is the
            // offset in ms.
            val e = MotionEvent.obtain(down, down + t, action, ex, y, 0)
            root.view.dispatchTouchEvent(e)
            e.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, x, 0)
        // With steps = 10 the finger moves 40, 80 … 400 px left, 16 ms apart, and lifts at 180 ms.
        // With steps = 2 it moves only 80 px and lifts at 52 ms.
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, x - i * 40f, i * 16L)
        send(MotionEvent.ACTION_UP, x - steps * 40f, steps * 16L + 20)
    }

    /** The app's routes that the settlement leaves to; [start] opens over "orders" when the test goes back there. */
    private fun open(start: String, overOrders: Boolean = false) {
        // Each call builds a new activity, so every open() starts with a new NavHost and back
        // stack.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val n = rememberNavController()
            nav = n
            // "orders" and the POS route are plain text screens; the tests only check that
            // navigation reached them.
            NavHost(n, startDestination = if (overOrders) "orders" else start) {
                composable("orders") { Text("Начало") }
                composable("settlements") { SettlementScreen(n, vm, 1) }
                composable("new_operations/pos") { Text("Нова POS продажба") }
                composable("new_operations/storno_credit") { StornoCreditOperationScreen(n, vm, 1, "Магазин Център", 1) }
            }
        }
        // Navigates only once the "orders" text is found. By then nav has been assigned, and
        // "orders" sits under the target on the back stack for the settlement to return to.
        if (overOrders) {
            find("start") { it.text() == "Начало" }
            nav.navigate(start)
        }
        await("route $start") { route() == start }
    }

    private fun route() = nav.currentBackStackEntry?.destination?.route

    /**
     * Each Triple is good id, quantity and price. Every row gets object 1 and user 1, and rows[0]
     * also serves as the header. For example, sale(3, Triple(1, 10.0, 1.3)) makes a one-line
     * document for partner 3 worth 13.00.
     */
    private fun sale(partnerId: Int, vararg lines: Triple<Int, Double, Double>): Int {
        val rows = lines.map { (good, qty, price) ->
            JsonObject().apply {
                addProperty("object_id", 1); addProperty("partner_id", partnerId); addProperty("user_id", 1)
                addProperty("good_id", good); addProperty("qtty", qty); addProperty("price_out", price)
            }
        }
        return manager.data.createDocument(2, rows, rows[0]).get("document_number").asInt
    }

    // ── Jobs

    @Test
    fun posSaleIsSettledPrintedOnTheDeviceAndANewPosSaleStarts() {
        val s = vm.newOrderState.value
        val bread = s.items.first { it.id == 1 }
        val cheese = s.items.first { it.id == 3 }
        // Вега ООД's 5 % is the document discount; each line has 5 % of its own: 10 % off in all.
        vm._newOrderState.value = s.copy(
            orderDraftStyle = "pos", selectedPartner = s.partners.first { it.id == 2 }, documentDiscountPercent = 5.0, maxDiscountPercent = 100.0,
            selectedRows = listOf(
                OrderRow(bread, 2.0, 1.3, lineDiscountPercent = 5.0, vatRatePercent = 20.0),
                OrderRow(cheese, 1.0, 12.9, lineDiscountPercent = 5.0, lot = "S77", lotId = 4, vatRatePercent = 20.0),
            ),
        )
        // settleAfterSave is false, so saving alone ends this call; the settlement screen opened
        // later handles the payment.
        val spec = DocumentSubmitSpec(2, OperationDraftPreferences.Op.Sale, isTransfer = false, isPurchase = false, isPos = true, settleAfterSave = false)
        // The cast throws if the outcome is anything other than Saved, which fails the test.
        val saved = runBlocking { vm.submitDocument(app, spec) } as DocumentSubmitOutcome.Saved
        val docNo = saved.documentNumber!!

        open("settlements")
        // Bread at 1.30 less 10 % is 1.17, times 2 gives 2.34. Cheese at 12.90 less 10 % is 11.61.
        // The sum is 13.95.
        find("payment dialog") { it.text() == "Плащане: 13.95" }
        // For this POS sale, no option to leave without payment may be shown.
        assertFalse(shown("без плащане"))
        click("Плати")
        await("new POS sale") { route() == "new_operations/pos" }

        // The screen, the Manager and the device have one amount.
        assertEquals(13.95, manager.data.documentTotal(2, docNo), 1e-9)
        // Each line carries the discounted unit price. Only the bread line has a quantity suffix,
        // because its quantity is 2.
        assertEquals(listOf("Хляб бял 500г\n\tБ1.17*2.00", "Сирене краве\n\tБ11.61"), device.commandsWithCode(49).map { it.data })
        assertEquals(listOf("\tP13.95"), device.commandsWithCode(53).map { it.data })
        // The device's first receipt in this test.
        assertEquals(1, device.lastReceiptNumber)
        // The receipt carries the sale number the Manager gave and is recorded with the sale.
        val receipt = manager.data.table("fiscal_receipts").single { it.get("document_number").asInt == docNo }
        assertEquals(1L, receipt.get("receipt_id").asLong)
        // The device command names the same unp that the server stored with the receipt.
        assertTrue(device.commandsWithCode(144).single().data.endsWith("," + receipt.get("unp").asString))
        // Nothing remains open on the sale after payment.
        assertEquals(0.0, manager.data.openAmount(2, docNo, 2), 1e-9)
        val after = vm.newOrderState.value
        // After settling, the pending settlement is cleared, the POS style and the partner stay,
        // and the rows are emptied for the next sale.
        assertNull(after.pendingSettlementAfterSale)
        assertEquals("pos", after.orderDraftStyle)
        assertEquals(2, after.selectedPartner?.id)
        assertTrue(after.selectedRows.isEmpty())
    }

    @Test
    fun openDocumentIsPaidBySwipeAndLeavesThePartnersOpenList() {
        // 10 × 1.30 gives an open amount of 13.00.
        val docNo = sale(3, Triple(1, 10.0, 1.3))
        // From the main screen no document has chosen an object: the route's object (1) is used.
        vm._newOrderState.value = vm.newOrderState.value.copy(selectedLocation = null)
        open("settlements", overOrders = true)
        find("partners owing") { it.text().startsWith("Зора Трейд ЕООД") }
        // Searches the partner by its VAT number; the button after it loads that partner's
        // documents.
        type("Търсене на партньор", "BG131234567")
        click("Справка")
        // Two short drags do not add up to a swipe.
        repeat(2) { swipeLeft("Продажба № $docNo", steps = 2) }
        assertFalse(shown("Плащане:"))
        // A full 400 px drag opens the payment dialog.
        swipeLeft("Продажба № $docNo")
        find("payment dialog") { it.text() == "Плащане: 13.00" }

        // An amount that is no number is refused with its message and nothing is paid.
        type("Платена сума", "1З")
        click("Плати")
        find("refusal") { it.text() == "Въведете валидна сума за плащане." }
        // The whole 13.00 is still open after the refusal.
        assertEquals(13.0, manager.data.openAmount(2, docNo, 3), 1e-9)

        type("Платена сума", "13")
        click("Плати")
        // open(…, overOrders = true) put "orders" under the settlement, so finishing returns
        // there.
        await("back from the settlement") { route() == "orders" }
        assertEquals(0.0, manager.data.openAmount(2, docNo, 3), 1e-9)
        // Exactly one payment row has mode 1, and it is booked on object 1, the route's object,
        // because the location was cleared.
        assertEquals(listOf(1), manager.data.table("payments").filter { it.get("mode").asInt == 1 }.map { it.get("object_id").asInt })
        // Asks the server through the app's own Retrofit service which partners still owe on
        // object 1.
        val open = runBlocking { RetrofitClient.apiService.getOpenPartnersForObject(1).body()!!.partnerIds }
        assertFalse(open.contains(3))
        assertTrue(open.contains(2))
    }

    @Test
    fun partnerGroupPickedInTheTreeClearsTheSearchAndFiltersThePartners() {
        // One sale each for partners 1 and 3, so both appear among the partners who owe.
        sale(1, Triple(1, 1.0, 1.3))
        sale(3, Triple(1, 1.0, 1.3))
        open("settlements")
        // A search is typed first, so the test checks that picking a group clears it.
        type("Търсене на партньор", "Зора")
        click("Група")
        click("Дребно")
        find("the group's partner") { it.text().startsWith("Клиент на дребно") }
        // Both other partners are hidden, including the one the cleared search had matched.
        assertFalse(shown("Зора Трейд ЕООД") || shown("Вега ООД"))

        // Opens the tree again from the chosen group and switches back to all groups; the full
        // list returns.
        click("Дребно")
        click("Всички групи")
        find("all partners again") { it.text().startsWith("Зора Трейд ЕООД") }
    }

    @Test
    fun stornoOfOneLineOfASalePrintsAStornoReceiptNamingTheSourceReceipt() {
        val docNo = stornoOfTheCheeseUpToTheForm()
        click("Потвърди")
        // After the storno the screen returns to the storno route it was opened from.
        await("back from the settlement") { route() == "new_operations/storno_credit" }

        val opened = device.commandsWithCode(144).last().data
        // The opening command names the source receipt's unp, then the fiscal memory number typed
        // into the form, then the source receipt id 2001 taken from the scan.
        assertTrue(opened, opened.startsWith("1,DT123456-0002-0000005,S,44000001,R,2001,"))
        // Only the cheese is printed, at its full 12.90.
        assertEquals(listOf("Сирене краве\n\tБ12.90"), device.commandsWithCode(49).map { it.data })
        val storno = manager.data.table("operations").filter { it.get("operation_type").asInt == 34 }
        // Exactly one storno operation row, for good 3, linked to the source sale.
        assertEquals(listOf(3), storno.map { it.get("good_id").asInt })
        assertEquals(docNo, storno.single().get("src_doc_id").asInt)

        // The same sale again: the cheese has been returned, the bread is still left to return.
        val pick = runBlocking { vm.buildStornoPickForSaleDocument(docNo, 2, 0, 1) }.first!!
        assertNull(runBlocking { vm.applyStornoSourceSaleSelectionInternal(pick) })
        val left = vm.newOrderState.value.linkedStornoSourceDocuments.single().lines
        // Bread still has 4 left to return, and the cheese has 0.
        assertEquals(listOf(1 to 4.0, 3 to 0.0), left.map { it.itemId to it.quantity })
        // Swiping the cheese line, which has nothing left to return, gives -2.
        assertEquals(-2, vm.addStornoRowFromSaleSwipe(left.first { it.itemId == 3 }))
    }

    @Test
    fun stornoRefusedByTheDeviceIsPrintedAndRecordedAfterAZReport() {
        val docNo = stornoOfTheCheeseUpToTheForm()
        // Set only after the form is filled, so only the print of the storno is affected.
        device.zReportRequired = true
        click("Потвърди")
        find("refusal") { it.text().startsWith("Сторно бонът НЕ е отпечатан. Операцията НЕ е записана.") }
        // No storno operation is stored while the receipt is unprinted.
        assertTrue(manager.data.table("operations").none { it.get("operation_type").asInt == 34 })

        click("Z отчет и повторен печат")
        await("back from the settlement") { route() == "new_operations/storno_credit" }
        // One Z report, and receipt number 1, so the refused attempt used no receipt number.
        assertEquals(1, device.zReportNumber)
        assertEquals(1, device.lastReceiptNumber)
        val storno = manager.data.table("operations").filter { it.get("operation_type").asInt == 34 }
        assertEquals(docNo, storno.single().get("src_doc_id").asInt)
    }

    @Test
    fun stornoPrintedButNotRecordedSaysTheReceiptWasPrinted() {
        stornoOfTheCheeseUpToTheForm()
        // The server is stopped only after the form is filled. The device still answers, so the
        // print succeeds and the record fails.
        manager.stop()
        click("Потвърди")
        val error = find("failed record") { it.text().contains("записът в базата пропадна") }.text()
        assertTrue(error, error.startsWith("Сторно бонът е отпечатан"))
        // Exactly one line was sent to the device.
        assertEquals(1, device.commandsWithCode(49).size)
    }

    /** A storno of the cheese of a two-line sale, from its receipt's QR, up to the filled-in receipt form. */
    private fun stornoOfTheCheeseUpToTheForm(): Int {
        // A sale to partner 3 of 4 × 1.30 bread and 1 × 12.90 cheese.
        val docNo = sale(3, Triple(1, 4.0, 1.3), Triple(3, 1.0, 12.9))
        val today = LocalDate.now().toString()
        // Adds a receipt row that ties the sale to receipt 2001 with today's date, so the scanned
        // code below can find it.
        manager.data.table("fiscal_receipts").add(JsonObject().apply {
            addProperty("operation_type", 2); addProperty("document_number", docNo); addProperty("receipt_id", 2001)
            addProperty("receipt_date", today); addProperty("ecr_id", "DT123456"); addProperty("unp", "DT123456-0002-0000005")
        })
        open("new_operations/storno_credit")
        await("catalogue") { vm.newOrderState.value.items.isNotEmpty() }
        // The scan text joins the fiscal memory number, the receipt id and today's date with "*".
        type("Баркод", "44000001*2001*$today")
        // The IME action submits the typed code the way a scanner's enter key would.
        find("scan field") { SemanticsActions.OnImeAction in it.config && it.text().contains("44000001") }
            .let { it.config[SemanticsActions.OnImeAction].action!!.invoke() }
        await("source sale linked") { vm.newOrderState.value.linkedStornoSourceDocumentNumbers == setOf(docNo) }
        // The partner is taken over from the linked sale.
        assertEquals(3, vm.newOrderState.value.selectedPartner?.id)
        // The list that already stood empty is laid out again only on a scroll under Robolectric.
        nodes().last { SemanticsActions.ScrollToIndex in it.second.config }.second.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        swipeLeft("Сирене краве")
        await("storno row") { vm.newOrderState.value.selectedRows.size == 1 }
        // The save control is found by its test tag.
        val save = find("save") { it.config.getOrNull(SemanticsProperties.TestTag) == "order_document_save" }
        save.config[SemanticsActions.OnClick].action!!.invoke()

        // A storno of 1 × 12.90 with no discount.
        find("payment dialog") { it.text() == "Плащане: 12.90" }
        click("Плати")
        click("Сторно фискален бон")
        // The form is pre-filled from the source receipt, whose unp ends in 0000005.
        find("form from the source receipt") { it.text().contains("0000005") }
        type("Номер на фиск. памет", "44000001")
        type("Причина за сторното", "Върната стока")
        return docNo
    }

    @Test
    fun cameraScanOfAReceiptQrClearsWhatWasTypedIntoTheScannerField() {
        // Camera mode, with CAMERA granted through Robolectric so the permission check passes.
        AppUserPreferences.prefs(app).edit().putString(ScannerPreferences.KEY_MODE, "camera").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        open("new_operations/storno_credit")
        await("catalogue") { vm.newOrderState.value.items.isNotEmpty() }
        fun editTexts(v: View): List<EditText> =
            if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { editTexts(g.getChildAt(it)) } }.orEmpty()
        // single() fails unless the activity window holds exactly one EditText, the scanner field.
        val field = editTexts(activity.window.decorView).single()
        // Text is typed through the View itself, not through semantics.
        field.setText("12")
        idle()
        find("camera") { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Сканирай баркод") == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Robolectric records the scanner intent; the result is fed back with a SCAN_RESULT extra.
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "44000001*1042*2026-12-01"))
        // The code points to the seed's sale 1.
        await("source sale linked") { vm.newOrderState.value.linkedStornoSourceDocumentNumbers == setOf(1) }
        // The earlier "12" must be cleared by the scan.
        assertEquals("", field.text.toString())
    }

    @Test
    fun creditNoteIsIssuedByTheManagerAndPrintedAsText() {
        // The seed's first sale is invoiced (0000000101); its receipt's QR brings it in.
        open("new_operations/storno_credit")
        await("catalogue") { vm.newOrderState.value.items.isNotEmpty() }
        type("Баркод", "44000001*1042*2026-12-01")
        find("scan field") { SemanticsActions.OnImeAction in it.config && it.text().contains("44000001") }
            .let { it.config[SemanticsActions.OnImeAction].action!!.invoke() }
        await("source sale linked") { vm.newOrderState.value.linkedStornoSourceDocumentNumbers == setOf(1) }
        // The only toggleable node here is the credit-note box, and it gets ticked.
        find("credit note box") { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        // The same scroll as in the storno helper, so the empty list is laid out again.
        nodes().last { SemanticsActions.ScrollToIndex in it.second.config }.second.config[SemanticsActions.ScrollToIndex].action!!.invoke(0)
        swipeLeft("Мляко 3% 1л")
        await("storno row") { vm.newOrderState.value.selectedRows.size == 1 }
        find("save") { it.config.getOrNull(SemanticsProperties.TestTag) == "order_document_save" }
            .config[SemanticsActions.OnClick].action!!.invoke()

        // The sale's own price and discount (none): the partner's 5 % is not taken again.
        find("payment dialog") { it.text() == "Плащане: 11.40" }
        click("Плати")
        click("Сторно фискален бон + КИ (Manager)")
        // The form is pre-filled from the source receipt, whose unp ends in 0000001.
        find("form from the source receipt") { it.text().contains("0000001") }
        type("Номер на фиск. памет", "44000001")
        click("Потвърди")
        await("back from the settlement") { route() == "new_operations/storno_credit" }

        // single() fails unless the server stored exactly one credit note.
        val note = manager.data.table("credit_notes").single()
        assertEquals(27, note.get("operation_type").asInt)
        // The number after the invoice 0000000101.
        assertEquals("0000000102", note.get("credit_note_number").asString)
        val lines = manager.data.documentLines(27, note.get("document_number").asInt)
        // One line, quantity 6, no discount.
        assertEquals(listOf(6.0 to 0.0), lines.map { it.get("qtty").asDouble to it.get("discount").asDouble })
        assertEquals(listOf("Мляко 3% 1л\n\tБ1.90*6.00"), device.commandsWithCode(49).map { it.data })
        // The first receipt opening names the source unp, the fiscal memory number and receipt id
        // 1042.
        assertTrue(device.commandsWithCode(144).first().data.startsWith("1,DT123456-0002-0000001,S,44000001,R,1042,"))
        val text = device.commandsWithCode(54).map { it.data }
        // The printed text carries both the credit-note heading and its number.
        assertTrue(text.toString(), text.any { it.contains("КРЕДИТНО ИЗВЕСТИЕ") } && text.any { it.contains("0000000102") })
    }
}

