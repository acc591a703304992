/*
 * Lets the user pick one catalog item, fill in a document line for it and hand that line to the
 * view model through addPickedRow. The local selected item switches the screen between two modes.
 * With no item chosen, a search field and a lazy list show either the item groups or the matching
 * items. With an item chosen, a scrolling form shows its lots, quantity, price, discount and
 * purchase-only fields, with a quantity keypad below. Form defaults are filled once per chosen
 * item and tracked by preparedFor, so later recompositions keep what the user typed.
 */
package com.lanlavo.fastgett.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.ui.components.QtyExpressionKeypad
import com.lanlavo.fastgett.ui.components.appendQtyKeypadChar
import com.lanlavo.fastgett.ui.components.backspaceQtyKeypad
import com.lanlavo.fastgett.ui.viewmodel.NewOrderUiState
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.ToggleFavoriteForCurrentPartnerAction
import com.lanlavo.fastgett.ui.viewmodel.addPickedRow
import com.lanlavo.fastgett.util.CatalogTextSearch
import com.lanlavo.fastgett.util.parseQtyExpression
import kotlinx.coroutines.launch


/** Стоки, които съдържат всяка дума от търсенето в името, кода, баркодовете или каталожните номера. */
internal fun itemsMatchingSearch(items: List<ItemDTO>, search: String): List<ItemDTO> {
    // A search that yields no tokens returns the whole list, so choosing a group with a blank
    // search shows every item in that group.
    val tokens = CatalogTextSearch.tokens(search)
    if (tokens.isEmpty()) return items
    // Each item's non-null text fields are joined with spaces and normalized once, then tested
    // against every token.
    return items.filter { item ->
        val text = CatalogTextSearch.normalizeField(
            listOfNotNull(item.name, item.name2, item.code, item.barcode, item.barcode2, item.barcode3, item.catalog1, item.catalog2, item.catalog3)
                .joinToString(" ")
        )
        // Tokens may match different fields and appear in any order: for example, one token can
        // hit the name while another hits a barcode.
        tokens.all { text.contains(it) }
    }
}

/**
 * Accepts a comma as the decimal separator, so "12,5" gives 12.5 and " 3 " gives 3.0. Blank text
 * gives null, and so does "1,234.5", because it becomes "1.234.5".
 */
