/*
 * Turns order rows into pallet-card labels for a thermal label printer. Rows are filtered and
 * merged per item and lot, then split into pages that match the template's card capacity. Each
 * page is written into an HTML template, rendered offscreen by a WebView, reframed to the label
 * size and packed into 1-bit rows for a TSPL or EPL job. Templates are PalletCard-<number>.html
 * files in the app's external files directory, and the number picks the label geometry. Built-in
 * copies are written there unless LabelPrinting.isManagerSynced is true. All sizes are printer
 * dots at 203 dpi, padded to whole bytes, and the same dot sizes feed the CSS placeholders, the
 * bitmap and the job headers.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.lanlavo.fastgett.data.model.RegistrationDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.roundToInt

/** Палетна карта — HTML шаблони (100×80 и 50×70), растеризирани до bitmap за етикетен принтер. */
object PalletCardPrinting {

  /**
   * Preference key holding the built-in template revision last written to disk.
   * ensureDefaultTemplates compares it with BUILTIN_REVISION.
   */
  private const val PREF_BUILTIN_REVISION = "pallet_card_builtin_revision"
  /**
   * Raising this number makes the next ensureDefaultTemplates call overwrite PalletCard-1.html and
   * PalletCard-2.html once, which discards local edits to those two files.
   */
  private const val BUILTIN_REVISION = 15
  private const val PREF_SELECTED_TEMPLATE_ID = "pallet_card_selected_template_id"
  /**
   * Printer resolution used by mmToDots: 203 dots per 25.4 mm, about 8 dots per millimetre.
   */
  private const val DPI = 203
  /**
   * Side of the QR drawn on compact cards. It must match the 96px .qr-slot box in
   * DEFAULT_HTML_COMPACT_50X70, or the code will cover card text or leave the slot blank.
   */
  private const val PALLET2_QR_SIZE_PX = 96
  /**
   * Upper bound for one WebView render; renderHtmlToBitmap returns null once it passes.
   */
  private const val RENDER_TIMEOUT_MS = 12_000L
  /**
   * Delay after which the page is captured even if onPageFinished never arrives.
   */
  private const val RENDER_FALLBACK_CAPTURE_MS = 2_500L

  /**
   * Subdirectory of the app's external files directory that holds the template files.
   */
  private const val TEMPLATES_DIR = "label_templates"
  /**
   * Built-in 100×80 template, up to three cards per page. fillTemplate replaces each braced
   * placeholder literally. {page_w} and {page_h} receive the label size in dots, so at the 160 dpi
   * render density one CSS px is one printer dot. {items_html} receives the card blocks.
   */
  private const val DEFAULT_HTML = """
<!DOCTYPE html>
<html lang="bg">
<head>
<meta charset="utf-8"/>
<title>Палетна карта 100×80</title>
<style>
  * { box-sizing: border-box; margin: 0; padding: 0; }
  html, body {
    width: {page_w}px;
    height: {page_h}px;
    overflow: hidden;
    font-family: "Segoe UI", "DejaVu Sans", Arial, sans-serif;
    color: #000;
    background: #fff;
  }
  .page {
    width: {page_w}px;
    height: {page_h}px;
    padding: 12px 36px 14px 36px;
    display: flex;
    flex-direction: column;
    justify-content: flex-start;
    align-items: stretch;
  }
  .header {
    border-bottom: 2px solid #000;
    padding-bottom: 5px;
    margin-bottom: 7px;
    flex: 0 0 auto;
    width: 100%;
    text-align: left;
  }
  .title-row {
    display: flex;
    justify-content: space-between;
    align-items: baseline;
    gap: 12px;
    font-size: 24px;
    font-weight: 700;
    line-height: 1.15;
    margin-bottom: 3px;
  }
  .title-row .page-no { float: none; display: inline; margin: 0; white-space: nowrap; }
  .company { font-size: 18px; font-weight: 700; line-height: 1.15; text-align: center; }
  .meta { margin-top: 3px; font-size: 16px; line-height: 1.25; text-align: center; }
  .page-no {
    float: none;
    display: block;
    text-align: right;
    font-size: 24px;
    font-weight: 700;
  }
  .content { flex: 0 1 auto; overflow: hidden; width: 100%; }
  .card {
    border: 2px solid #000;
    border-radius: 6px;
    padding: 7px 10px;
    margin-bottom: 7px;
    width: 100%;
    box-sizing: border-box;
  }
  .row1 {
    display: flex; justify-content: space-between; gap: 12px;
    font-size: 20px; font-weight: 700; line-height: 1.15;
  }
  .name { margin-top: 2px; font-size: 20px; font-weight: 700; line-height: 1.15; text-align: center; }
  .desc { margin-top: 2px; font-size: 15px; line-height: 1.2; text-align: center; }
  .lot { margin-top: 2px; font-size: 15px; line-height: 1.2; text-align: center; font-weight: 400; }
  .lot b, .lot .lot-val { font-weight: 700; }
</style>
</head>
<body>
<div class="page">
  <div class="header">
    <div class="title-row">
      <span>Палетна карта No: {document}</span>
      <span class="page-no">{page}/{pages}</span>
    </div>
    <div class="company">{company}</div>
    <div class="meta">
      ЕИК: {eik} · Обект: {object}<br/>
      Приемане: {datetime} · Потребител: {user}
    </div>
  </div>
  <div class="content">
{items_html}
  </div>
</div>
</body>
</html>
"""

