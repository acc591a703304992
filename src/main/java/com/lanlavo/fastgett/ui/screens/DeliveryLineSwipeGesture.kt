package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lanlavo.fastgett.data.model.OperationDTO

/**
 * Picks [line] when a horizontal drag ends at least 120 px to the left.
 */
internal suspend fun PointerInputScope.detectDeliveryLineSwipe(
    line: OperationDTO,
    onPickOperationLine: (OperationDTO) -> Unit,
) {
    // Sums horizontal deltas across one drag; leftward movement is negative, so -120 means 120 px
    // left.
    var total = 0f
    detectHorizontalDragGestures(
        onDragStart = { total = 0f },
        onDragEnd = {
            if (total <= -120f) onPickOperationLine(line)
        },
    ) { _, dragAmount ->
        total += dragAmount
    }
}