internal fun parseDecimalText(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/**
 * Избор на стока за документа: групи, търсене и баркод, партиди от склада, количество (с
 * клавиатурата), цена и отстъпка. Добавя ред или заменя ред [replaceIndex].
 */
@Composable
internal fun ItemPickerScreen(
    state: NewOrderUiState,
    viewModel: OrdersViewModel,
    isPurchaseDoc: Boolean,
    showStoreLots: Boolean,
    showPrices: Boolean,
    initialItemId: Int?,
    initialSearch: String,
    replaceIndex: Int?,
    onDismiss: () -> Unit,
) {
    // The context is kept for the Toast shown after a favorite toggle.
    val context = LocalContext.current
    // The scope runs the suspendable favorite toggle outside composition.
    val scope = rememberCoroutineScope()
    // editRow is null when nothing is being replaced or when replaceIndex lies outside
    // selectedRows.
    val editRow = replaceIndex?.let { state.selectedRows.getOrNull(it) }
    // initialSearch and the edited row's values only seed these fields on first composition.
    // Because remember has no keys, later changes to the arguments do not reset them.
    var search by remember { mutableStateOf(initialSearch) }
    var groupId by remember { mutableStateOf<Int?>(null) }
    // If initialItemId is null or not found in state.items, the picker opens in list mode.
    var selected by remember { mutableStateOf(state.items.firstOrNull { it.id == initialItemId }) }
    var qty by remember { mutableStateOf(editRow?.let { fmt3(it.quantity) } ?: "") }
    var price by remember { mutableStateOf("") }
    var salePrice by remember { mutableStateOf("") }
    // A zero or negative discount on the edited row starts as an empty field.
    var discount by remember { mutableStateOf(editRow?.lineDiscountPercent?.takeIf { it > 0 }?.let { fmt2(it) } ?: "") }
    var lot by remember { mutableStateOf<StoreDTO?>(null) }
    // A lot stored as "NA" is shown as an empty field.
    var lotText by remember { mutableStateOf(editRow?.lot?.takeIf { it != "NA" }.orEmpty()) }
    var lotEnd by remember { mutableStateOf(editRow?.lotEndDate.orEmpty()) }
    var serial by remember { mutableStateOf(editRow?.lotSerialNo.orEmpty()) }
    // Holds the id of the item whose defaults were last filled in.
    var preparedFor by remember { mutableStateOf<Int?>(null) }

    val item = selected
    // The guard runs once per item id. Without it, every recomposition would overwrite the price,
    // sale price and lot the user has changed.
    if (item != null && preparedFor != item.id) {
        // A newly chosen item gets its document price and its first lot in stock (lots come in
        // the document's order).
        preparedFor = item.id
        // The edited row's own values are reused only when the same item is chosen again. Picking
        // a different item falls back to catalog prices.
        val sameRow = editRow?.takeIf { it.item.id == item.id }
        // The partner's price group is used only if it lies in 1..12. Otherwise the location's
        // group applies, then 2. For example, a partner group of 15 with a location group of 4
        // gives 4; with no location it gives 2.
        val group = state.selectedPartner?.priceGroup?.takeIf { it in 1..12 } ?: state.selectedLocation?.priceGroup ?: 2
        // For a purchase document the flag asks for the purchase price. Otherwise the group and
        // the partner's last prices decide.
        price = fmt2(sameRow?.priceOut ?: UnitPriceFunction(isPurchaseDoc, false, group, state.lastPrices)(item))
        // The catalog sale price uses the location's group, defaulting to 2, and never the
        // partner's group.
        salePrice = fmt2(sameRow?.newSalePriceOut ?: CatalogSalePriceFunction(state.selectedLocation?.priceGroup ?: 2)(item))
        lot = if (showStoreLots) {
            val lots = state.storeLotsByItem[item.id].orEmpty()
            // An edited row first keeps its own lotId. Otherwise the first lot with a quantity
            // above 1e-9 is taken, so a lot with null or zero quantity is skipped, and no match
            // leaves lot null.
            lots.firstOrNull { sameRow != null && it.lotId == sameRow.lotId } ?: lots.firstOrNull { (it.quantity ?: 0.0) > 1e-9 }
        } else null
    }

    fun select(found: ItemDTO) {
        selected = found
        // The quantity is cleared unless the edited row's own item is chosen again.
        if (editRow == null || editRow.item.id != found.id) qty = ""
    }

    fun scan(code: String) {
        // A barcode selects an item only when exactly one catalog item matches. With zero or
        // several hits, the search text stays and the list filters by it.
        val hits = viewModel.findCatalogItemsByBarcode(code)
        if (hits.size == 1) {
            search = ""
            select(hits[0])
        }
    }

    // The quantity is parsed on every recomposition, so confirm and the Add button's enabled state
    // agree.
    val qtyValue = parseQtyExpression(qty)
    fun confirm() {
        val chosen = selected ?: return
        // A missing, unparseable or non-positive quantity returns without adding anything, and the
        // picker stays open.
        val q = qtyValue?.takeIf { it > 1e-9 } ?: return
        // A price or discount that cannot be parsed is sent as 0.0. The sale price is sent only
        // for purchase documents and may be null.
        viewModel.addPickedRow(
            chosen, q, parseDecimalText(price) ?: 0.0, parseDecimalText(discount) ?: 0.0, lot,
            lotText, lotEnd, serial, isPurchaseDoc, replaceIndex,
            newSalePrice = if (isPurchaseDoc) parseDecimalText(salePrice) else null,
        )
        // The picker closes only after the row has been handed to the view model.
        onDismiss()
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = {
                    when {
                        // Back first clears a selection the user made in the list, then clears the
                        // group, and only then closes. A preset item closes at once unless a group
                        // is open.
                        selected != null && initialItemId == null -> selected = null
                        groupId != null -> groupId = null
                        else -> onDismiss()
                    }
                }) { OrderDocumentScreenLabels.backIcon() }
                // The title text takes the titleLarge style from ProvideTitle.
                ProvideTitle { ItemPickerScreenLabels.textStockSearch() }
            }
            // List mode: search field, group rows and item rows.
            if (item == null) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    label = { ItemPickerScreenLabels.textScanOrSearch() },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { scan(search) }, onDone = { scan(search) }),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                )
                // With a blank search and no group, no item rows are built, so only the groups
                // appear.
                val shown = if (search.isBlank() && groupId == null) emptyList() else
                    itemsMatchingSearch(state.items.filter { groupId == null || it.groupId == groupId }, search)
                LazyColumn(Modifier.weight(1f)) {
                    if (search.isBlank() && groupId == null) {
                        // Group rows appear only at the top level. Each count covers all items,
                        // not just the matching ones. The "g" and "i" key prefixes keep group and
                        // item keys apart when their ids coincide.
                        items(state.itemGroups, key = { "g" + it.id }) { g ->
                            PickerGroupRow(g.name, state.items.count { it.groupId == g.id }) { groupId = g.id }
                        }
                    }
                    // Tapping a lot selects the item and sets preparedFor at once, so the
                    // default-filling block skips it. The clicked lot and a price from
                    // salePriceFor then stay as set, even for purchase documents.
                    items(shown, key = { "i" + it.id }) { it ->
                        PickerCatalogItemRow(
                            item = it,
                            isSelected = false,
                            markerType = state.partnerItemMarkers[it.id],
                            enableSwipeToFavorite = state.selectedPartner != null && state.selectedLocation != null,
                            lots = if (showStoreLots) state.storeLotsByItem[it.id].orEmpty() else emptyList(),
                            quantity = if (state.showAvailableQuantities) state.storeItems[it.id] ?: 0.0 else null,
                            price = if (showPrices) viewModel.salePriceFor(it, state) else null,
                            onConfirmFavoriteToggle = {
                                val p = state.selectedPartner
                                val loc = state.selectedLocation
                                if (p != null && loc != null) scope.launch {
                                    // The toggle is built and then invoked. Its result message is
                                    // shown as a short Toast, and the first callback argument is
                                    // ignored.
                                    ToggleFavoriteForCurrentPartnerAction(p, it, loc, state, viewModel) { _, msg ->
                                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                                    }()
                                }
                            },
                            onOpenDescription = {},
                            onClick = { select(it) },
                            onLotClick = { l -> select(it); preparedFor = it.id; lot = l; price = fmt2(viewModel.salePriceFor(it, state)) },
                        )
                    }
                    // The empty-result row appears only for a non-blank search, so an empty group
                    // shows a blank list.
                    if (search.isNotBlank() && shown.isEmpty()) item { ItemPickerScreenLabels.itemEmptyStock(this) }
                }
            } else {
                // Detail mode: the form scrolls while the keypad and buttons below stay fixed.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 10.dp)) {
                    Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    ItemPickerCodePriceAvailabilityLines(
                        item, if (showPrices) viewModel.salePriceFor(item, state) else null,
                        if (state.showAvailableQuantities) state.storeItems[item.id] ?: 0.0 else null, false,
                    )
                    val lots = state.storeLotsByItem[item.id].orEmpty()
                    // The lot table appears only when lots are shown and the item has some.
                    // Clicking a lot here changes the lot but not the price.
                    if (showStoreLots && lots.isNotEmpty()) {
                        ItemRowLotsReadOnlyTable(
                            lots = lots,
                            valueColor = MaterialTheme.colorScheme.onSurface,
                            headerColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            onLotClick = { lot = it },
                        )
                        // The chosen lot is summarized as its number and formatted end date joined
                        // by " · ". A missing part is left out.
                        lot?.let { Text(listOfNotNull(it.lot, it.endDate?.let(LotEndDateFormatter)).joinToString(" · "), fontWeight = FontWeight.SemiBold) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Typing and the keypad edit the same qty string, so the two stay in sync.
                        OutlinedTextField(
                            value = qty, onValueChange = { t -> qty = t }, singleLine = true,
                            label = { Text(item.measure ?: "бр.") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.weight(1f),
                        )
                        // With prices hidden these fields disappear, but confirm still sends the
                        // prepared price text.
                        if (showPrices) {
                            OutlinedTextField(
                                value = price, onValueChange = { t -> price = t }, singleLine = true,
                                label = { Text(if (isPurchaseDoc) "Доставна" else "Цена") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                modifier = Modifier.weight(1f),
                            )
                            OutlinedTextField(
                                value = discount, onValueChange = { t -> discount = t }, singleLine = true,
                                label = { Text("%") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                modifier = Modifier.weight(0.7f),
                            )
                        }
                    }
                    // Only purchase documents show the sale price, lot number, expiry date and
                    // serial number fields that confirm passes on.
                    if (isPurchaseDoc) {
                        OutlinedTextField(salePrice, { salePrice = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { Text("Цена") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                        OutlinedTextField(lotText, { lotText = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { OrderDocumentScreenLabels.lotNumberLabel() }, placeholder = { OrderDocumentScreenLabels.lotNumberPlaceholder() })
                        OutlinedTextField(lotEnd, { lotEnd = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { OrderDocumentScreenLabels.expiryDateLabel() }, placeholder = { OrderDocumentScreenLabels.expiryDatePlaceholder() })
                        OutlinedTextField(serial, { serial = it }, Modifier.fillMaxWidth(), singleLine = true,
                            label = { OrderDocumentScreenLabels.serialNumberLabel() })
                    }
                }
                // When appendQtyKeypadChar returns null, the character is rejected and qty stays
                // the same. Enter runs the same confirm as the Add button.
                QtyExpressionKeypad(
                    allowDecimal = true,
                    onAppend = { ch -> qty = appendQtyKeypadChar(qty, ch, allowDecimal = true) ?: qty },
                    onBackspace = { qty = backspaceQtyKeypad(qty) },
                    onEnter = { confirm() },
                )
                Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.End) {
                    // Cancel returns to the list after a choice made in the list, but closes the
                    // picker when an item was preset.
                    TextButton(onClick = { if (initialItemId == null) selected = null else onDismiss() }, content = ItemPickerScreenLabels.textButtonCancel)
                    // The button uses the same 1e-9 threshold as confirm, so it is enabled exactly
                    // when confirm would add a row.
                    Button(onClick = { confirm() }, enabled = (qtyValue ?: 0.0) > 1e-9, content = ItemPickerScreenLabels.textButtonAdd)
                }
            }
        }
    }
}

/**
 * Gives all text inside content the titleLarge style by default.
 */
@Composable
private fun ProvideTitle(content: @Composable () -> Unit) {
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.material3.LocalTextStyle provides MaterialTheme.typography.titleLarge, content = content,
    )
}
