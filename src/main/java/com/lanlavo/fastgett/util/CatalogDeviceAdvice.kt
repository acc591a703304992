package com.lanlavo.fastgett.util

import android.app.ActivityManager
import android.content.Context

/**
 * Advice for the Manager connection test: whether this device has the memory for a catalogue of
 * the size the Manager reports (GET /api/manager/info goods_count). Empty when there is nothing
 * to say.
 */
object CatalogDeviceAdvice {
    /** Rough memory a loaded catalogue item takes (item, prices, barcode index), in KB. */
    private const val KB_PER_ITEM = 3L

    fun buildAdviceBlock(context: Context, goodsCount: Int?): String {
        val count = goodsCount ?: return ""
        if (count <= 0) return ""
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return ""
        val heapMb = am.largeMemoryClass.toLong()
        val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val ramMb = info.totalMem / (1024L * 1024L)
        val needMb = count * KB_PER_ITEM / 1024L
        // A catalogue is fine while it takes under a third of the memory the app may use.
        if (heapMb <= 0L || needMb * 3 < heapMb) return ""
        return "Каталогът има $count стоки (около $needMb MB в паметта). " +
            "Устройството дава на приложението $heapMb MB (RAM $ramMb MB): " +
            "зареждането на стоките може да е бавно или да не стигне паметта. " +
            "Препоръка: устройство с повече RAM или по-малък каталог за обекта."
    }
}
