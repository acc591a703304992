/*
 * Drives FiscalDeviceService over TCP against FiscalDeviceStandIn and checks the commands sent and
 * the counters left on the device. It covers a paid sale, an unpaid sale that is voided, a storno
 * refused until a Z report closes the day, and non-fiscal text sent after a NAK. The service is
 * bound to the device's local port when the test is built, and tearDown disconnects it before
 * closing the device.
 */
package com.lanlavo.fiscal

import com.lanlavo.fiscal.eltrade.EltradeException
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.fiscal.FiscalDeviceStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FiscalDeviceServiceTest {
    private val device = FiscalDeviceStandIn()
    private val service = FiscalDeviceService(RuntimeEnvironment.getApplication()).apply {
        // The operator is given as "Касиер No: 3", yet the receipt-opening command carries only 3.
        rebindConfig(FiscalDeviceConfig(host = "127.0.0.1", port = device.port, operatorNumber = "Касиер No: 3"))
    }

    @After
    fun tearDown() {
        service.disconnect()
        device.close()
    }

    private fun line(name: String, vat: String, price: String, qty: String = "1") =
        FiscalSaleLine(name, vat, BigDecimal(price), BigDecimal(qty))

    /**
     * Lines are 2 × 1.50 in group Б and 1 × 2.40 in group Г, a total of 5.40; the blank detail
     * line is not sent.
     */
    private fun sale(vararg payments: FiscalPaymentLine) = FiscalSaleDocument(
        operatorNumber = "Касиер No: 3",
        uniqueSaleNumber = "ED000001-0003-0000012",
        lines = listOf(line("Хляб „Добруджа“", "ДДС 20%", "1.50", "2"), line("Мляко", "Г", "2.40")),
        payments = payments.toList(),
        detailTextLines = listOf("Поръчка 12", ""),
        printColumns = 42,
    )

    @Test
    fun saleReceiptReachesTheDeviceAndGetsItsNumber() {
        val result = service.printSale(sale(FiscalPaymentLine(FiscalPaymentKind.CASH, BigDecimal("5.40"))))

        assertEquals("1", result.receiptNumber)
        assertEquals("1", result.fiscalDocumentNumber)
        assertEquals(listOf("3,ED000001-0003-0000012"), device.commandsWithCode(144).map { it.data })
        assertEquals(
            listOf("Хляб \"Добруджа\"\n\tБ1.50*2.00", "Мляко\n\tГ2.40"),
            device.commandsWithCode(49).map { it.data },
        )
        // Cash goes as payment letter P with the full 5.40.
        assertEquals(listOf("\tP5.40"), device.commandsWithCode(53).map { it.data })
        assertEquals(listOf("Поръчка 12"), device.commandsWithCode(54).map { it.data })
        // FiscalDeviceStandIn adds the receipt total to its day turnover when the receipt closes.
        assertEquals(BigDecimal("5.40"), device.dayTurnover)
        // A second sale, paid by debit card, gets receipt number 2.
        assertEquals("2", service.printSale(sale(FiscalPaymentLine(FiscalPaymentKind.DEBIT_CARD, BigDecimal("5.40")))).receiptNumber)
    }

    @Test
    fun saleWithoutPaymentIsVoidedAndGetsNoNumber() {
        // With no payment the service throws, with a message saying the payment is missing.
        val error = assertThrows(EltradeException::class.java) { service.printSale(sale()) }

        assertEquals("Липсва плащане за фискален бон.", error.message)
        // One code-60 command reaches the device, which clears the open receipt there, and the
        // receipt counter stays 0.
        assertEquals(1, device.commandsWithCode(60).size)
        assertEquals(0, device.lastReceiptNumber)
        // userMessage passes this error's text through unchanged.
        assertEquals("Липсва плащане за фискален бон.", FiscalErrorMessages.userMessage(error))
    }

    @Test
    fun stornoRefusedUntilZReportThenPrintedWithItsNumber() {
        service.printSale(sale(FiscalPaymentLine(FiscalPaymentKind.CASH, BigDecimal("5.40"))))
        val storno = FiscalStornoDocument(
            operatorNumber = "3",
            originalUnp = "ED000001-0003-0000012",
            originalFmNumber = "44000001",
            originalReceiptNumber = "1",
            originalDateTime = "2026-12-16T09:15:30.123",
            lines = listOf(line("Мляко", "Г", "2.40")),
            payments = listOf(FiscalPaymentLine(FiscalPaymentKind.CASH, BigDecimal("2.40"))),
            printColumns = 42,
        )
        // From here FiscalDeviceStandIn refuses to open any receipt until a Z report.
        device.zReportRequired = true

        val refused = assertThrows(EltradeException::class.java) { service.printStorno(storno) }
        // The refusal carries an "Отваряне сторно:" prefix, and no receipt is added.
        assertTrue(refused.message!!.startsWith("Отваряне сторно:"))
        assertEquals(1, device.lastReceiptNumber)

        // The Z report brings the turnover from 5.40 back to zero.
        val z = service.printZReport()
        assertEquals("1", z.fiscalDocumentNumber)
        assertEquals(1, device.zReportNumber)
        assertEquals(BigDecimal.ZERO, device.dayTurnover)

        val result = service.printStorno(storno)
        assertEquals("2", result.receiptNumber)
        // Operator 3, originalUnp, S, originalFmNumber, R, original receipt number, and the
        // original time without its .123 milliseconds.
        assertEquals(
            "3,ED000001-0003-0000012,S,44000001,R,1,2026-12-16T09:15:30",
            device.commandsWithCode(144).last().data,
        )
        // A storno subtracts its total: 0 − 2.40 = -2.40.
        assertEquals(BigDecimal("-2.40"), device.dayTurnover)
    }

    @Test
    fun nonFiscalTextIsWrappedAndResentAfterNak() {
        // FiscalDeviceStandIn answers the first frame with NAK and does not record it, so the
        // single 144 below shows that frame was sent again.
        device.nakNextFrame = true
        service.printNonFiscal(FiscalNonFiscalDocument(listOf("Кредитно известие № 0000000007 към фактура 0000000012", ""), 42))

        // The long line wraps at a word boundary, and the blank line is not sent.
        assertEquals(listOf("Кредитно известие № 0000000007 към", "фактура 0000000012"), device.commandsWithCode(54).map { it.data })
        // Open, two text lines, a 53 with no amount, and close, with the first command counted
        // once despite the NAK.
        assertEquals(listOf(144, 54, 54, 53, 56), device.commands.map { it.code })
        // With no goods lines, the close raises the document number to 1 and leaves the receipt
        // number at 0.
        assertEquals(0, device.lastReceiptNumber)
        assertEquals(1, device.documentNumber)
    }
}
