/*
 * Shows the startup login screen. It reads the object id from the "app_settings" shared
 * preferences. With no object set, it offers only the connection settings, plus general settings
 * when the blocked-controls check allows them. With an object set, it hosts the shared user-login
 * flow. One SwitchUserDialogState carries the step, user list, selection, entered credential and
 * busy flags between UserLoginFlow, the action row and the load, validate and apply helpers.
 * Control goes from SELECT_USER to ENTER_CREDENTIAL and back, and ends in applyUserLogin, which
 * receives onAuthenticated.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.OperationPermissions

/**
 * onOpenSettings defaults to onOpenConnectionSettings, so a caller that passes only the connection
 * callback gets both buttons leading to the same place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StartupUserScreen(
    viewModel: OrdersViewModel,
    navController: NavController,
    onAuthenticated: () -> Unit,
    onOpenConnectionSettings: () -> Unit,
    onOpenSettings: () -> Unit = onOpenConnectionSettings,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The handle is remembered once, so every recomposition reads and writes the same
    // "app_settings" file the helpers below receive.
    val prefs = remember { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE) }
    // It is created once per composition through plain remember, so the step and any typed
    // credential survive recomposition but are not saved when the screen is recreated.
    val switchUserState = remember { SwitchUserDialogState() }
    // Read again on each change of the prefs, so a value saved by the settings screens or by the
    // start's object check shows up without recreating this screen. -1 or any non-positive id
    // counts as "not configured".
    val prefsVersion = rememberPrefsVersion(prefs)
    val objectId = remember(prefsVersion) { prefs.getInt("object_id", -1) }
    // It is recomputed with prefsVersion, so changing the blocked controls elsewhere shows or
    // hides the Настройки button without leaving this screen.
    val settingsAllowed = remember(prefsVersion) {
        OperationPermissions.isSettingsAllowed(OperationPermissions.loadBlockedControls(prefs))
    }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Runs again whenever a different back-stack entry becomes current or the object changes, but
    // reloads users only while the login route is on top and an object is set, so coming back from
    // a settings screen, or an object stored at start, fetches a fresh list.
    LaunchedEffect(navBackStackEntry?.id, objectId) {
        // Users load only when the top entry's route is exactly "user_login"; on any other route,
        // or with a non-positive objectId, the effect does nothing.
        if (navBackStackEntry?.destination?.route == "user_login" && objectId > 0) {
            // The screen-level scope is passed rather than the effect's own coroutine, so work
            // launched through it is not cancelled when this effect restarts on the next
            // navigation change.
            loadLoginUsers(switchUserState, scope, prefs, context)
        }
    }
    // Keyed on loading and list, this runs after each load finishes and preselects the last stored
    // user, but only if nothing is chosen yet. Example: user_id 7 with list ids [3, 7] sets
    // selectedId to 7. If 7 is missing, or the user already picked 3, nothing changes.
    LaunchedEffect(switchUserState.loading, switchUserState.list) {
        if (!switchUserState.loading && switchUserState.selectedId == null) {
            val remembered = prefs.getInt("user_id", -1)
            if (remembered > 0 && switchUserState.list.any { it.id == remembered }) {
                switchUserState.selectedId = remembered
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f),
                    scrolledContainerColor =
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f),
                ),
                windowInsets = TopAppBarDefaults.windowInsets,
                expandedHeight = 44.dp,
                title = {
                    val stepTitle = when (switchUserState.step) {
                        // The title follows the current step, so it flips as soon as the flow
                        // moves between selecting and confirming.
                        SwitchUserStep.SELECT_USER -> "Вход"
                        SwitchUserStep.ENTER_CREDENTIAL -> "Потвърждение"
                    }
                    Text(
                        stepTitle,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
            )
        },
    ) { innerPadding ->
        if (objectId <= 0) {
            // This is the unconfigured branch. No user list is shown, because the load effect
            // above never runs without a positive objectId.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Липсва обект от настройки. Конфигурирайте устройството, за да изберете потребител.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The QR action always calls onOpenConnectionSettings. Once an object id is saved
                // there, prefsVersion changes and this screen switches to the login branch.
                Button(
                    onClick = onOpenConnectionSettings,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Сканирай QR")
                }
                // The extra settings entry is hidden whenever the stored blocked controls disallow
                // settings.
                if (settingsAllowed) {
                    OutlinedButton(
                        onClick = onOpenSettings,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Настройки")
                    }
                }
            }
        } else {
            // This is the configured branch. The step content and the action row below share one
            // state object, so both see the same selection and credential.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // UserLoginFlow gets the same prefs, scope and state as the buttons below, which
                // drive step changes and submission from outside it.
                UserLoginFlow(
                    state = switchUserState,
                    prefs = prefs,
                    orderViewModel = viewModel,
                    context = context,
                    scope = scope,
                    isStartup = true,
                    onAuthenticated = onAuthenticated,
                )
                // The connection-settings prompt appears only after loading has finished with the
                // manager marked unreachable, so it does not flash during a normal load.
                if (switchUserState.managerUnreachable && !switchUserState.loading) {
                    Button(
                        onClick = onOpenConnectionSettings,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Настройки на връзката")
                    }
                    Text(
                        "Сканирайте QR кода на новия Мениджър или въведете IP. При смяна на сървъра приложението ще се рестартира с новата база.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                when (switchUserState.step) {
                    SwitchUserStep.SELECT_USER ->
                        RowActions {
                            Spacer(Modifier.weight(1f))
                            // The check is re-evaluated on every recomposition, so the button
                            // enables once the state satisfies canProceedToUserLoginCredential.
                            val canProceed = canProceedToUserLoginCredential(switchUserState, prefs, true)
                            TextButton(
                                onClick = { proceedToUserLoginCredential(switchUserState) },
                                enabled = canProceed,
                            ) {
                                Text("Продължи")
                            }
                        }
                    SwitchUserStep.ENTER_CREDENTIAL ->
                        RowActions {
                            // Back is guarded both by enabled and inside onClick, so a click
                            // delivered while a login is applying cannot switch steps mid-request.
                            TextButton(
                                onClick = {
                                    if (!switchUserState.applying) backToUserLoginSelect(switchUserState)
                                },
                                enabled = !switchUserState.applying,
                            ) {
                                Text("Назад")
                            }
                            Spacer(Modifier.weight(1f))
                            // Confirm needs a credential that passes canSubmitUserLoginCredential
                            // and no login already applying. This blocks a second submission while
                            // the first is in flight.
                            val canConfirm =
                                !switchUserState.applying &&
                                    canSubmitUserLoginCredential(switchUserState.credential)
                            Button(
                                onClick = {
                                    applyUserLogin(
                                        state = switchUserState,
                                        prefs = prefs,
                                        orderViewModel = viewModel,
                                        context = context,
                                        scope = scope,
                                        pin = switchUserState.credential,
                                        onAuthenticated = onAuthenticated,
                                    )
                                },
                                enabled = canConfirm,
                            ) {
                                // While applying, the label becomes a small spinner plus "Вход…",
                                // keeping the button's content in place instead of removing it.
                                if (switchUserState.applying) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                    )
                                    Spacer(Modifier.size(8.dp))
                                    Text("Вход…")
                                } else {
                                    Text("Вход")
                                }
                            }
                        }
                }
            }
        }
    }
}

// Full-width row holding the action buttons of a login step.
@Composable
private fun RowActions(content: @Composable RowScope.() -> Unit) {
    // The 8.dp spacing separates adjacent buttons. Callers put Spacer(Modifier.weight(1f)) before
    // the buttons that must sit at the row's end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
