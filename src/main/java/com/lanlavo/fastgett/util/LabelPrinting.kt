/*
 * Builds raw TSPL or EPL command streams for label printers from editable text templates kept
 * under the app's external files directory, fills their placeholders with per-row item data,
 * encodes the text in a chosen code page and sends the bytes to the first label printer saved in
 * preferences. A text print runs printLabels, then resolveLabelPrinter, then buildLabelPayload
 * (loadTemplateContent, parseTemplateDirectives, then substitute over rowValues for every row,
 * then encodePayload), then printLabelPayload and sendRawLabelPayload; HTML templates are handed
 * to HtmlLabelPrinting instead. ensureDefaultTemplates runs before templates are listed or loaded,
 * so the built-in Label-1…Label-4 files exist or are rewritten when the stored revision is older.
 * A stored printer type string carries both the transport and the command language, and the
 * predicates and mappers below translate between the two.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.RegistrationDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Печат на етикети през TSPL или EPL към етикетен принтер.
 *
 * Шаблони: `Label-N.tspl` / `Label-N.epl` / `Label-N.html` в `label_templates`.
 *
 * Директиви в шаблона:
 * - TSPL: `CODEPAGE 1251` (или друга)
 * - EPL: `CODEPAGE 1251` + по желание `EPLCHARSET AUTO` или `EPLCHARSET I8,A,001`
 *
 * Текстът се кодира според CODEPAGE. Плейсхолдъри: `{name}` или `[name]`.
 */
object LabelPrinting {

    /** TSPL етикетен принтер по Bluetooth. */
    const val TYPE_LABEL_BT = "LABEL_BT"

    /** TSPL етикетен принтер по LAN. */
    const val TYPE_LABEL_LAN = "LABEL_LAN"

    /** EPL етикетен по Bluetooth (същият транспорт като LABEL_BT). */
    const val TYPE_LABEL_BT_EPL = "LABEL_BT_EPL"

    /** EPL етикетен по LAN. */
    const val TYPE_LABEL_LAN_EPL = "LABEL_LAN_EPL"

    /** Език за генериране на принтпакет. */
    enum class LabelLanguage(
        val extension: String,
        val displayName: String
    ) {
        /**
         * The extension picks the template file, so TSPL reads `Label-N.tspl`; displayName is
         * appended to template names in availableTemplates.
         */
        TSPL("tspl", "TSPL"),
        EPL("epl", "EPL")
    }

    /** Принтер за етикети от настройки + нейният език. */
    data class LabelPrinter(
        val transportType: String,
        val address: String,
        val name: String,
        val language: LabelLanguage
    )

    /**
     * One numbered label layout; the defaults are used only when the matching file is missing or
     * blank, and availableTemplates gives the id the form `label_N` or `label_N_html`.
     */
    data class Template(
        val id: String,
        val number: Int,
        val displayName: String,
        val defaultTspl: String,
        val defaultEpl: String,
        /** true = HTML шаблон */
        val isHtml: Boolean = false
    ) {
        /**
         * For example number 2 with EPL gives `Label-2.epl`, which TEMPLATE_FILE_REGEX matches, so
         * files written under this name show up again in availableTemplates.
         */
        fun fileName(language: LabelLanguage): String =
            "Label-$number.${language.extension}"

        /**
         * For numbers outside BUILTIN_TEMPLATES, templateForNumber passes empty defaults, so this
         * returns "" there.
         */
        fun defaultContent(language: LabelLanguage): String =
            when (language) {
                LabelLanguage.TSPL -> defaultTspl
                LabelLanguage.EPL -> defaultEpl
            }
    }

    /** Parsed template: code page + body ready for substitution. */
    data class ParsedTemplate(
        val codePage: Int,
        val body: String
    )

    /**
     * Subfolder of getExternalFilesDir(null) holding every `Label-N.*` template file.
     */
    private const val TEMPLATES_DIR = "label_templates"
    /**
     * JSON array read by resolveLabelPrinter; each object supplies `type`, `address` and `name`.
     */
    private const val PREF_SAVED_PRINTERS_JSON = "saved_printers_json"
    /**
     * Compared with BUILTIN_TEMPLATES_REVISION in ensureDefaultTemplates to decide whether the
     * built-in files get rewritten.
     */
    private const val PREF_BUILTIN_TEMPLATES_REVISION = "label_builtin_templates_revision"
    private const val PREF_EPL_TEMPLATE_REVISION = "label_epl_template_revision"
    /**
     * When this flag is true, ensureDefaultTemplates writes no built-in TSPL/EPL files at all.
     */
    private const val PREF_LABEL_TEMPLATES_MANAGER_SYNCED = "label_templates_manager_synced"
    private const val PREF_LABEL3_TEMPLATE_REVISION = "label3_template_revision"
    /** Имена на шаблоните (JSON: номер → име) в SharedPreferences. */
    private const val PREF_LABEL_TEMPLATE_NAMES_JSON = "label_template_display_names_json"
    /** Increment when built-in Label-1..N ship new layout/placeholders; re-syncs on upgrade. */
    private const val BUILTIN_TEMPLATES_REVISION = 17
    private const val EPL_TEMPLATE_REVISION = 14
    /**
     * The product name is wrapped at 28 characters per line into the `{name1}` and `{name_l2}`
     * values.
     */
    private const val LABEL_NAME_CHARS_PER_LINE = 28
    private const val LABEL_NAME_MAX_LINES = 2
    private const val LABEL3_TEMPLATE_REVISION = 14

