/*
 * Stores per-operation switches in the shared app preferences: auto quantity one, settle after
 * save and MI draft, plus one revision cash flag. Op supplies each operation's MI draft key, and
 * helper functions map an Op to the other key names. Reading an auto quantity flag first runs a
 * one-time copy of the old global scanner flag. Settle after save reads false while the same
 * operation's MI draft is on.
 */
package com.lanlavo.fastgett.util

import android.content.Context
import android.content.SharedPreferences

object OperationDraftPreferences {

    const val KEY_REVISION_AUTO_SETTLEMENT_CASH = "op_revision_auto_settlement_cash"

    /** Одноразовый перенос старого общего флага "scanner_default_qty_one" по операциям. */
    const val KEY_AUTO_QTY_LEGACY_MIGRATED = "op_auto_qty_one_legacy_migrated"

    /**
     * Each Op has its own key. The when has no else branch, so adding an Op fails to compile until
     * a key is added here.
     */
    fun autoQtyOneKey(op: Op): String = when (op) {
        Op.Sale -> "op_auto_qty_one_sale"
        Op.WriteOff -> "op_auto_qty_one_write_off"
        Op.Delivery -> "op_auto_qty_one_delivery"
        Op.Transfer -> "op_auto_qty_one_transfer"
        Op.Revision -> "op_auto_qty_one_revision"
        Op.Labels -> "op_auto_qty_one_labels"
        Op.Production -> "op_auto_qty_one_production"
    }

    /**
     * Only Sale and Delivery have a key, and a null here is what marks settle after save as
     * unsupported.
     */
    fun settleAfterSaveKey(op: Op): String? = when (op) {
        Op.Sale -> "op_settle_after_save_sale"
        Op.Delivery -> "op_settle_after_save_delivery"
        else -> null
    }

    /**
     * Провести документ при сохранении черновика. Поддерживается для продажи и доставки.
     * Для остальных типов возвращаем false.
     */
    fun supportsSettleAfterSave(op: Op): Boolean = settleAfterSaveKey(op) != null

    /**
     * The marker and the per-operation values go in one edit, so later reads skip the copy and
     * keep user changes. A legacy true turns auto quantity on for all seven operations.
     */
    fun migrateLegacyAutoQtyOne(context: Context) {
        val p = prefs(context)
        if (p.getBoolean(KEY_AUTO_QTY_LEGACY_MIGRATED, false)) return
        val legacy = p.getBoolean("scanner_default_qty_one", false)
        p.edit().apply {
            putBoolean(KEY_AUTO_QTY_LEGACY_MIGRATED, true)
            Op.entries.forEach { op -> putBoolean(autoQtyOneKey(op), legacy) }
        }.apply()
    }

    fun isAutoQtyOneEnabledForOperation(context: Context, op: Op): Boolean {
        migrateLegacyAutoQtyOne(context)
        return prefs(context).getBoolean(autoQtyOneKey(op), false)
    }

    fun setAutoQtyOneForOperation(context: Context, op: Op, enabled: Boolean) {
        prefs(context).edit().putBoolean(autoQtyOneKey(op), enabled).apply()
    }

