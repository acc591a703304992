/*
 * Gates the whole app behind a license check and then hosts its screens inside a single activity.
 * On first composition it reads whether a manager host is saved and, if one is, asks the view
 * model to check the license. The result is stored in one piece of state, and a when expression
 * turns it into a spinner, a settings-only setup graph, the login-then-main graph, an update
 * prompt or a blocked card. Theme choice sits in state above all of these so any settings screen
 * can change it live. Outside Compose, the activity queues a sync when a network appears, saves
 * offline nomenclature on stop and gives hardware keys to the camera-button bridge first.
 */
package com.lanlavo.fastgett

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.ui.screens.DeliveryOperationScreen
import com.lanlavo.fastgett.ui.screens.LabelsEntryScreen
import com.lanlavo.fastgett.ui.screens.LabelsMode
import com.lanlavo.fastgett.ui.screens.LabelsOperationScreen
import com.lanlavo.fastgett.ui.screens.OrderDetailScreen
import com.lanlavo.fastgett.ui.screens.OrdersListScreen
import com.lanlavo.fastgett.ui.screens.PendingOrdersScreen
import com.lanlavo.fastgett.ui.screens.PosOperationScreen
import com.lanlavo.fastgett.ui.screens.ProductionOperationScreen
import com.lanlavo.fastgett.ui.screens.RevisionOperationScreen
import com.lanlavo.fastgett.ui.screens.SaleOperationScreen
import com.lanlavo.fastgett.ui.screens.SalesReportsScreen
import com.lanlavo.fastgett.ui.screens.SettingsScreen
import com.lanlavo.fastgett.ui.screens.SettlementScreen
import com.lanlavo.fastgett.ui.screens.SingleRelabelScreen
import com.lanlavo.fastgett.ui.screens.StartupUserScreen
import com.lanlavo.fastgett.ui.screens.StornoCreditOperationScreen
import com.lanlavo.fastgett.ui.screens.TransferOperationScreen
import com.lanlavo.fastgett.ui.screens.WriteOffOperationScreen
import com.lanlavo.fastgett.ui.theme.MicroinvestOrdersTheme
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.update.LicenseCheckOutcome
import com.lanlavo.fastgett.update.ManagerApkUpdater
import com.lanlavo.fastgett.util.AppThemeMode
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.CameraHardwareButtonBridge
import com.lanlavo.fastgett.util.RequestStartupRuntimePermissions
import com.lanlavo.fastgett.util.SettingsDiagnostics
import com.lanlavo.fastgett.util.popBackStackSafely
import kotlinx.coroutines.launch

/**
 * The lifecycle methods depend on each other. onCreate sets up the network client and registers
 * the network callback before composing. onStop saves view-model data each time the activity
 * leaves the foreground. onDestroy releases the callback this instance registered, so a recreated
 * activity starts with a fresh registration of its own.
 */
class MainActivity : ComponentActivity() {