    /**
     * Built-in TSPL + EPL defaults (`Label-1` … `Label-4`).
     * Заглавие идва от HTML `<title>` (`htmlTitleForLabel`), ако има такъв файл.
     */
    val BUILTIN_TEMPLATES = listOf(
        Template(
            id = "label_1",
            number = 1,
            displayName = "Label-1 — Картонен за стелаж (50 × 38 мм)",
            defaultTspl = """
SIZE 50 mm,38 mm
GAP 0 mm,0 mm
DIRECTION 1
CLS
CODEPAGE 1251
TEXT 100,15,"0",0,4,4,"{company}"
BAR 8,40,396,2
TEXT 2,60,"0",0,4,4,"{name1}"
TEXT 2,95,"0",0,4,4,"{name_l2}"
QRCODE 15,135,H,3,A,0,"{qrcode}"
TEXT 8,215,"0",0,3,3,"Арт.№ {code}"
TEXT 170,135,"0",0,5,5,"{price}"
TEXT 210,210,"0",0,4,4,"{currency}/{measure}"
PRINT 1,{copies}
""",
            defaultEpl = """
CODEPAGE 1251
N
q400
Q304,0
A100,15,0,4,1,1,N,"{company}"
LO8,40,396,2
A2,60,0,4,1,1,N,"{name1}"
A2,95,0,4,1,1,N,"{name_l2}"
b15,135,Q,s3,"{qrcode}"
A8,215,0,3,1,1,N,"Арт.№ {code}"
#A5,10,2,2,1,1,N,"{barcode}"
A170,135,0,5,1,1,N,"{price}"
A210,210,0,4,1,1,N,"{currency}/{measure}"
P{copies}
"""
        ),
        Template(
            id = "label_2",
            number = 2,
            displayName = "Label-2 — Тегловен (56 × 25 мм)",
            defaultTspl = """
SIZE 56 mm,25 mm
GAP 3 mm,0 mm
DIRECTION 1
CLS
CODEPAGE 1251
TEXT 15,20,"0",0,4,4,"{name1}"
TEXT 15,50,"0",0,4,4,"{name_l2}"
BAR 12,73,424,2
BAR 265,112,424,2
BAR 265,148,424,2
QRCODE 50,100,H,3,A,0,"{qrcode}"
TEXT 270,79,"0",0,2,4,"Нето: {quantity} {measure}"
TEXT 275,117,"0",0,2,4,"{price} {currency}/{measure}"
TEXT 275,155,"0",0,4,8,"{total} {currency}"
PRINT 1,{copies}
""",
            defaultEpl = """
CODEPAGE 1251
N
q448
Q200,24
A15,20,0,4,1,1,N,"{name1}"
A15,50,0,4,1,1,N,"{name_l2}"
LO12,73,424,2
LO265,112,424,2
LO265,148,424,2
b50,100,Q,s3,"{qrcode}"
A270,79,0,2,1,2,N,"Нето: {quantity} {measure}"
A275,117,0,2,1,2,N,"{price} {currency}/{measure}"
A275,155,0,4,1,2,N,"{total} {currency}"
P1
"""
        ),
        Template(
            id = "label_3",
            number = 3,
            displayName = "Label-3 — Партиден / преетикетиране (56 × 43 мм)",
            defaultTspl = """
SIZE 56 mm,43 mm
GAP 3 mm,0 mm
DIRECTION 1
CLS
CODEPAGE 1251
TEXT 20,10,"0",0,3,6,"{name1}"
TEXT 20,50,"0",0,3,6,"{name_l2}"
QRCODE 20,110,H,5,A,0,"{qrcode}"
TEXT 280,90,"0",0,3,6,"Нето:"
TEXT 250,135,"0",0,4,8,"{quantity} {measure}"
TEXT 180,185,"0",0,2,4,"Партида: {lot}"
TEXT 180,225,"0",0,2,4,"Годно до: {enddate}"
TEXT 39,265,"0",0,3,3,"Произведено на: {productiondate}"
TEXT 123,290,"0",0,3,3,"Сериен №: {serialno}"
TEXT 137,315,"0",0,3,3,"Локация: {location}"
PRINT 1,1
""",
            defaultEpl = """
CODEPAGE 1251
N
q448
Q344,24
A20,10,0,3,1,2,N,"{name1}"
A20,50,0,3,1,2,N,"{name_l2}"
b20,110,Q,s5,"{qrcode}"
A280,90,0,3,1,2,N,"Нето:"
A250,135,0,4,1,2,N,"{quantity} {measure}"
A180,185,0,2,1,2,N,"Партида: {lot}"
A180,225,0,2,1,2,N,"Годно до: {enddate}"
A39,265,0,3,1,1,N,"Произведено на: {productiondate}"
A123,290,0,3,1,1,N,"Сериен №: {serialno}"
A137,315,0,3,1,1,N,"Локация: {location}"
P1
"""
        ),
        Template(
            id = "label_4",
            number = 4,
            displayName = "Label-4 — Производствен / тегловен (50 × 70 мм)",
            defaultTspl = """
SIZE 50 mm,70 mm
GAP 2 mm,0 mm
DIRECTION 1
CLS
CODEPAGE 1251
TEXT 20,10,"0",0,2,2,"{company}"
TEXT 20,40,"0",0,2,2,"{name}"
TEXT 20,80,"0",0,1,1,"L: {lot}"
TEXT 20,110,"0",0,1,1,"{productiondate} / {enddate}"
TEXT 200,110,"0",0,3,3,"{quantity} {measure}"
BARCODE 20,200,"128",48,1,0,2,3,"{barcode_digits}"
PRINT 1,1
""",
            defaultEpl = """
CODEPAGE 1251
N
q400
Q560,16
A20,10,0,2,1,1,N,"{company}"
A20,40,0,2,1,1,N,"{name}"
A20,80,0,1,1,1,N,"L: {lot}"
A20,110,0,1,1,1,N,"{productiondate} / {enddate}"
A200,110,0,3,1,1,N,"{quantity} {measure}"
B20,200,0,1,2,3,48,B,"{barcode_digits}"
P1
"""
        )
    )

    /** Статични шаблони; за диалоги предпочитай [availableTemplates]. */
    val TEMPLATES: List<Template>
        get() = BUILTIN_TEMPLATES

    /**
     * Matches names such as `Label-12.TSPL` without regard to case; group 1 is the number and
     * group 2 the extension compared with LabelLanguage.extension.
     */
    private val TEMPLATE_FILE_REGEX = Regex("^Label-(\\d+)\\.(tspl|epl)$", RegexOption.IGNORE_CASE)
    /**
     * parseTemplateDirectives applies this with matchEntire to a trimmed line, so the whole line
     * must be `CODEPAGE` followed by digits only.
     */
    private val CODEPAGE_LINE = Regex("""(?m)^CODEPAGE\s+(\d+)\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Takes a single token without spaces, e.g. `AUTO` or an explicit comma-separated argument.
     */
    private val EPLCHARSET_LINE = Regex("""(?m)^EPLCHARSET\s+(\S+)\s*$""", RegexOption.IGNORE_CASE)
    /**
     * The lazy group plus the surrounding `\s*` yields the title already trimmed; only the first
     * `<title>` is used.
     */
    private val HTML_TITLE_REGEX = Regex("<title>\\s*([^<]+?)\\s*</title>", RegexOption.IGNORE_CASE)

    /** Плейсхолдъри: `{name1}` / `[name1]`. */
    private val PLACEHOLDER_BRACE = Regex("""\{([^}]+)\}""")
    /**
     * Same keys as the brace form; substitute runs this pass after the brace pass.
     */
    private val PLACEHOLDER_BRACKET = Regex("""\[([^\]]+)\]""")

    /**
     * Exactly these four type strings count as label printers; every other saved printer type is
     * ignored by resolveLabelPrinter.
     */
    fun isLabelPrinterType(type: String): Boolean =
        type == TYPE_LABEL_BT || type == TYPE_LABEL_LAN ||
            type == TYPE_LABEL_BT_EPL || type == TYPE_LABEL_LAN_EPL

    /**
     * Any type other than the two EPL types, including non-label types, maps to TSPL.
     */
    fun languageFromPrinterType(type: String): LabelLanguage = when (type) {
        TYPE_LABEL_BT_EPL, TYPE_LABEL_LAN_EPL -> LabelLanguage.EPL
        else -> LabelLanguage.TSPL
    }

    /**
     * Inverse of languageFromPrinterType and isLabelBluetoothType: true with EPL gives
     * TYPE_LABEL_BT_EPL, false with TSPL gives TYPE_LABEL_LAN.
     */
    fun storedTypeForLabel(isBluetooth: Boolean, language: LabelLanguage): String =
        when {
            language == LabelLanguage.EPL && isBluetooth -> TYPE_LABEL_BT_EPL
            language == LabelLanguage.EPL -> TYPE_LABEL_LAN_EPL
            isBluetooth -> TYPE_LABEL_BT
            else -> TYPE_LABEL_LAN
        }

    /** Кратък етикет за тип (таблици/UI) — без TSPL/EPL. */
    fun printerTypeDisplayLabel(type: String): String = when (type) {
        // Both languages collapse to the transport alone, plain `LAN`/`BLUETOOTH` types are
        // shortened the same way, and unknown types are shown unchanged.
        TYPE_LABEL_LAN, TYPE_LABEL_LAN_EPL -> "LAN"
        TYPE_LABEL_BT, TYPE_LABEL_BT_EPL -> "BT"
        "LAN" -> "LAN"
        "BLUETOOTH" -> "BT"
        else -> type
    }

    fun isLabelBluetoothType(type: String): Boolean =
        type == TYPE_LABEL_BT || type == TYPE_LABEL_BT_EPL

    /**
     * The TSPL test goes through parseTemplateDirectives, so its CODEPAGE line stays in the body
     * and the text is encoded as windows-1251; the EPL test bypasses the parser and is a literal
     * CRLF string encoded as US-ASCII.
     */
    fun buildTestPayload(language: LabelLanguage): ByteArray =
        when (language) {
            LabelLanguage.TSPL -> prepareTemplateBytes(
                """SIZE 40 mm,30 mm
