package com.lanlavo.fastgett.sync

import android.content.Context
import com.google.gson.Gson
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.PendingQueueEntry
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.data.model.CreateTransferBatchRequestDTO
import com.lanlavo.fastgett.data.model.OperationResponseDTO
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.ui.viewmodel.deserializeLinkedReferenceDocs
import com.lanlavo.fastgett.ui.viewmodel.transformReferenceDocuments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import retrofit2.Response
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends the offline queue of PendingOperationsStore to the Manager, oldest first. Each entry is
 * marked sent with the document number of the reply, or failed with the HTTP error. A connection
 * or other error marks that entry failed and ends the run; the next network callback starts a new
 * one. It runs in a background coroutine of the process rather than through WorkManager.
 */
class SyncWorker(context: Context) {
    private val appContext = context.applicationContext

    suspend fun doWork() {
        RetrofitClient.init(appContext)
        val store = PendingOperationsStore.get(appContext)
        // An unusable host or port in the settings leaves the queue as it is.
        val api = runCatching { RetrofitClient.apiService }.getOrElse { return }
        for (entry in store.pendingEntries()) {
            val response = try {
                send(api, entry) ?: continue
            } catch (e: Exception) {
                store.markFailed(entry.id, e.message ?: e.javaClass.simpleName)
                return
            }
            if (response.isSuccessful) {
                val docNo = documentNumber(response.body())
                store.markSent(entry.id, docNo)
                entry.operationPayload?.takeIf { docNo != null }?.let { p ->
                    val docs = deserializeLinkedReferenceDocs(p.linkedDeliveryRequestDocumentsJson) + deserializeLinkedReferenceDocs(p.linkedCustomerOrderDocumentsJson)
                    transformReferenceDocuments(api, docs, p.rows.first().operationType, docNo!!, p.rows.first().userId)
                }
            } else {
                store.markFailed(entry.id, "HTTP ${response.code()}: ${response.errorBody()?.string().orEmpty().take(150)}")
            }
        }
    }

    private suspend fun send(api: MicroinvestApiService, e: PendingQueueEntry): Response<ResponseBody>? =
        when (e.kind) {
            QueueEntryKind.OPERATION -> e.operationPayload?.let { api.createOperation(it.rows) }
            QueueEntryKind.TRANSFER -> e.transferPayload?.let {
                api.createTransfer(CreateTransferBatchRequestDTO(it.sourceLocationId, it.destinationLocationId, it.lines))
            }
            QueueEntryKind.MI_DRAFT -> e.miDraft?.let { api.createMicroinvestDraft(it) }
            QueueEntryKind.PRODUCTION -> e.productionPayload?.let { api.createProduction(it.request) }
        }

    // A reply that is not a JSON object with document_number leaves the number unknown.
    private fun documentNumber(body: ResponseBody?): Int? =
        runCatching { Gson().fromJson(body?.string(), OperationResponseDTO::class.java)?.documentNumber }.getOrNull()

    companion object {
        private val running = AtomicBoolean(false)
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Starts a run unless one is already going; the running one is kept. */
        fun enqueueOnce(context: Context): Job? {
            if (!running.compareAndSet(false, true)) return null
            val worker = SyncWorker(context)
            return scope.launch {
                try {
                    worker.doWork()
                } finally {
                    running.set(false)
                }
            }
        }
    }
}
