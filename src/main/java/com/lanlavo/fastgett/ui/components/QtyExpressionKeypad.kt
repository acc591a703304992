/*
 * Draws a four-column quantity keypad in Compose and provides plain functions that turn its key
 * presses into new text. Digit, operator and decimal keys pass their label to `onAppend`.
 * Backspace and Enter call their own callbacks, and `*` and `/` share one split cell.
 * `qtyExpressionKeypadPreferredHeight` repeats the grid's padding, gap and aspect arithmetic, so
 * those constants must stay in step with the layout. The append helpers validate through
 * `acceptQtyInput`, while the backspace helpers edit the text directly without validation.
 */
package com.lanlavo.fastgett.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavo.fastgett.util.acceptQtyInput
import kotlin.math.max
import kotlin.math.min

/**
 * Width-to-height ratio of every key: a key 80dp wide is 60dp tall.
 */
private const val KeyAspectRatio = 4f / 3f
private const val KeypadColumns = 4
private val KeypadGap = 4.dp
private val KeypadHPad = 6.dp
private val KeypadVPad = 4.dp

/** Grid height at the same aspect as keys for [keypadWidth] content width. */
fun qtyExpressionKeypadPreferredHeight(keypadWidth: Dp): Dp {
    val inner = keypadWidth - KeypadHPad * 2
    // Four cells share the width left after padding and three gaps; the clamp stops very narrow
    // widths from giving negative cells. For 360dp: inner 348, cell (348 - 12) / 4 = 84, height
    // 63, total 8 + 252 + 12 = 272dp.
    val cellWidth = (inner - KeypadGap * (KeypadColumns - 1)).coerceAtLeast(0.dp) / KeypadColumns
    val cellHeight = cellWidth / KeyAspectRatio
    // Four rows of keys with three gaps between them.
    return KeypadVPad * 2 + cellHeight * 4 + KeypadGap * 3
}

/**
 * Grid/numpad-style keyboard (arithmetic-capable: digits, decimal, + - * /, Backspace / Enter).
 * Compact padding and keys sized from width with a fixed aspect ratio.
 * Each key uses weight(1f) + aspectRatio so the grid fills the available width.
 */
