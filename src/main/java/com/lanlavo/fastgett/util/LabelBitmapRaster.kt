/*
 * Turns HTML label markup into printer jobs. prepareHtmlFixedSize pins the page to the label's
 * pixel size, and renderHtmlToBitmap draws it with an offscreen WebView on the main thread.
 * fitInkToLabel then moves or rescales the dark content onto the paper, and toMono1Bit packs the
 * result into byte-aligned 1-bit rows. buildTsplBitmapJob or buildEplGwJob wraps those rows with
 * copy counts. Each packed page must have exactly as many rows as the job's height in dots, or the
 * builders throw. QR and Code 128 images come either as PNG data URIs for the HTML or as bitmaps
 * to draw over a rendered label.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Растеризация HTML в 1-bit bitmap и сборка заданий печати (TSPL BITMAP, EPL GW).
 *
 * Viewport WebView задаётся под размер этикетки,
 * после растеризации контент подгоняется под бумагу (fitInkToLabel).
 */
object LabelBitmapRaster {

    /**
     * Printer resolution in dots per inch, used by mmToDots for every millimetre-to-dot
     * conversion.
     */
    const val DPI = 203

    /**
     * Truncates to whole dots, enforces a floor of 8, then rounds up to a multiple of 8 so each
     * row fills whole bytes. For example, 40 mm gives 319.68, truncated to 319, then rounded up to
     * 320.
     */
    fun mmToDots(mm: Double): Int {
        val dots = (mm / 25.4 * DPI).toInt().coerceAtLeast(8)
        return if (dots % 8 == 0) dots else dots + (8 - dots % 8)
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    fun escapeHtml(s: String): String =
        s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

    /** Контекст с плотностью 160 dpi, чтобы 1 CSS px соответствовал 1 пикселю bitmap. */
    fun rasterContext(base: Context): Context {
        // Copies the configuration so the caller's context is left unchanged, then forces the
        // default 160 dpi density on the copy.
        val config = Configuration(base.resources.configuration)
        config.densityDpi = android.util.DisplayMetrics.DENSITY_DEFAULT
        return base.createConfigurationContext(config)
    }

    /**
     * Adds a viewport meta tag and !important rules that force html, body and .page to exactly w
     * by h pixels with no margin, hidden overflow, a white background and black text.
     */
    fun prepareHtmlFixedSize(html: String, w: Int, h: Int): String {
        val style = """
            <meta name="viewport" content="width=$w, height=$h, initial-scale=1, maximum-scale=1, user-scalable=no"/>
            <style id="label-raster-override">
              html, body, .page {
                width: ${w}px !important;
                height: ${h}px !important;
                max-width: ${w}px !important;
                max-height: ${h}px !important;
                margin: 0 !important;
                padding: 0 !important;
                overflow: hidden !important;
                background: #ffffff !important;
                color: #000000 !important;
                -webkit-text-size-adjust: 100% !important;
                box-sizing: border-box !important;
              }
            </style>
        """.trimIndent()
        return if (html.contains("<head", ignoreCase = true)) {
            // Only the first head tag is rewritten, and $1 keeps that tag's own attributes.
            html.replaceFirst(Regex("<head([^>]*)>", RegexOption.IGNORE_CASE), "<head$1>\n$style\n")
        } else {
            "<!DOCTYPE html><html><head>$style</head><body>$html</body></html>"
        }
    }

    /**
     * Suspends until the page has loaded and been drawn at exactly widthPx by heightPx. If drawing
     * throws, it returns a blank white bitmap of the same size instead of failing. The WebView is
     * destroyed after drawing, after a failure, or on cancellation.
     */
    suspend fun renderHtmlToBitmap(
        context: Context,
        html: String,
        widthPx: Int,
        heightPx: Int
    ): Bitmap = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            WebView.enableSlowWholeDocumentDraw()
            val webView = WebView(rasterContext(context)).apply {
                setBackgroundColor(Color.WHITE)
                // A software layer makes draw() render the content straight into the bitmap-backed
                // Canvas.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                settings.apply {
                    javaScriptEnabled = false
                    useWideViewPort = false
                    loadWithOverviewMode = false
                    builtInZoomControls = false
                    displayZoomControls = false
                    // Text zoom and an initial scale of 100 keep CSS pixels one-to-one with the
                    // 160 dpi context.
                    textZoom = 100
                    @Suppress("DEPRECATION")
                    defaultZoom = WebSettings.ZoomDensity.MEDIUM
                }
                setInitialScale(100)
            }

