/*
 * Checks that a manager QR code yields host and port in two forms: JSON with managerIp and
 * managerPort, whose host is trimmed, and a pipe-separated fastorder form, whose empty port
 * becomes 18701. A blank host, only two pipe fields or other text give null.
 */
package com.lanlavo.fastgett.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ManagerQrParserTest {
    @Test
    fun jsonAndPipeFormsGiveHostAndPort() {
        assertEquals(ManagerQrParser.Result("10.0.0.5", "9000"), ManagerQrParser.parse("""{"managerIp":" 10.0.0.5 ","managerPort":"9000"}"""))
        assertEquals(ManagerQrParser.Result("host", "18701"), ManagerQrParser.parse("fastorder|host|"))
    }

    @Test
    fun blankHostOrTooFewFieldsGiveNothing() {
        assertNull(ManagerQrParser.parse("""{"managerIp":"","managerPort":"1"}"""))
        assertNull(ManagerQrParser.parse("FASTORDER|host"))
        assertNull(ManagerQrParser.parse("not a qr"))
    }
}
