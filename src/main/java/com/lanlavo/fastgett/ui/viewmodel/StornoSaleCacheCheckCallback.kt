/*
 * Picks the error text for a storno sale that was not found from a QR code, depending on whether
 * the Manager is reachable.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

/**
 * Проверява достъпа до Manager и избира съобщението според резултата.
 */
internal suspend fun stornoSaleCacheCheckCallback(
    onError: (String) -> Unit,
    context: Context?,
    model: OrdersViewModel,
) {
    // With no context, reachability is not checked, so the plain not-found text is sent.
    if (context == null) {
        onError("Няма продажби по номер и дата от QR кода.")
    } else {
        val reachable = model.isManagerReachableQuick(context)
        if (reachable) {
            onError("Няма продажби по номер и дата от QR кода.")
        } else {
            // Only when the Manager is unreachable does the message point to the local cache.
            onError("Продажбата не е в локалния кеш. Свържете се с Manager или изберете от списъка.")
        }
    }
}
