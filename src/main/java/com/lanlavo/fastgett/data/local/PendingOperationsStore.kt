/*
 * Keeps the outgoing document queue as one JSON list in private preferences, with persisted
 * counters for ids and local numbers and a separate revision draft string. enqueue takes and
 * advances both counters, then appends the new entry. markSent, markFailed and remove rewrite the
 * whole list through save, which commits synchronously and bumps the counter behind observeQueue.
 * Each read parses the stored text again, and a missing or unparseable value reads as an empty
 * list. get hands out one shared instance per application context.
 */
package com.lanlavo.fastgett.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.lanlavo.fastgett.data.model.MicroinvestDraftRequestDTO
import com.lanlavo.fastgett.data.model.OperationType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The offline queue of documents waiting for the Manager, kept as Gson JSON in the private
 * preferences "pending_operations" so that it survives a restart. An entry is "pending" when
 * added, "failed" after a failed send (retried later) and "sent" once the Manager accepted it.
 * The same preferences hold the one unsent revision draft.
 */
class PendingOperationsStore internal constructor(context: Context) {
    private val appContext: Context = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Its value changes on every save. A StateFlow gives new collectors the current value and then
     * each later one.
     */
    private val changes = MutableStateFlow(0L)

    /** Emits at once and again after every change of the queue. */
    fun observeQueue(): Flow<Long> = changes

    /**
     * A corrupt stored value reads as empty, so the next save writes only the entries built from
     * that empty list.
     */
    @Synchronized
    fun entries(): List<PendingQueueEntry> =
        prefs.getString(KEY_QUEUE, null)
            ?.let { runCatching { gson.fromJson<List<PendingQueueEntry>>(it, listType) }.getOrNull() }
            .orEmpty()

    /** Entries the Manager has not accepted yet, oldest first. */
    fun pendingEntries(): List<PendingQueueEntry> =
        entries().filter { it.status != STATUS_SENT }.sortedBy { it.id }

    /**
     * Only entries of the same flavour (MI draft or not) can match. An entry with a stored style
     * is compared by style. Without one, the style is mapped to an operation type: "revision"
     * matches an entry of STOCK_TAKING. An unknown style falls back to SALE. The result is the
     * oldest unsent match, because pendingEntries sorts by id.
     */
    fun firstPendingForDraftStyle(orderDraftStyle: String, miDraft: Boolean): PendingQueueEntry? =
        pendingEntries().firstOrNull { e ->
            (e.kind == QueueEntryKind.MI_DRAFT) == miDraft &&
                (e.operationPayload?.orderDraftStyle?.let { it == orderDraftStyle }
                    ?: (e.operationType == operationTypeForDraftStyle(orderDraftStyle)))
        }

    @Synchronized
    fun enqueue(
        kind: QueueEntryKind,
        operationType: Int,
        operationPayload: QueuedOperationPayload? = null,
        transferPayload: QueuedTransferPayload? = null,
        miDraft: MicroinvestDraftRequestDTO? = null,
        productionPayload: QueuedProductionPayload? = null,
    ): PendingQueueEntry {
        // Both counters start at 1. They are stored apart from the list and only ever incremented,
        // so ids are not reused after a removal and sorting by id gives creation order.
        val id = prefs.getLong(KEY_NEXT_ID, 1L)
        val localNumber = prefs.getInt(KEY_NEXT_LOCAL_NUMBER, 1)
        val entry = PendingQueueEntry(
            id = id,
            localNumber = localNumber,
            kind = kind,
            operationType = operationType,
            createdAtEpochMs = System.currentTimeMillis(),
            status = STATUS_PENDING,
            operationPayload = operationPayload,
            transferPayload = transferPayload,
            miDraft = miDraft,
            productionPayload = productionPayload,
        )
        // The counters are committed before the list, so a later enqueue reads the advanced
        // values.
        prefs.edit().putLong(KEY_NEXT_ID, id + 1).putInt(KEY_NEXT_LOCAL_NUMBER, localNumber + 1).commit()
        save(entries() + entry)
        return entry
    }