    /**
     * Kept so onDestroy can unregister exactly the callback this instance registered. It is null
     * before registration and again after release.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the client is initialised before any screen, or the view
        // model created inside the composition, gets a chance to use it.
        RetrofitClient.init(this)
        // Registered here and paired with the unregister in onDestroy. Each recreation of the
        // activity therefore registers and later releases its own callback.
        registerNetworkSyncCallback()

        // Edge-to-edge това позволява на приложението да дърпа под статус и навигацион скролбар
        enableEdgeToEdge()
        
        // Everything inside is driven by two pieces of state. themeMode picks the colours, and
        // licenseOutcome picks which of the branch graphs below is on screen.
        setContent {
            // Placed above the theme and the license switch, so it is composed whichever branch is
            // showing.
            RequestStartupRuntimePermissions()
            val activity = this@MainActivity
            // Remembered so the preferences object is looked up once per composition lifetime and
            // not on every recomposition.
            val themePrefs = remember { AppUserPreferences.prefs(activity) }
            // Read from preferences only when first composed. After that the state is the source
            // of truth, and the lambda below writes each change back to preferences alongside it.
            val themeMode = remember {
                mutableStateOf(
                    AppThemeMode.fromPrefs(themePrefs)
                )
            }
            // Updates the state first, so the theme wrapper recolours the app at once, and then
            // persists the choice under app_theme_mode. The same lambda is passed to all six
            // SettingsScreen calls in every graph, so a change made in any of them takes effect
            // everywhere.
            val onThemeModeChanged: (AppThemeMode) -> Unit = { mode ->
                themeMode.value = mode
                AppUserPreferences.putString(
                    activity,
                    "app_theme_mode",
                    mode.prefValue
                )
            }
            // Reads themeMode.value, so assigning a new mode recomposes the whole tree with the
            // new colours.
            MicroinvestOrdersTheme(themeMode.value) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Obtained from the activity's ViewModelStore, so one instance is shared by
                    // every branch and graph below and survives switching between them. onStop
                    // fetches this same instance.
                    val viewModel: OrdersViewModel = viewModel()
                    // Decided once, when the tree is first composed. A manager_ip that is null,
                    // empty or only whitespace counts as missing; for example "  " trims to "" and
                    // is treated as missing. Saving an address later in settings does not
                    // recompute this value. The setup graph reruns the license check directly
                    // instead.
                    val managerHostMissing = remember {
                        activity.getSharedPreferences("app_settings", MODE_PRIVATE)
                            .getString("manager_ip", "")?.trim().isNullOrEmpty()
                    }
                    // A null outcome means a check is in progress and shows the spinner. Starting
                    // as NeedsManagerSettings skips the check and opens settings straight away.
                    val licenseOutcome = remember {
                        mutableStateOf<LicenseCheckOutcome?>(
                            if (managerHostMissing) LicenseCheckOutcome.NeedsManagerSettings else null
                        )
                    }

                    // Keyed on Unit, so it runs once when the tree first composes and not on later
                    // recompositions. With no host saved, nothing is checked here, and the outcome
                    // stays NeedsManagerSettings until the settings screen triggers a check.
                    LaunchedEffect(Unit) {
                        val managerConfigured = !managerHostMissing
                        if (managerConfigured) {
                            // The callback stores the result in licenseOutcome. That recomposes
                            // the when below into the branch matching the result.
                            viewModel.checkLicense(activity) { outcome ->
                                licenseOutcome.value = outcome
                            }
                        }
                    }

                    // Every retry path below follows the same two steps. It first sets the outcome
                    // to null, which brings back the spinner, and then calls checkLicense with a
                    // callback that stores the new result.
                    when (val outcome = licenseOutcome.value) {
                        // Shown at first launch when a host is saved, and again during every
                        // retry, because each retry resets the outcome to null before checking.
                        null -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(16.dp)
                                ) {
                                    CircularProgressIndicator()
                                    Text("Проверка на лиценз...", style = MaterialTheme.typography.bodyLarge)
                                }
                            }
                        }
                        LicenseCheckOutcome.NeedsManagerSettings -> {
                            // Each branch remembers its own NavController inside the branch. When
                            // the outcome changes and the branch leaves composition, that
                            // controller and its back stack are discarded.
                            val licenseSetupNavController = rememberNavController()
                            NavHost(
                                navController = licenseSetupNavController,
                                startDestination = "settings"
                            ) {
                                composable("settings") {
                                    // Reapplying settings resets the outcome to the spinner and
                                    // runs the license check with the newly saved values. Going
                                    // back finishes the activity, because this graph has no other
                                    // destination to return to.
                                    SettingsScreen(
                                        navController = licenseSetupNavController,
                                        onSettingsReapplied = {
                                            licenseOutcome.value = null
                                            viewModel.checkLicense(activity) { r -> licenseOutcome.value = r }
                                        },
                                        onNavigateBack = { activity.finish() },
                                        onThemeModeChanged = onThemeModeChanged
                                    )
                                }
                            }
                        }
                        is LicenseCheckOutcome.Ok -> {
                            // Because this effect lives inside the Ok branch, it runs whenever
                            // that branch enters composition. Its calls run in order inside one
                            // coroutine: the warehouse-or-discount verification and seeding, then
                            // the online-customer cache, then the document pull. The pull happens
                            // only if the client reports that startup pulls are wanted.
                            LaunchedEffect(Unit) {
                                SettingsDiagnostics.verifyAndSeedWarehouseOrDiscount(
                                    activity,
                                    viewModel.apiService
                                )
                                SettingsDiagnostics.ensureOnlineCustomerCached(activity)
                                if (com.lanlavo.fastgett.util.LicenseManagerClient.shouldPullManagerDocumentsOnStartup(activity)) {
                                    viewModel.pullDocumentsFromManager(activity)
                                }
                            }
                            // These values are not remembered, so they are reread from preferences
                            // on each recomposition of this branch. The defaults are -1 for
                            // object_id, an empty object name and user 1, and they reach the
                            // operation screens unchanged.
                            val prefs = activity.getSharedPreferences("app_settings", MODE_PRIVATE)
                            val objectId = prefs.getInt("object_id", -1)
                            val objectName = prefs.getString("object_name", "") ?: ""
                            val userId = prefs.getInt("user_id", 1)
                            // Login state lives only in memory. Its plain remember is lost when
                            // the activity is recreated, so each new activity instance passes
                            // through StartupUserScreen again.
                            val isLoggedIn = remember { mutableStateOf(false) }
                            // One controller serves both graphs below. When isLoggedIn flips, the
                            // if switches from the login NavHost to the one that starts at orders.
                            val navController = rememberNavController()

                            if (!isLoggedIn.value) {
                                // Pre-login graph, containing the login screen and two ways into
                                // settings.
                                NavHost(navController = navController, startDestination = "user_login") {
                                    composable("user_login") {
                                        // onAuthenticated only flips isLoggedIn. The graph swap
                                        // that follows is what moves the user to orders; no
                                        // navigate call is made.
                                        StartupUserScreen(
                                            viewModel = viewModel,
                                            navController = navController,
                                            onAuthenticated = { isLoggedIn.value = true },
                                            onOpenConnectionSettings = {
                                                navController.navigate("settings_connection")
                                            },
                                            onOpenSettings = {
                                                navController.navigate("settings")
                                            }
                                        )
                                    }
                                    // Connection-settings variant opened from login. It shows the
                                    // required license-check button, and both reapplying and going
                                    // back pop to the previous entry.
                                    composable("settings_connection") {
                                        SettingsScreen(
                                            navController = navController,
                                            onSettingsReapplied = { navController.popBackStackSafely() },
                                            onNavigateBack = { navController.popBackStackSafely() },
                                            showRequiredCheckLicenseButton = true,
                                            onThemeModeChanged = onThemeModeChanged
                                        )
                                    }
                                    // General settings from login. It gets no reapply callback, so
                                    // saving here does not rerun anything in this file.
                                    composable("settings") {
                                        SettingsScreen(
                                            navController = navController,
                                            onNavigateBack = { navController.popBackStackSafely() },
                                            onThemeModeChanged = onThemeModeChanged
                                        )
                                    }
                                }
                            } else {
                                // Main graph after login. Each new_operations route opens one
                                // operation type and receives the object id and user id read
                                // above; all of them except revision also receive the object name.
                                NavHost(navController = navController, startDestination = "orders") {
                                    composable("orders") {
                                        OrdersListScreen(
                                            navController = navController,
                                            viewModel = viewModel
                                        )
                                    }
                                    composable("pending_orders") {
                                        PendingOrdersScreen(
                                            navController = navController,
                                            viewModel = viewModel
                                        )
                                    }
                                    composable("new_operations/sale") {
                                        SaleOperationScreen(
                                            navController = navController,
                                            viewModel = viewModel,
                                            objectId = objectId,
                                            objectName = objectName,
                                            userId = userId
                                        )
                                    }
                                    composable("new_operations/pos") {
                                        PosOperationScreen(
                                            navController = navController,
                                            viewModel = viewModel,
                                            defaultObjectId = objectId,
                                            defaultObjectName = objectName,
                                            defaultUserId = userId
                                        )
                                    }
                                    composable("new_operations/storno_credit") {
                                        StornoCreditOperationScreen(
                                            navController = navController,
                                            viewModel = viewModel,
                                            defaultObjectId = objectId,
                                            defaultObjectName = objectName,
                                            defaultUserId = userId
                                        )
                                    }
                                    // This screen, and the transfer, revision, production and
                                    // label screens below, take no view model. They get only the
                                    // object and user values.
                                    composable("new_operations/write_off") {
                                        WriteOffOperationScreen(
                                            navController = navController,
                                            objectId = objectId,
                                            objectName = objectName,
                                            userId = userId
                                        )
                                    }
                                    // Delivery, like sale, POS and storno, does receive the shared
                                    // view model.
                                    composable("new_operations/delivery") {
                                        DeliveryOperationScreen(
                                            navController = navController,
                                            viewModel = viewModel,
                                            objectId = objectId,
                                            objectName = objectName,
                                            userId = userId
                                        )
                                    }
                                    composable("new_operations/transfer") {
                                        TransferOperationScreen(
                                            navController = navController,
                                            objectId = objectId,
                                            objectName = objectName,
                                            userId = userId
                                        )
                                    }
                                    composable("new_operations/revision") {
                                        RevisionOperationScreen(
                                            navController = navController,
                                            defaultObjectId = objectId,
                                            defaultUserId = userId
                                        )
                                    }
                                    composable("new_operations/production") {
                                        ProductionOperationScreen(
                                            navController = navController,
                                            defaultObjectId = objectId,
                                            defaultObjectName = objectName,
                                            defaultUserId = userId
                                        )
                                    }
                                    // Entry point for labels. The two sub-routes below open the
                                    // same LabelsOperationScreen, differing only in the labelsMode
                                    // they pass.
                                    composable("new_operations/labels") {
                                        LabelsEntryScreen(
                                            navController = navController,
                                            objectId = objectId,
                                            objectName = objectName,
                                            userId = userId
                                        )
                                    }
                                    // Same screen as the direct route, but with the send mode.
                                    composable("new_operations/labels/send") {
                                        LabelsOperationScreen(
                                            navController = navController,
                                            labelsMode = LabelsMode.SendToBarcodePrinterPro,
                                            defaultObjectId = objectId,
                                            defaultObjectName = objectName,
                                            defaultUserId = userId
                                        )
                                    }
                                    composable("new_operations/labels/direct") {
                                        LabelsOperationScreen(
                                            navController = navController,
                                            labelsMode = LabelsMode.DirectPrint,
                                            defaultObjectId = objectId,
                                            defaultObjectName = objectName,
                                            defaultUserId = userId
                                        )
                                    }
                                    // Single relabel takes the default object and user values and
                                    // no view model.
                                    composable("new_operations/labels/single") {
                                        SingleRelabelScreen(
                                            navController = navController,
                                            defaultObjectId = objectId,
                                            defaultObjectName = objectName,
                                            defaultUserId = userId
                                        )
                                    }
                                    composable("reports") {
                                        SalesReportsScreen(
                                            navController = navController,
                                            viewModel = viewModel
                                        )
                                    }
                                    // Settlements gets the view model and only the object id, with
                                    // no name or user.
                                    composable("settlements") {
                                        SettlementScreen(
                                            navController = navController,
                                            viewModel = viewModel,
                                            defaultObjectId = objectId
                                        )
                                    }
                                    // Navigation parses documentNumber as an Int, so callers
                                    // navigate with a numeric segment; for example
                                    // order_detail/125 yields 125. If the entry has no arguments
                                    // bundle, nothing is drawn for this route.
                                    composable(
                                        route = "order_detail/{documentNumber}",
                                        arguments = listOf(navArgument("documentNumber") { type = NavType.IntType })
                                    ) { backStackEntry ->
                                        backStackEntry.arguments?.let { args ->
                                            OrderDetailScreen(
                                                navController = navController,
                                                documentNumber = args.getInt("documentNumber"),
                                                viewModel = viewModel
                                            )
                                        }
                                    }
                                    // In this graph settings gets only the theme callback, with no
                                    // reapply or back handler supplied here.
                                    composable("settings") {
                                        SettingsScreen(
                                            navController = navController,
                                            onThemeModeChanged = onThemeModeChanged
                                        )
                                    }
                                }
                            }
                        }
                        is LicenseCheckOutcome.AppUpdateRequired -> {
                            // The controller, scope and flags are remembered inside this branch.
                            // busy and errorMessage therefore start fresh each time the update
                            // prompt is shown again.
                            val updateNav = rememberNavController()
                            // This scope is cancelled when the branch leaves composition, which
                            // also cancels any download it started.
                            val coroutineScope = rememberCoroutineScope()
                            // While true, busy disables both the download button and the retry
                            // button, so the outcome cannot be swapped out in the middle of a
                            // download.
                            var busy by remember { mutableStateOf(false) }
                            var errorMessage by remember { mutableStateOf<String?>(null) }
                            NavHost(navController = updateNav, startDestination = "app_update") {
                                composable("app_update") {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Card(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(24.dp),
                                            colors = CardDefaults.cardColors(
                                                containerColor = MaterialTheme.colorScheme.primaryContainer
                                            )
                                        ) {
                                            Column(
                                                modifier = Modifier.padding(24.dp),
                                                verticalArrangement = Arrangement.spacedBy(14.dp),
                                                horizontalAlignment = Alignment.CenterHorizontally
                                            ) {
                                                Text(
                                                    "Налична е нова версия",
                                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                    fontWeight = FontWeight.Bold,
                                                    style = MaterialTheme.typography.titleLarge
                                                )
                                                // Text supplied by the license check that produced
                                                // this outcome.
                                                Text(
                                                    outcome.message,
                                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                    textAlign = TextAlign.Center,
                                                    style = MaterialTheme.typography.bodyMedium
                                                )
                                                Text(
                                                    "Започната поръчка се запазва автоматично като чернова до след рестарт.",
                                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                                    textAlign = TextAlign.Center,
                                                    style = MaterialTheme.typography.bodySmall
                                                )
                                                // Appears only after a failed download. An exception
                                                // with a null message leaves no error text on
                                                // screen.
                                                errorMessage?.let {
                                                    Text(
                                                        it,
                                                        color = MaterialTheme.colorScheme.error,
                                                        textAlign = TextAlign.Center,
                                                        style = MaterialTheme.typography.bodySmall
                                                    )
                                                }
                                                // On click it clears any old error, marks busy, runs
                                                // the download, stores a failure message if one is
                                                // thrown, and then clears busy in either case.
                                                Button(
                                                    onClick = {
                                                        coroutineScope.launch {
                                                            busy = true
                                                            errorMessage = null
                                                            // runCatching turns a thrown failure into a value.
                                                            // That way the reset of busy that follows still
                                                            // runs, and the button becomes usable again.
                                                            runCatching {
                                                                ManagerApkUpdater.downloadAndInstall(activity)
                                                            }.onFailure {
                                                                errorMessage = it.message
                                                            }
                                                            busy = false
                                                        }
                                                    },
                                                    enabled = !busy
                                                ) {
                                                    Text(
                                                        if (busy) "Теглене…" else "Изтегли от Мениджъра"
                                                    )
                                                }
                                                // Uses the same reset-then-check pattern as the
                                                // other retries. Depending on the result, the whole
                                                // branch may be replaced.
                                                OutlinedButton(
                                                    onClick = {
                                                        licenseOutcome.value = null
                                                        viewModel.checkLicense(activity) { r ->
                                                            licenseOutcome.value = r
                                                        }
                                                    },
                                                    enabled = !busy
                                                ) { Text("Опитай проверка отново") }
                                                // Left enabled even during a download, so settings
                                                // can be opened while busy.
                                                OutlinedButton(
                                                    onClick = {
                                                        updateNav.navigate("settings")
                                                    }
                                                ) { Text("Settings") }
                                            }
                                        }
                                    }
                                }
                                // Settings in the update graph gets only the theme callback.
                                composable("settings") {
                                    SettingsScreen(
                                        navController = updateNav,
                                        onThemeModeChanged = onThemeModeChanged
                                    )
                                }
                            }
                        }
                        is LicenseCheckOutcome.LicenseBlocked -> {
                            // Separate controller for the blocked branch, discarded together with
                            // the branch when a retry returns a different outcome.
                            val blockNav = rememberNavController()
                            NavHost(navController = blockNav, startDestination = "blocked") {
                                composable("blocked") {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Card(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(32.dp),
                                            colors = CardDefaults.cardColors(
                                                containerColor = MaterialTheme.colorScheme.errorContainer
                                            )
                                        ) {
                                            Column(
                                                modifier = Modifier.padding(24.dp),
                                                verticalArrangement = Arrangement.spacedBy(16.dp),
                                                horizontalAlignment = Alignment.CenterHorizontally
                                            ) {
                                                Text(
                                                    "⛔",
                                                    style = MaterialTheme.typography.displayMedium
                                                )
                                                Text(
                                                    "Достъпът е блокиран",
                                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                                    fontWeight = FontWeight.Bold,
                                                    style = MaterialTheme.typography.titleLarge
                                                )
                                                Text(
                                                    outcome.message,
                                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                                    textAlign = TextAlign.Center,
                                                    style = MaterialTheme.typography.bodyMedium
                                                )
                                                // The block message also decides which settings
                                                // button is offered below.
                                                val blockedMsg = outcome.message
                                                // When this returns true, the user sees a filled
                                                // button labelled with the manager address.
                                                // Otherwise a plain outlined settings button is
                                                // shown.
                                                val blockedMsgSuggestsManagerUnreachable =
                                                    SettingsDiagnostics.isLikelyManagerConnectivityMessage(
                                                        blockedMsg
                                                    )
                                                // Resets to the spinner and checks again. Only this
                                                // button changes the outcome from inside this
                                                // branch's card.
                                                Button(
                                                    onClick = {
                                                        licenseOutcome.value = null
                                                        viewModel.checkLicense(activity) { r ->
                                                            licenseOutcome.value = r
                                                        }
                                                    }
                                                ) { Text("Повторна проверка") }
                                                // Both cases navigate to the same settings route;
                                                // only the emphasis and the label differ.
                                                if (blockedMsgSuggestsManagerUnreachable) {
                                                    Button(
                                                        onClick = {
                                                            blockNav.navigate("settings")
                                                        }
                                                    ) {
                                                        Text("Настройки (адрес на Мениджъра)")
                                                    }
                                                } else {
                                                    OutlinedButton(
                                                        onClick = {
                                                            blockNav.navigate("settings")
                                                        }
                                                    ) {
                                                        Text("Настройки")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Blocked-state settings shows the required license-check button,
                                // and back pops to the blocked card.
                                composable("settings") {
                                    SettingsScreen(
                                        navController = blockNav,
                                        onNavigateBack = { blockNav.popBackStackSafely() },
                                        showRequiredCheckLicenseButton = true,
                                        onThemeModeChanged = onThemeModeChanged
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs every time the activity leaves the foreground, not only on exit, so offline
     * nomenclature is saved often.
     */
    override fun onStop() {
        super.onStop()
        // ViewModelProvider with the default key returns the same OrdersViewModel instance the
        // composition obtained through viewModel(), so the live data is what gets saved. The
        // application context is passed so the save does not hold onto the activity.
        ViewModelProvider(this).get(OrdersViewModel::class.java)
            .persistOfflineNomenclatureToPreferences(applicationContext)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The bridge sees each key event first. A true result consumes the event, so it never
        // reaches the normal view and Compose dispatch.
        if (CameraHardwareButtonBridge.handleKeyEvent(this, event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Counterpart to the registration done in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Nulling the field afterwards keeps a second onDestroy from unregistering again.
        // ConnectivityManager rejects unregistering a callback that is no longer registered with
        // IllegalArgumentException.
        networkCallback?.let { cm.unregisterNetworkCallback(it) }
        networkCallback = null
    }

    /**
     * Tracks the system default network. onAvailable is also called right after registration when
     * a default network already exists, so with connectivity at launch a sync is queued straight
     * away, and again each time a new default network comes up.
     */
    private fun registerNetworkSyncCallback() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            // ConnectivityManager calls this on its own callback thread, not the main thread. The
            // body only checks configuration and enqueues work.
            override fun onAvailable(network: Network) {
                // Skips the sync entirely when manager use is not configured, so no work is queued
                // before setup.
                if (com.lanlavo.fastgett.util.LicenseManagerClient.isManagerUseConfigured(
                        this@MainActivity
                    )
                ) {
                    // Uses the application context so the queued work does not reference the
                    // activity. Each network change that passes the check calls this again.
                    com.lanlavo.fastgett.sync.SyncWorker.enqueueOnce(applicationContext)
                }
            }
        }
        // registerDefaultNetworkCallback requires API level 24 or higher and the
        // ACCESS_NETWORK_STATE permission. The callback is stored right after, so onDestroy can
        // find it.
        cm.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

}