            // Guards against onPageFinished firing more than once, so the continuation is resumed
            // and the WebView destroyed only once.
            var finished = false
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Drawing starts 400 ms after the finish callback, on the main looper where
                    // the WebView lives.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Skips drawing if the coroutine was cancelled during the delay.
                        if (finished || !cont.isActive) return@postDelayed
                        finished = true
                        try {
                            // Exact measure specs and layout at the target size are needed because
                            // the WebView is never attached to a window.
                            webView.measure(
                                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
                            )
                            webView.layout(0, 0, widthPx, heightPx)
                            val bmp = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bmp)
                            canvas.drawColor(Color.WHITE)
                            webView.draw(canvas)
                            cont.resume(bmp)
                        } catch (e: Exception) {
                            // A drawing failure still yields a white page of the requested size,
                            // so callers always get a correctly sized bitmap.
                            cont.resume(
                                Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888).apply {
                                    Canvas(this).drawColor(Color.WHITE)
                                }
                            )
                        } finally {
                            // Runs after resume in both paths; runCatching absorbs errors from
                            // destroying the WebView.
                            runCatching { webView.destroy() }
                        }
                    }, 400)
                }
            }
            // Cancellation can arrive on any thread, so destruction is posted to the main looper.
            cont.invokeOnCancellation {
                Handler(Looper.getMainLooper()).post { runCatching { webView.destroy() } }
            }
            // There is no base URL, so the markup must not depend on relative resources.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    /**
     * Packs pixels MSB-first, padding each row to a multiple of 8 with white. A pixel is dark when
     * its weighted gray value is below 180. With invert set, which is the default, set bits mark
     * light pixels, and the padding bits are set too. For example, a width of 300 gives 38 bytes
     * per row, and pixel x=10 sets bit 0x20 of byte 1. Returns the packed bytes and the byte
     * width.
     */
    fun toMono1Bit(src: Bitmap, invert: Boolean = true): Pair<ByteArray, Int> {
        val w = src.width
        val h = src.height
        val paddedWidth = (w + 7) / 8 * 8
        val bytesPerRow = paddedWidth / 8
        val out = ByteArray(bytesPerRow * h)
        val pixelBuf = IntArray(w)

        for (y in 0 until h) {
            src.getPixels(pixelBuf, 0, w, 0, y, w, 1)
            for (x in 0 until paddedWidth) {
                val pixel = if (x < w) pixelBuf[x] else Color.WHITE
                // The integer luma weights are 30/59/11; for example, pure red (255,0,0) gives 76,
                // which counts as dark.
                val gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100
                var black = gray < 180
                if (invert) black = !black
                if (black) {
                    val idx = y * bytesPerRow + x / 8
                    out[idx] = (out[idx].toInt() or (128 shr (x % 8))).toByte()
                }
            }
        }
        return out to bytesPerRow
    }

    /**
     * Returns null for blank content, a size below 16 px or any encoding error. A zero margin lets
     * the modules reach the bitmap edges, and only the first sizePx by sizePx cells of the matrix
     * are copied.
     */
    fun qrBitmap(content: String, sizePx: Int): Bitmap? {
        val text = content.trim()
        if (text.isEmpty() || sizePx < 16) return null
        return runCatching {
            val hints = mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).apply {
                for (y in 0 until sizePx) {
                    for (x in 0 until sizePx) {
                        setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Returns an empty string when no QR can be built. The bitmap is recycled after compression
     * even if encoding throws, and PNG ignores the quality argument.
     */
    fun qrPngDataUri(content: String, sizePx: Int): String {
        val bmp = qrBitmap(content, sizePx) ?: return ""
        return try {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally {
            bmp.recycle()
        }
    }

    /**
     * Draws at the given offset with no scaling or paint, so the QR keeps its pixel size.
     */
    fun drawQrOverlay(dst: Bitmap, qr: Bitmap, left: Int, top: Int) {
        Canvas(dst).drawBitmap(qr, left.toFloat(), top.toFloat(), null)
    }

    /**
     * Works the same way as the QR data URI but for Code 128, returning an empty string when
     * code128Bitmap yields null.
     */
    fun code128PngDataUri(content: String, widthPx: Int, heightPx: Int): String {
        val bmp = code128Bitmap(content, widthPx, heightPx) ?: return ""
        return try {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } finally {
            bmp.recycle()
        }
    }

    /**
     * Returns null for blank content, a width below 40 px, a height below 16 px or an encoding
     * error. The bitmap takes the matrix's own width and height, which ZXing may make different
     * from the requested size.
     */
    fun code128Bitmap(content: String, widthPx: Int, heightPx: Int): Bitmap? {
        val text = content.trim()
        if (text.isEmpty() || widthPx < 40 || heightPx < 16) return null
        return runCatching {
            val hints = mapOf(
                EncodeHintType.MARGIN to 0,
                EncodeHintType.CHARACTER_SET to "UTF-8"
            )
            val matrix = MultiFormatWriter().encode(
                text,
                BarcodeFormat.CODE_128,
                widthPx,
                heightPx,
                hints
            )
            val w = matrix.width
            val h = matrix.height
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                for (y in 0 until h) {
                    for (x in 0 until w) {
                        setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Copies the barcode pixels unscaled, with its top-left corner at left,top.
     */
    fun drawBarcodeOverlay(dst: Bitmap, barcode: Bitmap, left: Int, top: Int) {
        Canvas(dst).drawBitmap(barcode, left.toFloat(), top.toFloat(), null)
    }

    /**
     * Draws the text bold and centered over the barcode's width. Nothing is drawn for blank text
     * or widths under 20.
     */
    fun drawBarcodeHumanText(
        dst: Bitmap,
        text: String,
        left: Int,
        top: Int,
        width: Int,
        textSizePx: Float = 13f
    ) {
        val label = text.trim()
        if (label.isEmpty() || width < 20) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            this.textSize = textSizePx
        }
        var sizePx = textSizePx
        // Уменьшаем шрифт, пока текст не поместится в ширину штрихкода
        while (sizePx > 9f && paint.measureText(label) > width - 4) {
            sizePx -= 0.5f
            paint.textSize = sizePx
        }
        val centerX = left + width / 2f
        // The y argument is the text baseline, so adding the final size places the top of the
        // glyphs near top.
        Canvas(dst).drawText(label, centerX, top.toFloat() + sizePx, paint)
    }

    /**
     * Масштабирует содержимое этикетки так, чтобы оно заняло почти всю область бумаги.
     * Небольшой отступ (margin) сохраняет запас по краям.
     */
    fun fitInkToLabel(
        src: Bitmap,
        dstW: Int,
        dstH: Int,
        margin: Float = 0.08f
    ): Bitmap {
        // A page with no ink is only padded or clipped to the paper size, never scaled.
        val bounds = findInkBounds(src) ?: return ensureSize(src, dstW, dstH)
        val inkW = max(1, bounds.width())
        val inkH = max(1, bounds.height())
        val contentRatioW = inkW.toFloat() / src.width.toFloat()
        val contentRatioH = inkH.toFloat() / src.height.toFloat()

        // Контент уже занимает большую часть страницы размера бумаги —
        // только центрируем, без повторного масштабирования.
        if (contentRatioW >= 0.55f && contentRatioH >= 0.45f && src.width == dstW && src.height == dstH) {
            return centerInkBlock(src, bounds, dstW, dstH)
        }

        // Keeps a margin around the ink of one fiftieth of its smaller side, at least 2 px,
        // clamped to the bitmap.
        val padPx = (minOf(inkW, inkH) / 50).coerceAtLeast(2)
        val left = (bounds.left - padPx).coerceAtLeast(0)
        val top = (bounds.top - padPx).coerceAtLeast(0)
        val right = (bounds.right + padPx).coerceAtMost(src.width)
        val bottom = (bounds.bottom + padPx).coerceAtMost(src.height)
        val cropW = max(1, right - left)
        val cropH = max(1, bottom - top)
        val cropped = Bitmap.createBitmap(src, left, top, cropW, cropH)

        val targetW = dstW * (1f - margin)
        val targetH = dstH * (1f - margin)
        // Scale fits the crop into the paper minus margin and is capped at 6x. For example, a
        // 200×100 crop on 464×320 paper with 0.08 margin gives min(2.134, 2.944), an output of
        // 427×213, and offsets of 18.5 and 53.5.
        val scale = min(targetW / cropW, targetH / cropH).coerceAtMost(6f)
        val outW = (cropW * scale).roundToInt().coerceIn(1, dstW)
        val outH = (cropH * scale).roundToInt().coerceIn(1, dstH)
        val scaled = Bitmap.createScaledBitmap(cropped, outW, outH, true)
        // createBitmap and createScaledBitmap can hand back their input, so the identity checks
        // keep src and the still-needed scaled bitmap from being recycled.
        if (cropped !== src && cropped !== scaled) cropped.recycle()

        return Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                val dx = (dstW - outW) / 2f
                val dy = (dstH - outH) / 2f
                drawBitmap(scaled, dx, dy, null)
            }
            // The scaled copy is released once drawn, unless it is the caller's source bitmap.
            if (scaled !== src) scaled.recycle()
        }
    }

    /**
     * Контент уже в пределах этикетки: центрируем блок на белом холсте, без zoom (избегает вылезания).
     */
    private fun centerInkBlock(
        src: Bitmap,
        bounds: Rect,
        dstW: Int,
        dstH: Int
    ): Bitmap {
        val inkW = max(1, bounds.width())
        val inkH = max(1, bounds.height())
        // Ink that already fills at least 90% by 85% of the page and starts within 5% of the
        // top-left corner is returned untouched.
        if (inkW >= dstW * 0.9f && inkH >= dstH * 0.85f && bounds.left <= dstW * 0.05f && bounds.top <= dstH * 0.05f) {
            return if (src.width == dstW && src.height == dstH) src else ensureSize(src, dstW, dstH)
        }

        // Crops exactly to the ink bounds and centers them. Offsets are clamped at 0, so ink
        // larger than the page stays anchored top-left and is clipped on the right and bottom.
        val cropped = Bitmap.createBitmap(src, bounds.left, bounds.top, inkW, inkH)
        return Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                val dx = ((dstW - inkW) / 2f).coerceAtLeast(0f)
                val dy = ((dstH - inkH) / 2f).coerceAtLeast(0f)
                drawBitmap(cropped, dx, dy, null)
            }
            cropped.recycle()
        }
    }

    /**
     * Returns src itself when sizes match. Otherwise it draws src at the origin on a white page,
     * padding or clipping it, and src is not recycled.
     */
    private fun ensureSize(src: Bitmap, dstW: Int, dstH: Int): Bitmap {
        if (src.width == dstW && src.height == dstH) return src
        return Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                drawColor(Color.WHITE)
                drawBitmap(src, 0f, 0f, null)
            }
        }
    }

    /**
     * Uses a lighter threshold of 200 than toMono1Bit's 180, so pale gray also counts as ink.
     * Returns a Rect whose right and bottom are exclusive, or null when no pixel is dark enough.
     */
    private fun findInkBounds(src: Bitmap): Rect? {
        val w = src.width
        val h = src.height
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        val row = IntArray(w)
        for (y in 0 until h) {
            src.getPixels(row, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                val pixel = row[x]
                val gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100
                if (gray < 200) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        if (maxX < minX || maxY < minY) return null
        return Rect(minX, minY, maxX + 1, maxY + 1)
    }

    /**
     * Writes one header, then for each page: CLS, a BITMAP at 0,0 in mode 0, the raw bytes, and
     * PRINT with at least one copy. The row count is taken as mmToDots(heightMm), so each page
     * must be packed at that height. For example, 320 rows of 58 bytes is 18560 bytes, giving a
     * width of 58.
     */
    fun buildTsplBitmapJob(
        widthMm: Double,
        heightMm: Double,
        gapMm: Double,
        pages: List<Pair<ByteArray, Int>>,
        direction: Int = 1
    ): ByteArray {
        val out = ByteArrayOutputStream()
        val heightDots = mmToDots(heightMm)
        fun ascii(s: String) = s.toByteArray(StandardCharsets.US_ASCII)

        out.write(
            ascii(
                "SIZE ${trimMm(widthMm)} mm,${trimMm(heightMm)} mm\r\n" +
                    "GAP ${trimMm(gapMm)} mm,0 mm\r\n" +
                    "DIRECTION ${direction.coerceIn(0, 1)}\r\n" +
                    "REFERENCE 0,0\r\nOFFSET 0 mm\r\nSET PEEL OFF\r\nSET TEAR ON\r\n"
            )
        )

        val cls = ascii("CLS\r\n")
        for ((mono, copies) in pages) {
            val widthBytes = mono.size / heightDots
            // Throws IllegalArgumentException when the byte count is not a whole number of rows at
            // this height.
            require(widthBytes * heightDots == mono.size) {
                "Mono size ${mono.size} not divisible by height $heightDots"
            }
            out.write(cls)
            out.write(ascii("BITMAP 0,0,$widthBytes,$heightDots,0,"))
            out.write(mono)
            out.write(ascii("\r\nPRINT 1,${copies.coerceAtLeast(1)}\r\n"))
        }
        return out.toByteArray()
    }

    /**
     * The header sets label length and gap (Q), width (q), reference point (R) and print
     * orientation (ZT). Each page then clears the image buffer (N), sends a GW graphic of byte
     * width by heightDots, and prints at least one copy.
     */
    fun buildEplGwJob(
        widthDots: Int,
        heightDots: Int,
        gapDots: Int,
        pages: List<Pair<ByteArray, Int>>
    ): ByteArray {
        val out = ByteArrayOutputStream()
        fun ascii(s: String) = s.toByteArray(StandardCharsets.US_ASCII)

        out.write(
            ascii(
                "I8,A,001\r\n" +
                    "Q$heightDots,$gapDots\r\n" +
                    "q$widthDots\r\n" +
                    "R0,0\r\nZT\r\n"
            )
        )

        for ((mono, copies) in pages) {
            val w = mono.size / heightDots
            // As in the TSPL builder, a byte count that is not a whole number of rows fails with
            // IllegalArgumentException.
            require(w * heightDots == mono.size)
            out.write(ascii("N\r\n"))
            out.write(ascii("GW0,0,$w,$heightDots,"))
            out.write(mono)
            out.write(ascii("\r\nP${copies.coerceAtLeast(1)}\r\n"))
        }
        return out.toByteArray()
    }

    /**
     * Whole values are printed without a fraction, so 40.0 becomes "40" while 2.5 stays "2.5".
     */
    private fun trimMm(mm: Double): String =
        if (mm == mm.toLong().toDouble()) mm.toLong().toString() else mm.toString()
}
