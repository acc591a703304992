/*
 * Builds the start screen of the main graph: operation buttons three to a row, links to pending
 * orders, reports and settlements, and the queue of unsent documents. The queue comes from the
 * view model's ordersState. The title and the settings icon come from the "app_settings" prefs,
 * which rememberPrefsVersion re-reads on every prefs change. Every navigation goes through the
 * local open(), which checks that the route exists and, where needed, that an object is chosen.
 * The switch-user state is shared between the top-bar button and SwitchUserDialog, which is
 * composed after the Scaffold.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.local.QueueEntryKind
import com.lanlavo.fastgett.sync.SyncWorker
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.ui.viewmodel.PendingOrderUi
import com.lanlavo.fastgett.util.OperationPermissions
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Route of each operation kind in the main graph. */
internal fun OrderDocumentKind.route(): String = "new_operations/" + when (this) {
    // Used as an expression, this when must cover every kind, so a new kind will not compile
    // without a route; for example, WriteOff gives "new_operations/write_off".
    OrderDocumentKind.Sale -> "sale"
    OrderDocumentKind.Pos -> "pos"
    OrderDocumentKind.WriteOff -> "write_off"
    OrderDocumentKind.Delivery -> "delivery"
    OrderDocumentKind.Transfer -> "transfer"
    OrderDocumentKind.Revision -> "revision"
    OrderDocumentKind.Labels -> "labels"
    OrderDocumentKind.StornoCredit -> "storno_credit"
    OrderDocumentKind.Production -> "production"
}

