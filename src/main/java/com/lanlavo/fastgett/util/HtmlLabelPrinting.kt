/*
 * Keeps label templates as HTML files, fills them per order row, rasterizes each row into a
 * one-bit bitmap and sends all pages to the configured label printer as one TSPL or EPL job. The
 * built-in templates and their label specs seed the template directory, and a stored revision
 * number decides when they overwrite what is on disk. When printing, data attributes on the HTML
 * can override a spec's label and barcode sizes. A QR code and a barcode can be drawn onto the
 * rendered bitmap when the template has no image placeholder for them. Every intermediate bitmap
 * is recycled once it has been replaced or converted.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HTML label templates rendered to bitmaps and sent to the label printer as TSPL/EPL bitmap jobs.
 */
object HtmlLabelPrinting {

    /**
     * Describes one label: its size and gap in millimetres, the pixel size and top-left position
     * of the QR and barcode overlays, and the HTML written to disk or used as a fallback. A size
     * of zero turns that overlay off. The built-in entries pass number, width, height, gap, QR
     * size, QR left and QR top by position.
     */
    data class Spec(
        val number: Int,
        val widthMm: Double,
        val heightMm: Double,
        val gapMm: Double,
        val qrSizePx: Int = 0,
        val qrLeft: Int = 0,
        val qrTop: Int = 0,
        val barcodeWidthPx: Int = 0,
        val barcodeHeightPx: Int = 0,
        val barcodeLeft: Int = 0,
        val barcodeTop: Int = 0,
        val defaultHtml: String,
    )

    /** Bump when built-in HTML templates change so existing installs refresh on next open. */
    private const val BUILTIN_REVISION = 14

    /**
     * Preference key holding the template revision last written to disk by ensureDefaultTemplates.
     */
    private const val PREF_BUILTIN_REVISION = "label_html_builtin_revision"

    /**
     * Price-label template: company, two name lines, price, currency per measure and code. The
     * page box is sized from the {page_w} and {page_h} placeholders. The empty 90px .qr box
     * matches Label-1's qrSizePx, so the QR overlay drawn later lands in blank space. If one of
     * them is changed, the other must change too.
     */
    private const val LABEL1_HTML = """
<!DOCTYPE html>
<html lang="bg">
<head>
<meta charset="utf-8"/>
<title>Label-1</title>
<style>
  * { box-sizing: border-box; margin: 0; padding: 0; }
  html, body { width: {page_w}px; height: {page_h}px; overflow: hidden;
    font-family: "Segoe UI", "DejaVu Sans", Arial, sans-serif; color: #000; background: #fff; }
  .page { width: {page_w}px; height: {page_h}px; padding: 8px 10px 6px 10px;
    display: flex; flex-direction: column; }
  .company { text-align: center; font-size: 18px; font-weight: 700; line-height: 1.1; }
  .rule { height: 2px; background: #000; margin: 5px 0 6px 0; }
  .name { font-size: 18px; font-weight: 700; line-height: 1.1; }
  .name2 { font-size: 18px; font-weight: 700; line-height: 1.1; min-height: 1.1em; }
  .body { flex: 1; display: flex; flex-direction: row; gap: 8px; margin-top: 6px; align-items: flex-start; }
  .qr { width: 90px; height: 90px; flex: 0 0 auto; background: #fff; }
  .right { flex: 1; display: flex; flex-direction: column; justify-content: space-between; min-height: 90px; }
  .price { font-size: 32px; font-weight: 700; line-height: 1; }
  .unit { font-size: 16px; font-weight: 700; margin-top: 3px; }
  .code { font-size: 15px; font-weight: 700; margin-top: auto; }
</style>
</head>
<body>
<div class="page">
  <div class="company">{company}</div>
  <div class="rule"></div>
  <div class="name">{name1}</div>
  <div class="name2">{name_l2}</div>
  <div class="body">
    <div class="qr"></div>
    <div class="right">
      <div>
        <div class="price">{price}</div>
        <div class="unit">{currency}/{measure}</div>
      </div>
      <div class="code">Арт.№ {code}</div>
    </div>
  </div>
</div>
</body>
</html>
"""