    fun markSent(id: Long, serverDocumentNumber: Int?) =
        update(id) { it.copy(status = STATUS_SENT, serverDocumentNumber = serverDocumentNumber, lastError = null) }

    /**
     * A failed entry keeps counting retries and stays in pendingEntries, which drops only sent
     * entries.
     */
    fun markFailed(id: Long, error: String?) =
        update(id) { it.copy(status = STATUS_FAILED, retryCount = it.retryCount + 1, lastError = error) }

    @Synchronized
    fun remove(id: Long) = save(entries().filterNot { it.id == id })

    @Synchronized
    private fun update(id: Long, change: (PendingQueueEntry) -> PendingQueueEntry) =
        save(entries().map { if (it.id == id) change(it) else it })

    private fun save(list: List<PendingQueueEntry>) {
        prefs.edit().putString(KEY_QUEUE, gson.toJson(list, listType)).commit()
        // StateFlow skips values equal to the current one, so incrementing makes every save reach
        // collectors.
        changes.value++
    }

    fun savePendingRevision(json: String) {
        prefs.edit().putString(KEY_PENDING_REVISION, json).commit()
    }

    fun clearPendingRevision() {
        prefs.edit().remove(KEY_PENDING_REVISION).commit()
    }

    /**
     * An empty or whitespace-only draft counts as no revision.
     */
    fun hasPendingRevision(): Boolean = !pendingRevisionJson().isNullOrBlank()

    fun pendingRevisionJson(): String? = prefs.getString(KEY_PENDING_REVISION, null)

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_FAILED = "failed"
        const val STATUS_SENT = "sent"

        private const val PREFS = "pending_operations"
        private const val KEY_QUEUE = "queue_json"
        private const val KEY_NEXT_ID = "next_id"
        private const val KEY_NEXT_LOCAL_NUMBER = "next_local_number"
        private const val KEY_PENDING_REVISION = "pending_revision_json"

        // The TypeToken keeps the element type, so Gson builds PendingQueueEntry objects for the
        // list.
        private val listType = object : TypeToken<List<PendingQueueEntry>>() {}.type

        // The kind is stored as its wire text.
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(QueueEntryKind::class.java, JsonSerializer<QueueEntryKind> { k, _, _ -> JsonPrimitive(k.wire) })
            .registerTypeAdapter(QueueEntryKind::class.java, JsonDeserializer { j, _, _ -> QueueEntryKind.fromWire(j.asString) })
            .create()

        private var instance: PendingOperationsStore? = null

        /** One store per application, so that all users observe the same changes. */
        fun get(context: Context): PendingOperationsStore = synchronized(this) {
            // A call with a different application context replaces the cached instance with a new
            // one.
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: PendingOperationsStore(context).also { instance = it }
        }

        fun operationTypeForDraftStyle(style: String): Int = when (style) {
            "delivery" -> OperationType.PURCHASE
            "write_off" -> OperationType.WRITE_OFF
            "revision" -> OperationType.STOCK_TAKING
            "transfer" -> OperationType.TRANSFER
            "production" -> OperationType.PRODUCTION_RAW
            "storno_credit" -> OperationType.CREDIT_NOTE
            else -> OperationType.SALE
        }

        fun operationLabel(operationType: Int, kind: QueueEntryKind): String {
            val name = when (operationType) {
                OperationType.PURCHASE -> "Доставка"
                OperationType.SALE, OperationType.SALE_ALT -> "Продажба"
                OperationType.WASTE, OperationType.WRITE_OFF -> "Изписване"
                OperationType.STOCK_TAKING -> "Ревизия"
                OperationType.TRANSFER -> "Трансфер"
                OperationType.PRODUCTION_RAW, OperationType.PRODUCTION_PRODUCT -> "Производство"
                OperationType.CREDIT_NOTE -> "Кредитно известие"
                else -> "Операция $operationType"
            }
            // Unknown types show their number, so 99 becomes "Операция 99". MI drafts get the
            // extra suffix.
            return if (kind == QueueEntryKind.MI_DRAFT) "$name (МИ чернова)" else name
        }
    }
}
