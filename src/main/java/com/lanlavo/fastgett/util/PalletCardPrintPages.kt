/*
 * Prints a pallet card on the label printer, working on the IO dispatcher. Rows are consolidated
 * into cards and split into pages. Each page's HTML is filled, rendered to a bitmap, checked for
 * ink, fitted to the label and converted to a 1-bit raster. The rasters are collected in page
 * order and wrapped in a TSPL or EPL job, depending on the printer's language, then sent. The
 * function returns whatever sendRawLabelPayload returns. Any failure other than cancellation is
 * logged and returned as a message string.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import android.util.Log
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Печат на палетна карта (HTML → битмап → raster към етикетния принтер).
 */
internal suspend fun printPalletCardPages(
    context: Context,
    rows: List<OrderRow>,
    template: PalletCardPrinting.Template,
    header: PalletCardPrinting.Header,
): String? = withContext(Dispatchers.IO) {
    // Every failure below is raised with error(), and its message becomes the function's return
    // value in the catch at the end.
    try {
        val printer = LabelPrinting.resolveLabelPrinter(context)
            ?: error("Няма добавен етикетен принтер.")

        // An empty consolidation result stops the job before the template is loaded or anything is
        // rendered.
        val cards = PalletCardPrinting.consolidateForPallet(rows)
        if (cards.isEmpty()) error("Няма редове за печат.")

        val html = PalletCardPrinting.loadTemplateHtml(context, template)
        if (html.isBlank()) error("Празен HTML шаблон ${template.fileName}.")

        val widthDots = template.widthDots
        val heightDots = template.heightDots
        val widthBytes = template.widthBytes

        // The page count becomes the denominator in the page numbering written into each page and
        // into the timeout and empty-label error messages.
        val pages = PalletCardPrinting.paginate(cards, template.maxCardsPerPage)
        val total = pages.size
        // This holds one raster per page, in page order, and is sized up front to the page count.
        val pages1bit = ArrayList<ByteArray>(total)
        pages.forEachIndexed { idx, pageRows ->
            val pageNum = idx + 1
            // QR slots are requested only for template number 2, which matches the overlay step
            // further down that draws the codes onto the bitmap.
            val pageHtml = PalletCardPrinting.fillTemplate(
                template = html,
                header = header,
                rows = pageRows,
                pageNumber = pageNum,
                pageTotal = total,
                labelWidthDots = widthDots,
                labelHeightDots = heightDots,
                withQrSlots = template.number == 2,
            )
            val prepared = PalletCardPrinting.prepareHtmlForRaster(pageHtml, widthDots, heightDots)
            val bmp = PalletCardPrinting.renderHtmlToBitmap(context, prepared, widthDots, heightDots)
                ?: error("Таймаут при подготовка на палетната карта (стр. $pageNum/$total).")
            // A null ink bound means nothing visible was drawn. The bitmap is recycled before
            // failing so it is not left allocated.
            if (PalletCardPrinting.findInkBounds(bmp) == null) {
                bmp.recycle()
                error("Празен етикет (HTML не се изобрази) — стр. $pageNum/$total. Опитайте отново.")
            }
            // Шаблон 2: QR кодовете се рисуват директно върху рендерирания битмап.
            if (template.number == 2) {
                PalletCardPrinting.overlayCompactPalletQrs(bmp, pageRows)
            }
            // The fitted bitmap may be the same object as bmp. The original is recycled only when
            // it differs, and the fitted one is recycled in finally even if the size check throws.
            val labelBmp = PalletCardPrinting.fitInkToLabel(bmp, widthDots, heightDots)
            try {
                if (labelBmp !== bmp) bmp.recycle()

                val (rasterBytes, bpr) = PalletCardPrinting.toMono1Bit(labelBmp)
                // The job builders are given template.widthBytes and heightDots. A raster with any
                // other row width or height would not match the declared label size, so it is
                // rejected.
                if (bpr != widthBytes || labelBmp.height != heightDots) {
                    error("Грешка в размера на растера: ${labelBmp.width}x${labelBmp.height}.")
                }
                pages1bit += rasterBytes
            } finally {
                labelBmp.recycle()
            }
        }

        Log.i(
            "PalletCardPrint",
            "send ${template.fileName} ${template.widthMm}x${template.heightMm}mm " +
                "pages=${pages1bit.size} lang=${printer.language}",
        )
        // The when covers every LabelLanguage value, so a new language needs its own branch here.
        val payload = when (printer.language) {
            LabelPrinting.LabelLanguage.TSPL ->
                PalletCardPrinting.buildTsplJob(
                    pages1bit,
                    template.widthMm,
                    template.heightMm,
                    template.gapMm,
                    widthBytes,
                    heightDots,
                )
            LabelPrinting.LabelLanguage.EPL ->
                PalletCardPrinting.buildEplJob(pages1bit, widthDots, heightDots, widthBytes)
        }
        LabelPrinting.sendRawLabelPayload(context, payload, postSendDelayMs = 2500)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being turned into an error
        // message by the catch below.
        throw ce
    } catch (t: Throwable) {
        Log.e("PalletCardPrint", "print failed", t)
        // A null or blank exception message falls back to the generic text.
        t.message?.takeIf { it.isNotBlank() } ?: "Грешка при печат на палетна карта."
    }
}