/**
 * Start of the main graph: the operations, the links to pending orders, reports, settlements and
 * settings, the switch of user, and the offline queue of documents not yet accepted by the Manager.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrdersListScreen(navController: NavController, viewModel: OrdersViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Remembered, so the same prefs object is reused across recompositions; rememberPrefsVersion
    // listens to this same instance.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    val ordersState by viewModel.ordersState.collectAsState()
    // One state object shared by the Person button, which sets show and loads users, and by
    // SwitchUserDialog at the end of this function.
    val switchUser = remember { SwitchUserDialogState() }
    // The queue is observed from here: nothing else binds the activity's view model.
    LaunchedEffect(Unit) { viewModel.bindContext(context) }

    // The title and the settings entry follow the prefs: a user switch writes the name, then the
    // Manager's permissions for the user.
    val prefsVersion = rememberPrefsVersion(prefs)
    // Keyed on prefsVersion, so any write to app_settings re-reads the name; a missing key shows
    // as an empty line.
    val userName = remember(prefsVersion) { prefs.getString("user_name", "").orEmpty() }
    // Recomputed on every prefs change, so permissions written after a user switch hide or show
    // the settings icon without leaving the screen.
    val settingsAllowed = remember(prefsVersion) { OperationPermissions.isSettingsAllowed(OperationPermissions.loadBlockedControls(prefs)) }

    // A route the graph does not hold is not built yet; an operation needs the object chosen in Sale.
    fun open(route: String, needsObject: Boolean) {
        // The order of checks matters: an unbuilt route reports "in progress" even when no object
        // is chosen. A missing object_id defaults to -1, and it counts as missing for any value of
        // 0 or below.
        when {
            // Snackbars are shown from coroutines in the composition's scope, not from inside the
            // click handler itself.
            navController.graph.findNode(route) == null -> scope.launch { ShowInProgressSnackbar(snackbarHostState).show() }
            needsObject && prefs.getInt("object_id", -1) <= 0 -> scope.launch { showNoObjectSnackbar(snackbarHostState) }
            else -> navController.navigate(route) { launchSingleTop = true }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Unlike the user name, the object name is not keyed on prefsVersion; it
                        // is read whenever the title composes.
                        Text(prefs.getString("object_name", "").orEmpty())
                        Text(userName, style = MaterialTheme.typography.bodySmall)
                    }
                },
                actions = {
                    IconButton(onClick = {
                        switchUser.show = true
                        loadLoginUsers(switchUser, scope, prefs, context)
                    }) { Icon(Icons.Default.Person, contentDescription = "Смяна на потребител") }
                    if (settingsAllowed) {
                        // Settings opens without a chosen object.
                        IconButton(onClick = { open("settings", false) }) {
                            Icon(Icons.Default.Settings, contentDescription = "Настройки")
                        }
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Kinds are split into rows of three, so nine kinds give three full rows. In a shorter
            // last row, the weighted buttons would stretch to fill the width.
            items(OrderDocumentKind.entries.chunked(3)) { kinds ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (kind in kinds) {
                        // Narrow padding keeps three labels a row whole at phone widths.
                        OutlinedButton(
                            onClick = { open(kind.route(), kind != OrderDocumentKind.Sale) },
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                        ) { Text(kind.title) }
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Of these three links, only settlements requires a chosen object.
                    for ((label, route) in listOf("Изчакващи поръчки" to "pending_orders", "Справки" to "reports", "Разплащания" to "settlements")) {
                        TextButton(onClick = { open(route, route == "settlements") }, modifier = Modifier.weight(1f)) { Text(label) }
                    }
                }
                HorizontalDivider()
                Text("Неизпратени документи (${ordersState.pendingOrders.size})", style = MaterialTheme.typography.titleMedium)
            }
            // Keying by id keeps each card's saved open flag with its own entry as the queue
            // changes; duplicate ids would make the lazy list throw.
            items(ordersState.pendingOrders, key = { it.id }) { entry ->
                QueuedDocumentCard(entry, viewModel) { SyncWorker.enqueueOnce(context) }
            }
        }
    }
    // Composed outside the Scaffold and driven by switchUser.show.
    SwitchUserDialog(switchUser, prefs, viewModel, context, scope)
}

/** One queued document: kind, number and time, state and last error, its lines when opened. */
@Composable
private fun QueuedDocumentCard(entry: PendingOrderUi, viewModel: OrdersViewModel, onSend: () -> Unit) {
    // Keyed by entry id, so the expanded flag survives rotation and does not carry over to another
    // document.
    var open by rememberSaveable(entry.id) { mutableStateOf(false) }
    // The goods in the new-order state serve only as a lookup for the names of the rows.
    val items by viewModel.newOrderState.collectAsState()
    // The label comes from the first row's operation type; a document with no rows is titled
    // "Документ".
    val kind = entry.rows.firstOrNull()?.let { PendingOperationsStore.operationLabel(it.operationType, QueueEntryKind.OPERATION) } ?: "Документ"
    // The pattern is fixed with Locale.ROOT, but SimpleDateFormat uses the device's default time
    // zone for the hours shown.
    val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).format(Date(entry.createdAtEpochMs))
    Card(Modifier.fillMaxWidth().clickable { open = !open }) {
        Column(Modifier.padding(8.dp)) {
            Text("$kind №${entry.localNumber} · $time")
            // Only a failed status shows the retry count; every other status reads as waiting to
            // be sent.
            val state = if (entry.status == PendingOperationsStore.STATUS_FAILED) "Неуспешно изпращане (${entry.retryCount})" else "Чака изпращане"
            Text(state, style = MaterialTheme.typography.bodySmall)
            entry.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            if (open) {
                for (row in entry.rows) {
                    // Goods missing from the loaded list fall back to their id; for example, good
                    // 17 shows as "#17".
                    val name = items.items.firstOrNull { it.id == row.goodId }?.name ?: "#${row.goodId}"
                    // The price has two decimals and a dot separator whatever the locale, so 3.5
                    // prints as "3.50".
                    Text("$name: ${row.qtty} × ${"%.2f".format(Locale.ROOT, row.priceOut)}", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Shown for every status, including documents that are only waiting.
            TextButton(onClick = onSend) { Text("Изпрати отново") }
        }
    }
}

/** Counts the changes to [prefs], so values read with `remember(version)` follow them. */
@Composable
internal fun rememberPrefsVersion(prefs: SharedPreferences): Int {
    // A counter held in state, so each increment recomposes readers and invalidates
    // remember(version) blocks.
    var version by remember { mutableIntStateOf(0) }
    DisposableEffect(prefs) {
        // The listener runs for any key change in this prefs file, not only the name or the
        // permissions.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> version++ }
        // SharedPreferences keeps listeners only weakly; the onDispose lambda holds this one,
        // which keeps it alive while the effect is active.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregisters when the caller leaves composition or when a different prefs instance is
        // passed, since prefs is the effect's key.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Starts at 0 each time this enters composition; only changes matter, never the absolute
    // value.
    return version
}
