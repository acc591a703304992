/*
 * Checks PendingOperationsStore and the offline receipt cache against Robolectric's application
 * context. Entries written by one store instance are read back by new instances, failure and send
 * results change what pendingEntries and entries return, draft-style lookups keep miDraft entries
 * apart, and cached receipts are found by receipt id and day.
 */
package com.lanlavo.fastgett.data.local

import android.app.Application
import com.lanlavo.fastgett.data.local.offline.OfflineFiscalSourceReceiptCache
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.FiscalSourceReceiptDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PendingOperationsStoreTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Enqueues one OPERATION entry with a single row of good 7 and the draft style "sale"; each
     * test calls it to get a stored entry.
     */
    private fun saleEntry(store: PendingOperationsStore) = store.enqueue(
        QueueEntryKind.OPERATION,
        2,
        operationPayload = QueuedOperationPayload(
            rows = listOf(CreateOperationDTO(goodId = 7, qtty = 2.5, priceOut = 3.0)),
            partnerId = 4, locationId = 1, note = null, orderDraftStyle = "sale", selectedOperationType = 2,
        ),
    )

    @Test
    fun queueSurvivesANewStoreAndTracksSendResults() {
        val first = saleEntry(PendingOperationsStore(ctx))
        val reopened = PendingOperationsStore(ctx)
        val entry = reopened.pendingEntries().single()
        assertEquals(first.id, entry.id)
        assertEquals(QueueEntryKind.OPERATION, entry.kind)
        assertEquals(7, entry.operationPayload!!.rows.single().goodId)

        // The expected result: status STATUS_FAILED, retryCount 1 and the error text, still
        // visible through yet another new store.
        reopened.markFailed(entry.id, "HTTP 500")
        val failed = PendingOperationsStore(ctx).pendingEntries().single()
        assertEquals(PendingOperationsStore.STATUS_FAILED, failed.status)
        assertEquals(1, failed.retryCount)
        assertEquals("HTTP 500", failed.lastError)

        // After markSent the entry leaves pendingEntries but stays in entries() with server
        // document number 17.
        reopened.markSent(entry.id, 17)
        assertTrue(reopened.pendingEntries().isEmpty())
        assertEquals(17, PendingOperationsStore(ctx).entries().single().serverDocumentNumber)
        // A later entry must get a higher localNumber than the first, even after that one was
        // sent.
        assertTrue(saleEntry(reopened).localNumber > first.localNumber)
    }

    @Test
    fun draftStyleLookupKeepsMiDraftsApart() {
        val store = PendingOperationsStore(ctx)
        saleEntry(store)
        assertEquals("sale", store.firstPendingForDraftStyle("sale", miDraft = false)!!.operationPayload!!.orderDraftStyle)
        assertNull(store.firstPendingForDraftStyle("sale", miDraft = true))
        assertNull(store.firstPendingForDraftStyle("delivery", miDraft = false))
    }

    @Test
    fun receiptCacheFindsByQrIdAndDate() {
        OfflineFiscalSourceReceiptCache.remember(ctx, FiscalSourceReceiptDTO(2, 41, receiptId = 900, receiptDate = "2026-03-05T10:00:00"))
        // Both receipts fall on the same day, one with a time part; the lookup for receipt 900
        // must still match document 41 only, and another day must match nothing.
        OfflineFiscalSourceReceiptCache.remember(ctx, FiscalSourceReceiptDTO(2, 42, receiptId = 901, receiptDate = "2026-03-05"))
        assertEquals(41, OfflineFiscalSourceReceiptCache.findAllByReceiptQr(ctx, 900, "2026-03-05").single().documentNumber)
        assertTrue(OfflineFiscalSourceReceiptCache.findAllByReceiptQr(ctx, 900, "2026-03-06").isEmpty())
    }
}
