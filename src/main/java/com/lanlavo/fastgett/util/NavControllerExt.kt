package com.lanlavo.fastgett.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

/**
 * Переход "назад" только при наличии предыдущей записи в стеке.
 * Возвращает true, если переход реально произошёл.
 */
fun NavController.popBackStackSafely(): Boolean {
    // The root entry has no previous entry, so it is never popped. False tells the caller that
    // nothing happened.
    val hasPrevious = previousBackStackEntry != null
    if (!hasPrevious) return false
    popBackStack()
    return true
}

/**
 * Вариант для локального состояния экрана (не [rememberDebouncedNavBack]): время последнего «назад»
 * [lastBackAtMs] хранит вызывающий. Возвращает пару (был ли переход, новое время последнего «назад»).
 */
fun NavController.popBackStackDebounced(
    lastBackAtMs: Long,
    debounceMs: Long = 500L
): Pair<Boolean, Long> {
    val now = System.currentTimeMillis()
    // For example, a last back at 1000 ms and a press at 1300 ms gives 300 < 500, so the press is
    // dropped.
    if (now - lastBackAtMs < debounceMs) return false to lastBackAtMs
    val ok = popBackStackSafely()
    if (ok) return true to now
    // A failed pop keeps the old timestamp, so it does not open a new debounce window.
    return false to lastBackAtMs
}

/**
 * Запоминает [DebouncedNavBack] для данного [navController].
 */
@Composable
fun rememberDebouncedNavBack(navController: NavController): DebouncedNavBack =
    remember(navController) { DebouncedNavBack(navController) }

/**
 * Debounced "back" for a screen: holds the time of the last accepted back press and pops through
 * [popBackStackDebounced].
 */
class DebouncedNavBack(
    private val navController: NavController,
    private val debounceMs: Long = 500L,
) {
    private var lastBackAtMs = 0L

    /** True when the back stack was actually popped. */
    fun pop(): Boolean {
        val (popped, at) = navController.popBackStackDebounced(lastBackAtMs, debounceMs)
        lastBackAtMs = at
        return popped
    }
}