    /**
     * Weighed-goods template with name lines, {quantity}, unit {price} and {total}. Its blank .qr
     * box is 80px, matching Label-2's qrSizePx.
     */
    private const val LABEL2_HTML = """
<!DOCTYPE html>
<html lang="bg">
<head>
<meta charset="utf-8"/>
<title>Label-2</title>
<style>
  * { box-sizing: border-box; margin: 0; padding: 0; }
  html, body { width: {page_w}px; height: {page_h}px; overflow: hidden;
    font-family: "Segoe UI", "DejaVu Sans", Arial, sans-serif; color: #000; background: #fff; }
  .page { width: {page_w}px; height: {page_h}px; padding: 6px 10px 4px 10px;
    display: flex; flex-direction: column; }
  .name { font-size: 16px; font-weight: 700; line-height: 1.05; }
  .name2 { font-size: 16px; font-weight: 700; line-height: 1.05; min-height: 1.05em; }
  .rule { height: 2px; background: #000; margin: 4px 0 4px 0; }
  .body { flex: 1; display: flex; flex-direction: row; gap: 10px; align-items: stretch; }
  .qr { width: 80px; height: 80px; flex: 0 0 auto; background: #fff; }
  .right { flex: 1; display: flex; flex-direction: column; justify-content: space-between;
    border-top: 2px solid #000; border-bottom: 2px solid #000; padding: 2px 0; }
  .line { font-size: 14px; font-weight: 700; line-height: 1.1; }
  .total { font-size: 22px; font-weight: 700; line-height: 1.05; }
</style>
</head>
<body>
<div class="page">
  <div class="name">{name1}</div>
  <div class="name2">{name_l2}</div>
  <div class="rule"></div>
  <div class="body">
    <div class="qr"></div>
    <div class="right">
      <div class="line">Нето: {quantity} {measure}</div>
      <div class="line">{price} {currency}/{measure}</div>
      <div class="total">{total} {currency}</div>
    </div>
  </div>
</div>
</body>
</html>
"""

    /**
     * Lot template showing {quantity}, {lot}, {enddate}, {productiondate}, {serialno} and
     * {location}. The 110px .qr box matches Label-3's qrSizePx.
     */
    private const val LABEL3_HTML = """
<!DOCTYPE html>
<html lang="bg">
<head>
<meta charset="utf-8"/>
<title>Label-3</title>
<style>
  * { box-sizing: border-box; margin: 0; padding: 0; }
  html, body { width: {page_w}px; height: {page_h}px; overflow: hidden;
    font-family: "Segoe UI", "DejaVu Sans", Arial, sans-serif; color: #000; background: #fff; }
  .page { width: {page_w}px; height: {page_h}px; padding: 6px 10px 4px 10px;
    display: flex; flex-direction: column; }
  .name { font-size: 18px; font-weight: 700; line-height: 1.05; }
  .name2 { font-size: 18px; font-weight: 700; line-height: 1.05; min-height: 1.05em; }
  .mid { display: flex; flex-direction: row; gap: 10px; margin-top: 4px; align-items: flex-start; }
  .qr { width: 110px; height: 110px; flex: 0 0 auto; background: #fff; }
  .side { flex: 1; display: flex; flex-direction: column; gap: 2px; padding-top: 0; }
  .neto-lbl { font-size: 16px; font-weight: 700; }
  .neto-val { font-size: 22px; font-weight: 700; line-height: 1.05; }
  .lot { font-size: 14px; font-weight: 700; line-height: 1.15; }
  .foot { margin-top: 6px; font-size: 13px; font-weight: 700; line-height: 1.2; }
</style>
</head>
<body>
<div class="page">
  <div class="name">{name1}</div>
  <div class="name2">{name_l2}</div>
  <div class="mid">
    <div class="qr"></div>
    <div class="side">
      <div class="neto-lbl">Нето:</div>
      <div class="neto-val">{quantity} {measure}</div>
      <div class="lot">Партида: {lot}</div>
      <div class="lot">Годно до: {enddate}</div>
    </div>
  </div>
  <div class="foot">
    Произведено на: {productiondate}<br/>
    Сериен №: {serialno}<br/>
    Локация: {location}
  </div>
</div>
</body>
</html>
"""

