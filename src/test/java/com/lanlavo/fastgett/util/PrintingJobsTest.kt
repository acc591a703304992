/*
 * Runs whole print jobs against PrinterStandIn and ManagerStandIn and inspects the bytes the
 * printer receives. Text labels are checked in TSPL and EPL, templates downloaded from the manager
 * replace the built-in ones, HTML labels and pallet cards are rendered through a WebView into a
 * TSPL bitmap, and a thermal receipt goes through runThermalPrintJob. Each job runs on a worker
 * thread while the test thread pumps the main looper for the WebView and toasts. The WebView
 * shadow records every loaded page in a shared list that tearDown clears.
 */
package com.lanlavo.fastgett.util

import android.app.Application
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.runThermalPrintJob
import java.nio.charset.Charset
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import stubs.manager.ManagerStandIn
import stubs.printer.PrinterStandIn

/** Robolectric's WebView renders nothing and reports no finished load: this shadow has each load report onPageFinished. */
@Implements(WebView::class)
class PageFinishingWebViewShadow : ShadowWebView() {
    @Implementation
    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadData(data, mimeType, encoding)
        // Base64 data is decoded as UTF-8 so pages holds HTML the tests can search; null data is
        // kept as "".
        pages += if (encoding == "base64") String(java.util.Base64.getDecoder().decode(data), Charsets.UTF_8) else data.orEmpty()
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        pages += data.orEmpty()
    }

    companion object {
        /**
         * Shared by all shadow instances and safe for concurrent reads and writes, since loads and
         * the test's checks can run on different threads; tearDown empties it between tests.
         */
        val pages = CopyOnWriteArrayList<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [PageFinishingWebViewShadow::class])
class PrintingJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val printer = PrinterStandIn()
    /**
     * Text jobs are decoded as windows-1251 so Cyrillic label text can be compared; the bitmap
     * jobs use ISO-8859-1, which maps each byte to one char, so string offsets equal byte counts.
     */
    private val cp1251 = Charset.forName("windows-1251")
    private val item = ItemDTO(id = 7, code = "A-17", name = "Кашкавал Витоша", barcode = "3800123456789", measure = "бр.", priceOut1 = 12.5)
    /**
     * Quantity 1 at 12.50 with lot L-204, shared by the label and receipt tests.
     */
    private val row = OrderRow(item = item, quantity = 1.0, priceOut = 12.5, vatRatePercent = 20.0, lot = "L-204")

    @After
    fun tearDown() {
        printer.close()
        PageFinishingWebViewShadow.pages.clear()
    }

    private fun savePrinter(type: String) {
        // Makes the printer at PrinterStandIn's address the only saved printer, of the given type;
        // each call overwrites the list.
        AppUserPreferences.putString(context, "saved_printers_json", """[{"type":"$type","address":"${printer.address}","name":"P"}]""")
    }

    /** Runs a print job off the main thread while the main looper (WebView, toasts) is pumped. */
    private fun <T> offMain(job: () -> T): T {
        // The job gets its own thread so the test thread stays free to idle the main looper.
        val future = Executors.newSingleThreadExecutor().submit<T> { job() }
        val deadline = System.currentTimeMillis() + 60_000
        while (!future.isDone && System.currentTimeMillis() < deadline) {
            // Idled in 50 ms steps so posted WebView and toast work runs; the loop stops after 60
            // s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // With a 1 ms timeout, a job still running at the deadline throws TimeoutException, and a
        // job that threw surfaces as ExecutionException.
        return future.get(1, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /**
     * Counts occurrences of part, overlapping ones included; a string shorter than part gives 0.
     */
    private fun String.count(part: String) = windowed(part.length).count { it == part }

    @Test
    fun textLabelJobsReachThePrinterInTsplAndEpl() {
        // The same row goes through both label languages, each ending in its own print command.
        for ((type, printCommand) in listOf("LABEL_LAN" to "PRINT 1,1", "LABEL_LAN_EPL" to "P1")) {
            savePrinter(type)
            val template = LabelPrinting.resolveTemplate(context, "label_1")

            val error = offMain { LabelPrinting.printLabels(context, template, listOf(row), "ЕТ Зора", "лв.") }

            assertNull(error)
            val job = String(printer.nextJob()!!, cp1251)
            assertTrue(job, job.contains("\"Кашкавал Витоша\""))
            assertTrue(job, job.contains("\"Арт.№ A-17\""))
            // The price 12.5 is printed with two decimals, and each text field is in double
            // quotes.
            assertTrue(job, job.contains("\"12.50\""))
            assertTrue(job, job.contains("\"ЕТ Зора\""))
            assertTrue(job, job.contains(printCommand))
        }
    }

    @Test
    fun templatesFromTheManagerReplaceTheBuiltInOnesAndPrint() {
        val manager = ManagerStandIn()
        try {
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("manager_ip", "127.0.0.1").putString("manager_port", manager.start(0).toString()).commit()
            RetrofitClient.init(context)
            // Built-in templates exist first, so the single result below shows the download
            // replaced them rather than filling an empty list.
            LabelPrinting.ensureDefaultTemplates(context)

            val message = runBlocking { LabelPrinting.downloadTemplatesFromManager(context) }

            // The message doubles as the failure text of this assertion.
            assertTrue(message, message.startsWith("Синхронизация:"))
            val templates = LabelPrinting.availableTemplates(context, LabelPrinting.LabelLanguage.TSPL)
            // Only the downloaded template is left for TSPL; the display name is compared from
            // after "— ".
            assertEquals(listOf("Рафт 40x30 · TSPL"), templates.map { it.displayName.substringAfter("— ") })
            savePrinter("LABEL_LAN")
            assertNull(offMain { LabelPrinting.printLabels(context, templates.single(), listOf(row), "ЕТ Зора", "лв.") })
            val job = String(printer.nextJob()!!, cp1251)
            // SIZE 40 mm,30 mm matches the 40x30 in the downloaded template's name.
            assertTrue(job, job.startsWith("SIZE 40 mm,30 mm") && job.contains("\"Кашкавал Витоша\""))
        } finally {
            manager.stop()
        }
    }

    @Test
    fun htmlLabelIsRenderedAndSentAsBitmap() {
        savePrinter("LABEL_LAN")
        val template = LabelPrinting.resolveTemplate(context, "label_1_html")

        val error = offMain { LabelPrinting.printLabels(context, template, listOf(row), "ЕТ Зора", "лв.") }

        assertNull(error)
        // Exactly one page was loaded, and it holds the item name.
        assertTrue(PageFinishingWebViewShadow.pages.single().contains("Кашкавал Витоша"))
        val job = String(printer.nextJob()!!, Charsets.ISO_8859_1)
        // TSPL BITMAP header at 0,0, with width in bytes, height in dots and mode 0, followed
        // directly by the raw bits.
        val header = Regex("""BITMAP 0,0,(\d+),(\d+),0,""").find(job)!!
        val (widthBytes, heightDots) = header.destructured
        val bitsStart = header.range.last + 1
        val bitsEnd = job.indexOf("\r\nPRINT 1,", bitsStart)
        // The data between the header and the CRLF before PRINT must be exactly widthBytes ×
        // heightDots bytes.
        assertEquals(widthBytes.toInt() * heightDots.toInt(), bitsEnd - bitsStart)
    }

    @Test
    fun palletCardIsRenderedPerPageAndSent() {
        savePrinter("LABEL_LAN")
        val template = PalletCardPrinting.availableTemplates(context).first { it.number == 2 }
        val header = PalletCardPrinting.buildHeader(context, "Склад 1", "Иван", documentNumber = "105")
        // Two rows of the same item and lot that differ only in quantity, plus another item with
        // lot L-9.
        val rows = listOf(row, row.copy(quantity = 2.0), row.copy(item = item.copy(id = 8, name = "Сирене"), lot = "L-9"))

        val error = offMain { runBlocking { PalletCardPrinting.printPalletCard(context, template, rows, header) } }

        assertNull(error)
        val pages = PageFinishingWebViewShadow.pages
        // All three rows fit on one page.
        assertEquals(1, pages.size)
        // The name appears once although two rows hold that item.
        assertEquals(1, pages[0].count("Кашкавал Витоша"))
        assertTrue(pages[0].contains("Сирене") && pages[0].contains("105"))
        val job = String(printer.nextJob()!!, Charsets.ISO_8859_1)
        assertTrue(job.startsWith("SIZE 50 mm,70 mm\r\n"))
        // 50 bytes × 8 = 400 dots across and 560 dots down, which at 8 dots per mm is the 50 × 70
        // mm of the SIZE line.
        val bitsStart = job.indexOf("BITMAP 0,0,50,560,0,") + "BITMAP 0,0,50,560,0,".length
        assertEquals(50 * 560, job.indexOf("\r\nPRINT 1,1", bitsStart) - bitsStart)
    }

    @Test
    fun thermalReceiptReachesThePrinterWithTheItem() {
        val thermal = OrdersViewModel.ResolvedThermalPrinter("LAN", printer.address, "AUTO", "CP1251_DATECS", 79)
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Committed so the name can appear on the receipt, checked below.
        prefs.edit().putString("user_name", "Иван").commit()

        offMain {
            runBlocking {
                runThermalPrintJob(
                    prefs, OrdersViewModel.SubmitPrintMode.SALE, true, thermal, context, listOf(row),
                    0.0, 0.0, 42, "Фирма ООД", "123456789", "София", "ул. Първа 1", "",
                )
            }
        }

        val job = printer.nextJob()!!
        val text = String(job, cp1251)
        assertTrue(text.contains("Кашкавал Витоша"))
        assertTrue(text.contains("Фирма ООД"))
        assertTrue(text.contains("Иван"))
        // ESC t 0x11, the ESC/POS code-table selection, must be in the job; ISO-8859-1 keeps the
        // control bytes one to one.
        assertTrue(String(job, Charsets.ISO_8859_1).contains("\u001bt\u0011"))
        // The toast shown after the job went through.
        assertEquals("Успешен печат", ShadowToast.getTextOfLatestToast())
    }
}
