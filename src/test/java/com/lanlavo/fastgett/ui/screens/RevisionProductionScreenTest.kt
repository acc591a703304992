package com.lanlavo.fastgett.ui.screens

import android.app.Application
import android.content.Context
import android.os.Looper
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
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.restartComposeUiDispatcher
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.manager.ManagerStandIn
import stubs.manager.dbl
import stubs.manager.int
import stubs.manager.str

/** Revision and production through the document screen against the Manager stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h800dp")
class RevisionProductionScreenTest {
    private val manager = ManagerStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val vm by lazy { OrdersViewModel(app) }

    @Before
    fun pointAtStandIn() {
        restartComposeUiDispatcher()
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1").putString("manager_port", manager.start(0).toString()).commit()
        RetrofitClient.init(app)
    }

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    /** The screen goes away before the next test, so none of its work resumes there. */
    @After
    fun stop() {
        activity.pause().stop().destroy()
        idle()
        manager.stop()
    }

    private fun idle() {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        roots().forEach { it.view.requestLayout() }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    }

    private fun await(what: String, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        // Checks first, so nothing idles if the state already holds; on timeout every node's text
        // is added to the message.
        while (!ok()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out: $what; screen: ${nodes().map { it.text() }}")
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first search; the first ViewRootForTest found wins.
     */
    private fun composeRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    /** Compose roots of every window (the activity and its dialogs). */
    private fun roots(): List<ViewRootForTest> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        // mViews holds every window's root view, including dialogs, which the activity's own tree
        // lacks.
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        return views.filterIsInstance<View>().mapNotNull(::composeRoot)
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        out
    }

    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
    ).joinToString(" ")

    /**
     * Waits until some node matches, then takes the last match; newer windows come last.
     */
    private fun last(what: String, pick: (SemanticsNode) -> Boolean): SemanticsNode {
        await(what) { nodes().any(pick) }
        return nodes().last(pick)
    }

    private fun click(text: String) {
        last("click $text") { SemanticsActions.OnClick in it.config && it.text().contains(text) }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Needed for keypad digits such as "1", which a substring match would find in many other
     * texts.
     */
    private fun clickExact(text: String) {
        last("click $text") { SemanticsActions.OnClick in it.config && it.text() == text }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun save() {
        last("save") { it.config.getOrNull(SemanticsProperties.TestTag) == "order_document_save" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Filters the whole operations table by type only, not by document number.
     */
    private fun lines(type: Int) = manager.data.table("operations").filter { it.int("operation_type") == type }

    private fun scan(code: String) {
        val field = last("scan field") { SemanticsActions.SetText in it.config && it.text().contains("Баркод") }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(code))
        idle()
        // The field is found again after idling, since recomposition may have replaced its node.
        last("scan field") { SemanticsActions.OnImeAction in it.config && it.text().contains("Баркод") }.config[SemanticsActions.OnImeAction].action!!.invoke()
        idle()
    }

    @Test
    fun revisionLoadedFromAGroupAndCountedByScanIsSentWithoutTheUncountedGoods() {
        activity.setup().get().setContent { RevisionOperationScreen(rememberNavController(), vm, 1, "Магазин Център", 1) }
        await("catalogue and store") { vm.newOrderState.value.let { it.items.isNotEmpty() && it.storeLotsByItem.isNotEmpty() } }

        click("Зареди от група")
        click("Млечни")
        click("Зареди")
        click("Само налични")
        // "Само налични" loads the group's goods in stock: three rows.
        await("group loaded") { vm.newOrderState.value.selectedRows.size == 3 }
        scan("3800001000028")
        scan("3800001000028")
        // The same barcode scanned twice counts 2.0 on the first row.
        await("counted") { vm.newOrderState.value.selectedRows.first().quantity == 2.0 }

        save()
        // "НЕ" answers the question asked after save.
        click("НЕ")
        await("sent") { vm.newOrderState.value.lastSubmittedDocumentNumber != null }
        // Only the counted lot is sent; the group's other rows are left out.
        assertEquals(listOf(Triple(2, "L2402", 2.0)), lines(4).map { Triple(it.int("good_id"), it.str("lot"), it.dbl("qtty")) })
        // The counted quantity becomes that lot's stock.
        assertEquals(2.0, manager.data.table("store").first { it.int("good_id") == 2 && it.str("lot") == "L2402" }.dbl("qtty")!!, 1e-9)
    }

    @Test
    fun productionFromARecipeChosenInItsPickerIsSentWithItsRawMaterials() {
        activity.setup().get().setContent { ProductionOperationScreen(rememberNavController(), vm, 1, "Магазин Център", 1) }
        await("catalogue") { vm.newOrderState.value.items.isNotEmpty() && vm.newOrderState.value.selectedLocation?.id == 1 }

        click("Рецепта")
        click("Хляб бял 500г (1001)")
        // Focuses the quantity field so the keypad keys below type into it.
        last("quantity") { SemanticsActions.RequestFocus in it.config && it.text().contains("Количество") }
            .config[SemanticsActions.RequestFocus].action!!.invoke()
        idle()
        // Pressing "1" then "0" enters 10.
        clickExact("1")
        clickExact("0")
        click("Добави рецепта")
        await("recipe added") { vm.newOrderState.value.productionOtherPaneRows.isNotEmpty() }
        save()
        await("sent") { vm.newOrderState.value.lastSubmittedDocumentNumber != null }
        // Good 4 with quantity 4.0 under type 24.
        assertEquals(listOf(4 to 4.0), lines(24).map { it.int("good_id") to it.dbl("qtty") })
        // Good 1 with the entered quantity 10.0 under type 25.
        assertEquals(listOf(1 to 10.0), lines(25).map { it.int("good_id") to it.dbl("qtty") })
    }
}
