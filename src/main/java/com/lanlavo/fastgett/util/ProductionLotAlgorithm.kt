/*
 * Builds the lot fields for one ItemDTO (lot name, production date, end date, formatted serial and
 * storage location) from a Gson-parsed JSON configuration. parse reads the JSON and defaultConfig
 * supplies a fallback; apply then resolves each section on its own. A section can expand a
 * placeholder template, count days from today, read a day count from item text, or inherit values
 * from the existing raw lot rows of the item. All output dates are ISO yyyy-MM-dd, and
 * parseFlexibleDate reads dates back from text in many day-first and year-first layouts. The
 * caller supplies the serial number, and serialEnabled and serialScope tell it whether and how to
 * allocate one.
 */
package com.lanlavo.fastgett.util

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.lanlavo.fastgett.data.model.ItemDTO
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.time.temporal.ChronoField
import java.util.Locale

object ProductionLotAlgorithm {

    private val gson: Gson = Gson()
    /**
     * Every date this object returns is written with this formatter, whatever layout it was read
     * from.
     */
    private val isoDate: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * Root of the JSON. Each section is optional, and a null section gives a null field in apply,
     * or "NA" for the lot name.
     */
    data class Config(
        @SerializedName("version") val version: Int = 1,
        @SerializedName("lot") val lot: TemplateSection? = null,
        @SerializedName("production_date") val productionDate: DateSection? = null,
        @SerializedName("end_date") val endDate: DateSection? = null,
        @SerializedName("serial") val serial: SerialSection? = null,
        @SerializedName("location") val location: LocationSection? = null,
    )

    /**
     * The source is "template", "raw_first" or "raw_oldest", and any other value also expands the
     * template. The format is a DateTimeFormatter pattern for {date}. offsetDays shifts only the
     * date seen by the lot template.
     */
    data class TemplateSection(
        @SerializedName("source") val source: String? = "template",
        @SerializedName("template") val template: String? = null,
        @SerializedName("format") val format: String? = null,
        @SerializedName("offset_days") val offsetDays: Int = 0,
    )

    /**
     * The days value is added to the base date for every source except "template". A missing or
     * unknown source yields no date.
     */
    data class DateSection(
        @SerializedName("source") val source: String? = null,
        @SerializedName("template") val template: String? = null,
        @SerializedName("format") val format: String? = null,
        @SerializedName("days") val days: Int = 0,
    )

    /**
     * serialScope recognises only "per_good" and treats any other scope as global. pad is a
     * minimum width and never truncates.
     */
    data class SerialSection(
        @SerializedName("enabled") val enabled: Boolean = false,
        @SerializedName("scope") val scope: String? = "global",
        @SerializedName("pad") val pad: Int = 0,
    )

    data class LocationSection(
        @SerializedName("source") val source: String? = null,
        @SerializedName("template") val template: String? = null,
    )

    /**
     * Dates are ISO strings or null. The lot name is never blank, because apply substitutes "NA".
     */
    data class AppliedLot(
        val lot: String,
        val lotEndDate: String?,
        val lotProductionDate: String?,
        val lotSerialNo: String?,
        val storageLocation: String?,
    )

    /**
     * Null, blank or malformed JSON all give null, because Gson exceptions are absorbed by
     * runCatching.
     */
    fun parse(json: String?): Config? {
        val trimmed = json?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        return runCatching { gson.fromJson(trimmed, Config::class.java) }.getOrNull()
    }

    /**
     * With this configuration the lot name is today's date as eight digits, production date is
     * today, end date and location are absent, and the serial is unpadded and global.
     */
    fun defaultConfig(): Config = Config(
        lot = TemplateSection(source = "template", template = "{yyyyMMdd}"),
        productionDate = DateSection(source = "today"),
        endDate = DateSection(source = "none"),
        serial = SerialSection(enabled = true, scope = "global", pad = 0),
        location = LocationSection(source = "none"),
    )

    /**
     * The scope is trimmed and compared case-insensitively, so " Per_Good " gives per_good, while
     * null or any other text gives global.
     */
    fun serialScope(config: Config): String =
        when (config.serial?.scope?.trim()?.lowercase().orEmpty()) {
            "per_good" -> "per_good"
            else -> "global"
        }

    fun serialEnabled(config: Config): Boolean =
        config.serial?.enabled == true

