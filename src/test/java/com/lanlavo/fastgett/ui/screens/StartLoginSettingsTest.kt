/*
 * Exercises StartupUserScreen, OrdersListScreen and SettingsScreen in a Robolectric activity
 * against a ManagerStandIn server that setUp starts for each test. Each test checks what appears
 * on screen and what ends up in the "app_settings" preferences. Tests write the server's host and
 * port into those preferences themselves, show one composable with show(), and then act through
 * semantics actions found by nodes() across every window. click() and type() match the whole text
 * exactly, take the first match and do not wait; waitFor() polls a fixed 400 rounds.
 */
package com.lanlavo.fastgett.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.restartComposeUiDispatcher
import com.lanlavo.fastgett.util.SettingsDiagnostics
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import stubs.manager.LICENCE_REFUSED
import stubs.manager.ManagerStandIn

/** Settings and login screens, run against the Manager stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
class StartLoginSettingsTest {
    /**
     * A new server object for each test instance. start() in setUp picks the port, and tests read
     * it afterwards through manager.port.
     */
    private val manager = ManagerStandIn()
    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val appSettings get() = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        restartComposeUiDispatcher()
        manager.start()
        RetrofitClient.init(ctx)
    }

    @After
    fun tearDown() = manager.stop()

    private fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent(content = content)
        // Idles once so the first composition has run before any node is read.
        ShadowLooper.idleMainLooper()
    }

    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    // Every window's Compose root: the activity's and those of open dialogs.
    private fun nodes(): List<SemanticsNode> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        // Reads every window's root view through reflection, so dialog windows are searched too.
        val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }
            .get(wmg.getMethod("getInstance").invoke(null)) as List<*>
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        views.filterIsInstance<View>().mapNotNull(::root).forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    /**
     * Keeps each text as its own entry, so exact comparisons in click() and type() work on one
     * label at a time.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun shown(text: String) = nodes().any { n -> n.texts().any { it.contains(text) } }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // 400 rounds of 20 ms looper time plus a 20 ms sleep, so about 16 s before giving up.
        repeat(400) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (cond()) return
            Thread.sleep(20)
        }
        // The failure message lists every text on screen.
        throw AssertionError("$what not reached; screen: " + nodes().flatMap { it.texts() })
    }

    private fun click(text: String) {
        // first{} throws at once if no clickable node carries exactly this text; the caller must
        // wait for it first.
        nodes().first { n -> n.texts().any { it == text } && n.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    private fun type(label: String, value: String) {
        // The field is found by an exact label entry, not by its typed value.
        nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.texts().any { it == label } }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun loginListsTheUsersOfTheObjectStoredAtStartAcceptsRightCredentialAndRefusesWrongOne() {
        // apply() updates the in-memory preferences at once, so the screen reads the host and port
        // immediately.
        appSettings.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", "${manager.port}").apply()
        var authenticated = false
        show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "user_login") {
                composable("user_login") {
                    StartupUserScreen(viewModel(), nav, onAuthenticated = { authenticated = true }, onOpenConnectionSettings = {})
                }
            }
        }
        // No object_id is stored yet, so the screen reports the missing object.
        waitFor("no object yet") { shown("Липсва обект от настройки") }
        // The start's first step stores the object while the login screen is open.
        runBlocking { SettingsDiagnostics.verifyAndSeedWarehouseOrDiscount(ctx, RetrofitClient.apiService) }
        assertEquals(1, appSettings.getInt("object_id", -1))
        waitFor("users of object 1") { shown("Мария Продавач") && shown("Администратор") }
        click("Мария Продавач")
        click("Продължи")
        // A wrong PIN must leave the user unauthenticated.
        type("ПИН", "0000")
        click("Вход")
        waitFor("refusal") { shown("Грешен ПИН.") }
        assertFalse(authenticated)
        type("ПИН", "2222")
        click("Вход")
        waitFor("login") { authenticated }
        // Login stores the chosen user's id and name.
        assertEquals(2, appSettings.getInt("user_id", -1))
        assertEquals("Мария Продавач", appSettings.getString("user_name", ""))
    }

    @Test
    fun mainScreenShowsASwitchedUserAtOnceAndEveryOperationLabelWhole() {
        // An object and a signed-in user are preset, so the main screen opens directly.
        appSettings.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", "${manager.port}")
            .putInt("object_id", 1).putInt("user_id", 1).putString("user_name", "Администратор").apply()
        show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "orders") {
                composable("orders") { OrdersListScreen(nav, viewModel()) }
                // An empty route, so navigation to settings has a target.
                composable("settings") { }
            }
        }
        // Finds icon buttons by content description, since they carry no text.
        fun described(text: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true }
        waitFor("the main screen") { shown("Администратор") && described("Настройки") != null }
        for (kind in OrderDocumentKind.entries) {
            val layouts = mutableListOf<TextLayoutResult>()
            // The node's texts must equal exactly [title]. GetTextLayoutResult appends its layout
            // to the list, and the assertion then requires one line with nothing cut off.
            nodes().first { it.texts() == listOf(kind.title) }.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
            assertTrue(kind.title, layouts.single().let { it.lineCount == 1 && !it.multiParagraph.didExceedMaxLines })
        }

        described("Смяна на потребител")!!.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("the object's users") { shown("Мария Продавач") }
        click("Мария Продавач")
        // On this path the step button reads "Напред", not the "Продължи" used at startup.
        click("Напред")
        type("ПИН", "2222")
        click("Вход")
        // Her blocked controls hold "settings": the entry goes with the switch.
        waitFor("the new user without settings") { shown("Мария Продавач") && !shown("Администратор") && described("Настройки") == null }
    }

    @Test
    fun unreachableManagerOffersTheConnectionSettings() {
        // The stored port belongs to a server stopped before the screen opens, so nothing answers.
        appSettings.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", "${manager.port}")
            .putInt("object_id", 1).apply()
        manager.stop()
        var opened = false
        show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "user_login") {
                composable("user_login") {
                    StartupUserScreen(viewModel(), nav, onAuthenticated = {}, onOpenConnectionSettings = { opened = true })
                }
            }
        }
        waitFor("connection settings offered") { shown("Настройки на връзката") }
        click("Настройки на връзката")
        // The button must reach the onOpenConnectionSettings callback.
        assertTrue(opened)
    }

    @Test
    fun connectionTestReportsTheManagersAnswer() {
        // Fixes ANDROID_ID in Robolectric's secure settings, so the screen reads a set value.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        appSettings.edit().putString("manager_ip", "127.0.0.1").putString("manager_port", "${manager.port}").apply()
        show { SettingsScreen(rememberNavController(), onThemeModeChanged = {}) }
        click("Тест на връзката")
        // The expected text is the reply prefix followed by LICENCE_REFUSED.
        waitFor("the Manager's answer") { shown("Сървърът отговаря. $LICENCE_REFUSED") }
    }

    @Test
    fun managerQrFillsHostAndPort() {
        show { SettingsScreen(rememberNavController(), onThemeModeChanged = {}) }
        click("Сканирай QR от Мениджъра")
        // Robolectric records the scanner intent, and a result with SCAN_RESULT is sent back to
        // it.
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "FASTORDER|127.0.0.1|18999|"),
        )
        // Both the host and the port must show in the form.
        waitFor("host and port from the QR") { shown("127.0.0.1") && shown("18999") }
    }

    @Test
    fun savingStoresHostAndReappliesAfterConfirmingANewManager() {
        var reapplied = 0
        // Counts how often saving calls onSettingsReapplied.
        show { SettingsScreen(rememberNavController(), onSettingsReapplied = { reapplied++ }, onThemeModeChanged = {}) }
        type("Manager IP адрес", "127.0.0.1")
        type("Manager порт", "${manager.port}")
        click("Запази")
        assertEquals("127.0.0.1", appSettings.getString("manager_ip", ""))
        // The first save of a host stores it and reapplies once, without asking.
        assertEquals(1, reapplied)
        // Another host than the stored one asks first, and saves nothing until confirmed.
        type("Manager IP адрес", "localhost")
        click("Запази")
        assertTrue(shown("Нова връзка с Мениджъра"))
        // Until confirmed, the old host is still stored.
        assertEquals("127.0.0.1", appSettings.getString("manager_ip", ""))
        click("Да")
        assertEquals("localhost", appSettings.getString("manager_ip", ""))
        // Confirming stores the new host and reapplies a second time.
        assertEquals(2, reapplied)
    }
}
