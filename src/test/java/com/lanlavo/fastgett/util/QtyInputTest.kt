/*
 * Checks the quantity input rules. parseQtyExpression evaluates + - * / with precedence and comma
 * decimals, giving null for anything it cannot evaluate. The keypad helpers add one key and give
 * null when the result breaks a limit, while acceptQtyInput judges a whole edited text. The limits
 * seen here are at most six integer and three decimal digits per number, no decimal point when
 * decimals are off, and no leading or doubled operator.
 */
package com.lanlavo.fastgett.util

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.lanlavo.fastgett.ui.components.appendQtyKeypadChar
import com.lanlavo.fastgett.ui.components.applyQtyKeypadChar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QtyInputTest {
    @Test
    fun expressionKeepsPrecedenceAndReadsCommaDecimals() {
        // 2*12 = 24 first, then +3 gives 27.
        assertEquals(27.0, parseQtyExpression("2*12+3")!!, 1e-9)
        // 1,5 is read as 1.5 and the spaces are ignored.
        assertEquals(2.5, parseQtyExpression(" 1,5 + 1 ")!!, 1e-9)
        // 6/2 = 3, times 3 = 9, then 10 − 9 = 1: * and / bind left to right before −.
        assertEquals(1.0, parseQtyExpression("10-6/2*3")!!, 1e-9)
    }

    @Test
    fun blankDanglingOperatorAndDivisionByZeroGiveNull() {
        assertNull(parseQtyExpression(""))
        assertNull(parseQtyExpression("5+"))
        assertNull(parseQtyExpression("4/0"))
        // Two decimal points in one number give null.
        assertNull(parseQtyExpression("1.2.3"))
    }

    @Test
    fun keypadNormalisesCommaAndLeadingZero() {
        assertEquals("1.", appendQtyKeypadChar("1", ",", allowDecimal = true))
        // A lone 0 is replaced by the new digit instead of giving 05.
        assertEquals("5", appendQtyKeypadChar("0", "5", allowDecimal = true))
        // Inserted at the caret of a field value, the caret then stands just after it.
        assertEquals(TextFieldValue("12+3", TextRange(3)), applyQtyKeypadChar(TextFieldValue("123", TextRange(2)), "+", true))
    }

    @Test
    fun keypadRejectsWhatBreaksTheLimits() {
        // A fourth decimal is refused.
        assertNull(appendQtyKeypadChar("1.234", "5", allowDecimal = true))
        // A seventh integer digit is refused.
        assertNull(appendQtyKeypadChar("123456", "7", allowDecimal = true))
        assertNull(appendQtyKeypadChar("2", ".", allowDecimal = false))
        // An operator after another operator, or as the first char, is refused.
        assertNull(appendQtyKeypadChar("2+", "*", allowDecimal = true))
        assertNull(appendQtyKeypadChar("", "*", allowDecimal = true))
        // Each number of an expression is checked on its own.
        assertEquals("123456+1", appendQtyKeypadChar("123456+", "1", allowDecimal = true))
    }

    @Test
    fun deletingIsAllowedEvenBeyondTheLimits() {
        // Shortening nine digits to eight is accepted although eight is still over the limit, so a
        // too-long value can be cut down.
        assertEquals("12345678", acceptQtyInput("123456789", "12345678", allowDecimal = true))
        // A letter is refused.
        assertNull(acceptQtyInput("12", "12a", allowDecimal = true))
    }
}
