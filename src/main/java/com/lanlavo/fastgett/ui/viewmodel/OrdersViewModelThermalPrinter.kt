/*
 * Works with the stored printer settings and label templates. It starts a background download of
 * templates from Manager, and it picks the receipt printer from the saved printer list in
 * SharedPreferences.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.lanlavo.fastgett.util.LabelPrinting
import com.lanlavo.fastgett.util.downloadTemplatesFromManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Out-of-line members of [OrdersViewModel] that use the printer settings and label templates.
 */

/** Тегли документите (етикетни шаблони) от Manager в локалната папка. */
internal fun OrdersViewModel.runPullDocumentsFromManager(context: Context) {
    // Using the application context keeps the IO coroutine from holding on to an Activity. The
    // download's result is only logged.
    val ctx = context.applicationContext
    viewModelScope.launch(Dispatchers.IO) {
        Log.i("FastGett", "pullDocumentsFromManager: " + downloadTemplatesFromManager(ctx))
    }
}

/** Първият записан принтер, който не е за етикети (Настройки → Принтери). */
internal fun OrdersViewModel.resolveThermalPrinter(prefs: SharedPreferences): OrdersViewModel.ResolvedThermalPrinter? {
    // Unparsable JSON gives null. Entries with no type or address, or with a label printer type,
    // are skipped, and the first remaining entry wins. It gets protocol "AUTO", an empty code page
    // and 79 mm paper when those keys are missing.
    val arr = runCatching { JSONArray(prefs.getString("saved_printers_json", "[]") ?: "[]") }.getOrNull() ?: return null
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val type = o.optString("type", "")
        val address = o.optString("address", "").trim()
        if (type.isBlank() || address.isEmpty() || LabelPrinting.isLabelPrinterType(type)) continue
        return OrdersViewModel.ResolvedThermalPrinter(
            type = type,
            address = address,
            protocol = o.optString("esc_pos_protocol", "").ifBlank { "AUTO" },
            codePage = o.optString("esc_pos_code_page", ""),
            paperMm = o.optInt("paper_width_mm", 79),
        )
    }
    return null
}
