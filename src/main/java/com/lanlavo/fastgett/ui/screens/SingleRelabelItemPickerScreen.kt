/*
 * Lets the user find one catalog item, fill in its lot details and pass them on for printing. A
 * barcode match set is checked first, then search text, then the open group; with none of these,
 * the list shows items that have no group or whose group is not loaded. The group and item row
 * helpers receive the same state holders, so tapping a row can change the navigation or fill the
 * detail fields. Print turns the typed fields and any matching stock lot into a StoreDTO for
 * onAdd, while the back-to-template button only calls onClose.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.util.CatalogTextSearch
import com.lanlavo.fastgett.util.parseQtyExpression
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this can only run as item content inside a lazy list. It adds 4
 * dp of space above and below the divider.
 */
@Suppress("unused") private val listDividerItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 4.dp)) }

/**
 * Like the other lambdas here, this is defined once at top level, so every recomposition reuses
 * the same instance.
 */
private val clearButtonContent: @Composable RowScope.() -> Unit = { Text("Изчисти") }

/**
 * The icon has no content description because the "Печат" text beside it already names the action.
 * The 8 dp spacer keeps the icon and the text apart.
 */
private val printButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Print, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text("Печат") }

/**
 * Content for the button that calls onClose and returns to the template choice.
 */
private val backToTemplateButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text("Към шаблона") }

/**
 * Labels for the detail fields shown under the selected item.
 */
private val batchLabel: @Composable () -> Unit = { Text("Партида") }

/**
 * The line break splits the label over two lines, and centering aligns both lines.
 */
@Suppress("unused") private val directScanButtonContent: @Composable RowScope.() -> Unit = { Text("Директно\nсканиране", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium) }

private val quantityLabel: @Composable () -> Unit = { Text("Кол.") }

private val expiryDateLabel: @Composable () -> Unit = { Text("Годно до", style = MaterialTheme.typography.labelLarge) }

private val serialNumberLabel: @Composable () -> Unit = { Text("Сериен №") }

private val productionDateLabel: @Composable () -> Unit = { Text("Произв. на", style = MaterialTheme.typography.labelLarge) }

private val locationLabel: @Composable () -> Unit = { Text("Локация") }

/**
 * This icon has no text beside it, so it carries its own description for screen readers.
 */
private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }

/**
 * Единично преетикетиране, избор на стока: търсене или баркод, групите стоки, стоките с
 * партидите им; за избраната стока партида, дати, сериен номер, локация и количество, после
 * „Печат“ ([onAdd] с партидата като ред от склада). „Към шаблона“ връща към избора на шаблон.
 */
