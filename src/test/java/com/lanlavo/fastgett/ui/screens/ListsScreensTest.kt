package com.lanlavo.fastgett.ui.screens

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.PendingQueueEntry
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.data.local.QueuedOperationPayload
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastgett.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.restartComposeUiDispatcher
import com.lanlavo.fastgett.ui.PendingSaleFromOrderHandoff
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.AppUserPreferences
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import stubs.manager.ManagerStandIn
import stubs.manager.dbl
import stubs.manager.int
import stubs.printer.PrinterStandIn
import java.nio.charset.Charset
import java.time.Duration
import java.time.LocalDate

/** The main screen, pending orders, a document's detail and the sales report against the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1600dp")
class ListsScreensTest {
    private val manager = ManagerStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the preferences again, as tests change them midway.
     */
    private val prefs get() = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private lateinit var nav: NavHostController
    private lateinit var root: View

    @Before
    fun pointAtStandIn() {
        restartComposeUiDispatcher()
        // manager.start(0) supplies the free port inside the edit chain; commit stores everything
        // before RetrofitClient.init reads it.
        prefs.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", manager.start(0).toString())
            .putInt("object_id", 1).putString("object_name", "Магазин Център").putInt("user_id", 1).commit()
        RetrofitClient.init(app)
    }

    @After
    fun stop() = manager.stop()

    /** Hosts [screen] as the start of a graph holding every other main route except the labels chooser. */
    private fun host(screen: @Composable (NavHostController) -> Unit) {
        // A new activity per call; nav and root are pointed at it, so lookups then see only the
        // newest screen.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val n = rememberNavController().also { nav = it }
            NavHost(n, startDestination = "screen") {
                composable("screen") { screen(n) }
                for (r in ROUTES) composable(r) { Text("at $r") }
            }
        }
        root = activity.window.decorView
    }

    private fun nodes(): List<SemanticsNode> {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // A layout request makes lazy lists measure their new items.
        walk(find(root)!!.also { it.view.requestLayout() }.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts() = nodes().flatMap { it.labels() }

    /**
     * Sends pending snapshot writes first so recomposition is scheduled, then runs 50 ms of
     * main-looper time.
     */
    private fun idle() = Snapshot.sendApplyNotifications().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Pumps the main looper until [cond] holds. */
    private fun await(what: String, cond: () -> Boolean) {
        // A 15-second wall-clock limit, with a 10 ms real sleep between looper rounds.
        val until = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > until) throw AssertionError("$what; screen: ${texts()}")
            idle()
            Thread.sleep(10)
        }
    }

    private fun click(label: String, nth: Int = 0) {
        // Waits for more than nth matching clickable nodes, then clicks the one at index nth in
        // tree order; labels match by prefix.
        await("no $label") { nodes().count { n -> n.labels().any { it.startsWith(label) } && SemanticsActions.OnClick in n.config } > nth }
        nodes().filter { n -> n.labels().any { it.startsWith(label) } && SemanticsActions.OnClick in n.config }[nth]
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * objectId is fixed at 1, the object stored in the settings.
     */
    private fun line(type: Int, partner: Int, good: Int, qty: Double, price: Double, user: Int = 1, date: String? = null, note: String? = null) =
        CreateOperationDTO(operationType = type, partnerId = partner, objectId = 1, userId = user, goodId = good, qtty = qty, priceOut = price, date = date, note = note)

    @Test
    fun mainScreenOpensEachRouteAndSaysWhyItDoesNot() {
        host { OrdersListScreen(it, OrdersViewModel(app)) }
        // Every document kind except Labels paired with its route, plus four fixed entries of the
        // main screen.
        val links = OrderDocumentKind.entries.filter { it != OrderDocumentKind.Labels }.map { it.title to it.route() } +
            listOf("Изчакващи поръчки" to "pending_orders", "Справки" to "reports", "Разплащания" to "settlements", "Настройки" to "settings")
        for ((label, route) in links) {
            click(label)
            await("$label should open $route") { nav.currentDestination?.route == route }
            // Back to the main screen before the next label, since each click must start from
            // there.
            nav.popBackStack()
            idle()
        }
        click(OrderDocumentKind.Labels.title)
        // Labels has no destination in this graph, and the screen is expected to show its
        // in-progress text instead of navigating.
        await("a route the graph lacks is in progress") { "В процес на разработка" in texts() }
        // object_id -1 leaves no object selected; the write-off button must then show the message
        // and stay on the start route.
        prefs.edit().putInt("object_id", -1).commit()
        click(OrderDocumentKind.WriteOff.title)
        await("no object, no operation") { "Няма избран обект — изберете обект в Продажба." in texts() }
        assertEquals("screen", nav.currentDestination?.route)
    }

    @Test
    fun queuedOperationIsSentAndLeavesTheQueueWhileAFailingOneKeepsItsError() {
        val store = PendingOperationsStore.get(app)
        for (good in listOf(1, 99)) store.enqueue(
            QueueEntryKind.OPERATION, 2,
            operationPayload = QueuedOperationPayload(listOf(line(2, 2, good, 2.0, 1.1)), 2, 1, null, orderDraftStyle = "sale", selectedOperationType = 2),
        )
        host { OrdersListScreen(it, OrdersViewModel(app)) }
        // Each queued entry shows its own resend button.
        await("both queued") { texts().count { it == "Изпрати отново" } == 2 }

        // One resend click is expected to send both entries, so the good-1 sale leaves the queue.
        click("Изпрати отново")

        var failed: PendingQueueEntry? = null
        // Waits until exactly one entry is pending and it carries an error, keeping that entry for
        // the checks below.
        await("the worker's run ended") { store.pendingEntries().singleOrNull()?.takeIf { it.lastError != null }?.also { failed = it } != null }
        val left = failed!!
        assertEquals(99, left.operationPayload!!.rows[0].goodId)
        assertTrue(left.lastError!!, "Непозната стока 99" in left.lastError!!)
        // The list must drop the sent entry, show the error and the count of failed entries.
        await("only the failed one shown, with its error") {
            texts().count { it == "Изпрати отново" } == 1 && texts().any { "Непозната стока 99" in it } && "Неуспешно изпращане (1)" in texts()
        }
        assertTrue(manager.data.table("operations").any { it.int("good_id") == 1 && it.int("partner_id") == 2 && it.dbl("qtty") == 2.0 })
    }

    @Test
    fun pendingOrdersOfTheDayLoadSortedAndOneHandsItsPartnerAndLinesToTheSale() {
        // Orders are dated today so the screen's day shows them; one dated tomorrow must stay out.
        val today = LocalDate.now().toString()
        runBlocking {
            // Created one per call; the expected list reads the first three as №1 to №3 and puts
            // the two with note "1" (№2, №3) before the one with note "2" (№1).
            for (l in listOf(
                line(19, 3, 1, 5.0, 1.1, date = today, note = "2"), line(19, 2, 2, 3.0, 1.9, date = today, note = "1"),
                line(19, 1, 1, 1.0, 1.1, date = today, note = "1"), line(19, 2, 1, 9.0, 1.1, date = LocalDate.now().plusDays(1).toString()),
            )) assertTrue(RetrofitClient.apiService.createOperation(listOf(l)).isSuccessful)
        }
        val vm = OrdersViewModel(app)
        host { PendingOrdersScreen(it, vm) }
        await("orders of the day") { texts().any { it.startsWith("№") } }
        assertEquals(listOf("№2 · Вега ООД", "№3 · Клиент на дребно", "№1 · Зора Трейд ЕООД"), texts().filter { it.startsWith("№") })

        // Choosing order №2 opens the sale route; the sale screen is then hosted by hand with the
        // same view model.
        click("№2 ·")
        assertEquals("new_operations/sale", nav.currentDestination?.route)
        host { SaleOperationScreen(it, vm) }
        // The order's partner must show, and its single line of 3.0 as 0.000 / 3.000.
        await("the order in the opened sale") { "Вега ООД" in texts() && "0.000 / 3.000" in texts() }
        val doc = vm.newOrderState.value.linkedCustomerOrderDocuments.single()
        assertEquals(2, doc.documentNumber)
        // The linked order is document 2 with good 2 at quantity 3.0, as created above.
        assertEquals(listOf(2 to 3.0), doc.lines.map { it.itemId to it.quantity })

        // Offers order number 99, which does not exist, and expects a toast saying so when the
        // sale screen opens.
        PendingSaleFromOrderHandoff.offer(2, 99)
        host { SaleOperationScreen(it, vm) }
        await("unknown order") { ShadowToast.getTextOfLatestToast() == "Поръчка №99 не е намерена." }
    }

    @Test
    fun documentDetailShowsItsLinesAndTotalsAndReprintsItsReceipt() {
        // Order printing is switched on and one LAN printer at the PrinterStandIn address is saved
        // with the CP1251_DATECS code page.
        PrinterStandIn().use { printer ->
            AppUserPreferences.prefs(app).edit().putBoolean("print_order_enabled", true).commit()
            AppUserPreferences.putString(app, "saved_printers_json",
                """[{"type":"LAN","address":"${printer.address}","esc_pos_code_page":"CP1251_DATECS"}]""")
            host { OrderDetailScreen(it, 1, OrdersViewModel(app)) }
            await("lines") { "Хляб бял 500г" in texts() }
            // The expected totals: 11.00 plus 11.40 make 22.40.
            assertTrue(texts().containsAll(listOf("Вега ООД", "1.", "Хляб бял 500г", "11.00", "2.", "Мляко 3% 1л", "11.40", "Общо", "22.40")))

            click("Печат на копие")
            var job: ByteArray? = null
            // Polls nextJob(20) each round and keeps the first job once one arrives.
            await("receipt printed") { job = job ?: printer.nextJob(20); job != null }
            assertTrue(String(job!!, Charset.forName("windows-1251")).contains("Хляб бял 500г"))
            // The screen must then report the print as successful.
            await("print outcome") { "Успешен печат" in texts() }
        }
        // An unknown document number must show the not-found text.
        host { OrderDetailScreen(it, 999, OrdersViewModel(app)) }
        await("unknown document") { "Документ №999 не е намерен." in texts() }
    }

    @Test
    fun reportListsThePeriodsSalesOfTheUserOrOfAll() {
        runBlocking {
            val api = RetrofitClient.apiService
            // User 1 sells 2.0 at 1.1, so 2.20, to partner 3; user 2 sells 1.0 at 1.9, so 1.90, to
            // partner 2.
            assertTrue(api.createOperation(listOf(line(2, 3, 1, 2.0, 1.1, user = 1))).isSuccessful)
            assertTrue(api.createOperation(listOf(line(2, 2, 2, 1.0, 1.9, user = 2))).isSuccessful)
            // Pays 2.20 for partner 3 against document 3 of type 2, which the test expects to be
            // user 1's sale, with payment type 1.
            assertTrue(api.settlePayments(SettlePaymentsRequestDTO(3, 1, 1, 2.2, 1, listOf(SettleDocumentRequestDTO(2, 3, 2.2)))).isSuccessful)
        }
        host { SalesReportsScreen(it, OrdersViewModel(app)) }
        // By default only user 1's sales show: one sale of 2.20, paid in full and not invoiced.
        await("my sales today") { "Продажби: 1 · Общо 2.20" in texts() }
        assertTrue(texts().toString(), "Фактурирани 0.00 · Платени 2.20" in texts() && "№3 · Зора Трейд ЕООД" in texts())

        // Clicking "Моите" shows everyone's sales: two, 2.20 + 1.90 = 4.10.
        click("Моите")
        await("everyone's sales") { "Продажби: 2 · Общо 4.10" in texts() }
        assertTrue("№4 · Вега ООД" in texts())
        // A report row opens the document detail route.
        click("№4 ·")
        assertEquals("order_detail/{documentNumber}", nav.currentDestination?.route)
    }

    private companion object {
        /**
         * The routes the main screen's links lead to, plus the document detail pattern the report
         * opens.
         */
        val ROUTES = OrderDocumentKind.entries.filter { it != OrderDocumentKind.Labels }.map { it.route() } +
            listOf("pending_orders", "reports", "settlements", "settings", "order_detail/{documentNumber}")
    }
}
