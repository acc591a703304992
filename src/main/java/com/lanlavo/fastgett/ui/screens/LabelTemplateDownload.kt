/*
 * Fetches label templates and mirrors the returned status string into Compose state. The busy flag
 * is cleared here but never set.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanlavo.fastgett.util.LabelPrinting

suspend fun downloadLabelTemplates(
    context: Context,
    labelDownloadBusy: MutableState<Boolean>,
    labelDownloadOk: MutableState<Boolean>,
    labelDownloadMessage: MutableState<String>,
) {
    val r = LabelPrinting.downloadTemplatesFromManager(context)
    labelDownloadBusy.value = false
    // Success is recognised by the prefix of the returned status message
    labelDownloadOk.value = r.startsWith("Обновени") || r.startsWith("Синхронизация:") || r.startsWith("Етикетите са актуални")
    // The full status text is shown whether or not it counted as success.
    labelDownloadMessage.value = r
}
