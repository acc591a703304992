/*
 * Adds each signed horizontal delta into the shared holder, so opposite moves cancel out. The
 * pointer change is not consumed.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class TotalDragAccumulator(
    private val total: Ref.FloatRef
) : (PointerInputChange, Float) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        total.element += dragAmount
    }
}