  /**
   * Built-in 50×70 template for template number 2. Each card takes a fixed half of the content
   * area, so a single card never stretches. The right-hand .qr-slot stays empty;
   * overlayCompactPalletQrs draws into it after rendering. That overlay reuses the 8px page
   * padding, 6px gap and 96px slot from this CSS, so change both places together.
   */
  private const val DEFAULT_HTML_COMPACT_50X70 = """
<!DOCTYPE html>
<html lang="bg">
<head>
<meta charset="utf-8"/>
<title>Палетна карта 50×70</title>
<style>
  * { box-sizing: border-box; margin: 0; padding: 0; }
  html, body {
    width: {page_w}px;
    height: {page_h}px;
    overflow: hidden;
    font-family: "Segoe UI", "DejaVu Sans", Arial, sans-serif;
    color: #000;
    background: #fff;
  }
  .page {
    width: {page_w}px;
    height: {page_h}px;
    padding: 6px 8px 8px 8px;
    display: flex;
    flex-direction: column;
    justify-content: flex-start;
    align-items: stretch;
  }
  .header {
    border-bottom: 3px solid #000;
    padding-bottom: 5px;
    margin-bottom: 6px;
    flex: 0 0 auto;
    width: 100%;
  }
  .title-row {
    display: flex;
    justify-content: space-between;
    align-items: baseline;
    gap: 8px;
    font-size: 24px;
    font-weight: 700;
    line-height: 1.1;
    margin-bottom: 3px;
  }
  .title-row .page-no { white-space: nowrap; font-size: 22px; }
  .company {
    font-size: 18px;
    font-weight: 700;
    line-height: 1.1;
    text-align: center;
  }
  .meta {
    margin-top: 2px;
    font-size: 14px;
    line-height: 1.2;
    text-align: center;
  }
  .content {
    flex: 1 1 auto;
    display: flex;
    flex-direction: column;
    justify-content: flex-start;
    gap: 6px;
    overflow: hidden;
    width: 100%;
    min-height: 0;
  }
  .card {
    /* Фиксирана височина ≈ 1/2 от зоната (макс. 2 карти) — единичната не се разтяга. */
    flex: 0 0 calc((100% - 6px) / 2);
    height: calc((100% - 6px) / 2);
    max-height: calc((100% - 6px) / 2);
    border: 3px solid #000;
    border-radius: 8px;
    padding: 6px 8px;
    width: 100%;
    display: flex;
    flex-direction: row;
    align-items: center;
    gap: 6px;
    min-height: 0;
    overflow: hidden;
  }
  .card-text {
    flex: 1 1 auto;
    min-width: 0;
    display: flex;
    flex-direction: column;
    justify-content: center;
  }
  .qr-slot {
    flex: 0 0 96px;
    width: 96px;
    height: 96px;
    background: #fff;
  }
  .row1 {
    display: flex;
    justify-content: space-between;
    align-items: baseline;
    gap: 6px;
    font-size: 19px;
    font-weight: 700;
    line-height: 1.1;
  }
  .row1 .qty { white-space: nowrap; font-size: 25px; }
  .name {
    margin-top: 4px;
    font-size: 22px;
    font-weight: 700;
    line-height: 1.12;
    text-align: center;
  }
  .desc {
    margin-top: 3px;
    font-size: 15px;
    line-height: 1.15;
    text-align: center;
  }
  .lot {
    margin-top: 4px;
    font-size: 16px;
    line-height: 1.25;
    text-align: center;
    font-weight: 400;
  }
  .lot b, .lot .lot-val { font-weight: 700; }
</style>
</head>
<body>
<div class="page">
  <div class="header">
    <div class="title-row">
      <span>Палетна карта No: {document}</span>
      <span class="page-no">{page}/{pages}</span>
    </div>
    <div class="company">{company}</div>
    <div class="meta">
      ЕИК: {eik} · {object}<br/>
      {datetime} · {user}
    </div>
  </div>
  <div class="content">
{items_html}
  </div>
</div>
</body>
</html>
"""

  /**
   * Printable template: the file name and display name come from disk, and the geometry comes from
   * layoutFor(number). The dot sizes are recomputed on each access.
   */
  data class Template(
    val id: String,
    val number: Int,
    val displayName: String,
    val fileName: String,
    val widthMm: Double,
    val heightMm: Double,
    val maxCardsPerPage: Int,
    val gapMm: Double,
  ) {
    /**
     * For 100 mm: 100 / 25.4 × 203 = 799.2, truncated to 799, padded to 800 dots.
     */
    val widthDots: Int get() = mmToDots(widthMm)
    val heightDots: Int get() = mmToDots(heightMm)
    /**
     * The division is exact because mmToDots always returns a multiple of 8: 800 dots give 100
     * bytes per row.
     */
    val widthBytes: Int get() = widthDots / 8
  }

  /**
   * Header texts already normalised by buildHeader, with "—" standing for a missing value.
   */
  data class Header(
    val company: String,
    val eik: String,
    val objectName: String,
    val dateTime: String,
    val userName: String,
    val documentNumber: String = "—",
  )

  /**
   * Only names like PalletCard-3.html count, in any letter case; group 1 is the template number.
   */
  private val FILE_REGEX = Regex("^PalletCard-(\\d+)\\.html$", RegexOption.IGNORE_CASE)
  /**
   * Lazily matches the first <title> text, trimmed, which becomes part of the display name.
   */
  private val HTML_TITLE_REGEX = Regex("<title>\\s*([^<]+?)\\s*</title>", RegexOption.IGNORE_CASE)

  /** Размери на етикета и брой карти на страница. */
  private data class LayoutSpec(
    val widthMm: Double,
    val heightMm: Double,
    val maxCardsPerPage: Int,
    val gapMm: Double,
  )

  /**
   * Only number 2 maps to the 50×70 two-card layout. Every other number, including unknown ones,
   * gets 100×80 with three cards.
   */
  private fun layoutFor(number: Int): LayoutSpec =
    when (number) {
      2 -> LayoutSpec(widthMm = 50.0, heightMm = 70.0, maxCardsPerPage = 2, gapMm = 2.0)
      else -> LayoutSpec(widthMm = 100.0, heightMm = 80.0, maxCardsPerPage = 3, gapMm = 2.0)
    }

  private fun templateFromNumber(number: Int, displayName: String, fileName: String): Template {
    val layout = layoutFor(number)
    return Template(
      id = templateId(number),
      number = number,
      displayName = displayName,
      fileName = fileName,
      widthMm = layout.widthMm,
      heightMm = layout.heightMm,
      maxCardsPerPage = layout.maxCardsPerPage,
      gapMm = layout.gapMm,
    )
  }