@Composable
fun SingleRelabelItemPickerScreen(
    modifier: Modifier,
    items: List<ItemDTO>,
    itemGroups: List<GoodsGroupDTO>,
    storeItems: Map<Int, Double>,
    storeLotsByItem: Map<Int, List<StoreDTO>>,
    workMode: Int,
    priceGroup: Int,
    showAvailableQuantities: Boolean,
    onBarcode: (String, (List<ItemDTO>) -> Unit) -> Unit,
    onAdd: (item: ItemDTO, qty: Double, lot: StoreDTO) -> Unit,
    onClose: () -> Unit,
) {
    // Typing clears barcodeHits, so plain text search takes over again after a scan.
    val search = remember { mutableStateOf("") }
    // Holds the opened groups; the last one is the current group, and an empty list means the top
    // level.
    val groupStack = remember { mutableStateOf(emptyList<GoodsGroupDTO>()) }
    // Null means no barcode search is active. An empty set means a search found nothing, so no
    // items are shown.
    val barcodeHits = remember { mutableStateOf<Set<Int>?>(null) }
    // While this is null, the detail panel is hidden and Print is disabled.
    val selectedItem = remember { mutableStateOf<ItemDTO?>(null) }
    val onlyAvailable = remember { mutableStateOf(false) }
    val showLots = remember { mutableStateOf(true) }
    // Starts at "1", and Clear resets it to "1".
    val quantity = remember { mutableStateOf("1") }
    // List(5) calls remember five times in the same order on every composition, so each holder
    // keeps its slot. Changing the count or order would mix up the stored values.
    val fields = List(5) { remember { mutableStateOf("") } }
    // The destructuring order fixes which slot belongs to which field. Clear empties all five
    // through fields.
    val (lot, expiry, production, serial, location) = fields
    // Lots count as supported when workMode is 2 or more, or when any stock lot has a lot other
    // than null or "NA". For example, workMode 1 with only "NA" lots gives false.
    val lotsSupported = workMode >= 2 || storeLotsByItem.values.any { l -> l.any { it.lot != null && it.lot != "NA" } }

    // Only the second part of the pair is used. It is indexed by the parent group's code, with ""
    // for the top level.
    val children = visibleGroupTree(itemGroups, emptySet()).second
    val current = groupStack.value.lastOrNull()
    val tokens = CatalogTextSearch.tokens(search.value)
    // Groups are listed only when neither text search nor a barcode match is active. A code with
    // no children yields an empty list.
    val groups = if (tokens.isEmpty() && barcodeHits.value == null) children[current?.code ?: ""].orEmpty() else emptyList()
    // Used below to find items whose groupId points to no loaded group.
    val groupIds = itemGroups.map { it.id }.toSet()
    val shown = items.filter { item ->
        val hits = barcodeHits.value
        // The first matching branch wins, so a barcode set overrides search text even while the
        // scanned code is still in the field.
        when {
            hits != null -> item.id in hits
            // An item matches only when every token occurs in the normalized join of its non-null
            // name, name2, code and barcode; token order does not matter.
            tokens.isNotEmpty() -> CatalogTextSearch.normalizeField(listOfNotNull(item.name, item.name2, item.code, item.barcode).joinToString(" "))
                .let { text -> tokens.all { text.contains(it) } }
            // Inside a group, only items whose groupId equals that group's id are shown.
            current != null -> item.groupId == current.id
            else -> item.groupId == null || item.groupId !in groupIds
        }
    }
    // Gets the navigation and search holders so a group row can change them. It is invoked below
    // as groupRow(this, i).
    val groupRow = RelabelPickerGroupItem(groups, items, itemGroups, storeItems, false, groupStack, search, barcodeHits)
    // Shares the selection, quantity and field holders, so choosing an item can fill the detail
    // panel.
    val itemRow = SingleRelabelItemPickerItem(
        shown, showAvailableQuantities, storeItems, lotsSupported, storeLotsByItem, priceGroup, selectedItem, onlyAvailable, showLots,
        quantity, lot, expiry, production, serial, location,
    )

    Surface(modifier) {
        Column {
            // The field also works as barcode entry. The IME Search action sends the trimmed text
            // to onBarcode, and blank text sends nothing.
            OutlinedTextField(
                search.value, { search.value = it; barcodeHits.value = null }, Modifier.fillMaxWidth().padding(8.dp), singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    val code = search.value.trim()
                    if (code.isNotEmpty()) onBarcode(code) { hits ->
                        barcodeHits.value = hits.map { it.id }.toSet()
                        // Exactly one hit is selected at once, since the trailing () runs the
                        // action that itemSelectAction returns. Zero or several hits only narrow
                        // the list.
                        if (hits.size == 1) itemSelectAction(hits[0], selectedItem, quantity, lot, expiry, production, serial, location,
                            lotsSupported, storeItems, storeLotsByItem)()
                    }
                }),
            )
            // The weight gives the list the remaining height, so the detail panel and buttons stay
            // on screen.
            LazyColumn(Modifier.weight(1f)) {
                // Shown only inside a group without search tokens; it goes up one level.
                if (current != null && tokens.isEmpty()) item { IconButton(onClick = { groupStack.value = groupStack.value.dropLast(1) }, content = backIcon) }
                // Groups come before items in the list.
                items(groups.size) { i -> groupRow(this, i) }
                items(shown.size) { i -> itemRow(this, i) }
            }
            selectedItem.value?.let { item ->
                HorizontalDivider()
                Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.name, style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The lot is trimmed when printing, and a blank lot is sent as "NA".
                        OutlinedTextField(lot.value, { lot.value = it }, Modifier.weight(1f), label = batchLabel, singleLine = true)
                        // The text is parsed only when the buttons recompose, not as it is typed.
                        OutlinedTextField(
                            quantity.value, { quantity.value = it }, Modifier.width(96.dp), label = quantityLabel, singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Dates are passed as trimmed text with no format check here; blank
                        // becomes null.
                        OutlinedTextField(expiry.value, { expiry.value = it }, Modifier.weight(1f), label = expiryDateLabel, singleLine = true)
                        OutlinedTextField(production.value, { production.value = it }, Modifier.weight(1f), label = productionDateLabel, singleLine = true)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Serial and location follow the same rule: trimmed, and null when blank.
                        OutlinedTextField(serial.value, { serial.value = it }, Modifier.weight(1f), label = serialNumberLabel, singleLine = true)
                        OutlinedTextField(location.value, { location.value = it }, Modifier.weight(1f), label = locationLabel, singleLine = true)
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(onClick = onClose, content = backToTemplateButtonContent)
                // Clears the selection, all five fields and the quantity, but keeps the search
                // text and the open group.
                OutlinedButton(onClick = { selectedItem.value = null; fields.forEach { it.value = "" }; quantity.value = "1" }, content = clearButtonContent)
                // Re-parsed on each recomposition. If the result is null or not positive, Print is
                // disabled; for example, "0" or "abc" disables it and "2" enables it.
                val qty = parseQtyExpression(quantity.value)
                // Looks up the stock lot whose lot equals the trimmed text to get lotId and price.
                // With no match, both are null.
                Button(
                    onClick = {
                        val item = selectedItem.value ?: return@Button
                        val stock = storeLotsByItem[item.id]?.firstOrNull { it.lot == lot.value.trim() }
                        onAdd(item, qty ?: 1.0, StoreDTO(
                            goodId = item.id, lot = lot.value.trim().ifEmpty { "NA" }, lotId = stock?.lotId, price = stock?.price,
                            endDate = expiry.value.trim().ifEmpty { null }, lotProductionDate = production.value.trim().ifEmpty { null },
                            serialNumber = serial.value.trim().ifEmpty { null }, storageLocation = location.value.trim().ifEmpty { null },
                        ))
                    },
                    enabled = selectedItem.value != null && (qty ?: 0.0) > 0.0,
                    modifier = Modifier.weight(1f),
                    content = printButtonContent,
                )
            }
        }
    }
}
