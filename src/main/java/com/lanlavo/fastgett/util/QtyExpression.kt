package com.lanlavo.fastgett.util

private const val QTY_OPERATORS = "+-*/"

/**
 * Evaluates a keypad quantity such as "2*12+3" or "1,5" (comma or point as decimal mark), with
 * the usual precedence of * and / over + and -. Blank, malformed input, a dangling operator and a
 * division by zero give null.
 */
fun parseQtyExpression(text: String): Double? {
    val s = text.trim().replace(',', '.').replace(" ", "")
    if (s.isEmpty()) return null
    var pos = 0

    fun number(): Double? {
        val start = pos
        if (pos < s.length && s[pos] == '-') pos++
        val digitsStart = pos
        while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
        val body = s.substring(digitsStart, pos)
        if (body.isEmpty() || body == "." || body.count { it == '.' } > 1) return null
        return s.substring(start, pos).toDoubleOrNull()
    }

    fun term(): Double? {
        var acc = number() ?: return null
        while (pos < s.length && (s[pos] == '*' || s[pos] == '/')) {
            val op = s[pos++]
            val rhs = number() ?: return null
            if (op == '/' && rhs == 0.0) return null
            acc = if (op == '*') acc * rhs else acc / rhs
        }
        return acc
    }

    var total = term() ?: return null
    while (pos < s.length && (s[pos] == '+' || s[pos] == '-')) {
        val op = s[pos++]
        val rhs = term() ?: return null
        total = if (op == '+') total + rhs else total - rhs
    }
    if (pos != s.length || !total.isFinite()) return null
    return total
}

/**
 * Filter for a quantity / price field edited from [before] to [after]. Returns the text to keep
 * (a comma becomes a point, a leading zero before a digit is dropped) or null when the edit breaks
 * the rules, so the caller keeps the old text and beeps. Each number of an expression may hold at
 * most [maxIntegerDigits] integer and [maxFractionDigits] fraction digits, and a point only when
 * [allowDecimal]. Operators may not follow each other; only "-" may lead.
 */
fun acceptQtyInput(
    before: String,
    after: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3,
): String? {
    val text = after.replace(',', '.')
    if (text.isEmpty()) return ""
    // Deleting is always allowed, so a field can be cleared even if its old text broke a limit.
    val deleting = text.length < before.length && text.all { it.isDigit() || it == '.' || it in QTY_OPERATORS }
    val out = StringBuilder()
    var number = StringBuilder()

    fun closeNumber(): Boolean {
        val n = number.toString()
        number = StringBuilder()
        if (n.isEmpty()) return true
        val dot = n.indexOf('.')
        if (dot >= 0 && (!allowDecimal || n.indexOf('.', dot + 1) >= 0)) return false
        var intPart = if (dot >= 0) n.substring(0, dot) else n
        val fracPart = if (dot >= 0) n.substring(dot + 1) else ""
        if (intPart.length > 1) intPart = intPart.trimStart('0').ifEmpty { "0" }
        if (!deleting && (intPart.length > maxIntegerDigits || fracPart.length > maxFractionDigits)) return false
        out.append(intPart)
        if (dot >= 0) out.append('.').append(fracPart)
        return true
    }

    for ((i, c) in text.withIndex()) {
        when {
            c.isDigit() || c == '.' -> number.append(c)
            c in QTY_OPERATORS -> {
                val prevIsOperator = i > 0 && text[i - 1] in QTY_OPERATORS
                if (prevIsOperator || (i == 0 && c != '-')) return null
                if (!closeNumber()) return null
                out.append(c)
            }
            else -> return null
        }
    }
    if (!closeNumber()) return null
    return out.toString()
}
