/*
 * Masks text-field input with bullet characters and can leave the final character readable. The
 * output always has exactly as many characters as the input, so OffsetMapping.Identity keeps
 * cursor and selection positions valid.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Скрывает ввод точками; при revealLastChar последний символ остаётся видимым.
 */
internal class LastCharBriefRevealTransformation(
    private val revealLastChar: Boolean,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val s = text.text
        // Empty input is returned as is, which also keeps s.last() from running on an empty
        // string.
        if (s.isEmpty()) {
            return TransformedText(text, OffsetMapping.Identity)
        }
        val sb = StringBuilder(s.length)
        if (revealLastChar) {
            // For example, "abc" with reveal on becomes two bullets followed by "c".
            for (i in 0 until s.length - 1) {
                sb.append('\u2022')
            }
            sb.append(s.last())
        } else {
            repeat(s.length) { sb.append('\u2022') }
        }
        return TransformedText(AnnotatedString(sb.toString()), OffsetMapping.Identity)
    }
}
