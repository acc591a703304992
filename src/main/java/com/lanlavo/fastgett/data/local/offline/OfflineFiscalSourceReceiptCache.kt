package com.lanlavo.fastgett.data.local.offline

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.FiscalSourceReceiptDTO

/**
 * The fiscal receipts this device has printed or fetched, so that a storno can find the sale by
 * the receipt's QR code while the Manager is unreachable. Kept as a Gson JSON list in the private
 * preferences "offline_fiscal_receipts", newest last, at most MAX_ENTRIES.
 */
object OfflineFiscalSourceReceiptCache {
    private const val PREFS = "offline_fiscal_receipts"
    private const val KEY = "receipts_json"
    private const val MAX_ENTRIES = 2000
    private val listType = object : TypeToken<List<FiscalSourceReceiptDTO>>() {}.type

    /** Receipts with this id; receiptDate (yyyy-MM-dd) must match unless it is blank. */
    fun findAllByReceiptQr(appContext: Context, receiptId: Long, receiptDate: String?): List<FiscalSourceReceiptDTO> =
        load(appContext).filter { dto ->
            dto.receiptId == receiptId &&
                (receiptDate.isNullOrBlank() || dto.receiptDate?.take(10) == receiptDate.take(10))
        }

    /** Stores the receipt of a document, replacing an earlier one of the same document. */
    @Synchronized
    fun remember(appContext: Context, dto: FiscalSourceReceiptDTO) {
        val list = load(appContext).filterNot {
            it.operationType == dto.operationType && it.documentNumber == dto.documentNumber
        } + dto
        prefs(appContext).edit().putString(KEY, Gson().toJson(list.takeLast(MAX_ENTRIES), listType)).apply()
    }

    private fun load(appContext: Context): List<FiscalSourceReceiptDTO> =
        prefs(appContext).getString(KEY, null)
            ?.let { runCatching { Gson().fromJson<List<FiscalSourceReceiptDTO>>(it, listType) }.getOrNull() }
            .orEmpty()

    private fun prefs(appContext: Context) =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
