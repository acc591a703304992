/*
 * Tracks screen-space rectangles that count as protected when deciding whether a tap outside the
 * keyboard should dismiss it: the focused text field's bounds, held in Compose state, plus keyed
 * exclusion regions.
 */
package com.lanlavo.fastgett.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Област за външен tap към клавиатурата: активирано текстово поле + регистрирани зони.
 */
internal class OutsideTapDismissTracker {
    var focusedFieldScreenBounds: MutableState<Rect?> = mutableStateOf(null)
        private set
    /**
     * One rectangle per key, so registering the same key again replaces its bounds.
     */
    private val excludeRegions = LinkedHashMap<Any, Rect>()

    fun updateFocused(coordinates: LayoutCoordinates?) {
        focusedFieldScreenBounds.value = coordinates?.takeIf { it.isAttached }?.let { toScreenRect(it) }
    }

    fun clearFocused() {
        focusedFieldScreenBounds.value = null
    }

    fun setExcludeRegion(key: Any, coordinates: LayoutCoordinates?) {
        // Null or detached coordinates remove the key rather than keeping outdated bounds.
        if (coordinates == null || !coordinates.isAttached) {
            excludeRegions.remove(key)
        } else {
            excludeRegions[key] = toScreenRect(coordinates)
        }
    }

    fun hasExcludeRegions(): Boolean = excludeRegions.isNotEmpty()

    /**
     * Returns on the first rectangle hit, checking the focused field first, with the same pad
     * margin for every rectangle.
     */
    fun isInsideProtected(rawX: Float, rawY: Float, pad: Float = 12f): Boolean {
        focusedFieldScreenBounds.value?.let { r ->
            if (containsPadded(r, rawX, rawY, pad)) return true
        }
        for (r in excludeRegions.values) {
            if (containsPadded(r, rawX, rawY, pad)) return true
        }
        return false
    }
}