    /**
     * Production template whose root element carries data-width-mm, data-height-mm, data-gap-mm,
     * data-fit, data-barcode-w/h and data-direction. At print time these values take precedence
     * over the Label-4 spec. It embeds three inline PNG images, and it places the barcode itself
     * through the {barcode_img} slot, whose 72px height matches data-barcode-h.
     */
    private const val LABEL4_HTML = """
<!DOCTYPE html>
<html lang="bg" data-width-mm="50" data-height-mm="70" data-gap-mm="2" data-fit="fixed" data-barcode-w="380" data-barcode-h="72" data-direction="0">
<head>
<meta charset="utf-8"/>
<title>Производствен / тегловен 50×70</title>
<style>
  * { box-sizing: border-box; margin: 0; padding: 0; }
  html, body {
    width: {page_w}px; height: {page_h}px; overflow: hidden;
    font-family: "Segoe UI", "DejaVu Sans", Arial, sans-serif;
    color: #000; background: #fff;
  }
  .page {
    width: {page_w}px; height: {page_h}px;
    padding: 4px 6px 4px 6px;
    display: flex; flex-direction: column; align-items: stretch;
    overflow: hidden;
  }
  .company {
    text-align: center; font-size: 22px; font-weight: 900;
    line-height: 1.05; text-transform: uppercase;
  }
  .addr {
    text-align: center; font-size: 12px; font-weight: 700;
    line-height: 1.15; margin-top: 2px;
  }
  .icons {
    display: flex; justify-content: center; align-items: center;
    gap: 8px; margin: 6px 0 4px 0; flex: 0 0 auto;
  }
  .vet {
    width: 68px; height: 48px; border: 2px solid #000; border-radius: 50%;
    display: flex; align-items: center; justify-content: center;
    font-size: 9px; font-weight: 900; text-align: center; line-height: 1.05;
  }
  .icons img {
    height: 54px; width: auto; display: block;
    image-rendering: pixelated;
  }
  .icons img.eko { height: 50px; }
  .name {
    text-align: center; font-size: 26px; font-weight: 900;
    line-height: 1.06; margin: 4px 0 2px 0; text-transform: uppercase;
  }
  .klass {
    font-size: 17px; font-weight: 900; line-height: 1.1; text-transform: uppercase;
  }
  .storage {
    font-size: 14px; font-weight: 800; line-height: 1.2;
    text-transform: uppercase; margin-top: 3px;
  }
  .mid {
    display: flex; justify-content: space-between; align-items: flex-start;
    gap: 8px; margin-top: 8px; flex: 0 0 auto;
  }
  .mid-l { flex: 1; font-size: 17px; font-weight: 800; line-height: 1.25; }
  .mid-r { text-align: right; font-size: 16px; font-weight: 800; line-height: 1.25; }
  .bb {
    margin-top: 8px; flex: 0 0 auto;
    font-size: 18px; font-weight: 900; line-height: 1.2;
    text-transform: uppercase;
  }
  .bb b { font-weight: 900; }
  .origin {
    margin-top: 3px; flex: 0 0 auto;
    font-size: 15px; font-weight: 900;
    text-transform: uppercase; line-height: 1.15;
  }
  .wt-block {
    margin-top: 8px; margin-bottom: 4px; flex: 0 0 auto;
    text-align: center;
  }
  .neto-lbl {
    font-size: 15px; font-weight: 800; text-transform: uppercase;
    letter-spacing: 0.02em;
  }
  .wt {
    margin-top: 2px; font-size: 44px; font-weight: 900;
    line-height: 1; white-space: nowrap;
  }
  .foot {
    flex: 0 0 auto;
    margin-top: 2px;
  }
  .bc-slot {
    height: 72px; width: 100%;
    background: #fff;
    display: flex; align-items: center; justify-content: center;
  }
  .bc-slot img {
    height: 72px; width: 100%;
    object-fit: fill;
    image-rendering: pixelated;
  }
  .bc-human {
    text-align: center; font-size: 15px; font-weight: 900;
    letter-spacing: 0.03em; margin-top: 2px; line-height: 1.1;
  }
</style>
</head>
<body>
<div class="page">
  <div class="company">{company}</div>
  <div class="addr">{company_address}</div>
  <div class="icons">
    <div class="vet">BG<br/>2402002<br/>EO</div>
    <img src="data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACsAAAA0CAIAAACcv1bZAAABc0lEQVR42s1YSQ7DIBBjLP7/5emhUorCNotpklMUATaeJQZR1RJ9ROR6D6+DMHYLf2NznMEMLEYCLPgwiVoSzxX7cAjcGliQvGyQF6AvBBcJsAQ4Xo03+C2eXQYk9c/LAFYCLmatp4MlwCwlt+xxSABaFLwJGMiGytI/LBi4GwqUQ7XsybXudzCnH2Ry0E66nst/oxjViz10Zgu71vIYCoPM1r/j13atbUrD9RH436hqP3L40bJmzeeXq1JE5DYeeZ++Ld01RQR68DWsHWDvHPdE6VexwA9t2Rp+tj2Z+d3hcr34qjr8aK9kcE1fxL8MO9c5Br0MeESAlg1YR+BwR8FpE7aVAXT9t1vi9MS3nJ0plkKePbqXUpCMfRJeVZFJwDz8LxNjJGauxBfEExXoWhOsTvfv+0QiD3JH4p9c1+5jYdeCPtEir7EC7VNAseozDEtE8FQ39P2ZAhbGPgWsM1M4EDUGvL2py94fvPdunXVz0z4fCfsUbRrC2kYAAAAASUVORK5CYII=" alt="PAP22"/>
    <img class="eko" src="data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAFIAAAAsCAIAAAB5Znh9AAAB+ElEQVR42t1a2ZLEIAiMFP//y+7DVGVTgpzGIzzOJNgtCAgptdbrKCmlXNeVhI3HEc5zPob2TXiU4LSVXHLbswcjBu9Wi7sRvsH1YGQ8/I4LpdEyJGC86tVJbD/NMFzvhieZssMhkbMBynpQ83tPucyZImGf1wHTVS04WALyqupjqpEtu9bo6SEBe/Tr/VIfYtfj5Wx3wyeSnloYfnICocHCmTIxLsQqh+sECXCWjyG4Vl0St1WPDQicYufku82W4UwcmbJEjc+LrW13RaH8fLtkgi95tX2XcRNTT66IcVXBvLbyR2+2MFbF6jOxWvoV2kK0dIVcqodeodnsQm8E79Ie2KbKdwJeYv5UC8/WwqrzNn9daNop+YiV5zChqwU7tFPmYwDverG4nSyh1X9VGA1N2MTrAt2YjCvBVh5rz5qqJeTcBLv1Pe2dKcum9LTh5i1eSqDWKpc3pugjdE4zZHpmkcs17+06NjkpbHt4SOLdeX5sahh/UuAbxeaA+/byieep1t5f0Nug/uUP4/1Zjer/A2fuFaMe+RV2CQwnZCEtURrywfF24Lyxg+KBwEyLalFbguxs8Oc1wmjRTo+FJPwF6u6yDNUxKLW2d6bpjazP7pWKFjOfkah2y1RasW9dejVfY/OSmTN/J4Ed91FizDvgxBorfyL+AFipv1IkPnAbAAAAAElFTkSuQmCC" alt="ЕКОБУЛПАК"/>
    <img src="data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAADoAAAA0CAIAAABU07wPAAABwUlEQVR42t1awa7EIAishP//Zd6h2cZopTCATZ8nk1WYRcAB20TkSB2tNX1BRGNLgTtDnMVa1pTD7UG4RF0bfbtguJi+oBAQ7qkmy+/toN1wYaMOvrtybl0sYUYNYlUiT08s9JYDKDlOQUwvYr2FpSOmF+26Eqggpj1YvdtXiKlC2aMQS7DeIuYgATCuwbKhiAzCKW5a+Y0KPjSsIX2dC0QEt9FYdBwl6dOO22VgSvTIInv32ymeEFo3MFF2A3PQtMNKhcfMYe4y8Lm3xHcjbF0fDCvTFRQxIdpp13ihxRFMCqUqutsbxuoranqL+xWGWsXgilu+LuY4EkY9qVjN388MKffzJusOiHvo8zzdxoR520VcehIzzCuyyr5rIsWFvpTIRISBUqK/z1a+W8SHONhumZOXMYthfJJ28ilY/nPxox+u1zBBMnQtZviwzl9vfVdPupHuJWcdqNd3MV2ERQNcawQbw7STIcxYjTnE6gyKgZWGeNY/BDuQq7juqcIwyXIDd9Np1Wq1VzJwi3L+h5TyZBC5F1zFoiPpbHhKedRCic8y1VjdBPJCXAHacnr//ZH1k0/Y3/tA4JOfX2z+uOUPmlbFIPOzl/0AAAAASUVORK5CYII=" alt="Tidyman"/>
  </div>
  <div class="name">{name}</div>
  <div class="klass">{catalog1}</div>
  <div class="storage">Съхранение при: {description}</div>
  <div class="mid">
    <div class="mid-l">
      {catalog3}<br/>
      Партида: L: {lot}
    </div>
    <div class="mid-r">{catalog2}</div>
  </div>
  <div class="bb">НАЙ-ДОБЪР ДО <b>{enddate_short}</b></div>
  <div class="origin">Произход България</div>
  <div class="wt-block">
    <div class="neto-lbl">Нетно количество</div>
    <div class="wt">{quantity_comma} {measure}</div>
  </div>
  <div class="foot">
    <div class="bc-slot"><img src="{barcode_img}" alt=""/></div>
    <div class="bc-human">{barcode_human}</div>
  </div>
</div>
</body>
</html>
"""

