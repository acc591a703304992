package com.lanlavo.fastgett.ui.screens

import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.gson.JsonObject
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.restartComposeUiDispatcher
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.setTransferDestination
import com.lanlavo.fastgett.util.PosPartnerPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.ManagerStandIn

/** The document screen in an activity against the Manager stand-in, driven through the semantics tree. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h800dp")
class OrderDocumentScreenTest {
    private val manager = ManagerStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned by open() or by the POS tests before any composition, so every screen gets a fresh
     * view model.
     */
    private lateinit var vm: OrdersViewModel

    @Before
    fun pointAtStandIn() {
        restartComposeUiDispatcher()
        val port = manager.start(0)
        // commit() writes synchronously, so the address is stored before RetrofitClient.init runs
        // on the next line.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1").putString("manager_port", port.toString()).commit()
        RetrofitClient.init(app)
    }

    @After
    fun stop() = manager.stop()

    // ── Harness: windows, semantics nodes, actions

    /** Runs the main looper; a layout request makes lazy lists measure their new items. */
    private fun idle() {
        // Hands state written outside composition, such as view-model calls made from the test
        // thread, to the recomposer before the looper runs.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        // The first pass recomposes; the forced layout makes lazy lists measure items that have
        // just appeared; the second pass runs that layout.
        roots().forEach { it.view.requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    }

    private fun await(what: String, ok: () -> Boolean) {
        // Waits at most 15 s of wall time, idling the UI each round and sleeping 20 ms so work off
        // the main thread can progress.
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            idle()
            if (ok()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    /**
     * Depth-first search that returns the first ViewRootForTest in the window's view tree.
     */
    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /** Compose roots of every window (activity and dialogs), the newest last. */
    private fun roots(): List<ViewRootForTest> {
        // WindowManagerGlobal keeps each window's root view in its private mViews list, so reading
        // it reaches dialog windows as well as the activity's.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().mapNotNull(::composeRoot)
    }

    /**
     * Each node is paired with its root because swipeLeft must send touch events to that node's
     * own root view.
     */
    private fun nodes(): List<Pair<ViewRootForTest, SemanticsNode>> = roots().flatMap { root ->
        val out = mutableListOf<Pair<ViewRootForTest, SemanticsNode>>()
        fun walk(n: SemanticsNode) { out += root to n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        out
    }

    /**
     * Joins text, field value and content description with spaces, so a text field matches both
     * its label and its current value.
     */
    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
    ).joinToString(" ")

    /**
     * lastOrNull prefers nodes of the newest window and later nodes in tree order; on timeout
     * every node's text, bounds and the start of its config are printed before the error is
     * rethrown.
     */
    private fun find(what: String, pick: (SemanticsNode) -> Boolean): SemanticsNode {
        var hit: SemanticsNode? = null
        try { await(what) { hit = nodes().map { it.second }.lastOrNull(pick); hit != null } }
        catch (e: AssertionError) { nodes().forEach { println("NODE " + it.second.text() + " " + it.second.boundsInRoot + " " + it.second.config.toString().take(80)) }; throw e }
        // await only returns after pick succeeded, so hit is set here.
        return hit!!
    }

    private fun click(text: String, exact: Boolean = false) {
        // Without exact, a substring match is enough; that is why the confirm button is clicked
        // with exact = true, since "Добави" also occurs in "Добави стока".
        val n = find("click $text") { SemanticsActions.OnClick in it.config && (it.text() == text || !exact && it.text().contains(text)) }
        // The click action is invoked directly, with no touch events.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun clickTag(tag: String) {
        val n = find("tag $tag") { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(label: String, value: String) {
        // The label is matched inside the field's joined text, so a unit such as "бр." or a
        // caption such as "%" selects the field.
        val n = find("field $label") { SemanticsActions.SetText in it.config && it.text().contains(label) }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun swipeLeft(text: String) {
        // Unlike find, this does not wait: the row must already be on screen, or last throws.
        val (root, n) = nodes().last { it.second.text() == text }
        val b = n.boundsInRoot
        val y = b.center.y
        // The drag starts 4 px inside the right edge and moves left in ten 40 px steps, 16 ms
        // apart, then releases 400 px left at 180 ms.
        val x = b.right - 4f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, ex: Float, t: Long) {
            // All events share the down time; t offsets each event's time from it, and the UI is
            // idled after every event.
            val e = MotionEvent.obtain(down, down + t, action, ex, y, 0)
            root.view.dispatchTouchEvent(e)
            e.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, x, 0)
        for (i in 1..10) send(MotionEvent.ACTION_MOVE, x - i * 40f, i * 16L)
        send(MotionEvent.ACTION_UP, x - 400f, 180)
    }

    private fun open(kind: OrderDocumentKind) {
        // Each call creates a new view model and activity, so the offline test's second open()
        // starts from freshly loaded state.
        vm = OrdersViewModel(app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { OrderDocumentScreen(kind, rememberNavController(), vm, 1, "Магазин Център", 1) }
        // Blocks until items, store lots, the named location and a positive discount cap have all
        // loaded, so no step acts on a half-loaded screen.
        await("catalogue and store") {
            vm.newOrderState.value.let { it.items.isNotEmpty() && it.storeLotsByItem.isNotEmpty() && it.selectedLocation?.name == "Магазин Център" && it.maxDiscountPercent > 0 }
        }
    }

    /**
     * Opens the picker, searches, taps the result, enters the quantity in the field labelled by
     * the unit, and confirms.
     */
    private fun pickBySearch(search: String, name: String, measure: String, qty: String) {
        click("Добави стока")
        type("Сканирай или търси", search)
        click(name)
        type(measure, qty)
        click("Добави", exact = true)
    }

    private fun save(): Int {
        clickTag("order_document_save")
        // The save counts as done once the view model holds the number the manager returned.
        await("saved") { vm.newOrderState.value.lastSubmittedDocumentNumber != null }
        return vm.newOrderState.value.lastSubmittedDocumentNumber!!
    }

    /**
     * Sets the partner on the view model directly; first throws if the loaded partners lack that
     * id.
     */
    private fun partner(id: Int) = vm.setPartner(vm.newOrderState.value.partners.first { it.id == id })

    private fun lines(type: Int, number: Int) = manager.data.documentLines(type, number)

    // ── Jobs

    @Test
    fun saleOfTwoItemsWithALotAndALineDiscountReachesTheManager() {
        open(OrderDocumentKind.Sale)
        partner(3)
        click("Добави стока")
        type("Сканирай или търси", "хляб")
        click("Хляб бял 500г")
        type("бр.", "3")
        type("%", "10")
        click("Добави", exact = true)
        // The milk is scanned into the quick-scan field; its first lot to expire is taken.
        type("Баркод / бързо добавяне", "3800001000028")
        val scan = find("scan field") { SemanticsActions.OnImeAction in it.config && it.text().contains("Баркод") }
        scan.config[SemanticsActions.OnImeAction].action!!.invoke()
        idle()
        // Waits until the expiry shows as ДД.ММ.ГГГГ beside the lot code.
        find("the lot with its expiry as ДД.ММ.ГГГГ") { it.text() == "L2401 · 20.01.2027" }
        type("бр.", "2")
        click("Добави", exact = true)
        // One row for the bread and one for the milk.
        await("two rows") { vm.newOrderState.value.selectedRows.size == 2 }

        val number = save()
        val stored = lines(2, number).associateBy { it.get("good_id").asInt }
        assertEquals(setOf(1, 2), stored.keys)
        // The bread line: 3 pieces at 1.3 with a 10 % line discount.
        assertEquals(3.0, stored.getValue(1).get("qtty").asDouble, 1e-9)
        assertEquals(10.0, stored.getValue(1).get("discount").asDouble, 1e-9)
        assertEquals(1.3, stored.getValue(1).get("price_out").asDouble, 1e-9)
        assertEquals("L2401", stored.getValue(2).get("lot").asString)
        assertEquals(2, stored.getValue(2).get("lot_id").asInt)
        assertEquals(3, stored.getValue(1).get("partner_id").asInt)
        assertEquals(7.91, manager.data.documentTotal(2, number), 1e-9)
        // A successful save clears the rows.
        assertTrue(vm.newOrderState.value.selectedRows.isEmpty())
    }

    @Test
    fun writeOffTakesTheGoodsOutOfTheObject() {
        open(OrderDocumentKind.WriteOff)
        pickBySearch("1001", "Хляб бял 500г", "бр.", "5")
        val number = save()
        val line = lines(11, number).single()
        assertEquals(1, line.get("good_id").asInt)
        assertEquals(5.0, line.get("qtty").asDouble, 1e-9)
        // Writing off 5 leaves 40 − 10 − 5 = 25.
        val stock = manager.data.table("store").first { it.get("object_id").asInt == 1 && it.get("good_id").asInt == 1 }
        assertEquals(25.0, stock.get("qtty").asDouble, 1e-9) // 40 in the seed, 10 sold by a seed document
    }

    @Test
    fun transferMovesTheLotToTheTargetObject() {
        open(OrderDocumentKind.Transfer)
        // The destination is set on the view model directly, before any goods are picked.
        vm.setTransferDestination(vm.newOrderState.value.locations.first { it.id == 2 })
        pickBySearch("сирене", "Сирене краве", "кг", "1.5")
        val number = save()
        val line = lines(8, number).single()
        assertEquals(3, line.get("good_id").asInt)
        assertEquals("S77", line.get("lot").asString)
        // The lot is looked up as stock of object 2, the destination.
        val arrived = manager.data.table("store").first { it.get("object_id").asInt == 2 && it.get("good_id").asInt == 3 }
        assertEquals(1.5, arrived.get("qtty").asDouble, 1e-9)
    }

    @Test
    fun deliveryTakesARequestLineBySwipe() {
        val request = JsonObject().apply {
            addProperty("object_id", 1); addProperty("partner_id", 2); addProperty("good_id", 4)
            addProperty("qtty", 20.0); addProperty("price_in", 1.2)
        }
        val requestNo = manager.data.createDocument(12, listOf(request), request).get("document_number").asInt
        open(OrderDocumentKind.Delivery)
        partner(2)
        // The request is listed by its number for the selected partner.
        click("№ $requestNo")
        click("Зареди")
        await("request linked") { vm.newOrderState.value.linkedDeliveryRequestDocuments.isNotEmpty() }
        swipeLeft("Брашно тип 500")
        // The swipe turns the request line into a document row.
        await("row from the request") { vm.newOrderState.value.selectedRows.size == 1 }
        type("Партиден № / код", "D-77")
        // The new sale price starts at the object's price group (2), not the supplier's (1).
        find("the object's sale price") { SemanticsActions.SetText in it.config && it.text().contains("Цена") && it.text().contains("1.80") }
        // The suggested 1.80 is overwritten with the new sale price.
        type("Цена", "1.95")
        click("Добави", exact = true)
        // The supplier's 5 % is no document discount of a delivery: the screen shows what is saved.
        find("the delivery's total") { it.text() == "24.00" }
        val number = save()
        assertEquals(24.0, manager.data.documentTotal(1, number), 1e-9)
        val line = lines(1, number).single()
        assertEquals(4, line.get("good_id").asInt)
        assertEquals(20.0, line.get("qtty").asDouble, 1e-9)
        assertEquals(1.2, line.get("price_in").asDouble, 1e-9)
        assertEquals("D-77", line.get("lot").asString)
        assertEquals(1.95, line.get("price_out").asDouble, 1e-9)
        // The new sale price goes into the catalogue, in the object's price group.
        assertEquals(1.95, manager.data.find("goods", 4)!!.get("price_out2").asDouble, 1e-9)
    }

    @Test
    fun saleLoadsAllLinesOfACustomerOrderUpToTheStock() {
        fun line(good: Int, qty: Double) = JsonObject().apply {
            addProperty("object_id", 1); addProperty("partner_id", 3); addProperty("good_id", good)
            addProperty("qtty", qty); addProperty("price_out", 1.0)
        }
        val order = listOf(line(3, 20.0), line(1, 2.0))
        // Two ordered lines: 20 of good 3 and 2 of good 1, both for partner 3.
        val orderNo = manager.data.createDocument(19, order, order[0]).get("document_number").asInt
        open(OrderDocumentKind.Sale)
        partner(3)
        click("№ $orderNo")
        click("Зареди", exact = true)
        // Takes every line of the loaded order at once.
        click("Зареди всички")
        await("order lines taken") { vm.newOrderState.value.selectedRows.size == 2 }
        val number = save()
        val stored = lines(2, number).associate { it.get("good_id").asInt to it.get("qtty").asDouble }
        // 8.5 kg of cheese in the seed, 0.75 sold by a seed document: the rest, not the 20 ordered.
        assertEquals(mapOf(3 to 7.75, 1 to 2.0), stored)
        // The sale takes the order over: it leaves the pending orders.
        assertTrue(manager.data.documentLines(19, orderNo).all { it.get("order_transformed").asInt == 1 })
    }

    @Test
    fun saleWithTheManagerUnreachableIsQueuedThenResumedAndSent() {
        open(OrderDocumentKind.Sale)
        pickBySearch("мляко", "Мляко 3% 1л", "бр.", "4")
        val port = manager.port
        manager.stop()
        clickTag("order_document_save")
        // Choosing to send later queues the sale instead of failing.
        click("Изпрати по-късно")
        val store = PendingOperationsStore.get(app)
        // Exactly one queued entry: an operation whose payload holds the single milk row.
        val entry = store.pendingEntries().single()
        assertEquals(QueueEntryKind.OPERATION, entry.kind)
        val row = entry.operationPayload!!.rows.single()
        assertEquals(2, row.goodId)
        assertEquals(4.0, row.qtty, 1e-9)
        // Queuing clears the rows just as a successful save does.
        assertTrue(vm.newOrderState.value.selectedRows.isEmpty())

        // Back online, a new sale offers the unsent one, which is then saved.
        val again = ManagerStandIn()
        again.start(port)
        try {
            open(OrderDocumentKind.Sale)
            // "Да" accepts the offer to restore the unsent sale.
            click("Да", exact = true)
            await("rows restored") { vm.newOrderState.value.selectedRows.size == 1 }
            val number = save()
            assertEquals(4.0, again.data.documentLines(2, number).single().get("qtty").asDouble, 1e-9)
            // The same single entry is now marked as sent; no second entry was added.
            assertEquals(PendingOperationsStore.STATUS_SENT, store.entries().single().status)
        } finally {
            again.stop()
        }
    }

    @Test
    fun posSaleIsHandedToSettlements() {
        vm = OrdersViewModel(app)
        // Becomes "settlements" once that destination is composed, which shows the screen
        // navigated there.
        var route: String? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "new_operations/pos") {
                composable("new_operations/pos") { PosOperationScreen(nav, vm, 1, "Магазин Център", 1) }
                composable("settlements") { route = "settlements" }
            }
        }
        // No location check here, unlike open().
        await("catalogue") { vm.newOrderState.value.let { it.storeLotsByItem.isNotEmpty() && it.maxDiscountPercent > 0 } }
        partner(2)
        pickBySearch("хляб", "Хляб бял 500г", "бр.", "10")
        val number = save()
        await("settlements") { route == "settlements" }
        // Fails if the sale left no pending settlement.
        val settle = vm.newOrderState.value.pendingSettlementAfterSale!!
        assertEquals(number, settle.documentNumber)
        assertEquals(2, settle.partnerId)
        // Price group 1 of the partner, its 5 % document discount.
        assertEquals(manager.data.documentTotal(2, number), settle.amount, 1e-9)
        // With the partner's 5 % discount, 10.45 is 11.00 before it.
        assertEquals(10.45, settle.amount, 1e-9)
    }

    @Test
    fun posSaleKeepsThePartnerPickedOverTheLastPosPartner() {
        // Saved before the view model is built, so the screen starts with partner 2.
        PosPartnerPreferences.savePartnerId(app, 2)
        vm = OrdersViewModel(app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "new_operations/pos") {
                composable("new_operations/pos") { PosOperationScreen(nav, vm, 1, "Магазин Център", 1) }
                composable("settlements") { }
            }
        }
        await("the last POS partner") { vm.newOrderState.value.let { it.selectedPartner?.id == 2 && it.storeLotsByItem.isNotEmpty() && it.maxDiscountPercent > 0 } }
        partner(1)
        pickBySearch("хляб", "Хляб бял 500г", "бр.", "1")
        // The partner picked by hand survives adding a line.
        assertEquals(1, vm.newOrderState.value.selectedPartner?.id)
        val number = save()
        assertEquals(1, lines(2, number).single().get("partner_id").asInt)
    }

    @Test
    fun saleShowsTheManagersPriceRulesOnItsLines() {
        open(OrderDocumentKind.Sale)
        partner(2)
        pickBySearch("хляб", "Хляб бял 500г", "бр.", "1")
        pickBySearch("мляко", "Мляко 3% 1л", "бр.", "2")
        // The seeded rule: 10 % off dairy goods for this partner; the bread is in another group.
        find("the milk's rule") { it.text() == "1. Мляко 3% 1л" }
        // 2 × 1.90 = 3.80, less 10 %, gives 3.42.
        find("its price line") { it.text().endsWith("2.000 х 1.90 ( 1.90 - 10% ) = 3.42") }
        // The bread has no rule, so no numbered rule heading names it.
        assertTrue(nodes().none { it.second.text() == "2. Хляб бял 500г" || it.second.text() == "1. Хляб бял 500г" })
    }

    @Test
    fun anEmptyQuantityIsRefused() {
        open(OrderDocumentKind.Sale)
        click("Добави стока")
        type("Сканирай или търси", "хляб")
        click("Хляб бял 500г")
        // Confirms with the quantity still empty.
        click("⏎")
        val add = find("add button") { SemanticsActions.OnClick in it.config && it.text() == "Добави" }
        // The confirm button stays disabled and no row is added.
        assertTrue(SemanticsProperties.Disabled in add.config)
        assertTrue(vm.newOrderState.value.selectedRows.isEmpty())
    }
}
