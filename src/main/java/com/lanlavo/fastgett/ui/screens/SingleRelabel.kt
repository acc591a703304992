/*
 * Runs a two-step relabel flow in Compose: the user picks a label template, then picks products,
 * and each product added is printed at once as one label. Both steps read the shared order state
 * from OrdersViewModel. Start-up effects set that view model up for labels, select the default
 * object as the location and load store data for it. Two booleans, the exit-dialog flag and the
 * item-step flag, decide what is shown, and back unwinds them in that order. Without a label
 * printer only a notice is shown and none of the view model setup runs.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.ui.viewmodel.singleRelabelRow
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.LabelPrinting
import com.lanlavo.fastgett.util.itemEligibleForLotLabeling
import com.lanlavo.fastgett.util.itemHasNonWeightOnlyLabelMask
import com.lanlavo.fastgett.util.rememberDebouncedNavBack
import kotlinx.coroutines.launch

/**
 * Екран за единично преетикетиране: избор на шаблон на етикета, след това избор на продукти.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SingleRelabelScreen(
    navController: NavController,
    viewModel: OrdersViewModel = viewModel(),
    defaultObjectId: Int = -1,
    defaultObjectName: String = "",
    defaultUserId: Int = 1
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State holder itself is kept, not just its value, because it is passed to the print call
    // as state, so that call gets the holder rather than this composition's snapshot.
    val stateHolder = viewModel.newOrderState.collectAsState()
    val state by stateHolder
    val selectedLocation = state.selectedLocation
    // Looks up the selected location in the loaded list; if nothing is selected or its id is not
    // in the list, the price group falls back to 2.
    val objectPriceGroup = state.locations.firstOrNull { it.id == selectedLocation?.id }?.priceGroup ?: 2
    // Read on every recomposition; it gates all the effects below and picks the notice screen over
    // the label flow.
    val labelsAvailable = LabelPrinting.hasLabelPrinter(context)

    val labelPrefs = remember { AppUserPreferences.prefs(context) }
    val availableTemplates = LabelPrinting.availableTemplates(context)
    // Computed once: the last saved id wins, then the available template numbered 3, then the
    // first available one, then the first built-in. A saved id may no longer be in
    // availableTemplates, which activeTemplate below handles.
    var selectedTemplate by remember {
        mutableStateOf(
            labelPrefs.getString("labels_last_template_id", null)
                ?: availableTemplates.firstOrNull { it.number == 3 }?.id
                ?: availableTemplates.firstOrNull()?.id
                ?: LabelPrinting.BUILTIN_TEMPLATES.first().id
        )
    }
    // False shows the template step; true shows the product picker.
    var labelSelectItemsStep by remember { mutableStateOf(false) }
    var exitConfirmVisible by remember { mutableStateOf(false) }
    val navBack = rememberDebouncedNavBack(navController)

    // Назад: затваря диалога за изход, после връща от избора на продукти, иначе пита за изход
    fun handleSingleRelabelBack() {
        // The open dialog closes first, then the picker returns to the template step, and only on
        // the template step does back ask to exit. Back alone never pops the screen; only the
        // dialog's confirm button does.
        when {
            exitConfirmVisible -> exitConfirmVisible = false
            labelSelectItemsStep -> labelSelectItemsStep = false
            else -> exitConfirmVisible = true
        }
    }

    // Matched by id in the available list; if the id is not there, resolveTemplate is asked for
    // it, so a saved id from the prefs can still resolve.
    val activeTemplate = remember(selectedTemplate, availableTemplates) {
        availableTemplates.firstOrNull { it.id == selectedTemplate }
            ?: LabelPrinting.resolveTemplate(context, selectedTemplate)
    }

    // Runs once when the screen enters composition, and only with a printer. A location is set
    // only for a positive default id, and a blank name becomes "Обект <id>": for example, id 7
    // with name "" gives "Обект 7".
    LaunchedEffect(Unit) {
        if (labelsAvailable) {
            viewModel.setOrderDraftStyle("labels")
            viewModel.bindContext(context)
            viewModel.setOperationType(OrderDocumentKind.Labels.operationType)
            viewModel.loadLabelsBootstrap(context, defaultObjectId)
            if (defaultObjectId > 0) {
                viewModel.setLocation(
                    LocationDTO(
                        id = defaultObjectId,
                        name = defaultObjectName.ifBlank { "Обект $defaultObjectId" }
                    )
                )
            }
            viewModel.setCurrentUser(defaultUserId)
        }
    }

    // Reruns when the location list or the selected id changes. It stops early without a printer,
    // without a positive default id, when that id is already selected or while the list is empty.
    // Otherwise it selects the matching entry from the loaded list, and does nothing if none
    // matches.
    LaunchedEffect(defaultObjectId, state.locations, selectedLocation?.id) {
        if (!labelsAvailable || defaultObjectId <= 0) return@LaunchedEffect
        if (state.selectedLocation?.id == defaultObjectId) return@LaunchedEffect
        if (state.locations.isEmpty()) return@LaunchedEffect
        state.locations.firstOrNull { it.id == defaultObjectId }?.let { viewModel.setLocation(it) }
    }

    // On the picker step, store data is loaded again when the location, the catalog size or the
    // loading flag changes. It loads only once loading has finished, the catalog is non-empty and
    // the location id is positive.
    LaunchedEffect(labelSelectItemsStep, selectedLocation?.id, state.items.size, state.isCatalogLoading) {
        if (labelSelectItemsStep && !state.isCatalogLoading) {
            val locId = state.selectedLocation?.id
            if (locId != null && locId > 0 && state.items.isNotEmpty()) {
                viewModel.loadStoreForObject(context, locId)
            }
        }
    }

    // Потвърждение за изход от екрана за етикети
    if (exitConfirmVisible) {
        // Dismissing and "No" only hide the dialog; confirming hides it and then pops through
        // navBack.
        AlertDialog(
            onDismissRequest = { exitConfirmVisible = false },
            confirmButton = {
                TextButton(onClick = {
                    exitConfirmVisible = false
                    navBack.pop()
                }) { Text("Да, излез") }
            },
            dismissButton = {
                TextButton(onClick = { exitConfirmVisible = false }) {
                    Text("Не, остани", color = MaterialTheme.colorScheme.primary)
                }
            },
            title = { Text("Изход") },
            text = { Text("Сигурни ли сте, че искате да излезете от този диалог за етикети?") }
        )
    }

    // Registered before the early returns below, so system back follows the same order on all
    // three screens.
    BackHandler(onBack = { handleSingleRelabelBack() })

    // Без принтер за етикети
    if (!labelsAvailable) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Преетикетиране") },
                    navigationIcon = {
                        IconButton(onClick = { handleSingleRelabelBack() }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                        }
                    }
                )
            }
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Няма настроен принтер за етикети.")
            }
        }
        // Returning here keeps the picker and the template UI from composing without a printer.
        return
    }

    // Избор на продукти ([SingleRelabelItemPickerScreen])
    if (labelSelectItemsStep) {
        // The price group comes from the location lookup above; catalog, groups, store stock and
        // lots all come from the shared state.
        SingleRelabelItemPickerScreen(
            modifier = Modifier.fillMaxSize(),
            items = state.items,
            itemGroups = state.itemGroups,
            storeItems = state.storeItems,
            storeLotsByItem = state.storeLotsByItem,
            workMode = state.workMode,
            priceGroup = objectPriceGroup,
            showAvailableQuantities = state.showAvailableQuantities,
            onBarcode = { code, callback ->
                val catalogItems = viewModel.findCatalogItemsByBarcode(code)
                if (catalogItems.isEmpty() && state.items.isEmpty()) {
                    // The local catalog is searched first. Only when it finds nothing and the
                    // loaded catalog is empty does the suspending lookup run in a coroutine, which
                    // then answers through the callback.
                    scope.launch { viewModel.findItemsByBarcode(code, callback) }
                } else {
                    // Catalog matches are returned directly, even when the list is empty but a
                    // catalog is loaded.
                    callback(catalogItems)
                }
            },
            onAdd = { item, qty, lot ->
                val row = viewModel.singleRelabelRow(item.id, lot, qty) ?: return@SingleRelabelItemPickerScreen
                val lotTrack =
                    itemEligibleForLotLabeling(item) ||
                        itemHasNonWeightOnlyLabelMask(item)
                scope.launch {
                    // Printing runs in rememberCoroutineScope, so it is cancelled if this screen
                    // leaves composition. The lot barcode is used when the item is lot-eligible or
                    // has a label mask that is not weight-only.
                    printSingleRelabelAndNotify(
                        context,
                        row,
                        activeTemplate,
                        useLotBarcode = lotTrack,
                        state = stateHolder
                    )
                }
            },
            onClose = { labelSelectItemsStep = false }
        )
        return
    }

    // Избор на шаблон на етикета
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("преетикетиране") },
                navigationIcon = {
                    IconButton(onClick = { handleSingleRelabelBack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Изберете шаблон на етикета",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            // One radio row per available template; the choice stays in memory until Continue
            // saves it.
            availableTemplates.forEach { tpl ->
                RowTemplateOption(
                    template = tpl,
                    selected = selectedTemplate == tpl.id,
                    onSelect = { selectedTemplate = tpl.id }
                )
            }
            Text(
                text = "Променените шаблони се изтеглят от Мениджъра (Настройки → Принтери → Изтегли етикети).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Continue saves the template id, then preloads store data for the selected location,
            // or else for the default id if it is positive. The preload runs only if the catalog
            // is already loaded; otherwise the picker-step effect loads it once the items arrive.
            Button(
                onClick = {
                    labelPrefs.edit().putString("labels_last_template_id", selectedTemplate).apply()
                    val locId = state.selectedLocation?.id ?: defaultObjectId.takeIf { it > 0 }
                    if (locId != null && locId > 0 && state.items.isNotEmpty()) {
                        viewModel.loadStoreForObject(context, locId)
                    }
                    labelSelectItemsStep = true
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Продължи")
            }
        }
    }
}

/**
 * Both the whole row and the radio call onSelect, so tapping the name also selects; the text takes
 * the remaining width.
 */
@Composable
private fun RowTemplateOption(
    template: LabelPrinting.Template,
    selected: Boolean,
    onSelect: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(
            text = template.displayName,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
