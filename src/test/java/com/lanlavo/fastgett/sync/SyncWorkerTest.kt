/*
 * Runs SyncWorker.doWork against one local HttpServer with a sale and a transfer in the queue, and
 * checks both what was sent and how each entry ends. The server records each request's path and
 * body in arrival order, answers the operation path with a document number and everything else
 * with HTTP 500, so the sale is marked sent and the transfer failed.
 */
package com.lanlavo.fastgett.sync

import android.app.Application
import android.content.Context
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.data.local.QueuedOperationPayload
import com.lanlavo.fastgett.data.local.QueuedTransferPayload
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyncWorkerTest {
    @Test
    fun sendsQueuedEntriesAndMarksEachSentOrFailed() {
        val received = mutableListOf<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/proxy/") { ex ->
                received += ex.requestURI.path + " " + ex.requestBody.readBytes().decodeToString()
                // Only paths ending in /operation succeed; the transfer's path ends in
                // /operation-transfer and gets the 500.
                val (code, body) = if (ex.requestURI.path.endsWith("/operation")) {
                    200 to """{"ok":true,"id":5,"document_number":55}"""
                } else {
                    500 to "stock is locked"
                }
                // body.length counts chars, which match bytes here as both bodies are ASCII.
                ex.sendResponseHeaders(code, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            val ctx: Application = RuntimeEnvironment.getApplication()
            ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("manager_ip", "127.0.0.1").putString("manager_port", "${server.address.port}").commit()
            val store = PendingOperationsStore.get(ctx)
            val line = CreateOperationDTO(operationType = 2, goodId = 7, qtty = 1.0, priceOut = 2.0)
            val sale = store.enqueue(
                QueueEntryKind.OPERATION, 2,
                operationPayload = QueuedOperationPayload(listOf(line), 4, 1, null, orderDraftStyle = "sale", selectedOperationType = 2),
            )
            val transfer = store.enqueue(
                QueueEntryKind.TRANSFER, 8,
                transferPayload = QueuedTransferPayload(1, 2, listOf(line), null),
            )

            // doWork is called directly inside runBlocking, so sending finishes before the checks.
            runBlocking { SyncWorker(ctx).doWork() }

            // The sale goes first as a JSON array of lines with snake_case keys, then the transfer
            // as one object.
            assertTrue(received[0].startsWith("/api/proxy/operation [{") && "\"good_id\":7" in received[0])
            assertTrue(received[1].startsWith("/api/proxy/operation-transfer {\"source_object_id\":1,\"dest_object_id\":2"))
            val byId = store.entries().associateBy { it.id }
            assertEquals(55, byId.getValue(sale.id).serverDocumentNumber)
            assertEquals(PendingOperationsStore.STATUS_FAILED, byId.getValue(transfer.id).status)
            // The stored error combines the status code and the server's text.
            assertEquals("HTTP 500: stock is locked", byId.getValue(transfer.id).lastError)
            // Only the failed transfer stays pending.
            assertEquals(listOf(transfer.id), store.pendingEntries().map { it.id })
        } finally {
            server.stop(0)
        }
    }
}
