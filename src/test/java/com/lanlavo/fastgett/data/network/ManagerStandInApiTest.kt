/*
 * Runs the app's Retrofit client against a ManagerStandIn server on a free local port. Each test
 * starts it in pointSettingsAtStandIn, writes its address into app_settings and calls
 * RetrofitClient.init, and stopStandIn stops it afterwards. The tests create sales and read them
 * back, settle a payment twice, and post a raw licence request through the shared OkHttp client.
 */
package com.lanlavo.fastgett.data.network

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastgett.data.model.SettlePaymentsRequestDTO
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.manager.ManagerStandIn

/** The app's own client, pointed at the Manager stand-in through app_settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ManagerStandInApiTest {
    private val manager = ManagerStandIn()

    @Before
    fun pointSettingsAtStandIn() {
        val context = RuntimeEnvironment.getApplication()
        // Port 0 lets start pick a free port, which it returns and the settings then store.
        val port = manager.start(0)
        // commit writes synchronously, so the values are stored before init runs.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("manager_ip", "127.0.0.1").putString("manager_port", port.toString()).commit()
        RetrofitClient.init(context)
    }

    @After
    fun stopStandIn() = manager.stop()

    @Test
    fun createdSaleComesBackFromOperationsWithItsLines() = runBlocking {
        val api = RetrofitClient.apiService
        val lines = listOf(
            CreateOperationDTO(operationType = 2, partnerId = 3, objectId = 1, userId = 1, goodId = 1, qtty = 2.0, priceOut = 1.1),
            CreateOperationDTO(operationType = 2, partnerId = 3, objectId = 1, userId = 1, goodId = 3, qtty = 0.5, priceOut = 11.0, lotId = 4, lot = "S77"),
        )
        val created = api.createOperation(lines)
        assertTrue(created.isSuccessful)
        // The document number is read from the raw JSON body, under document_number.
        val number = JsonParser.parseString(created.body()!!.string()).asJsonObject["document_number"].asInt

        val rows = api.getOperations(operationType = 2, documentNumber = number).body()!!
        // Lines must come back in creation order, goods 1 and 3 with quantities 2.0 and 0.5, both
        // under one partner name.
        assertEquals(listOf(1 to 2.0, 3 to 0.5), rows.map { it.itemId to it.quantity })
        assertEquals(setOf("Зора Трейд ЕООД"), rows.map { it.partnerName }.toSet())
        assertEquals("S77", rows[1].lot)
    }

    @Test
    fun paymentSettlesTheSaleOnceOnly() = runBlocking {
        val api = RetrofitClient.apiService
        // 4.0 units at 1.25 make a sale of 5.0, which the request below pays in full.
        val sale = api.createOperation(listOf(CreateOperationDTO(operationType = 2, partnerId = 2, objectId = 1, goodId = 1, qtty = 4.0, priceOut = 1.25)))
        val number = JsonParser.parseString(sale.body()!!.string()).asJsonObject["document_number"].asInt
        val request = SettlePaymentsRequestDTO(
            partnerId = 2, objectId = 1, userId = 1, amount = 5.0, paymentTypeId = 1,
            settlementDocuments = listOf(SettleDocumentRequestDTO(2, number, 5.0)), settlementDate = "2026-12-16",
        )
        val paid = api.settlePayments(request)
        assertEquals(5.0, paid.body()!!.settledAmount, 0.001)
        // Sending the same settlement again must be refused with HTTP 409, as the document is
        // already paid.
        val again = api.settlePayments(request)
        assertEquals(409, again.code())
    }

    @Test
    fun licenceResolveIsRefusedWithAMessage() {
        val body = JsonObject().apply { addProperty("android_id", "a1"); addProperty("app_name", "FastGett") }
        // Built by hand with the raw path and JSON body instead of the Retrofit interface.
        val request = Request.Builder()
            .url("http://127.0.0.1:${manager.port}/api/device/resolve")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // use closes the response once its body is parsed.
        val json = RetrofitClient.sharedHttpClient().newCall(request).execute().use {
            JsonParser.parseString(it.body!!.string()).asJsonObject
        }
        // The expected refusal: valid is false and message is not blank.
        assertFalse(json["valid"].asBoolean)
        assertTrue(json["message"].asString.isNotBlank())
    }
}
