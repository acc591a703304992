/*
 * Checks how OrdersViewModel builds document rows, works out discounts and VAT, and carries a
 * document through the offline queue and the revision draft. Each test starts from vm(), which
 * writes a NewOrderUiState straight into _newOrderState with two catalogue items and one selected
 * location, so no network is needed. Calls such as addLineFromItem, setPartner and the swipe
 * handlers then change that state, and the assertions read it back through newOrderState. The
 * queue tests pass payloads through Gson or PendingOperationsStore and restore rows from them. The
 * restored rows must match what went in, apart from capped discounts and unknown items.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.lanlavo.fastgett.data.local.QueuedOperationPayload
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import android.os.Looper
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.QueueEntryKind
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rows, discounts and the offline queue payloads of a document, through the view model. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OrdersViewModelDocumentTest {
    /**
     * Robolectric supplies this Application, and the view model, the swipe helpers and
     * PendingOperationsStore all run against it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Milk has both a sell price (priceOut2) and a cost price, so the lot tests can check that the
     * cost comes from the lot while the sell price stays the item's.
     */
    private val milk = ItemDTO(id = 1, name = "Мляко", priceOut2 = 2.0, priceIn = 1.2, vatRatePercent = 20.0)
    private val bread = ItemDTO(id = 2, name = "Хляб", priceOut2 = 1.0, vatRatePercent = 9.0)
    /**
     * The location id 5 matches objectId in op() and in the queued rows, so restored documents
     * find this location.
     */
    private val shop = LocationDTO(id = 5, name = "Магазин")

    /**
     * Sets the state directly instead of loading a catalogue. The optional lambda runs on the base
     * state, so a test can add a discount cap or stock with copy(...), and the default leaves the
     * base unchanged.
     */
    private fun vm(state: NewOrderUiState.() -> NewOrderUiState = { this }) = OrdersViewModel(app).apply {
        _newOrderState.value = NewOrderUiState(items = listOf(milk, bread), locations = listOf(shop), selectedLocation = shop).state()
    }

    /**
     * Builds a line of reference document 100 for partner 3 on object 5, to be fed to the swipe
     * handlers. Only item, quantity, price, lot and discount vary between calls.
     */
    private fun op(itemId: Int, qty: Double, price: Double = 2.0, lot: String? = null, discount: Double? = null) = OperationDTO(
        id = 0, operationType = 2, documentNumber = 100, date = null, partnerId = 3, partnerName = null, objectId = 5,
        objectName = null, itemId = itemId, itemName = null, itemCode = null, quantity = qty, priceOut = price,
        lot = lot, discount = discount, note = null,
    )

    @Test
    fun documentAndLineDiscountsAddUpToTheAllowedMaximum() {
        // Both rows have quantity × price of 10 per unit. Milk carries its own 5 % line discount
        // and bread has none.
        val rows = listOf(OrderRow(milk, 2.0, 10.0, vatRatePercent = 20.0, lineDiscountPercent = 5.0), OrderRow(bread, 1.0, 10.0, vatRatePercent = 9.0))
        // 10 % document + 5 % line = 15 % on milk, 10 % on bread
        assertEquals(17.0 + 9.0, OrdersViewModel.orderNetTotal(rows, 10.0, 50.0), 1e-9)
        // VAT is charged on the net after discount: 17 × 0.20 + 9 × 0.09 = 3.4 + 0.81.
        assertEquals(17.0 * 0.2 + 9.0 * 0.09, OrdersViewModel.orderVatTotal(rows, 10.0, 50.0), 1e-9)
        // milk capped at 12 %, bread stays at 10 %
        assertEquals(2 * 8.8 + 9.0, OrdersViewModel.orderNetTotal(rows, 10.0, 12.0), 1e-9)
        // With a cap of 0 the combined 15 % falls to 0, so the cap wins over both discounts.
        assertEquals(0.0, OrdersViewModel.effectiveDiscountPercent(10.0, 5.0, 0.0), 0.0)
        // Gives 7.5 for arguments 30 and 7.5, and 0 when the first argument is null.
        assertEquals(7.5, OrdersViewModel.partnerDocumentDiscount(30.0, 7.5), 0.0)
        assertEquals(0.0, OrdersViewModel.partnerDocumentDiscount(null, 7.5), 0.0)
    }

    @Test
    fun partnerDiscountBecomesDocumentDiscountUnlessAPriceWasOverridden() {
        // The partner offers 10 %, but the cap of 8 % makes the document discount 8.
        val m = vm { copy(maxDiscountPercent = 8.0) }
        m.setPartner(PartnerDTO(id = 3, company = "Клиент", discount = 10.0))
        assertEquals(8.0, m.newOrderState.value.documentDiscountPercent, 0.0)
        assertEquals(3, m.newOrderState.value.selectedPartner?.id)

        // A row whose price the user typed by hand (userOverriddenPrice) stops the next partner's
        // discount from becoming the document discount, which stays 0.
        m._newOrderState.value = m._newOrderState.value.copy(selectedRows = listOf(OrderRow(milk, 1.0, 1.5, userOverriddenPrice = true)))
        m.setPartner(PartnerDTO(id = 4, company = "Друг", discount = 10.0))
        assertEquals(0.0, m.newOrderState.value.documentDiscountPercent, 0.0)
    }

    @Test
    fun addingTheSameItemRaisesTheRowAndTakesTheFirstLotInStock() {
        // The first lot holds 0 and is skipped, so the row takes L1 with lotId 8. The lot's price
        // 1.1 becomes the row's priceIn, while priceOut stays milk's priceOut2 of 2.0.
        val lots = listOf(StoreDTO(goodId = 1, quantity = 0.0, lot = "L0", lotId = 7), StoreDTO(goodId = 1, quantity = 3.0, lot = "L1", lotId = 8, price = 1.1, endDate = "2027-01-31"))
        val m = vm { copy(storeLotsByItem = mapOf(1 to lots)) }
        m.addLineFromItem(milk, app, stornoLotsFlow = false)
        // Adding milk a second time raises the first row to quantity 2 instead of adding a second
        // row.
        m.addLineFromItem(milk, app, stornoLotsFlow = false)
        m.addLineFromItem(bread, app, stornoLotsFlow = false)
        val rows = m.newOrderState.value.selectedRows
        assertEquals(2, rows.size)
        assertEquals(2.0, rows[0].quantity, 0.0)
        assertEquals("L1", rows[0].lot)
        assertEquals(8, rows[0].lotId)
        assertEquals(1.1, rows[0].priceIn!!, 0.0)
        assertEquals(2.0, rows[0].priceOut, 0.0)
        // Bread has no lots in storeLotsByItem, so its row gets the lot "NA".
        assertEquals("NA", rows[1].lot)

        m.setRowQuarantine(1, true)
        assertEquals(true, m.newOrderState.value.selectedRows[1].quarantine)
        m.removeRow(0)
        assertEquals(listOf(2), m.newOrderState.value.selectedRows.map { it.item.id })
        // An index past the end leaves the rows as they were and does not throw.
        m.removeRow(5)
        assertEquals(1, m.newOrderState.value.selectedRows.size)
    }

    @Test
    fun swipesFromReferenceDocumentsRespectStockAndWhatIsLeft() {
        // Only 3 units of item 1 are in stock. A swipe asking for 5 gets a row of 3, and the
        // ordered 5 is kept in refCustomerOrderQty.
        val m = vm { copy(storeItems = mapOf(1 to 3.0)) }
        assertEquals(0, m.addSaleRowFromOrderSwipe(op(1, 5.0)))
        assertEquals(3.0, m.newOrderState.value.selectedRows[0].quantity, 0.0)
        assertEquals(5.0, m.newOrderState.value.selectedRows[0].refCustomerOrderQty!!, 0.0)
        // Once stock is used up, the next swipe for the same item gives -2. An item missing from
        // the catalogue gives -1.
        assertEquals(-2, m.addSaleRowFromOrderSwipe(op(1, 1.0)))
        assertEquals(-1, m.addSaleRowFromOrderSwipe(op(99, 1.0)))

        val s = vm()
        // A storno row copies the sale line's price and discount. Swiping the same item and lot
        // again gives -2.
        assertEquals(0, s.addStornoRowFromSaleSwipe(op(1, 2.0, price = 2.5, lot = "A", discount = 10.0)))
        assertEquals(-2, s.addStornoRowFromSaleSwipe(op(1, 2.0, price = 2.5, lot = "A")))
        val row = s.newOrderState.value.selectedRows.single()
        assertEquals(2.5, row.priceOut, 0.0)
        assertEquals(10.0, row.lineDiscountPercent, 0.0)

        // A non-negative result is the index of the new row here: 0 for the first row, then 1
        // after the storno row. A request quantity of 0 gives -1.
        assertEquals(1, s.addPurchaseRowFromRequestSwipe(2, 4.0, "от заявка"))
        assertEquals(-1, s.addPurchaseRowFromRequestSwipe(2, 0.0, null))
    }

    @Test
    fun queuedOperationAndRevisionDraftComeBackAsTheSameRows() {
        val m = vm { copy(maxDiscountPercent = 10.0) }
        // The first row's 25 % discount is above the cap of 10. The second row's goodId 77 is not
        // in the catalogue.
        val rows = listOf(
            CreateOperationDTO(operationType = 2, objectId = 5, goodId = 1, qtty = 2.0, priceOut = 2.0, discount = 25.0, lot = "L1", lotId = 8),
            CreateOperationDTO(operationType = 2, objectId = 5, goodId = 77, qtty = 1.0, priceOut = 9.0),
        )
        // The Gson round trip checks that the payload survives serialization. The note comes back
        // trimmed.
        val payload = buildQueuedOperationPayload(m.newOrderState.value.copy(note = "  бележка "), rows)
        val back = Gson().fromJson(Gson().toJson(payload), QueuedOperationPayload::class.java)
        assertEquals("бележка", back.note)
        // The unknown item is dropped and the line discount is capped to 10, leaving one row on
        // lot L1.
        val restored = restoreRowsFromQueuedOperation(m.newOrderState.value, back, 10.0)
        assertEquals(1, restored.size)
        assertEquals("L1", restored[0].lot)
        assertEquals(10.0, restored[0].lineDiscountPercent, 0.0)

        m.addLineFromItem(bread, app, stornoLotsFlow = false)
        // The draft carries a document discount of 40, the selected location and the bread row.
        val draft = revisionDraftJsonFromState(m.newOrderState.value.copy(documentDiscountPercent = 40.0, note = "ревизия"))
        // The target state has no selected location. Restoring takes location 5 from the draft,
        // records it in revisionDraftRestoredLocationId and caps the discount to 10.
        val state = applyRevisionPendingToState(NewOrderUiState(items = listOf(milk, bread), locations = listOf(shop)), draft, 10.0)!!
        assertEquals(listOf(2), state.selectedRows.map { it.item.id })
        assertEquals(shop, state.selectedLocation)
        assertEquals(5, state.revisionDraftRestoredLocationId)
        assertEquals(10.0, state.documentDiscountPercent, 0.0)
        // Text that is not JSON gives null instead of a state.
        assertNull(applyRevisionPendingToState(state, "{not json", 10.0))
    }

    @Test
    fun queuedDocumentIsListedAndRestoresItsRows() {
        val m = vm()
        m.addLineFromItem(milk, app, stornoLotsFlow = false)
        val state = m.newOrderState.value
        val rows = state.selectedRows.map { CreateOperationDTO(operationType = 2, objectId = 5, goodId = it.item.id, qtty = it.quantity, priceOut = it.priceOut) }
        // Puts the document in the persisted queue, whose pending list the view model reads after
        // bindContext.
        val entry = PendingOperationsStore.get(app).enqueue(QueueEntryKind.OPERATION, 2, operationPayload = buildQueuedOperationPayload(state, rows))

        // The pending list loads asynchronously. The loop below keeps idling the main looper until
        // the entry shows up or 10 s pass.
        m.bindContext(app)
        val until = System.currentTimeMillis() + 10_000
        while (m.ordersState.value.pendingOrders.none { it.id == entry.id } && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(rows, m.ordersState.value.pendingOrders.single { it.id == entry.id }.rows)

        val queued = PendingOperationsStore.get(app).pendingEntries().single { it.id == entry.id }.operationPayload!!
        // Rows rebuilt from the stored payload must carry the same item, quantity and price as the
        // rows that were queued.
        val back = restoreRowsFromQueuedOperation(NewOrderUiState(items = listOf(milk, bread)), queued, 10.0)
        assertEquals(state.selectedRows.map { Triple(it.item, it.quantity, it.priceOut) }, back.map { Triple(it.item, it.quantity, it.priceOut) })
    }
}
