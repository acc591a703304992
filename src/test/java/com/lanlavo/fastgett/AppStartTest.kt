/*
 * Drives MainActivity under Robolectric through its semantics tree rather than a test rule. root
 * finds the Compose view root by a depth-first search of the window's views, nodes flattens its
 * semantics tree, texts gathers each node's shown and editable text, and waitFor pumps the main
 * looper until a condition holds. The ManagerStandIn server is started and the device id stored
 * before the activity is built, because property initializers and the init block run in
 * declaration order. The test then types into fields and clicks through semantics actions, checks
 * the texts, and draws the decor view into a PNG.
 */
package com.lanlavo.fastgett

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.manager.LICENCE_REFUSED
import stubs.manager.ManagerStandIn

/**
 * Starts the app as a user does, with the Manager stand-in on 127.0.0.1: no Manager host yet, so
 * the settings; the host and port typed and saved, so the licence check, which the stand-in
 * refuses. Prints the screen's texts and saves target/app-start.png (README's run command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
class AppStartTest {
    /**
     * start() is called with no port, and the test later reads the chosen one from manager.port;
     * tearDown stops the server after each test.
     */
    private val manager = ManagerStandIn().also { it.start() }

    init {
        restartComposeUiDispatcher()
        // The device's id, as a phone has one; the licence request carries it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() = manager.stop()

    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    private fun texts() = nodes().flatMap { it.texts() }

    /**
     * Each of up to 400 rounds advances the looper clock 20 ms and sleeps 20 ms of real time, so
     * replies get about 8 seconds before the assertion error lists the screen.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(400) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("$what not reached; screen: ${texts()}")
    }

    /**
     * first throws NoSuchElementException when no node's text equals the label exactly.
     */
    private fun node(text: String) = nodes().first { n -> n.texts().any { it == text } }

    @Test
    fun withoutHostSettingsShowThenSavingOneEndsAtTheBlockedCard() {
        waitFor("settings") { "Manager IP адрес" in texts() }
        node("Manager IP адрес").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("127.0.0.1"))
        node("Manager порт").config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("${manager.port}"))
        // Drains the main looper between typing the two values and clicking Save.
        ShadowLooper.idleMainLooper()
        node("Запази").config[SemanticsActions.OnClick].action!!.invoke()
        waitFor("blocked card") { "Достъпът е блокиран" in texts() }
        assertTrue(LICENCE_REFUSED in texts())
        assertTrue("Повторна проверка" in texts())
        texts().forEach { println("SCREEN $it") }
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/app-start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