    /**
     * Values below 1 are raised to 1, and padding only adds leading zeros: n=7 with pad=3 gives
     * "007", n=1234 with pad=3 gives "1234", and n=0 gives "1".
     */
    fun formatSerial(n: Long, pad: Int): String {
        val raw = n.coerceAtLeast(1L).toString()
        val padding = pad.coerceAtLeast(0)
        return if (padding > raw.length) raw.padStart(padding, '0') else raw
    }

    /**
     * The result is today plus the configured days plus the shelf days read from the text. For
     * example, days=2 with text "30" gives today+32.
     */
    private fun catalogDate(today: LocalDate, offsetDays: Long, catalog: String?): String {
        val shelfDays = parseCatalogShelfDays(catalog)
        return today.plusDays(offsetDays + shelfDays).format(isoDate)
    }

    /**
     * A plain integer is used directly, and a negative one is clamped to 0. Otherwise the text is
     * read for a leading number, optionally after a slash. For example, "/45;x" gives 45, "14
     * days" gives 14, and "abc" or blank gives 0. A number too large for Int fails toIntOrNull and
     * is read as Long by the regexes instead.
     */
    fun parseCatalogShelfDays(catalog: String?): Long {
        val t = catalog?.trim().orEmpty()
        if (t.isEmpty()) return 0
        t.toIntOrNull()?.let { return it.coerceAtLeast(0).toLong() }
        SLASH_DAYS_SEMI.find(t)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let {
            return it.coerceAtLeast(0)
        }
        SLASH_DAYS_START.find(t)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let {
            return it.coerceAtLeast(0)
        }
        return 0
    }

    /**
     * Both patterns anchor at the start. The first needs a semicolon after the number, and the
     * second needs a word boundary, so "12abc" matches neither.
     */
    private val SLASH_DAYS_SEMI = """^\s*/?\s*(\d+)\s*;""".toRegex()
    private val SLASH_DAYS_START = """^\s*/?\s*(\d+)\b""".toRegex()

    /**
     * Two-digit years resolve into 2000–2099 through the reduced base. This formatter and
     * yyMMddFmt also serve the digits-only fallback in parseFlexibleDate.
     */
    private val ddMMyyFmt: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendPattern("ddMM")
        .appendValueReduced(ChronoField.YEAR, 2, 2, 2000)
        .toFormatter(Locale.ROOT)
        .withResolverStyle(ResolverStyle.SMART)

    private val yyMMddFmt: DateTimeFormatter = DateTimeFormatterBuilder()
        .appendValueReduced(ChronoField.YEAR, 2, 2, 2000)
        .appendPattern("MMdd")
        .toFormatter(Locale.ROOT)
        .withResolverStyle(ResolverStyle.SMART)

    /** Встроенные заполнители дат вида {yyyyMMdd} */
    private val BUILTIN_DATE_PLACEHOLDERS: List<Pair<String, DateTimeFormatter>> = listOf(
        "{yyyy-MM-dd}" to isoDate,
        "{yyyyMMdd}" to DateTimeFormatter.ofPattern("yyyyMMdd"),
        "{yyMMdd}" to DateTimeFormatter.ofPattern("yyMMdd"),
        "{ddMMyy}" to DateTimeFormatter.ofPattern("ddMMyy"),
        "{ddMMyyyy}" to DateTimeFormatter.ofPattern("ddMMyyyy"),
        "{dd.MM.yyyy}" to DateTimeFormatter.ofPattern("dd.MM.yyyy"),
        "{dd.MM.yy}" to DateTimeFormatter.ofPattern("dd.MM.yy"),
        "{dd/MM/yyyy}" to DateTimeFormatter.ofPattern("dd/MM/yyyy"),
        "{dd/MM/yy}" to DateTimeFormatter.ofPattern("dd/MM/yy"),
        "{dd-MM-yyyy}" to DateTimeFormatter.ofPattern("dd-MM-yyyy"),
        "{dd-MM-yy}" to DateTimeFormatter.ofPattern("dd-MM-yy"),
        "{yyyy.MM.dd}" to DateTimeFormatter.ofPattern("yyyy.MM.dd"),
        "{yyyy/MM/dd}" to DateTimeFormatter.ofPattern("yyyy/MM/dd"),
        "{MM/dd/yyyy}" to DateTimeFormatter.ofPattern("MM/dd/yyyy"),
        "{yyyy}" to DateTimeFormatter.ofPattern("yyyy"),
        "{yy}" to DateTimeFormatter.ofPattern("yy"),
        "{MM}" to DateTimeFormatter.ofPattern("MM"),
        "{dd}" to DateTimeFormatter.ofPattern("dd"),
    )