    /**
     * Флаг «Авто внесение денег» для ревизии. По умолчанию выключен.
     */
    fun isRevisionAutoSettlementCashEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REVISION_AUTO_SETTLEMENT_CASH, false)

    fun setRevisionAutoSettlementCashEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_REVISION_AUTO_SETTLEMENT_CASH, enabled).apply()
    }

    fun isSettleAfterSaveEnabled(context: Context, op: Op): Boolean {
        if (!supportsSettleAfterSave(op)) return false
        // Черновик и проведение — взаимоисключающие режимы: пока включён МИ черновик, проведение выключено.
        if (isMiDraftEnabled(context, op)) return false
        // The elvis return only covers the null-key case, which the support check above already
        // excludes.
        return prefs(context).getBoolean(settleAfterSaveKey(op) ?: return false, false)
    }

    fun setSettleAfterSaveEnabled(context: Context, op: Op, enabled: Boolean) {
        val key = settleAfterSaveKey(op) ?: return
        prefs(context).edit().putBoolean(key, enabled).apply()
    }

    /**
     * Flags are checked in a fixed priority: revision over purchase, purchase over transfer,
     * transfer over write-off, and all false gives Sale. For example, isPurchase and isTransfer
     * both true gives Delivery.
     */
    fun opForFlows(
        isPurchase: Boolean,
        isRevision: Boolean,
        isTransfer: Boolean,
        isWriteOff: Boolean = false,
    ): Op = when {
        isRevision -> Op.Revision
        isPurchase -> Op.Delivery
        isTransfer -> Op.Transfer
        isWriteOff -> Op.WriteOff
        else -> Op.Sale
    }

    /**
     * Режим сканера "none": всегда false.
     * Для остальных режимов — результат из сохранённых переключателей и [isAutoQtyOneEnabledForOperation].
     */
    fun isAutoQtyOneSettingOn(context: Context, op: Op, scannerMode: String): Boolean {
        if (scannerMode == ScannerPreferences.MODE_NONE) return false
        return isAutoQtyOneEnabledForOperation(context, op)
    }

    private const val PREFIX = "op_mi_draft_"

    fun prefs(context: Context): SharedPreferences = AppUserPreferences.prefs(context)

    /**
     * key is the MI draft preference name, e.g. op_mi_draft_sale. miDraftKind differs from the
     * constant name only for WriteOff, which uses WriteOut.
     */
    enum class Op(val key: String, val displayName: String, val miDraftKind: String) {
        Sale(key = PREFIX + "sale", displayName = "Продажба", miDraftKind = "Sale"),
        WriteOff(key = PREFIX + "write_off", displayName = "Изписване", miDraftKind = "WriteOut"),
        Delivery(key = PREFIX + "delivery", displayName = "Доставка", miDraftKind = "Delivery"),
        Transfer(key = PREFIX + "transfer", displayName = "Трансфер", miDraftKind = "Transfer"),
        Revision(key = PREFIX + "revision", displayName = "Ревизия", miDraftKind = "Revision"),
        Labels(key = PREFIX + "labels", displayName = "Етикети", miDraftKind = "Labels"),
        Production(key = PREFIX + "production", displayName = "Производство", miDraftKind = "Production")
    }

    /** Типы, для которых поддерживается «МИ черновик». */
    fun isSupported(op: Op): Boolean = op != Op.Transfer && op != Op.Labels && op != Op.Production

    fun isMiDraftEnabled(context: Context, op: Op): Boolean {
        if (!isSupported(op)) return false
        return prefs(context).getBoolean(op.key, false)
    }

    /**
     * Unsupported operations get false written rather than skipped, so no stale true stays under
     * their key, though isMiDraftEnabled ignores it anyway.
     */
    fun setMiDraftEnabled(context: Context, op: Op, enabled: Boolean) {
        if (!isSupported(op)) {
            prefs(context).edit().putBoolean(op.key, false).apply()
            return
        }
        prefs(context).edit().putBoolean(op.key, enabled).apply()
    }

    fun parseKind(name: String?): Op? {
        // Matching is case-insensitive over the English name and the display name. For WriteOff,
        // the spellings writeoff, writeout and write_off all match. Unknown or null input gives
        // null.
        val v = name?.lowercase() ?: return null
        return when (v) {
            "sale", "продажба" -> Op.Sale
            "writeoff", "writeout", "write_off", "изписване" -> Op.WriteOff
            "delivery", "доставка" -> Op.Delivery
            "transfer", "трансфер" -> Op.Transfer
            "production", "производство" -> Op.Production
            "revision", "ревизия" -> Op.Revision
            "labels", "етикети" -> Op.Labels
            else -> null
        }
    }
}