GAP 3 mm,0 mm
DIRECTION 1
CLS
CODEPAGE 1251
TEXT 12,12,"0",0,1,1,"FastGett test OK"
PRINT 1,1
""",
                language
            )
            // This EPL string has no CODEPAGE or charset line, which is consistent with encoding
            // it as plain ASCII.
            LabelLanguage.EPL -> "N\r\nq320\r\nQ240,24\r\nA50,50,0,3,1,1,N,\"FastGett test OK\"\r\nP1\r\n"
                .toByteArray(StandardCharsets.US_ASCII)
        }

    /**
     * Изпраща тестов TSPL/EPL job към етикетен принтер.
     * @return съобщение за резултата или грешката.
     */
    fun testLabelPrinter(context: Context, printerType: String, address: String): String {
        // Rejected before any connection is opened.
        if (!isLabelPrinterType(printerType)) {
            return "Не е етикетен принтер."
        }
        val language = languageFromPrinterType(printerType)
        val payload = buildTestPayload(language)
        // Guards against an empty buffer before a connection attempt.
        if (payload.isEmpty()) {
            return "Празен тестов буфер — проверете шаблона."
        }
        // Same transport mapping as resolveLabelPrinter, derived here from the type the caller
        // passes rather than from saved preferences.
        val transport = when (printerType) {
            TYPE_LABEL_BT, TYPE_LABEL_BT_EPL -> "BLUETOOTH"
            else -> "LAN"
        }
        // A non-null result from sendRawPrinterData is returned as the message; only a null result
        // reaches the byte-count message below.
        SettingsDiagnostics.sendRawPrinterData(
            context,
            transport,
            address,
            payload,
            2000
        )?.let { return it }
        return "Свързано. Изпратени ${payload.size} байта (${language.displayName} тест)."
    }

    /**
     * Drops every line whose first non-blank character is `#`; for example the `#A5,…,"{barcode}"`
     * line in the Label-1 EPL default never reaches the printer.
     */
    private fun stripTemplateComments(raw: String): String =
        raw.lineSequence()
            .filterNot { it.trimStart().startsWith("#") }
            .joinToString("\n")

    /**
     * Resolves `EPLCHARSET AUTO` to an argument string by code page; code pages not listed get the
     * same argument as 1251, matching the fallback in charsetForCodePage.
     */
    private fun eplCharsetCommand(codePage: Int): String = when (codePage) {
        1251 -> "I8,C,001"
        1252 -> "I8,A,001"
        866 -> "I8,10,001"
        855 -> "I8,9,001"
        852 -> "I8,2,001"
        850 -> "I8,1,001"
        437 -> "I8,0,001"
        1250 -> "I8,B,001"
        else -> "I8,C,001"
    }

    /**
     * Only these eight code pages have their own charset; any other number from a CODEPAGE line
     * encodes the text as windows-1251.
     */
    private fun charsetForCodePage(codePage: Int): Charset = when (codePage) {
        1251 -> Charset.forName("windows-1251")
        1252 -> Charset.forName("windows-1252")
        866 -> Charset.forName("IBM866")
        855 -> Charset.forName("IBM855")
        852 -> Charset.forName("IBM852")
        850 -> Charset.forName("IBM850")
        437 -> Charset.forName("IBM437")
        1250 -> Charset.forName("windows-1250")
        else -> Charset.forName("windows-1251")
    }

    /**
     * Parses `CODEPAGE nnnn` and `EPLCHARSET …` from a template.
     * TSPL keeps `CODEPAGE` in the body; EPL receives the charset command after `N` when needed.
     */
    fun parseTemplateDirectives(raw: String, language: LabelLanguage): ParsedTemplate {
        // Used when the template has no CODEPAGE line or its number cannot be parsed.
        var codePage = 1251
        var eplCharsetArg: String? = null
        val bodyLines = mutableListOf<String>()
        // Lines are handled in order, so `EPLCHARSET AUTO` resolves against the code page seen so
        // far; AUTO placed before `CODEPAGE 866` gets the 1251 argument.
        for (line in stripTemplateComments(raw).lines()) {
            val trimmed = line.trim()
            // Blank lines are dropped, so the body never contains empty lines.
            if (trimmed.isEmpty()) {
                continue
            }
            if (trimmed.startsWith("#")) {
                continue
            }
            // The CODEPAGE line stays in a TSPL body but is removed from an EPL body; in both
            // cases the number also selects the encoding used by encodePayload.
            val cp = CODEPAGE_LINE.matchEntire(trimmed)
            if (cp != null) {
                // The regex guarantees digits, so toIntOrNull fails only when the number overflows
                // Int, and then 1251 is used.
                codePage = cp.groupValues[1].toIntOrNull() ?: 1251
                if (language == LabelLanguage.TSPL) {
                    bodyLines.add(trimmed)
                }
                continue
            }
            val charsetLine = EPLCHARSET_LINE.matchEntire(trimmed)
            if (charsetLine != null) {
                val arg = charsetLine.groupValues[1].trim()
                // AUTO is replaced by eplCharsetCommand for the current code page; any other token
                // is placed into the body verbatim.
                eplCharsetArg = if (arg.equals("AUTO", ignoreCase = true)) {
                    eplCharsetCommand(codePage)
                } else {
                    arg
                }
                continue
            }
            // Every `I8,` line in an EPL template is removed, so the charset command comes only
            // from EPLCHARSET; with no EPLCHARSET line the output has no I8 command.
            if (language == LabelLanguage.EPL && trimmed.startsWith("I8,", ignoreCase = true)) {
                // I8 lines are dropped; the charset command from EPLCHARSET is placed after N.
                continue
            }
            // Ordinary lines keep their original indentation, while the CODEPAGE line above is
            // stored trimmed.
            bodyLines.add(line)
        }
        var body = bodyLines.joinToString("\n").trim()
        if (language == LabelLanguage.EPL) {
            val charset = eplCharsetArg
            if (!charset.isNullOrBlank()) {
                // When the body starts with `N`, the charset line goes right after it: `N\nq400…`
                // with AUTO at 1251 becomes `N\nI8,C,001\nq400…`; otherwise `N` and the charset
                // line are put in front of the body.
                body = if (body.startsWith("N")) {
                    body.replaceFirst(Regex("^N\\s*"), "N\n$charset\n")
                } else {
                    "N\n$charset\n$body"
                }
            }
        }
        // A template that yields nothing becomes the minimal `N\nP1` for EPL and an empty body for
        // TSPL.
        if (body.isBlank()) {
            body = if (language == LabelLanguage.EPL) "N\nP1" else ""
        }
        // The body always ends with exactly one newline, which buildLabelPayload relies on when
        // joining rows.
        return ParsedTemplate(codePage = codePage, body = body.trim() + "\n")
    }

    /** UTF-8 → CP1251 (или друга code page) за RAW печат. */
    fun prepareTemplateBytes(raw: String, language: LabelLanguage): ByteArray {
        // No placeholder substitution happens here, so any `{…}` in the raw text is sent
        // unchanged.
        val parsed = parseTemplateDirectives(raw, language)
        return encodePayload(parsed.body, language, parsed.codePage)
    }

    private fun encodePayload(text: String, language: LabelLanguage, codePage: Int): ByteArray {
        val charset = charsetForCodePage(codePage)
        // Lone CR and CRLF are normalised to LF first so that lines() splits every ending the same
        // way.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        // CRLF line endings for the printer command stream
        val payload = normalized.lines().joinToString("\r\n") + "\r\n"
        return when (language) {
            LabelLanguage.TSPL, LabelLanguage.EPL -> payload.toByteArray(charset)
        }
    }

    fun templatesDir(context: Context): File =
        File(context.getExternalFilesDir(null), TEMPLATES_DIR)

    /** fileNumber → displayName, saved in prefs as JSON. */
    internal fun loadDisplayNames(context: Context): Map<Int, String> {
        // A missing or blank preference gives an empty map.
        val raw = AppUserPreferences.prefs(context).getString(PREF_LABEL_TEMPLATE_NAMES_JSON, null)?.trim().orEmpty()
        if (raw.isEmpty()) {
            return emptyMap()
        }
        // Malformed JSON is caught by runCatching and also yields an empty map, so callers never
        // see a parse exception.
        return runCatching {
            val obj = JSONObject(raw)
            val out = mutableMapOf<Int, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val numberKey = keys.next()
                // Keys that are not integers are skipped, and entries with a blank name are
                // dropped.
                val number = numberKey.toIntOrNull() ?: continue
                val name = obj.optString(numberKey, "").trim()
                if (name.isNotEmpty()) {
                    out[number] = name
                }
            }
            out.toMap()
        }.getOrDefault(emptyMap())
    }

    internal fun saveDisplayNames(context: Context, names: Map<Int, String>) {
        val obj = JSONObject()
        // The whole stored map is replaced; keys are written in ascending number order.
        for ((number, name) in names.toSortedMap()) {
            obj.put(number.toString(), name)
        }
        AppUserPreferences.prefs(context).edit()
            .putString(PREF_LABEL_TEMPLATE_NAMES_JSON, obj.toString())
            .apply()
    }

    /** Title from `<title>` in `Label-N.html`. */
    private fun htmlTitleForLabel(context: Context, number: Int): String? {
        // Only `Label-N.html` in the same templates folder is checked.
        val htmlFile = File(templatesDir(context), "Label-$number.html")
        if (!htmlFile.isFile) {
            return null
        }
        // A read failure is treated like a missing file.
        val raw = runCatching { htmlFile.readText(Charsets.UTF_8) }.getOrNull() ?: return null
        val title = HTML_TITLE_REGEX.find(raw)?.groupValues?.getOrNull(1)?.trim()
        return title?.takeIf { it.isNotEmpty() }
    }

    private fun displayNameForLabel(
        context: Context,
        number: Int,
        displayNameOverride: String? = null
    ): String {
        // Priority is HTML title, then the stored name, then the built-in name, then a generic
        // name; title `Стелаж` for number 5 gives `Label-5 — Стелаж`, while a title already
        // starting with `Label-5` is used as is.
        val fromHtml = htmlTitleForLabel(context, number)
        if (!fromHtml.isNullOrBlank()) {
            val prefix = "Label-$number"
            return if (fromHtml.startsWith(prefix, ignoreCase = true)) {
                fromHtml
            } else {
                "$prefix — $fromHtml"
            }
        }
        val builtin = BUILTIN_TEMPLATES.find { it.number == number }
        return displayNameOverride?.takeIf { it.isNotBlank() }
            ?: builtin?.displayName
            ?: "Label-$number — допълнителен"
    }

    /**
     * Works for any number; numbers without a built-in entry get empty defaults, so
     * loadTemplateContent returns "" for them when their file is missing or blank.
     */
    private fun templateForNumber(
        context: Context,
        number: Int,
        displayNameOverride: String? = null
    ): Template {
        val builtin = BUILTIN_TEMPLATES.find { it.number == number }
        return Template(
            id = "label_$number",
            number = number,
            displayName = displayNameForLabel(context, number, displayNameOverride),
            defaultTspl = builtin?.defaultTspl.orEmpty(),
            defaultEpl = builtin?.defaultEpl.orEmpty()
        )
    }

    /**
     * Defaults to false when the flag was never stored.
     */
    fun isManagerSynced(context: Context): Boolean =
        AppUserPreferences.prefs(context).getBoolean(PREF_LABEL_TEMPLATES_MANAGER_SYNCED, false)

    /** Налични Label-N.html / .tspl / .epl файлове. */
    fun availableTemplates(context: Context, language: LabelLanguage? = null): List<Template> {
        // Creates or refreshes the built-in files before listing the folder.
        ensureDefaultTemplates(context)
        // Language comes from the argument, then from the saved label printer, and falls back to
        // EPL when no printer is saved.
        val lang = language ?: resolveLabelPrinter(context)?.language ?: LabelLanguage.EPL
        val dir = templatesDir(context)
        val files = dir.listFiles()?.filter { it.isFile }.orEmpty()

        // Only files with the chosen language's extension count; with EPL, `Label-7.tspl` is
        // ignored.
        val numbersFromText = files.mapNotNull { file ->
            val m = TEMPLATE_FILE_REGEX.matchEntire(file.name) ?: return@mapNotNull null
            if (!m.groupValues[2].equals(lang.extension, ignoreCase = true)) {
                return@mapNotNull null
            }
            m.groupValues[1].toIntOrNull()
        }.toSortedSet()

        // HTML numbers are collected regardless of language and filtered again below with
        // hasHtmlTemplate.
        val htmlNumbers = files.mapNotNull { file ->
            Regex("^Label-(\\d+)\\.html$", RegexOption.IGNORE_CASE).matchEntire(file.name)
                ?.groupValues?.get(1)?.toIntOrNull()
        }.toSortedSet()

        val displayNames = loadDisplayNames(context)
        val printerLabel = lang.displayName
        val templates = mutableListOf<Template>()

        // Each number yields one text template whose name ends with the language, e.g. `… · EPL`.
        for (number in numbersFromText) {
            val template = templateForNumber(context, number, displayNames[number])
            templates.add(
                template.copy(
                    id = "label_$number",
                    displayName = "${template.displayName} · $printerLabel",
                    isHtml = false
                )
            )
        }
        // The same number can appear twice, once as text and once as HTML, distinguished by the
        // `_html` id suffix.
        for (number in htmlNumbers) {
            if (!HtmlLabelPrinting.hasHtmlTemplate(context, number)) continue
            val template = templateForNumber(context, number, displayNames[number])
            templates.add(
                template.copy(
                    id = "label_${number}_html",
                    displayName = "${template.displayName} · HTML",
                    isHtml = true
                )
            )
        }

        // Sorted by number, and since false sorts before true, the text template comes before the
        // HTML one of the same number.
        return templates.sortedWith(compareBy({ it.number }, { it.isHtml }))
    }

    fun resolveTemplate(context: Context, id: String? = null): Template {
        val templates = availableTemplates(context)
        // An id is used only when it matches a currently listed template; an unknown or stale id
        // falls through to the defaults below.
        if (id != null) {
            templates.find { it.id == id }?.let { return it }
            if (id.endsWith("_html")) {
                templates.find { it.id == id }?.let { return it }
            }
        }
        // Default order: text Label-3, then HTML Label-3, then the first listed template, then the
        // built-in Label-1 even when no files exist.
        return templates.find { it.number == 3 && !it.isHtml }
            ?: templates.find { it.number == 3 }
            ?: templates.firstOrNull()
            ?: BUILTIN_TEMPLATES.first()
    }

    /**
     * Every number other than 1 counts as a weight layout; Label-1 does only when its content uses
     * `{barcode_digits}` or `{quantity}`. The result feeds preferWeightBarcode in
     * buildLabelPayload.
     */
    private fun templateUsesWeightFields(
        context: Context,
        template: Template,
        language: LabelLanguage
    ): Boolean {
        if (template.number != 1) {
            return true
        }
        // Reads the template file again on each call; buildLabelPayload calls this once per row.
        val body = loadTemplateContent(context, template, language)
        return body.contains("{barcode_digits}", ignoreCase = true) ||
            body.contains("{quantity}", ignoreCase = true)
    }

    fun ensureDefaultTemplates(context: Context) {
        // Every filesystem or preference error in this block is swallowed by runCatching, while
        // the HTML defaults call at the end runs outside it.
        runCatching {
            val dir = templatesDir(context)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            if (!isManagerSynced(context)) {
                val prefs = AppUserPreferences.prefs(context)
                val storedRevision = prefs.getInt(PREF_BUILTIN_TEMPLATES_REVISION, 0)
                val storedEplRevision = prefs.getInt(PREF_EPL_TEMPLATE_REVISION, 0)
                val storedLabel3Revision = prefs.getInt(PREF_LABEL3_TEMPLATE_REVISION, 0)
                // The largest of the three stored revisions is compared with 17; stored values of
                // 14, 14 and 14 trigger a refresh, after which all three keys hold 17.
                val needBuiltinRefresh =
                    maxOf(storedRevision, maxOf(storedEplRevision, storedLabel3Revision)) < BUILTIN_TEMPLATES_REVISION

                for (template in BUILTIN_TEMPLATES) {
                    for (language in LabelLanguage.entries) {
                        val file = File(dir, template.fileName(language))
                        // Without a refresh only missing files are written; with a refresh every
                        // built-in TSPL and EPL file is overwritten, replacing local edits to
                        // Label-1…Label-4.
                        if (!needBuiltinRefresh && file.exists()) {
                            continue
                        }
                        file.writeText(template.defaultContent(language).trim() + "\n", Charsets.UTF_8)
                    }
                }
                // Built-in names replace the stored names for numbers 1–4, and names for other
                // numbers are kept.
                if (needBuiltinRefresh) {
                    val merged = loadDisplayNames(context).toMutableMap()
                    for (template in BUILTIN_TEMPLATES) {
                        merged[template.number] = template.displayName
                    }
                    saveDisplayNames(context, merged)
                    prefs.edit()
                        .putInt(PREF_BUILTIN_TEMPLATES_REVISION, BUILTIN_TEMPLATES_REVISION)
                        .putInt(PREF_EPL_TEMPLATE_REVISION, BUILTIN_TEMPLATES_REVISION)
                        .putInt(PREF_LABEL3_TEMPLATE_REVISION, BUILTIN_TEMPLATES_REVISION)
                        .apply()
                }
            }
        }
        HtmlLabelPrinting.ensureDefaultTemplates(context)
    }

    fun loadTemplateContent(
        context: Context,
        template: Template,
        language: LabelLanguage
    ): String {
        // Ensures the defaults exist before reading, so a first call also creates the folder.
        ensureDefaultTemplates(context)
        val file = File(templatesDir(context), template.fileName(language))
        // A read error or a blank file falls back to the template's built-in default, which is ""
        // for numbers without one.
        val fromFile = runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
        if (!fromFile.isNullOrBlank()) {
            return fromFile
        }
        return template.defaultContent(language).trim().let { fallback ->
            if (fallback.isNotBlank()) "$fallback\n" else ""
        }
    }

    /**
     * Runs on the IO dispatcher; the package-qualified name calls the top-level function of the
     * same name, because an unqualified call here would resolve to this member.
     */
    suspend fun downloadTemplatesFromManager(context: Context): String = withContext(Dispatchers.IO) {
        ensureDefaultTemplates(context)
        com.lanlavo.fastgett.util.downloadTemplatesFromManager(context)
    }

    /** Първи принтер за етикети от SharedPreferences (Настройки → Принтери). */
    fun resolveLabelPrinter(context: Context): LabelPrinter? {
        val prefs = AppUserPreferences.prefs(context)
        val raw = prefs.getString(PREF_SAVED_PRINTERS_JSON, "[]") ?: "[]"
        // Unparseable JSON is treated as having no printer.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return null
        // The first entry in array order that has a label type and a non-blank address wins; later
        // label printers are never used.
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val type = obj.optString("type", "")
            if (!isLabelPrinterType(type)) continue
            val address = obj.optString("address", "").trim()
            if (address.isEmpty()) continue
            val transport = when (type) {
                TYPE_LABEL_BT, TYPE_LABEL_BT_EPL -> "BLUETOOTH"
                else -> "LAN"
            }
            return LabelPrinter(
                transportType = transport,
                address = address,
                name = obj.optString("name", ""),
                language = languageFromPrinterType(type)
            )
        }
        return null
    }

    /**
     * Reads the `app_settings` preferences, not AppUserPreferences; a missing value, a parse
     * failure or a null company all give "".
     */
    fun companyName(context: Context): String {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val json = prefs.getString("registration_json", null)?.trim().orEmpty()
        if (json.isEmpty()) {
            return ""
        }
        return runCatching {
            Gson().fromJson(json, RegistrationDTO::class.java)?.company
        }.getOrNull()?.trim().orEmpty()
    }

    fun companyAddressLine(context: Context): String {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val json = prefs.getString("registration_json", null)?.trim().orEmpty()
        if (json.isEmpty()) return ""
        // A parse failure yields an empty line rather than an exception.
        val reg = runCatching { Gson().fromJson(json, RegistrationDTO::class.java) }.getOrNull() ?: return ""
        val parts = mutableListOf<String>()
        // Parts are joined by single spaces and empty parts are skipped: city `Варна` with phone
        // `123` and no address gives `гр. Варна тел. 123`.
        reg.city?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add("гр. $it") }
        reg.address?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add(it) }
        reg.phone?.trim()?.takeIf { it.isNotEmpty() }?.let { parts.add("тел. $it") }
        return parts.joinToString(" ")
    }

    fun currentUserName(context: Context): String =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("user_name", "")?.trim().orEmpty()

    /** Баркод 1 на артикула (без интервали в краищата). */
    fun barcode1Digits(item: ItemDTO): String =
        item.barcode?.trim().orEmpty()

    /** QR съдържание: баркод 1, ако няма — кодът на артикула. */
    fun qrContentForLabel(item: ItemDTO): String {
        // Barcode 1 wins; otherwise the item code, and "" when both are missing.
        val digits = barcode1Digits(item)
        if (digits.isNotEmpty()) {
            return digits
        }
        return item.code?.trim().orEmpty()
    }

    /**
     * Values land inside quoted command arguments on single lines, so line breaks become spaces
     * and double quotes become apostrophes; both languages are treated identically.
     */
    private fun escapeForTemplate(text: String, language: LabelLanguage): String {
        val normalized = text.replace("\r", "").replace("\n", " ")
        return when (language) {
            LabelLanguage.TSPL -> normalized.replace("\"", "'")
            LabelLanguage.EPL -> normalized.replace("\"", "'")
        }
    }

    fun goodsGroupNameFor(item: ItemDTO, groups: List<GoodsGroupDTO>): String {
        // A null group id or an id missing from the list gives "".
        val groupId = item.groupId ?: return ""
        return groups.firstOrNull { it.id == groupId }?.name?.trim().orEmpty()
    }

    /**
     * Null prints as `0.00`; Locale.US keeps a decimal point regardless of the device locale.
     */
    fun formatPrice(value: Double?): String =
        String.format(Locale.US, "%.2f", value ?: 0.0)

    /**
     * Количество върху етикет — ако мярката е бр. → цяло число (напр. 2).
     * В останалите случаи → 0.000.
     */
    fun formatLabelQuantity(quantity: Double, measure: String?): String {
        // The measure is compared trimmed and lower-cased, so `БР.` also counts: 2.7 pieces print
        // `2`, while 1.5 kg prints `1.500`.
        val m = measure?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return if (m == "бр." || m == "бр") {
            Math.floor(quantity).toInt().toString()
        } else {
            String.format(Locale.US, "%.3f", quantity)
        }
    }

    /**
     * До [maxLines] реда по [maxCharsPerLine] символа; при препълване — многоточие на последния ред.
     */
    internal fun wrapLabelText(
        text: String,
        maxCharsPerLine: Int,
        maxLines: Int = 2
    ): List<String> {
        // Non-positive limits throw IllegalArgumentException.
        require(maxCharsPerLine > 0 && maxLines > 0)
        val normalized = text.trim().replace(Regex("\\s+"), " ")
        if (normalized.isEmpty()) {
            // Empty input still returns exactly maxLines entries, so callers can index the first
            // lines safely.
            return List(maxLines) { "" }
        }
        val lines = mutableListOf<String>()
        var remaining = normalized
        while (lines.size < maxLines && remaining.isNotEmpty()) {
            if (remaining.length <= maxCharsPerLine) {
                lines.add(remaining)
                remaining = ""
                break
            }
            // Searches backward from index maxCharsPerLine, so a space exactly at that index still
            // gives a full-length line; with no usable space the text is cut hard at the limit.
            var cut = remaining.lastIndexOf(' ', maxCharsPerLine)
            if (cut <= 0) {
                cut = maxCharsPerLine
            }
            lines.add(remaining.substring(0, cut).trim())
            remaining = remaining.substring(cut).trim()
        }
        // With limit 5 and two lines, `aaaa bbbb cccc` yields `aaaa`, `bbbb` and leftover `cccc`,
        // so the last line becomes `bbbb…`, still 5 characters.
        if (remaining.isNotEmpty() && lines.isNotEmpty()) {
            val last = lines.lastIndex
            lines[last] = lines[last].take(maxCharsPerLine - 1) + "\u2026"
        }
        while (lines.size < maxLines) {
            lines.add("")
        }
        // Padding above guarantees the result always has exactly maxLines entries.
        return lines.take(maxLines)
    }

    private fun barcodeDigitsOnly(barcode: String): String =
        barcode.filter { it.isDigit() }

    /**
     * Values already containing a space are returned as is; 13 digits are grouped 1-6-6
     * (`3800123456789` gives `3 800123 456789`), longer digit strings in groups of 4, and shorter
     * ones keep the original text.
     */
    private fun formatBarcodeHumanReadable(barcode: String): String {
        if (barcode.contains(' ')) {
            return barcode
        }
        val digits = barcodeDigitsOnly(barcode)
        return when {
            digits.length == 13 ->
                "${digits[0]} ${digits.substring(1, 7)} ${digits.substring(7)}"
            digits.length > 13 ->
                digits.chunked(4).joinToString(" ")
            else -> barcode.ifBlank { digits }
        }
    }

    /** Замества `{key}` и `[key]` (ключовете без значение от регистъра); непознатите остават. */
    internal fun substitute(template: String, values: Map<String, String>): String {
        // Keys are trimmed and lower-cased on both sides, so `{Name1}` and `[ NAME1 ]` both find
        // `name1`; the bracket pass also scans text inserted by the brace pass, and unknown
        // placeholders stay literally in the output.
        val normalized = values.mapKeys { normalizePlaceholderKey(it.key) }
        var result = PLACEHOLDER_BRACE.replace(template) { match ->
            normalized[normalizePlaceholderKey(match.groupValues[1])] ?: match.value
        }
        result = PLACEHOLDER_BRACKET.replace(result) { match ->
            normalized[normalizePlaceholderKey(match.groupValues[1])] ?: match.value
        }
        return result
    }

    private fun normalizePlaceholderKey(raw: String): String =
        raw.trim().lowercase(Locale.ROOT)

    /**
     * Uses the first 10 characters as a `yyyy-MM-dd` date and prints it as `dd.MM.yyyy`; text that
     * does not parse is returned as that 10-character prefix.
     */
    private fun formatLotDateForLabel(isoOrBlank: String?): String {
        if (isoOrBlank.isNullOrBlank()) {
            return ""
        }
        val day = isoOrBlank.trim().take(10)
        return runCatching {
            LocalDate.parse(day, DateTimeFormatter.ISO_LOCAL_DATE)
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.UK))
        }.getOrDefault(day)
    }

    /**
     * Fixes the escape function to the printer language and otherwise delegates to buildRowValues.
     */
    private fun rowValues(
        row: OrderRow,
        company: String,
        currency: String,
        language: LabelLanguage,
        goodsGroupName: String,
        lotLabelMode: Boolean,
        operationNote: String = "",
        preferWeightBarcode: Boolean = false,
        printUser: String = ""
    ): Map<String, String> =
        buildRowValues(
            row = row,
            company = company,
            currency = currency,
            goodsGroupName = goodsGroupName,
            lotLabelMode = lotLabelMode,
            operationNote = operationNote,
            preferWeightBarcode = preferWeightBarcode,
            printUser = printUser,
            escape = { escapeForTemplate(it, language) }
        )

    /** HTML layout — escaped strings + pre-rendered qr_img/barcode_img PNG data URIs. */
    internal fun rowValuesForHtml(
        row: OrderRow,
        company: String,
        currency: String,
        goodsGroupName: String,
        lotLabelMode: Boolean,
        operationNote: String = "",
        preferWeightBarcode: Boolean = false,
        qrSizePx: Int,
        pageW: Int,
        pageH: Int,
        printUser: String = "",
        companyAddress: String = "",
        barcodeWidthPx: Int = 0,
        barcodeHeightPx: Int = 0
    ): Map<String, String> {
        // Picks the label barcode with the same rules as buildRowValues so that the images agree
        // with the `{barcode}` text.
        val item = row.item
        val lotLabelCtx = if (lotLabelMode) {
            LotLabelBarcodeInput(
                row.quantity,
                row.lot,
                row.lotEndDate,
                row.lotProductionDate,
                row.lotSerialNo,
                row.storageLocation
            )
        } else {
            null
        }
        // Order of choice: lot mode, then the weight preference (the only branch passing true),
        // then an item with a weight-only mask and no other label mask, and otherwise plain
        // barcode 1.
        val labelBarcode = when {
            lotLabelMode && lotLabelCtx != null ->
                generatedLabelBarcodeForItem(item, row.quantity, lotLabelCtx)
            preferWeightBarcode -> generatedLabelBarcodeForItem(
                item,
                row.quantity,
                null,
                true
            )
            itemWeightOnlyBarcodeMask(item) != null && !itemHasNonWeightOnlyLabelMask(item) ->
                generatedLabelBarcodeForItem(item, row.quantity, null)
            else -> barcode1Digits(item)
        }
        // An empty generated barcode falls back to barcode 1 or the item code for the QR content.
        val qrPayload = labelBarcode.ifEmpty { qrContentForLabel(item) }

        // Starts from the shared value map with HTML escaping, then adds or overrides the
        // HTML-only keys below.
        val values = buildRowValues(
            row = row,
            company = company,
            currency = currency,
            goodsGroupName = goodsGroupName,
            lotLabelMode = lotLabelMode,
            operationNote = operationNote,
            preferWeightBarcode = preferWeightBarcode,
            printUser = printUser,
            escape = { LabelBitmapRaster.escapeHtml(it) }
        ).toMutableMap()

        values["qr_img"] = LabelBitmapRaster.qrPngDataUri(qrPayload, qrSizePx)
        // Encodes only the digits of the barcode; when it has none, the trimmed original text is
        // used.
        val barcodeContent = barcodeDigitsOnly(labelBarcode).ifBlank { labelBarcode.trim() }
        // The barcode image is produced only for at least 40×16 px and non-empty content; with the
        // default sizes of 0 it is always "".
        values["barcode_img"] = if (barcodeWidthPx >= 40 && barcodeHeightPx >= 16 && barcodeContent.isNotEmpty()) {
            LabelBitmapRaster.code128PngDataUri(barcodeContent, barcodeWidthPx, barcodeHeightPx)
        } else {
            ""
        }
        values["page_w"] = pageW.toString()
        values["page_h"] = pageH.toString()
        values["qrcode"] = LabelBitmapRaster.escapeHtml(qrPayload)
        values["company_address"] = LabelBitmapRaster.escapeHtml(companyAddress.trim())
        // `quantity_comma` and `net_comma` carry the same value.
        val qtyComma = formatLabelQuantityComma(row.quantity, row.item.measure)
        values["quantity_comma"] = LabelBitmapRaster.escapeHtml(qtyComma)
        values["net_comma"] = LabelBitmapRaster.escapeHtml(qtyComma)
        values["enddate_short"] = LabelBitmapRaster.escapeHtml(formatLotDateShort(row.lotEndDate))
        values["productiondate_short"] = LabelBitmapRaster.escapeHtml(formatLotDateShort(row.lotProductionDate))

        return values
    }

    /** Количество със запетая (напр. 12,50); за бр. — цяло число. */
    fun formatLabelQuantityComma(quantity: Double, measure: String?): String {
        // Same rule for pieces as formatLabelQuantity; otherwise two decimals with a comma, so
        // 12.5 kg gives `12,50`.
        val m = measure?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return if (m == "бр." || m == "бр") {
            Math.floor(quantity).toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", quantity).replace('.', ',')
        }
    }

    /**
     * Same parsing as formatLotDateForLabel, but with a two-digit year (`dd.MM.yy`).
     */
    private fun formatLotDateShort(isoOrBlank: String?): String {
        if (isoOrBlank.isNullOrBlank()) {
            return ""
        }
        val day = isoOrBlank.trim().take(10)
        return runCatching {
            LocalDate.parse(day, DateTimeFormatter.ISO_LOCAL_DATE)
                .format(DateTimeFormatter.ofPattern("dd.MM.yy", Locale.UK))
        }.getOrDefault(day)
    }

    private fun buildRowValues(
        row: OrderRow,
        company: String,
        currency: String,
        goodsGroupName: String,
        lotLabelMode: Boolean,
        operationNote: String,
        preferWeightBarcode: Boolean,
        printUser: String,
        escape: (String) -> String
    ): Map<String, String> {
        val item = row.item
        // A missing measure becomes `бр.`, which also makes the quantity print as an integer.
        val measure = item.measure?.trim().takeIf { !it.isNullOrEmpty() } ?: "бр."
        // In weight mode one label is printed; otherwise the quantity is truncated and kept at
        // least 1, so 3.9 gives 3 copies and 0.4 gives 1 copy via `{copies}`.
        val copies = if (preferWeightBarcode) {
            1
        } else {
            row.quantity.toInt().coerceAtLeast(1)
        }
        // The printed name prefers name2 and falls back to the main name.
        val name2Raw = item.name2?.trim().takeIf { !it.isNullOrEmpty() } ?: item.name.trim()
        val nameLines = wrapLabelText(
            name2Raw,
            maxCharsPerLine = LABEL_NAME_CHARS_PER_LINE,
            maxLines = LABEL_NAME_MAX_LINES
        )
        val lotLabelCtx = if (lotLabelMode) {
            LotLabelBarcodeInput(
                row.quantity,
                row.lot,
                row.lotEndDate,
                row.lotProductionDate,
                row.lotSerialNo,
                row.storageLocation
            )
        } else {
            null
        }
        // Same barcode selection as in rowValuesForHtml; both must change together for text and
        // HTML labels to agree.
        val labelBarcode = when {
            lotLabelMode && lotLabelCtx != null ->
                generatedLabelBarcodeForItem(item, row.quantity, lotLabelCtx)
            preferWeightBarcode -> generatedLabelBarcodeForItem(
                item,
                row.quantity,
                null,
                true
            )
            itemWeightOnlyBarcodeMask(item) != null && !itemHasNonWeightOnlyLabelMask(item) ->
                generatedLabelBarcodeForItem(item, row.quantity, null)
            else -> barcode1Digits(item)
        }
        val qrPayload = labelBarcode.ifEmpty { qrContentForLabel(item) }
        val quantityLabel = formatLabelQuantity(row.quantity, measure)
        // Rounded half up to two decimals: 4.50 × 1.25 = 5.625 prints `5.63`.
        val lineTotal = formatPrice(row.priceOut * row.quantity)
        // The clock is read once per row, so `{date}`, `{time}` and `{datetime}` agree within a
        // label but can differ between rows.
        val now = LocalDateTime.now()
        val printedDate = now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.UK))
        val printedTime = now.format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.UK))
        val printedDt = "$printedDate $printedTime"
        val printUserValue = printUser.trim()
        val lotValue = row.lot?.trim().orEmpty()

        // Several keys are aliases of one value so that templates can use any of them.
        return buildMap {
            put("company", escape(company.trim()))
            put("code", escape(item.code?.trim().orEmpty()))
            put("name", escape(name2Raw))
            put("name1", escape(nameLines[0]))
            put("name_l2", escape(nameLines.getOrElse(1) { "" }))
            put("name2", escape(item.name2?.trim().orEmpty()))
            // Price and total strings are numeric, so they are stored without escaping.
            put("price", formatPrice(row.priceOut))
            put("currency", escape(currency))
            put("measure", escape(measure))
            put("measure1", escape(measure))
            put("quantity", escape(quantityLabel))
            put("qty", escape(quantityLabel))
            put("weight", escape(quantityLabel))
            put("net", escape(quantityLabel))
            put("total", lineTotal)
            put("sum", lineTotal)
            put("amount", lineTotal)
            put("linetotal", lineTotal)
            put("copies", copies.toString())
            put("barcode", escape(labelBarcode))
            put("barcode_digits", escape(barcodeDigitsOnly(labelBarcode)))
            put("barcode_human", escape(formatBarcodeHumanReadable(labelBarcode)))
            put("qrcode", escape(qrPayload))
            put("barcode1", escape(item.barcode?.trim().orEmpty()))
            put("barcode2", escape(item.barcode2?.trim().orEmpty()))
            put("barcode3", escape(item.barcode3?.trim().orEmpty()))
            put("catalog1", escape(item.catalog1?.trim().orEmpty()))
            put("catalog2", escape(item.catalog2?.trim().orEmpty()))
            put("catalog3", escape(item.catalog3?.trim().orEmpty()))
            // The row's buy price is used only when positive; otherwise the item's price is used.
            put("pricein", formatPrice(row.priceIn?.takeIf { it > 0.0 } ?: item.priceIn))
            put("description", escape(item.description?.trim().orEmpty()))
            put("goodsgroupname", escape(goodsGroupName))
            // An empty lot prints as `NA`.
            put("lot", escape(lotValue.ifEmpty { "NA" }))
            put("serialno", escape(row.lotSerialNo?.trim().orEmpty()))
            put("enddate", escape(formatLotDateForLabel(row.lotEndDate)))
            put("productiondate", escape(formatLotDateForLabel(row.lotProductionDate)))
            put("location", escape(row.storageLocation?.trim().orEmpty()))
            // The dot is part of the key; the brace regex accepts any character except `}`, so
            // `{operations.note}` matches.
            put("operations.note", escape(operationNote.trim()))
            put("user", escape(printUserValue))
            put("username", escape(printUserValue))
            put("userrealtime", escape(printUserValue))
            put("date", escape(printedDate))
            put("time", escape(printedTime))
            put("datetime", escape(printedDt))
            // Levels 1–10 become `{priceout1}`…`{priceout10}`, and a null level prints as `0.00`.
            for (level in 1..10) {
                val price = when (level) {
                    1 -> item.priceOut1
                    2 -> item.priceOut2
                    3 -> item.priceOut3
                    4 -> item.priceOut4
                    5 -> item.priceOut5
                    6 -> item.priceOut6
                    7 -> item.priceOut7
                    8 -> item.priceOut8
                    9 -> item.priceOut9
                    else -> item.priceOut10
                }
                put("priceout$level", formatPrice(price))
            }
            put("priceout", formatPrice(row.priceOut))
        }
    }

    fun buildLabelPayload(
        context: Context,
        template: Template,
        language: LabelLanguage,
        rows: List<OrderRow>,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO> = emptyList(),
        lotLabelMode: Boolean = false,
        operationNote: String = "",
        lotLabelModeForRow: ((OrderRow) -> Boolean)? = null
    ): ByteArray {
        // The template is loaded and parsed once, so a single code page applies to every row in
        // the job.
        val parsed = parseTemplateDirectives(loadTemplateContent(context, template, language), language)
        val printUser = currentUserName(context)
        val body = buildString {
            for (row in rows) {
                // A per-row callback, when supplied, overrides the global lot flag for that row.
                val rowLot = lotLabelModeForRow?.invoke(row) ?: lotLabelMode
                // Lot mode disables the weight barcode even for weight layouts.
                val preferWeight = templateUsesWeightFields(context, template, language) && !rowLot

                // Each row appends its own filled copy of the body, so one byte stream carries
                // every row's label commands.
                append(
                    substitute(
                        parsed.body,
                        rowValues(
                            row = row,
                            company = company,
                            currency = currency,
                            language = language,
                            goodsGroupName = goodsGroupNameFor(row.item, goodsGroups),
                            lotLabelMode = rowLot,
                            operationNote = operationNote,
                            preferWeightBarcode = preferWeight,
                            printUser = printUser
                        )
                    )
                )
                // Keeps rows on separate lines; since the parsed body already ends with `\n` this
                // normally appends nothing.
                if (!endsWith("\n")) {
                    append('\n')
                }
            }
        }
        return encodePayload(body, language, parsed.codePage)
    }

    /**
     * Returns a message for the empty-rows and no-printer cases, and otherwise whatever the HTML
     * or raw send path returns.
     */
    fun printLabels(
        context: Context,
        template: Template,
        rows: List<OrderRow>,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO> = emptyList(),
        operationNote: String = "",
        lotLabelMode: Boolean = false,
        lotLabelModeForRow: ((OrderRow) -> Boolean)? = null
    ): String? {
        // Checked before the printer lookup, so an empty list reports this message even when no
        // printer exists.
        if (rows.isEmpty()) {
            return "Няма редове за печат."
        }
        // A saved label printer is required on both paths, but only its language is used here, and
        // only on the text path.
        val printer = resolveLabelPrinter(context)
            ?: return "Няма добавен етикетен принтер в Настройки → Принтери."
        return if (template.isHtml) {
            // runBlocking holds the calling thread until the HTML print call returns.
            runBlocking {
                HtmlLabelPrinting.printLabelsHtml(
                    context = context,
                    template = template,
                    rows = rows,
                    company = company,
                    currency = currency,
                    goodsGroups = goodsGroups,
                    operationNote = operationNote,
                    lotLabelMode = lotLabelMode,
                    lotLabelModeForRow = lotLabelModeForRow
                )
            }
        } else {
            // The language comes from the printer, not from the template, so an EPL printer always
            // reads `Label-N.epl`.
            val payload = buildLabelPayload(
                context = context,
                template = template,
                language = printer.language,
                rows = rows,
                company = company,
                currency = currency,
                goodsGroups = goodsGroups,
                lotLabelMode = lotLabelMode,
                operationNote = operationNote,
                lotLabelModeForRow = lotLabelModeForRow
            )
            printLabelPayload(context, payload, template)
        }
    }

    fun printSingleRelabel(
        context: Context,
        row: OrderRow,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO>,
        template: Template? = null,
        operationNote: String = "",
        lotLabelMode: Boolean = false
    ): String? {
        // With no template given, the id stored under `labels_last_template_id` is tried; an
        // unknown or missing id falls back to resolveTemplate's default order.
        val useTemplate = template
            ?: resolveTemplate(
                context,
                context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .getString("labels_last_template_id", null)
            )
        return printLabels(
            context = context,
            template = useTemplate,
            rows = listOf(row),
            company = company,
            currency = currency,
            goodsGroups = goodsGroups,
            operationNote = operationNote,
            lotLabelMode = lotLabelMode
        )
    }

    /** Партиден етикет (Label-3). */
    fun printLotLabel(
        context: Context,
        row: OrderRow,
        company: String,
        currency: String,
        goodsGroups: List<GoodsGroupDTO>
    ): String? {
        // Looked up here first so that the fallback search below can use the printer's language.
        val printer = resolveLabelPrinter(context)
            ?: return "Няма добавен етикетен принтер в Настройки → Принтери."
        // resolveTemplate already prefers Label-3; the second search uses the printer language
        // explicitly, and the last step accepts whatever template resolveTemplate returns, even
        // one with another number.
        val template = resolveTemplate(context, null).takeIf { it.number == 3 }
            ?: availableTemplates(context, printer.language).find { it.number == 3 }
            ?: resolveTemplate(context, null)
        return printLabels(
            context = context,
            template = template,
            rows = listOf(row),
            company = company,
            currency = currency,
            goodsGroups = goodsGroups,
            lotLabelMode = true
        )
    }

    fun hasLabelPrinter(context: Context): Boolean = resolveLabelPrinter(context) != null

    fun sendRawLabelPayload(
        context: Context,
        payload: ByteArray,
        postSendDelayMs: Int = 2000
    ): String? {
        // An empty buffer is rejected before any printer lookup or connection.
        if (payload.isEmpty()) {
            return "Празен буфер за печат."
        }
        val printer = resolveLabelPrinter(context)
            ?: return "Няма добавен етикетен принтер в Настройки → Принтери."
        // Sends through the saved printer's transport and address and returns the send call's
        // result unchanged.
        return SettingsDiagnostics.sendRawPrinterData(
            context,
            printer.transportType,
            printer.address,
            payload,
            postSendDelayMs,
            "RAW"
        )
    }

    private fun printLabelPayload(
        context: Context,
        payload: ByteArray,
        template: Template
    ): String? {
        // The message names the template number so the empty template can be found.
        if (payload.isEmpty()) {
            return "Празен буфер за печат — проверете шаблона Label-${template.number}."
        }
        return sendRawLabelPayload(context, payload)
    }
}