  /**
   * The id is derived from the number, so a saved id keeps matching a file as long as its number
   * is unchanged.
   */
  fun templateId(number: Int): String = "pallet_$number"

  /**
   * A blank or whitespace-only stored value counts as no saved choice.
   */
  fun savedTemplateId(context: Context): String? =
    AppUserPreferences.prefs(context).getString(PREF_SELECTED_TEMPLATE_ID, null)?.trim()?.takeIf { it.isNotEmpty() }

  /**
   * Blank ids are ignored, so an empty value never replaces an existing choice.
   */
  fun saveSelectedTemplateId(context: Context, templateId: String) {
    val id = templateId.trim()
    if (id.isEmpty()) return
    AppUserPreferences.putString(context, PREF_SELECTED_TEMPLATE_ID, id)
  }

  /** Последно запаметеният шаблон от наличните; null ако няма запазен избор или не е намерен. */
  fun resolveSavedTemplate(context: Context): Template? {
    // Returns null when the saved id matches no current file; the stored preference itself is left
    // in place.
    val id = savedTemplateId(context) ?: return null
    return availableTemplates(context).firstOrNull { it.id == id }
  }

  /** Шаблон за печат: запазен избор → единствен наличен; иначе null. */
  fun resolveTemplateForPrint(context: Context): Template? {
    val templates = availableTemplates(context)
    if (templates.isEmpty()) return null
    // A saved choice that still exists wins over everything else.
    resolveSavedTemplate(context)?.let { return it }
    // With exactly one template the choice is unambiguous, so it is saved for later calls. With
    // several templates and no valid saved choice, the method returns null and the caller has to
    // ask.
    if (templates.size == 1) {
      return templates.first().also { saveSelectedTemplateId(context, it.id) }
    }
    return null
  }

  fun templatesDir(context: Context): File = File(context.getExternalFilesDir(null), TEMPLATES_DIR)