    /**
     * Built-in specs keyed by template number. For example, Label-2 is 56×25 mm with a 3 mm gap
     * and an 80px QR at (12, 70). Label-4 has no QR and a 380×72 barcode size.
     */
    private val SPECS: Map<Int, Spec> = mapOf(
        1 to Spec(
            1, 50.0, 38.0, 0.0, 90, 12, 88,
            defaultHtml = LABEL1_HTML,
        ),
        2 to Spec(
            2, 56.0, 25.0, 3.0, 80, 12, 70,
            defaultHtml = LABEL2_HTML,
        ),
        3 to Spec(
            3, 56.0, 43.0, 3.0, 110, 12, 70,
            defaultHtml = LABEL3_HTML,
        ),
        // Label-4: production / weight label 50×70 mm
        4 to Spec(
            4, 50.0, 70.0, 2.0,
            barcodeWidthPx = 380,
            barcodeHeightPx = 72,
            defaultHtml = LABEL4_HTML,
        ),
    )

    /**
     * Overrides read from the template's data attributes. A null means the attribute was absent or
     * did not parse, so the spec value is used instead.
     */
    private data class HtmlMeta(
        val widthMm: Double? = null,
        val heightMm: Double? = null,
        val gapMm: Double? = null,
        val fitFixed: Boolean = false,
        val barcodeW: Int? = null,
        val barcodeH: Int? = null,
        val direction: Int? = null,
    )