    /**
     * Layouts are tried in list order and the first success wins. Eight digits are read as
     * yyyyMMdd before ddMMyyyy. Slashed dates are read day-first, because dd/MM/yyyy comes before
     * MM/dd/yyyy. Two-digit fields need exactly two digits, so single-digit days and months reach
     * only the d.M and M/d entries at the end.
     */
    private val PARSE_FORMATTERS: List<DateTimeFormatter> = listOf(
        DateTimeFormatter.ofPattern("yyyyMMdd"),
        DateTimeFormatter.ofPattern("ddMMyyyy"),
        ddMMyyFmt,
        yyMMddFmt,
        DateTimeFormatter.ofPattern("dd.MM.yyyy"),
        DateTimeFormatter.ofPattern("dd.MM.yy"),
        DateTimeFormatter.ofPattern("dd/MM/yyyy"),
        DateTimeFormatter.ofPattern("dd/MM/yy"),
        DateTimeFormatter.ofPattern("dd-MM-yyyy"),
        DateTimeFormatter.ofPattern("dd-MM-yy"),
        DateTimeFormatter.ofPattern("yyyy.MM.dd"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),
        DateTimeFormatter.ofPattern("MM/dd/yyyy"),
        DateTimeFormatter.ofPattern("M/d/yyyy"),
        DateTimeFormatter.ofPattern("d.M.yyyy"),
        DateTimeFormatter.ofPattern("d.M.yy"),
        DateTimeFormatter.ofPattern("d/M/yyyy"),
        DateTimeFormatter.ofPattern("d/M/yy"),
    )

    /**
     * Placeholders are replaced by plain string substitution in this order, and null item fields
     * become empty text. Every occurrence of a token is replaced.
     */
    private fun expandTemplate(
        template: String,
        item: ItemDTO,
        date: LocalDate,
        serial: String?,
        customFormat: String? = null,
    ): String {
        if (template.isEmpty()) return ""
        var result = template
        fun rep(key: String, value: String?) {
            result = result.replace(key, value.orEmpty())
        }
        rep("{code}", item.code)
        rep("{barcode}", item.barcode)
        rep("{name}", item.name)
        rep("{catalog1}", item.catalog1)
        rep("{catalog2}", item.catalog2)
        rep("{catalog3}", item.catalog3)
        rep("{description}", item.description)
        rep("{serial}", serial)
        BUILTIN_DATE_PLACEHOLDERS.forEach { (token, fmt) ->
            rep(token, date.format(fmt))
        }
        // When a custom pattern is given but ofPattern rejects it, s is null and {date} becomes
        // empty text, not the ISO date.
        val fmt = customFormat?.trim().orEmpty()
        if (fmt.isNotEmpty()) {
            val s = runCatching { date.format(DateTimeFormatter.ofPattern(fmt, Locale.ROOT)) }.getOrNull()
            rep("{date}", s)
        } else {
            rep("{date}", date.format(isoDate))
        }
        return result
    }

