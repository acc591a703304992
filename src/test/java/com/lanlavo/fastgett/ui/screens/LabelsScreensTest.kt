/*
 * Hosts LabelsEntryScreen and SingleRelabelScreen in a bare ComponentActivity whose NavHost holds
 * the screen plus plain text destinations for send, direct and single, so a click can be checked
 * by the current route alone. Each test points app_settings at a ManagerStandIn server, may store
 * one LAN label printer at a PrinterStandIn address, then clicks through semantics actions while
 * idle and await pump the main looper. Jobs sent to the printer are read back and decoded as
 * windows-1251.
 */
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
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.restartComposeUiDispatcher
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.LabelPrinting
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
import org.robolectric.shadows.ShadowToast
import stubs.manager.ManagerStandIn
import stubs.printer.PrinterStandIn
import java.nio.charset.Charset
import java.time.Duration

/** The labels chooser and the single relabel screen against the Manager and printer stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w480dp-h1600dp")
class LabelsScreensTest {
    private val manager = ManagerStandIn()
    private val printer = PrinterStandIn()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var nav: NavHostController
    private lateinit var root: View

    @Before
    fun pointAtStandIns() {
        // Reset before any screen is composed in this test.
        restartComposeUiDispatcher()
        // manager.start(0) runs inside the edit chain and gives the free port to store;
        // RetrofitClient.init must come after the commit.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1").putString("manager_port", manager.start(0).toString()).commit()
        RetrofitClient.init(app)
    }

    /**
     * Each hosted activity is kept so stop can take it through pause, stop and destroy.
     */
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()

    /** The screens go away before the next test, so none of their work resumes there. */
    @After
    fun stop() {
        activities.forEach { it.pause().stop().destroy() }
        // Runs what the teardown posted before the servers close.
        idle()
        manager.stop()
        printer.close()
    }

    /**
     * Stores a one-entry printer list of type TYPE_LABEL_LAN at the printer's address; commit
     * makes it readable at once.
     */
    private fun addLabelPrinter() = AppUserPreferences.prefs(app).edit()
        .putString("saved_printers_json", """[{"type":"${LabelPrinting.TYPE_LABEL_LAN}","address":"${printer.address}","name":"Етикети"}]""")
        .commit()

    /**
     * Each call builds a new activity and reassigns nav and root to it, so later lookups see only
     * the latest screen.
     */
    private fun host(screen: @Composable (NavHostController) -> Unit) {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).also { activities += it }
        val activity = controller.setup().get()
        activity.setContent {
            val n = rememberNavController().also { nav = it }
            NavHost(n, startDestination = "screen") {
                composable("screen") { screen(n) }
                for (r in listOf("send", "direct", "single")) composable("new_operations/labels/$r") { Text("at $r") }
            }
        }
        root = activity.window.decorView
    }

    private fun nodes(): List<SemanticsNode> {
        // Depth-first search of the view tree for the first Compose root.
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(find(root)!!.semanticsOwner.rootSemanticsNode)
        return out
    }

    /**
     * Content descriptions count too, so icon-only controls can be found by label.
     */
    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Sends pending snapshot writes to observers first, so recomposition is scheduled before 50 ms
     * of main-looper time run.
     */
    private fun idle() = Snapshot.sendApplyNotifications().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun await(what: String, cond: () -> Boolean) {
        // A wall-clock limit of 15 seconds; each round idles the looper and sleeps 10 ms of real
        // time.
        val until = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > until) throw AssertionError("$what; screen: ${nodes().flatMap { it.labels() }}")
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * Matches by label prefix and keeps only nodes with an OnClick action.
     */
    private fun clickable(label: String) =
        nodes().filter { n -> n.labels().any { it.startsWith(label) } && SemanticsActions.OnClick in n.config }

    private fun click(label: String) {
        await("no $label") { clickable(label).isNotEmpty() }
        clickable(label).first().config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun chooserOffersDirectPrintAndSingleRelabelOnlyWithALabelPrinter() {
        host { LabelsEntryScreen(it, 1, "Магазин Център", 1) }
        await("no chooser") { clickable("Директен печат").isNotEmpty() }
        // Without a saved label printer both printer-bound entries are shown but disabled, while
        // sending still navigates.
        assertTrue(SemanticsProperties.Disabled in clickable("Директен печат").single().config)
        assertTrue(SemanticsProperties.Disabled in clickable("Преетикетиране").single().config)
        click("Изпращане")
        assertEquals("new_operations/labels/send", nav.currentDestination?.route)

        addLabelPrinter()
        // A new screen is hosted after the printer is saved, and the single relabel entry now
        // leads to its route.
        host { LabelsEntryScreen(it, 1, "Магазин Център", 1) }
        click("Преетикетиране (единично)")
        assertEquals("new_operations/labels/single", nav.currentDestination?.route)
    }

    @Test
    fun singleRelabelPrintsOneLabelOfTheChosenItem() {
        addLabelPrinter()
        host { SingleRelabelScreen(it, defaultObjectId = 1, defaultObjectName = "Магазин Център", defaultUserId = 1) }
        click("Label-1")
        click("Продължи")
        click("Хлебни")
        click("Хляб бял 500г")
        click("Печат")
        // nextJob must return a job here; it is decoded as windows-1251 for the Cyrillic text.
        val job = printer.nextJob()!!.toString(Charset.forName("windows-1251"))
        // The print's result comes back to the screen before the test ends.
        await("printed") { ShadowToast.getTextOfLatestToast() == "Етикетът е изпратен за печат." }
        // The multiline regex finds every line starting with PRINT; exactly one, PRINT 1,1, is
        // expected.
        assertEquals(listOf("PRINT 1,1"), Regex("(?m)^PRINT .*$").findAll(job).map { it.value.trim() }.toList())
        assertTrue(job, job.contains("Хляб бял 500г") && job.contains("3800001000011"))
    }
}