    /**
     * Returns the first data-<name> attribute value found anywhere in the HTML, in either quote
     * style and ignoring case, with the value trimmed. A missing or empty value gives null. The
     * name is placed into the pattern unescaped; the callers pass only letters and hyphens.
     */
    private fun dataAttr(html: String, name: String): String? {
        val m = Regex("""data-$name\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE).find(html)
        return m?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Parses each known attribute independently. For example, data-width-mm="abc" yields a null
     * width while the other fields still parse. Only data-fit="fixed", in any letter case, sets
     * fitFixed. Direction is clamped, so "5" becomes 1 and "-2" becomes 0.
     */
    private fun parseHtmlMeta(html: String): HtmlMeta {
        return HtmlMeta(
            widthMm = dataAttr(html, "width-mm")?.toDoubleOrNull(),
            heightMm = dataAttr(html, "height-mm")?.toDoubleOrNull(),
            gapMm = dataAttr(html, "gap-mm")?.toDoubleOrNull(),
            fitFixed = dataAttr(html, "fit")?.equals("fixed", ignoreCase = true) == true,
            barcodeW = dataAttr(html, "barcode-w")?.toIntOrNull(),
            barcodeH = dataAttr(html, "barcode-h")?.toIntOrNull(),
            direction = dataAttr(html, "direction")?.toIntOrNull()?.coerceIn(0, 1),
        )
    }

    /**
     * For example, 3 gives "Label-3.html".
     */
    fun htmlFileName(number: Int): String = "Label-$number.html"

    /**
     * The same path is written by ensureDefaultTemplates and read by loadHtml and hasHtmlTemplate.
     */
    fun htmlFile(context: Context, number: Int): File =
        File(LabelPrinting.templatesDir(context), htmlFileName(number))

    /**
     * Seeds the defaults first, so a built-in number normally reports true. The result is true
     * only if the file exists and contains non-whitespace text.
     */
    fun hasHtmlTemplate(context: Context, number: Int): Boolean {
        ensureDefaultTemplates(context)
        return htmlFile(context, number).takeIf { it.exists() }?.readText(Charsets.UTF_8)?.isNotBlank() == true
    }

    /**
     * Every failure inside is swallowed by runCatching, so the caller sees no error, and the
     * stored revision is not updated when a write fails part way. The next call therefore retries.
     */
    fun ensureDefaultTemplates(context: Context) {
        runCatching {
            // This is a non-local return from the whole function: when
            // LabelPrinting.isManagerSynced reports true, no file or preference is touched.
            if (LabelPrinting.isManagerSynced(context)) return
            val dir = LabelPrinting.templatesDir(context)
            if (!dir.exists()) dir.mkdirs()
            val prefs = AppUserPreferences.prefs(context)
            // A fresh install reads 0, and a stored 13 is below 14, so both refresh. A stored 14
            // only fills in missing files.
            val forceRefresh = prefs.getInt(PREF_BUILTIN_REVISION, 0) < BUILTIN_REVISION
            SPECS.values.forEach { spec ->
                val f = htmlFile(context, spec.number)
                // Without a refresh, files that already exist, including user-edited ones, are
                // kept. With a refresh, all four built-in files are rewritten.
                if (!forceRefresh && f.exists()) return@forEach
                f.writeText(spec.defaultHtml.trimIndent() + "\n", Charsets.UTF_8)
            }
            // The revision is stored only after every file was written; a throw in the loop skips
            // this line.
            if (forceRefresh) {
                prefs.edit().putInt(PREF_BUILTIN_REVISION, BUILTIN_REVISION).apply()
            }
        }
    }

    /**
     * Returns "" for a number with no spec. For a known number it returns the file's text, falling
     * back to the built-in HTML when the file is missing, unreadable or blank.
     */
    fun loadHtml(context: Context, number: Int): String {
        ensureDefaultTemplates(context)
        val spec = SPECS[number] ?: return ""
        val f = htmlFile(context, number)
        return runCatching { f.readText(Charsets.UTF_8) }.getOrNull().takeIf { !it.isNullOrBlank() }
            ?: spec.defaultHtml.trimIndent()
    }

    /**
     * Runs on the IO dispatcher and renders one page per row. Any early failure returns a message
     * string. Otherwise it returns whatever sendRawLabelPayload returns for the finished payload.
     * A raster size mismatch throws out of this function instead of returning a message.
     */
    suspend fun printLabelsHtml(
        context: Context,
        template: LabelPrinting.Template,
        rows: List<OrderRow>,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO> = emptyList(),
        operationNote: String = "",
        /** Lot/location label mode. */
        lotLabelMode: Boolean = false,
        /** Optional per-row override. When set, takes precedence over [lotLabelMode]. */
        lotLabelModeForRow: ((OrderRow) -> Boolean)? = null,
    ): String? = withContext(Dispatchers.IO) {
        // Nothing is rendered unless a label printer is configured.
        val printer = LabelPrinting.resolveLabelPrinter(context)
            ?: return@withContext "Няма добавен етикетен принтер в Настройки → Принтери."
        // A spec is required even when a user HTML file exists, because QR placement, copies and
        // fallback sizes come from it.
        val spec = SPECS[template.number]
            ?: return@withContext "Няма HTML шаблон за Label-${template.number}."
        val html = loadHtml(context, template.number)
        if (html.isBlank()) return@withContext "Празен HTML шаблон Label-${template.number}."

        // Attribute values replace spec values one by one. For the built-in Label-4, all of width
        // 50, height 70 and gap 2 come from the HTML.
        val meta = parseHtmlMeta(html)
        val widthMm = meta.widthMm ?: spec.widthMm
        val heightMm = meta.heightMm ?: spec.heightMm
        val gapMm = meta.gapMm ?: spec.gapMm
        val widthDots = LabelBitmapRaster.mmToDots(widthMm)
        val heightDots = LabelBitmapRaster.mmToDots(heightMm)
        // The gap in dots is clamped at zero, so a negative gap attribute cannot produce a
        // negative value.
        val gapDots = LabelBitmapRaster.mmToDots(gapMm).coerceAtLeast(0)
        // Labels 1 to 3 have no barcode size, so bcW and bcH stay 0 and their barcode overlay is
        // skipped.
        val bcW = (meta.barcodeW ?: spec.barcodeWidthPx).coerceAtLeast(0)
        val bcH = (meta.barcodeH ?: spec.barcodeHeightPx).coerceAtLeast(0)

        // A template that embeds {qr_img} or {barcode_img} receives the image through
        // substitution, so the matching bitmap overlay below is skipped.
        val useHtmlQr = html.contains("{qr_img}", ignoreCase = true)
        val useHtmlBarcode = html.contains("{barcode_img}", ignoreCase = true)

        // Each row becomes a pair of packed one-bit pixels and a copy count. An empty row list
        // maps to no jobs, which is reported after the map.
        val jobs = rows.map { row ->
            val rowLot = lotLabelModeForRow?.invoke(row) ?: lotLabelMode
            // Labels 2 and 3 prefer the weight barcode only outside lot mode, Label-4 always does,
            // and Label-1 never does.
            val preferWeightBarcode = template.number != 1 && (template.number == 4 || !rowLot)
            // Label-4 is always filled in lot mode, whatever the row mode. qrSizePx is raised to
            // at least 1, so Label-4's 0 is passed as 1.
            val values = LabelPrinting.rowValuesForHtml(
                row,
                company = company,
                currency = currency,
                goodsGroupName = LabelPrinting.goodsGroupNameFor(row.item, goodsGroups),
                lotLabelMode = rowLot || template.number == 4,
                operationNote = operationNote,
                preferWeightBarcode = preferWeightBarcode,
                qrSizePx = spec.qrSizePx.coerceAtLeast(1),
                pageW = widthDots,
                pageH = heightDots,
                printUser = LabelPrinting.currentUserName(context),
                companyAddress = LabelPrinting.companyAddressLine(context),
                barcodeWidthPx = bcW,
                barcodeHeightPx = bcH,
            )
            // Replaces the template's placeholders with this row's values.
            val filled = LabelPrinting.substitute(html, values)
            val fixed = LabelBitmapRaster.prepareHtmlFixedSize(filled, widthDots, heightDots)
            // Declared var because fitting may replace it with a new bitmap.
            var bitmap = LabelBitmapRaster.renderHtmlToBitmap(
                context.applicationContext,
                fixed,
                widthDots,
                heightDots,
            )
            // The built-in Label-4 declares data-fit="fixed" and skips this step. Labels 1 to 3
            // have no fit attribute and get fitted.
            if (!meta.fitFixed) {
                // Templates without a fixed layout get their inked area scaled to the label.
                val fitted = LabelBitmapRaster.fitInkToLabel(
                    bitmap,
                    widthDots,
                    heightDots,
                    margin = 0.06f,
                )
                // The old bitmap is recycled only when a different object came back, so an
                // unchanged bitmap is not recycled while still in use.
                if (fitted !== bitmap) {
                    bitmap.recycle()
                    bitmap = fitted
                }
            }
            // The QR is drawn after fitting, at fixed spec pixels, so its position does not move
            // with the scaled content.
            if (!useHtmlQr && spec.qrSizePx > 0) {
                // Turns &amp;, &lt;, &gt; and &quot; back into plain characters so the QR encodes
                // the text rather than its HTML entity form.
                val qrText = (values["qrcode"] ?: "")
                    .replace("&amp;", "&")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                // A null result skips the QR, and the label prints without it.
                val qrBitmap = LabelBitmapRaster.qrBitmap(qrText, spec.qrSizePx)
                if (qrBitmap != null) {
                    // The QR bitmap is recycled even if drawing it throws.
                    try {
                        LabelBitmapRaster.drawQrOverlay(bitmap, qrBitmap, spec.qrLeft, spec.qrTop)
                    } finally {
                        qrBitmap.recycle()
                    }
                }
            }
            // The overlay needs no {barcode_img} placeholder, a positive size and a spec position
            // with a non-negative left and a top above zero.
            if (!useHtmlBarcode && bcW > 0 && bcH > 0 && spec.barcodeLeft >= 0 && spec.barcodeTop > 0) {
                // barcode_digits is preferred when it is non-blank, then barcode, then an empty
                // string. Only &amp; is turned back into a character before trimming.
                val code = (values["barcode_digits"]?.takeIf { it.isNotBlank() } ?: values["barcode"] ?: "")
                    .replace("&amp;", "&")
                    .trim()
                // A null result leaves the label without a barcode.
                val barcodeBitmap = LabelBitmapRaster.code128Bitmap(code, bcW, bcH)
                if (barcodeBitmap != null) {
                    try {
                        LabelBitmapRaster.drawBarcodeOverlay(
                            bitmap,
                            barcodeBitmap,
                            spec.barcodeLeft,
                            spec.barcodeTop,
                        )
                    } finally {
                        barcodeBitmap.recycle()
                    }
                }
            }
            // The page bitmap is recycled after conversion, including when the size check below
            // throws.
            try {
                // Returns the packed pixel bytes and the number of bytes per row.
                val (mono, widthBytes) = LabelBitmapRaster.toMono1Bit(bitmap)
                // The packed size must equal bytes per row times the label height. For example, 50
                // bytes per row and 560 rows must give 28000 bytes; any other size aborts the
                // whole print.
                require(widthBytes * heightDots == mono.size) {
                    "Raster mismatch Label-${template.number}: ${bitmap.width}x${bitmap.height}"
                }
                // Labels 3 and 4 always print one copy. The others use the row's "copies" value,
                // raised to at least 1. For example, "3" gives 3, while "0" and "abc" both give 1.
                mono to (if (template.number == 3 || template.number == 4) 1 else (values["copies"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1))
            } finally {
                bitmap.recycle()
            }
        }

        // Reached only for an empty row list, before any printer output.
        if (jobs.isEmpty()) return@withContext "Няма редове за печат."

        // TSPL takes the label size in millimetres plus the direction attribute, defaulting to 0.
        // EPL takes dot sizes instead.
        val payload = when (printer.language) {
            LabelPrinting.LabelLanguage.TSPL ->
                LabelBitmapRaster.buildTsplBitmapJob(
                    widthMm,
                    heightMm,
                    gapMm,
                    jobs,
                    direction = meta.direction ?: 0,
                )
            // A positive gap is sent as at least 16 dots, and a zero gap as 0.
            LabelPrinting.LabelLanguage.EPL ->
                LabelBitmapRaster.buildEplGwJob(
                    widthDots,
                    heightDots,
                    gapDots = if (gapMm > 0) gapDots.coerceAtLeast(16) else 0,
                    pages = jobs,
                )
        }
        // The payload is sent with a post-send delay of 2500 ms, and the result of that call is
        // what this function returns.
        LabelPrinting.sendRawLabelPayload(context, payload, postSendDelayMs = 2500)
    }
}