@Composable
fun QtyExpressionKeypad(
    allowDecimal: Boolean,
    onAppend: (String) -> Unit,
    onBackspace: () -> Unit,
    onEnter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The vertical padding and row gap here are the same values the preferred-height function
    // adds, so changing either place alone makes the reported height disagree with the drawn grid.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .excludeFromOutsideTapDismiss()
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = KeypadHPad, vertical = KeypadVPad),
        verticalArrangement = Arrangement.spacedBy(KeypadGap),
    ) {
        // KeypadRow gives `+` and `-` the emphasized tonal style.
        KeypadRow(listOf("1", "2", "3", "+"), KeypadGap, onAppend)
        KeypadRow(listOf("4", "5", "6", "-"), KeypadGap, onAppend)
        // This row is built by hand because its last key calls `onBackspace` instead of appending
        // a label.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(KeypadGap),
        ) {
            KeypadKey("7", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            KeypadKey("8", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            KeypadKey("9", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            FilledTonalButton(
                onClick = onBackspace,
                modifier = Modifier.weight(1f).aspectRatio(KeyAspectRatio),
                shape = RoundedCornerShape(8.dp),
                contentPadding = ButtonDefaults.ContentPadding,
            ) {
                Text(
                    "⌫",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 18.sp,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(KeypadGap),
        ) {
            // One grid cell holds both `*` and `/`, each half appending its own symbol.
            MulDivKey(
                onMultiply = { onAppend("*") },
                onDivide = { onAppend("/") },
                modifier = Modifier.weight(1f).aspectRatio(KeyAspectRatio),
            )
            KeypadKey("0", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            // Without decimals, a Spacer with the same weight and aspect keeps the Enter key in
            // the fourth column and keeps the row's height.
            if (allowDecimal) {
                KeypadKey(".", Modifier.weight(1f).aspectRatio(KeyAspectRatio), onAppend)
            } else {
                Spacer(Modifier.weight(1f).aspectRatio(KeyAspectRatio))
            }
            Button(
                onClick = onEnter,
                modifier = Modifier.weight(1f).aspectRatio(KeyAspectRatio),
                shape = RoundedCornerShape(8.dp),
                contentPadding = ButtonDefaults.ContentPadding,
            ) {
                Text(
                    "⏎",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 18.sp,
                )
            }
        }
    }
}

/**
 * Two equal halves, each with its own click target. Clipping before the background rounds both the
 * shared fill and the halves' press feedback.
 */
@Composable
private fun MulDivKey(
    onMultiply: () -> Unit,
    onDivide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Box(
            Modifier.weight(1f).fillMaxHeight().clickable(onClick = onMultiply),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "*",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Box(
            Modifier.weight(1f).fillMaxHeight().clickable(onClick = onDivide),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "/",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * An empty string in `keys` leaves a blank cell of key size. Each lambda is remembered per key and
 * callback, so the button keeps the same `onClick` across recompositions.
 */
@Composable
private fun KeypadRow(
    keys: List<String>,
    gap: Dp,
    onKey: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(gap),
    ) {
        keys.forEach { key ->
            if (key == "") {
                Spacer(Modifier.weight(1f).aspectRatio(KeyAspectRatio))
            } else {
                val onClick = remember(key, onKey) { { onKey(key) } }
                KeypadKey(
                    label = key,
                    onClick = onClick,
                    modifier = Modifier.weight(1f).aspectRatio(KeyAspectRatio),
                    emphasized = key == "+" || key == "-",
                )
            }
        }
    }
}

/**
 * This overload is chosen when a `(String) -> Unit` is passed. It wraps the label into a
 * no-argument click and emphasizes `+` and `-` the same way KeypadRow does.
 */
@Composable
private fun KeypadKey(
    label: String,
    modifier: Modifier,
    onAppend: (String) -> Unit,
) {
    val onClick = remember(label, onAppend) { { onAppend(label) } }
    KeypadKey(label, onClick, modifier, emphasized = label == "+" || label == "-")
}

@Composable
private fun KeypadKey(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    // Emphasized keys use the tonal button. All other keys use a surface-coloured button raised by
    // 1dp.
    if (emphasized) {
        FilledTonalButton(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            contentPadding = ButtonDefaults.ContentPadding,
        ) {
            Text(label, fontSize = 18.sp)
        }
    } else {
        Button(
            onClick = onClick,
            modifier = modifier,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 1.dp),
            contentPadding = ButtonDefaults.ContentPadding,
        ) {
            Text(label, fontSize = 18.sp)
        }
    }
}

/** Append one character via the qty input rules. */
fun appendQtyKeypadChar(
    current: String,
    ch: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3,
): String? {
    // An empty key leaves the text unchanged instead of going through validation. Otherwise the
    // key is always appended at the end, and the result of `acceptQtyInput` is returned as it is,
    // null included.
    if (ch.isEmpty()) return current
    val candidate = current + ch
    return acceptQtyInput(current, candidate, allowDecimal, maxIntegerDigits, maxFractionDigits)
}

/** Apply key input at the qty [TextFieldValue] cursor / selection (replace selection or insert). */
fun applyQtyKeypadChar(
    value: TextFieldValue,
    ch: String,
    allowDecimal: Boolean,
    maxIntegerDigits: Int = 6,
    maxFractionDigits: Int = 3,
): TextFieldValue? {
    if (ch.isEmpty()) return value
    // The selection can be reversed (start after end), so min and max put it in order. Clamping
    // guards against a selection that lies past the current text.
    val selStart = min(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val selEnd = max(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    // A non-empty selection is removed first, so the key replaces it.
    val beforeReplacement = if (selStart != selEnd) {
        value.text.removeRange(selStart, selEnd)
    } else {
        value.text
    }
    val insertAt = if (selStart != selEnd) {
        selStart
    } else {
        // With a collapsed selection, `end` is the caret.
        value.selection.end.coerceIn(0, value.text.length)
    }
    // Clamps the insert point into the text that remains after any removal.
    val safe = insertAt.coerceIn(0, beforeReplacement.length)
    val candidate = beforeReplacement.substring(0, safe) + ch +
        beforeReplacement.substring(safe)
    // Validation compares against the text with the selection already removed. On rejection the
    // whole edit is dropped, including that removal, and the caller receives null.
    val accepted = acceptQtyInput(
        before = if (selStart != selEnd) beforeReplacement else value.text,
        after = candidate,
        allowDecimal = allowDecimal,
        maxIntegerDigits = maxIntegerDigits,
        maxFractionDigits = maxFractionDigits,
    ) ?: return null
    // The caret goes just after the inserted character, kept at the same distance from the end
    // when the accepted text drops characters (leading zeros).
    val caret = accepted.length - (candidate.length - safe - ch.length)
    // Example: text "12", caret 1, key "5" gives candidate "152" with 1 character after the
    // insert. If "152" is accepted, the caret lands at 3 - 1 = 2, right after the "5".
    return TextFieldValue(accepted, TextRange(caret.coerceIn(0, accepted.length)))
}

/** Remove the last character (no cursor model on plain strings). */
fun backspaceQtyKeypad(current: String): String {
    // Always trims the end, whatever the caller's caret position.
    if (current.isEmpty()) return ""
    return current.dropLast(1)
}

/** Backspace with cursor-aware [TextFieldValue]. */
fun backspaceQtyKeypad(value: TextFieldValue): TextFieldValue {
    // Orders and clamps the selection the same way as applyQtyKeypadChar.
    val selStart = min(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    val selEnd = max(value.selection.start, value.selection.end).coerceIn(0, value.text.length)
    return when {
        // A selection is deleted as a whole, and the caret collapses to where it began.
        selStart != selEnd -> {
            val next = value.text.removeRange(selStart, selEnd)
            TextFieldValue(next, TextRange(selStart.coerceIn(0, next.length)))
        }
        // With nothing before the caret, the text stays the same and only the selection is
        // collapsed to `selStart`.
        value.text.isEmpty() || selStart <= 0 -> value.copy(selection = TextRange(selStart))
        else -> {
            // Deletes the one character before the caret and moves the caret back by one. For
            // "123" with the caret at 2, the result is "13" with the caret at 1.
            val next = value.text.removeRange(selStart - 1, selStart)
            TextFieldValue(next, TextRange(selStart - 1))
        }
    }
}