    /**
     * The return inside each inline runCatching leaves the function on the first successful parse.
     * A parse exception is swallowed and the next layout is tried. The result is null when every
     * layout fails.
     */
    fun parseFlexibleDate(raw: String?): LocalDate? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        runCatching { return LocalDate.parse(value, isoDate) }
        for (fmt in PARSE_FORMATTERS) {
            runCatching { return LocalDate.parse(value, fmt) }
        }
        // As a last resort all non-digits are dropped, so a date with separators the formatters
        // lack, such as spaces, is read from its joined digits.
        val digits = value.filter { it.isDigit() }
        // Six digits are tried year-first before day-first.
        if (digits.length == 6) {
            runCatching { return LocalDate.parse(digits, yyMMddFmt) }
            runCatching { return LocalDate.parse(digits, ddMMyyFmt) }
        }
        if (digits.length == 8) {
            runCatching { return LocalDate.parse(digits, DateTimeFormatter.ofPattern("yyyyMMdd")) }
            runCatching { return LocalDate.parse(digits, DateTimeFormatter.ofPattern("ddMMyyyy")) }
        }
        return null
    }

    // --- наследование из raw-строк партий ---

    data class RawLotRow(
        val index: Int,
        val lot: String?,
        val endDate: String?,
        val productionDate: String?,
        val serialNo: String?,
        val storageLocation: String?,
        val lotId: Int = 1,
    )

    /**
     * Reports whether the lot, end date, production date or location section names a source
     * starting with "raw_", compared case-insensitively. The serial section is not checked.
     */
    fun usesRawInheritance(config: Config): Boolean {
        fun isRaw(src: String?): Boolean {
            val source = src?.trim()?.lowercase().orEmpty()
            return source.startsWith("raw_")
        }
        return isRaw(config.lot?.source) ||
            isRaw(config.endDate?.source) ||
            isRaw(config.productionDate?.source) ||
            isRaw(config.location?.source)
    }

    /**
     * A serial is produced only when it is enabled and nextSerial is non-null. Only the lot
     * template sees today shifted by lot.offsetDays, so offsetDays=-1 with {yyyyMMdd} names the
     * lot with yesterday's date. The date and location sections use the unshifted today. A blank
     * or missing lot becomes "NA".
     */
    fun apply(
        config: Config,
        item: ItemDTO,
        nextSerial: Long?,
        rawRows: List<RawLotRow> = emptyList(),
        today: LocalDate = LocalDate.now(),
    ): AppliedLot {
        val serialNo = if (serialEnabled(config) && nextSerial != null) {
            formatSerial(nextSerial, config.serial?.pad ?: 0)
        } else {
            null
        }
        val baseDate = today.plusDays((config.lot?.offsetDays ?: 0).toLong())
        val lot = resolveLot(config.lot, item, baseDate, serialNo, rawRows).trim().ifBlank { "NA" }
        val productionDate = resolveDate(config.productionDate, item, today, serialNo, rawRows, DateField.PRODUCTION)
        val endDate = resolveDate(config.endDate, item, today, serialNo, rawRows, DateField.END)
        val location = resolveLocation(config.location, item, today, serialNo, rawRows)
        return AppliedLot(
            lot = lot,
            lotEndDate = endDate,
            lotProductionDate = productionDate,
            lotSerialNo = serialNo,
            storageLocation = location,
        )
    }

    /**
     * Tells the raw sources which date field of a row to read.
     */
    private enum class DateField { END, PRODUCTION }

    /**
     * The raw sources fall back to the template when no row gives a meaningful lot name. A missing
     * section returns blank, which apply turns into "NA".
     */
    private fun resolveLot(
        section: TemplateSection?,
        item: ItemDTO,
        lotDate: LocalDate,
        serialNo: String?,
        rawRows: List<RawLotRow>,
    ): String {
        if (section == null) return ""
        return when (section.source?.trim()?.lowercase()) {
            "raw_first" -> rawFirstLotName(rawRows)
                ?: expandTemplate(section.template.orEmpty(), item, lotDate, serialNo, section.format)
            "raw_oldest" -> rawOldestLotName(rawRows)
                ?: expandTemplate(section.template.orEmpty(), item, lotDate, serialNo, section.format)
            "template", null, "" -> expandTemplate(section.template.orEmpty(), item, lotDate, serialNo, section.format)
            else -> expandTemplate(section.template.orEmpty(), item, lotDate, serialNo, section.format)
        }
    }

    /**
     * The result is an ISO string or null. A null, blank or unknown source gives null, and an
     * unparseable inherited date also gives null.
     */
    private fun resolveDate(
        section: DateSection?,
        item: ItemDTO,
        today: LocalDate,
        serialNo: String?,
        rawRows: List<RawLotRow>,
        field: DateField,
    ): String? {
        if (section == null) return null
        val days = section.days.toLong()
        return when (section.source?.trim()?.lowercase()) {
            "today" -> today.plusDays(days).format(isoDate)
            "today_plus_days" -> today.plusDays(days).format(isoDate)
            "description_days" -> catalogDate(today, days, item.description)
            "catalog1_days" -> catalogDate(today, days, item.catalog1)
            "catalog2_days" -> catalogDate(today, days, item.catalog2)
            "catalog3_days" -> catalogDate(today, days, item.catalog3)
            "template" -> {
                // The date is expanded from today and then parsed back, first with the patterns of the
                // date placeholders in the template; text that is not a recognisable date yields null.
                val raw = expandTemplate(section.template.orEmpty(), item, today, serialNo, section.format).trim()
                // Only the patterns of placeholders present in the template are tried. A template
                // that mixes several placeholders usually fails here and is read by
                // parseFlexibleDate instead.
                val own = BUILTIN_DATE_PLACEHOLDERS.filter { section.template.orEmpty().contains(it.first) }
                    .firstNotNullOfOrNull { runCatching { LocalDate.parse(raw, it.second) }.getOrNull() }
                (own ?: parseFlexibleDate(raw))?.format(isoDate)
            }
            "raw_first" -> {
                // Takes the first row by index whose field is non-blank and not "NA". If that text
                // is not a date the result is null, and later rows are not tried.
                val base = when (field) {
                    DateField.END -> parseFlexibleDate(rawFirstMeaningful(rawRows) { it.endDate })
                    DateField.PRODUCTION -> parseFlexibleDate(rawFirstMeaningful(rawRows) { it.productionDate })
                } ?: return null
                base.plusDays(days).format(isoDate)
            }
            "raw_oldest", "raw_oldest_end" -> {
                // Each field takes its own earliest parseable date across all rows, so end and
                // production dates may come from different rows, unlike rawOldestRow.
                val base = when (field) {
                    DateField.END -> rawOldestEndDate(rawRows)
                    DateField.PRODUCTION -> rawOldestProductionDate(rawRows)
                } ?: return null
                base.plusDays(days).format(isoDate)
            }
            else -> null
        }
    }

    /**
     * Whatever source is chosen, the value is trimmed and blank text becomes null.
     */
    private fun resolveLocation(
        section: LocationSection?,
        item: ItemDTO,
        today: LocalDate,
        serialNo: String?,
        rawRows: List<RawLotRow>,
    ): String? {
        if (section == null) return null
        return when (section.source?.trim()?.lowercase()) {
            "none" -> null
            "description" -> item.description
            "catalog1" -> item.catalog1
            "catalog2" -> item.catalog2
            "catalog3" -> item.catalog3
            "template" -> expandTemplate(section.template.orEmpty(), item, today, serialNo, null)
            "raw_first" -> rawFirstMeaningful(rawRows) { it.storageLocation }
            "raw_oldest" -> rawOldestRow(rawRows)?.storageLocation
            else -> null
        }?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * "NA" in any case counts as absent, which matches the placeholder apply writes for a blank
     * lot.
     */
    private fun meaningfulLot(lot: String?): String? {
        val v = lot?.trim().orEmpty()
        if (v.isEmpty() || v.equals("NA", ignoreCase = true)) return null
        return v
    }

    /**
     * Rows are ordered by their index field, not by list position, and blank or "NA" values are
     * skipped.
     */
    private fun rawFirstMeaningful(
        rawRows: List<RawLotRow>,
        pick: (RawLotRow) -> String?,
    ): String? {
        return rawRows.sortedBy { it.index }
            .mapNotNull { pick(it)?.trim()?.takeIf { v -> v.isNotEmpty() && !v.equals("NA", true) } }
            .firstOrNull()
    }

    private fun rawFirstLotName(rawRows: List<RawLotRow>): String? =
        rawFirstMeaningful(rawRows) { it.lot }

    /**
     * Rows are ranked by end date, then production date, then lotId, then index. A missing or
     * unparseable date ranks as LocalDate.MAX, so undated rows come last. Among rows with no dates
     * at all, the lowest lotId wins.
     */
    private fun rawOldestRow(rawRows: List<RawLotRow>): RawLotRow? {
        if (rawRows.isEmpty()) return null
        return rawRows.minWithOrNull(
            compareBy(
                { parseFlexibleDate(it.endDate) ?: LocalDate.MAX },
                { parseFlexibleDate(it.productionDate) ?: LocalDate.MAX },
                { it.lotId },
                { it.index },
            ),
        )
    }

    /**
     * If the chosen row has a blank or "NA" lot, the result is null without trying other rows, and
     * resolveLot then expands the template.
     */
    private fun rawOldestLotName(rawRows: List<RawLotRow>): String? {
        val row = rawOldestRow(rawRows) ?: return null
        return meaningfulLot(row.lot)
    }

    /**
     * Unparseable dates are ignored, and the result is null when no row has a readable end date.
     */
    private fun rawOldestEndDate(rawRows: List<RawLotRow>): LocalDate? =
        rawRows.mapNotNull { parseFlexibleDate(it.endDate) }.minOrNull()

    private fun rawOldestProductionDate(rawRows: List<RawLotRow>): LocalDate? =
        rawRows.mapNotNull { parseFlexibleDate(it.productionDate) }.minOrNull()
}
