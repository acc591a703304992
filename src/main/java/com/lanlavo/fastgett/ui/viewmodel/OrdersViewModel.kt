package com.lanlavo.fastgett.ui.viewmodel

import java.time.LocalDate

private const val PREF_LICENSE_LAST_ONLINE_OK_MS = "license_last_online_ok_ms"

private const val OFFLINE_LICENSE_GRACE_DAYS = 14L

private const val PREF_ORDER_DRAFT_JSON_REVISION = "order_draft_json_revision"

/** Продажба. */
private const val ORDER_DRAFT_STYLE_SALE = "sale"

private const val ORDER_DRAFT_STYLE_LABELS = "labels"

private const val ORDER_DRAFT_STYLE_TRANSFER = "transfer"

private const val ORDER_DRAFT_STYLE_WRITE_OFF = "write_off"

/** Сторно/кредит. */
private const val ORDER_DRAFT_STYLE_STORNO_CREDIT = "storno_credit"

/** Документ „Производство“. */
private const val ORDER_DRAFT_STYLE_PRODUCTION = "production"

/** Документ „Ревизия“. */
private const val ORDER_DRAFT_STYLE_REVISION = "revision"

private const val ORDER_DRAFT_STYLE_POS = "pos"

/** Доставка. */
private const val ORDER_DRAFT_STYLE_DELIVERY = "delivery"

/**
 * Нормализира дата на партида до ISO `yyyy-MM-dd`.
 * Приема ISO `yyyy-MM-dd`, DD.MM.YYYY (също с '/' вместо '.'), или 8 цифри DDMMYYYY.
 * Невалидни → null.
 */
internal fun normalizeLotMetaDateForStorage(raw: String?): String? {
    // Slashes become dots, so DD/MM/YYYY is handled by the same branch as DD.MM.YYYY.
    val t = raw?.trim()?.replace('\u00A0', ' ')?.replace('/', '.')?.trim().orEmpty()
    if (t.isEmpty()) return null
    if (t.length >= 10) {
        val p10 = t.take(10)
        // Only the separator positions in the first 10 characters pick the format. Any time suffix
        // after them is dropped, and these branches do not range-check the digits.
        val iso = if (p10[4] == '-' && p10[7] == '-') {
            p10
        } else if (p10[2] == '.' && p10[5] == '.') {
            "${p10.substring(6, 10)}-${p10.substring(3, 5)}-${p10.substring(0, 2)}"
        } else {
            null
        }
        if (iso != null) return iso
    }
    // This is the fallback when the input has exactly 8 digits. Separators are ignored, and the
    // digits are read as DDMMYYYY.
    val digits = t.filter { it.isDigit() }
    if (digits.length == 8) {
        val d = digits.substring(0, 2).toIntOrNull() ?: return null
        val m = digits.substring(2, 4).toIntOrNull() ?: return null
        val y = digits.substring(4, 8).toIntOrNull() ?: return null
        // LocalDate.of throws on an impossible day or month, such as day 31 of month 4.
        // runCatching turns that into null.
        return runCatching { LocalDate.of(y, m, d).toString() }.getOrNull()
    }
    return null
}

/** Край на срок: ISO или DD.MM.YYYY → `yyyy-MM-dd`; иначе null. */
internal fun lotEndDateForPriceRulePreview(raw: String?): String? {
    val s = raw?.trim().orEmpty()
    // There is no '/' or 8-digit fallback here, so anything shorter than 10 characters is null.
    if (s.length < 10) return null
    val p10 = s.take(10)
    return when {
        p10[4] == '-' && p10[7] == '-' -> p10
        p10[2] == '.' && p10[5] == '.' -> "${p10.substring(6, 10)}-${p10.substring(3, 5)}-${p10.substring(0, 2)}"
        else -> null
    }
}