  /** Шаблони, намерени в label_templates (PalletCard-<номер>.html), подредени по номер. */
  fun availableTemplates(context: Context): List<Template> {
    // Runs on every call, so listing may first write or rewrite the built-in files.
    ensureDefaultTemplates(context)
    val dir = templatesDir(context)
    // listFiles returns null for a missing or unreadable directory; orEmpty turns that into an
    // empty list.
    val files = dir.listFiles().orEmpty().filter { it.isFile }

    // Files that don't match FILE_REGEX, or whose number overflows Int, are dropped. An unreadable
    // file still appears, named by its number only.
    val found = files.mapNotNull { f ->
      val number = FILE_REGEX.matchEntire(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: return@mapNotNull null
      val html = runCatching { f.readText(Charsets.UTF_8) }.getOrNull()
      val displayName = displayNameFor(number, html)
      templateFromNumber(number, displayName = displayName, fileName = f.name)
    }.sortedBy { it.number }

    // Няма намерени шаблони и няма синхронизация от Manager → вграденият шаблон 1.
    return if (found.isEmpty() && !LabelPrinting.isManagerSynced(context)) {
      // This fallback template 1 points at PalletCard-1.html even when that file is absent;
      // loadTemplateHtml then supplies the built-in HTML. When a sync is reported, an empty list
      // is returned instead.
      listOf(
        templateFromNumber(
          1,
          displayName = displayNameFor(1, DEFAULT_HTML),
          fileName = "PalletCard-1.html",
        ),
      )
    } else {
      found
    }
  }

  private fun displayNameFor(number: Int, html: String?): String {
    val title = html
      ?.let { HTML_TITLE_REGEX.find(it)?.groupValues?.getOrNull(1)?.trim() }
      ?.takeIf { it.isNotEmpty() }
    // Example: DEFAULT_HTML yields "PalletCard-1 — Палетна карта 100×80". A missing or blank title
    // gives the generic suffix.
    return if (title != null) "PalletCard-$number — $title" else "PalletCard-$number — Палетна карта"
  }

  /** Зарежда HTML на шаблона от файла; при грешка или празен файл — вградения шаблон. */
  fun loadTemplateHtml(context: Context, template: Template): String {
    ensureDefaultTemplates(context)
    val f = File(templatesDir(context), template.fileName)
    // The built-in fallback is chosen by number, the same way as layoutFor: 2 gets the compact
    // HTML, any other number the 100×80 one.
    val builtIn = if (template.number == 2) DEFAULT_HTML_COMPACT_50X70 else DEFAULT_HTML
    // A missing, unreadable or whitespace-only file falls back to the built-in HTML.
    return runCatching { f.readText(Charsets.UTF_8).takeIf { it.isNotBlank() } }
      .getOrNull()
      ?: builtIn.trimIndent()
  }

  /** Записва вградените шаблони PalletCard-1/2.html, ако липсват или ревизията им е остаряла. */
  fun ensureDefaultTemplates(context: Context) {
    // runCatching swallows I/O failures. A failed write leaves the revision unsaved, so the next
    // call tries again.
    runCatching {
      // Non-local return out of ensureDefaultTemplates. When isManagerSynced is true, nothing is
      // written and the existing files stay as they are.
      if (LabelPrinting.isManagerSynced(context)) return

      val dir = templatesDir(context)
      if (!dir.exists()) dir.mkdirs()

      val prefs = AppUserPreferences.prefs(context)
      // True once after BUILTIN_REVISION is raised, and on first run when nothing is stored yet
      // (0).
      val force = prefs.getInt(PREF_BUILTIN_REVISION, 0) < BUILTIN_REVISION
      listOf(
        "PalletCard-1.html" to DEFAULT_HTML,
        "PalletCard-2.html" to DEFAULT_HTML_COMPACT_50X70,
      ).forEach { (fileName, html) ->
        val f = File(dir, fileName)
        // Without a revision bump, only missing files are written, so edited files are kept.
        if (!force && f.exists()) return@forEach
        f.writeText(html.trimIndent() + "\n", Charsets.UTF_8)
      }
      // Stored only after both files are written; an exception above skips this step.
      if (force) {
        prefs.edit().putInt(PREF_BUILTIN_REVISION, BUILTIN_REVISION).apply()
      }
    }
  }

  /**
   * Reads the stored registration JSON from the "app_settings" preferences. Returns null when it
   * is absent, blank or not parseable by Gson.
   */
  fun registration(context: Context): RegistrationDTO? {
    val sp = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    val json = sp.getString("registration_json", null)?.trim().orEmpty()
    if (json.isEmpty()) return null
    return runCatching { Gson().fromJson(json, RegistrationDTO::class.java) }.getOrNull()
  }

  fun buildHeader(
    context: Context,
    objectName: String?,
    userName: String?,
    dateTime: LocalDateTime = LocalDateTime.now(),
    /** № на документа. */
    documentNumber: String? = null,
  ): Header {
    val reg = registration(context)
    // The EIK prefers bulstat, falls back to taxNo, and finally to "—" below.
    val eik = reg?.bulstat?.trim().orEmpty().ifBlank { reg?.taxNo?.trim().orEmpty() }
    val doc = documentNumber?.trim().orEmpty().ifBlank { "—" }
    // Each text field falls back to "—" when null or blank; the time uses the pattern dd.MM.yyyy
    // HH:mm:ss.
    return Header(
      company = reg?.company?.trim().orEmpty().ifBlank { "—" },
      eik = eik.ifBlank { "—" },
      objectName = objectName?.trim().orEmpty().ifBlank { "—" },
      dateTime = dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")),
      userName = userName?.trim().orEmpty().ifBlank { "—" },
      documentNumber = doc,
    )
  }

  /**
   * Drops rows whose quantity is zero, negative or a tiny floating-point remainder (≤ 1e-7), and
   * rows without a positive item id.
   */
  fun filterPrintableRows(rows: List<OrderRow>): List<OrderRow> =
    rows.filter { it.quantity > 1e-7 && it.item.id > 0 }

  /** Печатни редове за палет: сумиране по (артикул + партида/сер.№/дати/локация). */
  internal fun consolidateForPallet(rows: List<OrderRow>): List<OrderRow> {
    // Insertion-ordered map, so the output keeps the order in which each key first appears.
    val grouped = linkedMapOf<String, OrderRow>()
    filterPrintableRows(rows).forEach { row ->
      val key = palletRowKey(row)
      val prev = grouped[key]
      if (prev == null) {
        grouped[key] = row
      } else {
        // Only the quantity is summed; every other field comes from the first row with that key.
        // Example: rows of 2 and 3 for the same item and lot become one row of 5.
        grouped[key] = prev.copy(quantity = prev.quantity + row.quantity)
      }
    }
    return grouped.values.toList()
  }

  /**
   * Groups by item id, lot, lotId, serial, expiry, production date and location. A blank lot
   * becomes "NA", so blank and "NA" lots merge; buildItemCardHtml hides both on the card.
   */
  private fun palletRowKey(row: OrderRow): String {
    val lot = row.lot.trim().ifBlank { "NA" }
    val serial = row.lotSerialNo?.trim().orEmpty()
    val endDate = row.lotEndDate?.trim().orEmpty()
    val prodDate = row.lotProductionDate?.trim().orEmpty()
    val loc = row.storageLocation?.trim().orEmpty()
    return "${row.item.id}|$lot|${row.lotId}|$serial|$endDate|$prodDate|$loc"
  }

  /** Печат: пагинация + рендер на всяка страница до bitmap. */
  suspend fun printPalletCard(
    context: Context,
    template: Template,
    rows: List<OrderRow>,
    header: Header,
  ): String? = printPalletCardPages(context, rows, template, header)

  /** Пагинация по maxCardsPerPage. */
  internal fun paginate(rows: List<OrderRow>, maxCardsPerPage: Int = layoutFor(1).maxCardsPerPage): List<List<OrderRow>> {
    // No rows give no pages at all, not one empty page.
    if (rows.isEmpty()) return emptyList()
    // A capacity below 1 is raised to 1. Example: 7 rows at 3 per page give pages of 3, 3 and 1.
    return rows.chunked(maxCardsPerPage.coerceAtLeast(1))
  }

  /** Добавя viewport и стилове с фиксиран размер на страницата за растеризация. */
  internal fun prepareHtmlForRaster(html: String, w: Int, h: Int): String {
    // The viewport fixes the layout width to the label, and the !important rules override the
    // template's own page sizes and colours, so a custom template cannot grow past the bitmap.
    val override = """
            <meta name="viewport" content="width=${w}, height=${h}, initial-scale=1, maximum-scale=1, user-scalable=no"/>
            <style id="pallet-raster-override">
              html, body, .page {
                width: ${w}px !important;
                height: ${h}px !important;
                max-width: ${w}px !important;
                max-height: ${h}px !important;
                margin: 0 !important;
                overflow: hidden !important;
                background: #ffffff !important;
                color: #000000 !important;
                -webkit-text-size-adjust: 100% !important;
                box-sizing: border-box !important;
              }
            </style>
        """.trimIndent()
    return if (html.contains("<head", ignoreCase = true)) {
      // Inserted right after the first <head …> tag, with that tag's attributes kept through $1.
      Regex("<head([^>]*)>", RegexOption.IGNORE_CASE).replaceFirst(html, "<head$1>\n$override\n")
    } else {
      "<!DOCTYPE html><html><head>$override</head><body>$html</body></html>"
    }
  }

  /** Заменя плейсхолдърите и item-блоковете в шаблона. */
  internal fun fillTemplate(
    template: String,
    header: Header,
    rows: List<OrderRow>,
    pageNumber: Int,
    pageTotal: Int,
    labelWidthDots: Int,
    labelHeightDots: Int,
    withQrSlots: Boolean = false,
  ): String {
    // Cards are concatenated in row order; the caller passes only one page's rows.
    val itemsHtml = buildString {
      rows.forEach { ir -> append(buildItemCardHtml(ir, withQrSlots)) }
    }
    var html = template
    html = html.replace("{company}", escapeHtml(header.company))
    html = html.replace("{eik}", escapeHtml(header.eik))
    html = html.replace("{object}", escapeHtml(header.objectName))
    html = html.replace("{datetime}", escapeHtml(header.dateTime))
    html = html.replace("{user}", escapeHtml(header.userName))
    html = html.replace("{document}", escapeHtml(header.documentNumber))
    // {doc} is accepted as an alias for {document} in custom templates.
    html = html.replace("{doc}", escapeHtml(header.documentNumber))
    // The size placeholders receive dots, not millimetres.
    html = html.replace("{page_w}", labelWidthDots.toString())
    html = html.replace("{page_h}", labelHeightDots.toString())
    html = html.replace("{pages}", pageTotal.toString())
    html = html.replace("{page}", pageNumber.toString())
    // Item HTML is inserted last, so text inside the cards is never scanned for the placeholders
    // above.
    html = html.replace("{items_html}", itemsHtml)
    return html
  }

  /** Рисува QR кодовете в десния слот на всяка карта (компактен шаблон, 2 карти на страница). */
  internal fun overlayCompactPalletQrs(
    bmp: Bitmap,
    rows: List<OrderRow>,
  ) {
    if (rows.isEmpty()) return
    // Fixed at two cards, the compact layout's capacity. margin and gap copy the template's 8px
    // page padding and 6px card gap.
    val n = 2
    val qrPx = PALLET2_QR_SIZE_PX
    val margin = 8
    val gap = 6
    // Estimates the header height as 20% of the bitmap height, clamped to 90–130 px, plus one gap.
    val topPad = (bmp.height * 0.2f).toInt().coerceIn(90, 130) + gap
    // Example for a 400×560 bitmap: topPad = 112 + 6 = 118, and cardH = (560 − 8 − 118 − 6) / 2 =
    // 214.
    val cardH =
      ((bmp.height - margin - topPad).coerceAtLeast(qrPx) - gap * (n - 1))
        .div(n).coerceAtLeast(qrPx)
    // Places the QR at the card's right edge: 400 − 8 − 96 − 8 = 288 for a 400-wide bitmap.
    val qrLeft = (bmp.width - margin - qrPx - margin).coerceAtLeast(0)

    rows.forEachIndexed { idx, ir ->
      val content = palletCardQrContent(ir)
      val qrBox = idx * (cardH + gap) + topPad
      // Centres the QR vertically in its card. Card 0 gives 118 + (214 − 96) / 2 = 177; card 1
      // gives 338 + 59 = 397.
      val qrTop = (qrBox + (cardH - qrPx) / 2).coerceAtLeast(0)
      // When no QR bitmap is produced, that card simply gets no code.
      val qr = LabelBitmapRaster.qrBitmap(content, qrPx) ?: return@forEachIndexed
      try {
        LabelBitmapRaster.drawQrOverlay(bmp, qr, qrLeft, qrTop)
      } finally {
        // The QR bitmap is recycled even if drawing throws.
        qr.recycle()
      }
    }
  }

  /**
   * Prefers the generated lot barcode built from the quantity and lot fields. An empty result
   * falls back to the item's label QR.
   */
  private fun palletCardQrContent(row: OrderRow): String {
    val payload = LotLabelBarcodeInput(
      row.quantity,
      row.lot,
      row.lotEndDate,
      row.lotProductionDate,
      row.lotSerialNo,
      row.storageLocation,
    )
    val generated = generatedLabelBarcodeForItem(
      row.item,
      row.quantity,
      payload,
    )
    return generated.ifEmpty { LabelPrinting.qrContentForLabel(row.item) }
  }

  private fun buildItemCardHtml(ir: OrderRow, withQrSlot: Boolean = false): String {
    // A missing code is shown as "#<id>".
    val code = ir.item.code?.trim().orEmpty().ifBlank { "#${ir.item.id}" }
    // name2 wins when it is non-empty; otherwise name is used.
    val name = ir.item.name2?.trim().takeIf { !it.isNullOrEmpty() } ?: ir.item.name.trim()
    val measure = ir.item.measure?.trim().orEmpty()
    val qty = LabelPrinting.formatLabelQuantity(ir.quantity, measure)
    val desc = ir.item.description?.trim().orEmpty()

    val lotParts = mutableListOf<String>()
    // Skips blank values and the literal "NULL". A lot of "NA" is hidden too, because palletRowKey
    // uses "NA" for "no lot".
    fun addLotPart(label: String, value: String?) {
      val v = value?.trim().orEmpty()
      if (v.isEmpty()) return
      if (v.equals("NULL", ignoreCase = true)) return
      if (label == "Партида" && v.equals("NA", ignoreCase = true)) return
      // Only the expiry and production labels (starting "Год" and "Произв") are reformatted as
      // dates.
      val shown = if (label.startsWith("Год") || label.startsWith("Произв")) formatDateBg(v) else v
      // Values are escaped; the fixed label text is inserted raw.
      lotParts.add("$label: <b class=\"lot-val\">${escapeHtml(shown)}</b>")
    }
    addLotPart("Партида", ir.lot)
    addLotPart("Сер. №", ir.lotSerialNo)
    addLotPart("Годно до", ir.lotEndDate)
    addLotPart("Произв.", ir.lotProductionDate)
    addLotPart("Локация", ir.storageLocation)

    val sb = StringBuilder("<div class=\"card\">")
    // With a QR slot, the text is wrapped in .card-text so the flex row can place the empty
    // .qr-slot on the right.
    if (withQrSlot) sb.append("<div class=\"card-text\">")
    sb.append("<div class=\"row1\"><span class=\"code\">")
    sb.append(escapeHtml(code))
    sb.append("</span><span class=\"qty\">")
    // Trimmed so that an empty measure leaves no trailing space.
    sb.append(escapeHtml("$qty $measure".trim()))
    sb.append("</span></div>")
    sb.append("<div class=\"name\">")
    sb.append(escapeHtml(name))
    sb.append("</div>")
    if (desc.isNotEmpty()) {
      sb.append("<div class=\"desc\">")
      sb.append(escapeHtml(desc))
      sb.append("</div>")
    }
    if (lotParts.isNotEmpty()) {
      sb.append("<div class=\"lot\">")
      sb.append(lotParts.joinToString("<br/>"))
      sb.append("</div>")
    }
    if (withQrSlot) {
      sb.append("</div>")
      // Empty placeholder box; overlayCompactPalletQrs later paints the QR onto the bitmap here.
      sb.append("<div class=\"qr-slot\"></div>")
    }
    sb.append("</div>\n")
    return sb.toString()
  }

  private fun formatDateBg(raw: String): String {
    val s = raw.trim()
    // A YYYY-MM-DD prefix becomes DD.MM.YYYY and anything after the tenth character is dropped.
    // Other formats pass through unchanged.
    if (s.length >= 10 && s[4] == '-' && s[7] == '-') {
      val y = s.substring(0, 4)
      val m = s.substring(5, 7)
      val d = s.substring(8, 10)
      return "$d.$m.$y"
    }
    return s
  }

  /**
   * & is replaced first so the entities added by the later replacements are not escaped a second
   * time.
   */
  private fun escapeHtml(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

  /** Контекст с фиксирана плътност 160 dpi за рендер на HTML. */
  private fun rasterContext(base: android.content.Context): android.content.Context {
    // Copies the base configuration and changes only the density. DENSITY_DEFAULT is 160 dpi, i.e.
    // density 1.0, so one CSS pixel becomes one bitmap pixel and thus one printer dot.
    val config = android.content.res.Configuration(base.resources.configuration)
    config.densityDpi = android.util.DisplayMetrics.DENSITY_DEFAULT
    return base.createConfigurationContext(config)
  }

    /**
     * Renders html in an offscreen WebView on the main thread and returns a widthPx×heightPx
     * bitmap, or null on failure or after RENDER_TIMEOUT_MS. Capture runs 250 ms after
     * onPageFinished, or after RENDER_FALLBACK_CAPTURE_MS if that callback never comes. Whichever
     * fires first wins, and the WebView is destroyed either way.
     */
    suspend fun renderHtmlToBitmap(
        context: Context,
        html: String,
        widthPx: Int,
        heightPx: Int,
    ): Bitmap? {
        // The WebView has to be created and driven on the main thread.
        return withContext(Dispatchers.Main) {
            withTimeoutOrNull(RENDER_TIMEOUT_MS) {
                suspendCancellableCoroutine<Bitmap?> { cont ->
                    val mainHandler = Handler(Looper.getMainLooper())
                    // Lets draw() paint the whole document rather than only the visible part.
                    // Android requires this call before any WebView is created in the process.
                    WebView.enableSlowWholeDocumentDraw()
                    val rasterContext: Context = rasterContext(context)

                    // An array so the Runnables can change it; it stops a second capture or a
                    // second resume.
                    val completed = booleanArrayOf(false)
                    val webView = WebView(rasterContext)
                    webView.setBackgroundColor(Color.WHITE)
                    // Software layer so the page can be drawn into a bitmap canvas.
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    webView.settings.apply {
                        // Scripts never run, zoom and wide-viewport handling are off, and text
                        // zoom is fixed at 100%, so the page lays out at exactly its CSS pixel
                        // sizes.
                        javaScriptEnabled = false
                        useWideViewPort = false
                        loadWithOverviewMode = false
                        builtInZoomControls = false
                        displayZoomControls = false
                        textZoom = 100
                        defaultZoom = WebSettings.ZoomDensity.MEDIUM
                    }
                    // An initial scale of 100% keeps CSS px at 1:1.
                    webView.setInitialScale(100)

                    var captureRunnable: Runnable? = null
                    var fallbackRunnable: Runnable? = null

                    fun cancelPending() {
                        captureRunnable?.let { mainHandler.removeCallbacks(it) }
                        fallbackRunnable?.let { mainHandler.removeCallbacks(it) }
                    }

                    captureRunnable = Runnable {
                        // Runs at most once, and not at all after a timeout or cancellation has
                        // made the coroutine inactive.
                        if (completed[0] || !isActive) return@Runnable
                        completed[0] = true
                        // Removes the other pending callback so it cannot fire later.
                        cancelPending()
                        var bmp: Bitmap? = null
                        try {
                            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                                widthPx,
                                View.MeasureSpec.EXACTLY,
                            )
                            val heightSpec = View.MeasureSpec.makeMeasureSpec(
                                heightPx,
                                View.MeasureSpec.EXACTLY,
                            )
                            // Measures and lays out at exactly the label size; an offscreen
                            // WebView has no parent to size it.
                            webView.measure(widthSpec, heightSpec)
                            webView.layout(0, 0, widthPx, heightPx)
                            // Falls back to the requested size when measurement reports 0.
                            val w = webView.measuredWidth.takeIf { it > 0 } ?: widthPx
                            val h = webView.measuredHeight.takeIf { it > 0 } ?: heightPx
                            if (w > 0 && h > 0) {
                                bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bmp!!)
                                // White fill under the page so transparent areas come out as blank
                                // paper.
                                canvas.drawColor(Color.WHITE)
                                webView.draw(canvas)
                            }
                        } catch (_: Exception) {
                            bmp = null
                        } finally {
                            webView.stopLoading()
                            // The WebView is destroyed in every outcome and never reused.
                            webView.destroy()
                        }
                        // A null result means drawing failed.
                        cont.resume(bmp)
                    }

                    // Captures anyway if the page never reports that it finished loading.
                    fallbackRunnable = Runnable {
                        // Reuses the same capture Runnable, so the completed flag still applies.
                        captureRunnable?.run()
                    }

                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Each onPageFinished restarts the 250 ms delay, so capture follows
                            // the last report and layout has a moment to settle.
                            captureRunnable?.let {
                                mainHandler.removeCallbacks(it)
                                mainHandler.postDelayed(it, 250L)
                            }
                        }
                    }
                    // Posted immediately, so a page that never reports completion is still
                    // captured after 2.5 s.
                    mainHandler.postDelayed(fallbackRunnable!!, RENDER_FALLBACK_CAPTURE_MS)

                    // On timeout or caller cancellation, pending captures are dropped and the
                    // WebView is torn down on the main thread.
                    cont.invokeOnCancellation {
                        cancelPending()
                        mainHandler.post {
                            webView.stopLoading()
                            webView.destroy()
                        }
                    }

                    // Base64 loading keeps characters such as '#' or '%' in the HTML from being
                    // read as URL syntax by loadData.
                    val bytes = html.toByteArray(charset = Charsets.UTF_8)
                    webView.loadData(
                        Base64.encodeToString(bytes, Base64.NO_WRAP),
                        "text/html; charset=utf-8",
                        "base64",
                    )
                }
            }
        }
    }

  /**
   * Reframes rendered content onto a white dstW×dstH label. A blank bitmap goes through
   * ensureSize. Content that already fills most of a label-sized bitmap is only repositioned.
   * Anything else is cropped to its ink and scaled to fit 94% of the label.
   */
  internal fun fitInkToLabel(src: Bitmap, dstW: Int, dstH: Int): Bitmap {
    val ink = findInkBounds(src) ?: return ensureSize(src, dstW, dstH)
    val iw = ink.width().coerceAtLeast(1)
    val ih = ink.height().coerceAtLeast(1)
    // "Fills" means the ink spans at least 78% of the width and 62% of the height; on an 800×640
    // source that is 624 and 397 px.
    val inkFillsLabel = iw.toFloat() / src.width.toFloat() >= 0.78f &&
      ih.toFloat() / src.height.toFloat() >= 0.62f
    // The ink must also start within the left 12% of the source, 96 px on an 800-wide source.
    val anchorLeft = ink.left <= (src.width * 0.12f).toInt()
    if (inkFillsLabel && anchorLeft && src.width == dstW && src.height == dstH) {
      return centerInkBlock(src, ink, dstW, dstH, preferTop = true)
    }

    // The crop margin is 1/40 of the smaller ink side, at least 2 px: 400×300 ink gives 7 px.
    val pad = max(2, (minOf(iw, ih) / 40))
    val left = (ink.left - pad).coerceAtLeast(0)
    val top = (ink.top - pad).coerceAtLeast(0)
    val right = (ink.right + pad).coerceAtMost(src.width)
    val bottom = (ink.bottom + pad).coerceAtMost(src.height)
    val cropW = (right - left).coerceAtLeast(1)
    val cropH = (bottom - top).coerceAtLeast(1)
    val cropped = Bitmap.createBitmap(src, left, top, cropW, cropH)

    // Fit whole crop inside label area (no tile).
    val scale = minOf(
      dstW * 0.94f / cropW.toFloat(),
      dstH * 0.94f / cropH.toFloat(),
    ).coerceAtMost(8f)
    // Rounding is clamped so the scaled image never exceeds the label.
    val sw = (cropW * scale).roundToInt().coerceIn(1, dstW)
    val sh = (cropH * scale).roundToInt().coerceIn(1, dstH)
    val scaled = Bitmap.createScaledBitmap(cropped, sw, sh, true)
    // createBitmap can return src itself when the crop covers all of it; recycling it then would
    // destroy the caller's bitmap.
    if (cropped !== src) cropped.recycle()

    val out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(android.graphics.Color.WHITE)
    // Centred horizontally: (800 − 752) / 2 = 24.
    val drawLeft = (dstW - sw) / 2f
    // Bias toward the top: small top margin plus 40% of the remaining centering offset.
    val idealTop = (dstH - sh) / 2f
    val topPullRatio = 0.4f
    val minTop = (dstH * 0.05f) // keep a small breathing margin at the top
    // For 564 px on 640: idealTop = 38, minTop = 32, drawTop = 32 + 6 × 0.4 = 34.4. If idealTop is
    // below minTop, the content sits at minTop. Because sh is at most 94% of dstH, it still ends
    // inside the label.
    val drawTop = (minTop + (idealTop - minTop).coerceAtLeast(0f) * topPullRatio)
      .coerceAtLeast(0f)
    canvas.drawBitmap(scaled, drawLeft, drawTop, null)
    // The scaled copy is released; src is not recycled here, and the caller owns only the returned
    // bitmap.
    scaled.recycle()
    return out
  }

  /** Центрира блока с мастило върху етикет с размер dstW×dstH. */
  private fun centerInkBlock(
    src: Bitmap,
    ink: android.graphics.Rect,
    dstW: Int,
    dstH: Int,
    preferTop: Boolean,
  ): Bitmap {
    // Copies the ink rectangle without scaling. A block larger than the label is clipped at the
    // right or bottom edge, because left and top never go negative.
    val iw = ink.width().coerceAtLeast(1)
    val ih = ink.height().coerceAtLeast(1)
    val block = Bitmap.createBitmap(src, ink.left, ink.top, iw, ih)
    val out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    canvas.drawColor(android.graphics.Color.WHITE)
    val left = ((dstW - iw) / 2f).coerceAtLeast(0f)
    // preferTop: малък горен отстъп вместо вертикално центриране.
    val idealTop = (dstH - ih) / 2f
    // With preferTop the block sits 4% of dstH from the top unless centring would place it higher.
    // On a 640-px label: 25.6 px for a 500-px block (ideal 70), 5 px for a 630-px block.
    val top = if (preferTop) {
      val targetTop = dstH * 0.04f // leave a small top margin but keep near center
      targetTop.coerceAtMost(idealTop.coerceAtLeast(0f))
    } else {
      idealTop.coerceAtLeast(0f)
    }
    canvas.drawBitmap(block, left, top, null)
    block.recycle()
    return out
  }

  /**
   * Returns src itself when the sizes match. Otherwise it returns a new white bitmap with src at
   * the origin, cut off or padded at the right and bottom, so callers must not recycle both.
   */
  private fun ensureSize(src: Bitmap, dstW: Int, dstH: Int): Bitmap {
    if (src.width == dstW && src.height == dstH) return src
    val out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    c.drawColor(android.graphics.Color.WHITE)
    c.drawBitmap(src, 0f, 0f, null)
    return out
  }

  /** Граници на тъмните пиксели (яркост < 200); null ако няма такива. */
  internal fun findInkBounds(src: Bitmap): android.graphics.Rect? {
    // Scans row by row into one reused IntArray. Luminance is 0.30 R + 0.59 G + 0.11 B in integer
    // percent.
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
        val c = row[x]
        val lum = (android.graphics.Color.red(c) * 30 +
          android.graphics.Color.green(c) * 59 +
          android.graphics.Color.blue(c) * 11) / 100
        // Uses a threshold of 200, looser than the 180 used for printing, so faint anti-aliased
        // edges stay inside the crop.
        if (lum < 200) {
          if (x < minX) minX = x
          if (x > maxX) maxX = x
          if (y < minY) minY = y
          if (y > maxY) maxY = y
        }
      }
    }
    // With no dark pixel, maxX stays at -1 and the result is null.
    if (maxX < minX || maxY < minY) return null
    // Rect's right and bottom are exclusive, hence the +1.
    return android.graphics.Rect(minX, minY, maxX + 1, maxY + 1)
  }

  /**
   * 1-bit mono за TSPL BITMAP.
   *
   * Вътрешно: luminance<180 ⇒ „тъмно мастило“ логически.
   * При invert=true (по подразбиране) битът е 1 за светлите пиксели, иначе за тъмните.
   */
  internal fun toMono1Bit(src: Bitmap, invert: Boolean = true): Pair<ByteArray, Int> {
    val w = src.width
    // Width is rounded up to whole bytes: 399 px become 400 bits, 50 bytes per row.
    val padW = (w + 7) / 8 * 8
    val h = src.height
    val bytesPerRow = padW / 8
    val out = ByteArray(bytesPerRow * h)
    val row = IntArray(w)
    for (y in 0 until h) {
      src.getPixels(row, 0, w, 0, y, w, 1)
      for (x in 0 until padW) {
        // Padding columns beyond the bitmap count as white.
        val c = if (x < w) row[x] else android.graphics.Color.WHITE
        val lum = (android.graphics.Color.red(c) * 30 +
          android.graphics.Color.green(c) * 59 +
          android.graphics.Color.blue(c) * 11) / 100
        // Логически „черно“ = мастило.
        val ink = lum < 180
        val printBit = if (invert) !ink else ink
        // Most significant bit first: pixel 0 of a byte sets 0x80, pixel 7 sets 0x01. Example: x =
        // 10 sets 0x20 in byte 1 of the row.
        if (printBit) out[y * bytesPerRow + x / 8] = (out[y * bytesPerRow + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
      }
    }
    // bytesPerRow must equal the widthBytes given to buildTsplJob or buildEplJob, which holds when
    // the bitmap is widthDots wide.
    return out to bytesPerRow
  }

  internal fun buildTsplJob(
    monoPages: List<ByteArray>,
    widthMm: Double,
    heightMm: Double,
    gapMm: Double,
    widthBytes: Int,
    heightDots: Int,
  ): ByteArray {
    val out = ByteArrayOutputStream()
    fun line(s: String) { out.write(s.toByteArray(Charsets.US_ASCII)) }
    val w = formatMm(widthMm)
    val h = formatMm(heightMm)
    val g = formatMm(gapMm)
    // ASCII with CRLF line endings. For the 100×80 layout this sends "SIZE 100 mm,80 mm" and then
    // "GAP 2 mm,0 mm".
    line("SIZE $w mm,$h mm\r\n")
    line("GAP $g mm,0 mm\r\n")
    line("DIRECTION 1\r\nREFERENCE 0,0\r\nOFFSET 0 mm\r\nSET PEEL OFF\r\nSET TEAR ON\r\n")
    line("CLS\r\n")
    // Each page clears the buffer, sends its raw bytes inline after the BITMAP header, then prints
    // one copy. A page of the wrong size throws IllegalArgumentException, and no job is returned.
    monoPages.forEach { pageBits ->
      require(pageBits.size == widthBytes * heightDots) {
        "Mono page size ${pageBits.size}, expected ${widthBytes * heightDots}"
      }
      line("CLS\r\n")
      line("BITMAP 0,0,$widthBytes,$heightDots,0,")
      out.write(pageBits)
      line("\r\nPRINT 1,1\r\n")
    }
    return out.toByteArray()
  }

  internal fun buildEplJob(
    monoPages: List<ByteArray>,
    widthDots: Int,
    heightDots: Int,
    widthBytes: Int,
  ): ByteArray {
    val out = ByteArrayOutputStream()
    fun line(s: String) { out.write(s.toByteArray(Charsets.US_ASCII)) }
    // Minimal EPL2 setup: I8,A,001, Q<h>,<gap>, q<w>, R0,0, ZT
    line("I8,A,001\r\n")
    // 16 dots at 203 dpi are about 2 mm, equal to the gapMm of both layouts; gapMm itself is not
    // passed in here.
    line("Q${heightDots},16\r\n") // gap = 16 dots
    line("q${widthDots}\r\n")
    line("R0,0\r\n")
    line("ZT\r\n")
    // Per page: N clears the image buffer, GW sends the raw bytes, P1 prints one label. A size
    // mismatch throws IllegalArgumentException.
    monoPages.forEach { pageBits ->
      require(pageBits.size == widthBytes * heightDots)
      line("N\r\n")
      // GW x,y,widthBytes,height,data
      line("GW0,0,$widthBytes,$heightDots,")
      out.write(pageBits)
      line("\r\nP1\r\n")
    }
    return out.toByteArray()
  }

  /**
   * Whole values drop the ".0" (50.0 gives "50"); others use Double.toString (2.5 gives "2.5").
   */
  private fun formatMm(mm: Double): String {
    val long = mm.toLong()
    return if (mm == long.toDouble()) long.toString() else mm.toString()
  }

  /**
   * Truncates to dots with a minimum of 8, then rounds up to a multiple of 8 so rows are whole
   * bytes: 50 mm → 399.6 → 399 → 400; 70 mm → 559 → 560.
   */
  private fun mmToDots(mm: Double): Int =
    max(8, (mm / 25.4 * DPI).toInt()).let { d ->
      val pad = d % 8
      if (pad == 0) d else d + (8 - pad)
    }
}
