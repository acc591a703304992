/*
 * Shows a two-step switch-user dialog whose visibility, step, credential and busy flag all live in
 * the shared SwitchUserDialogState. The dialog body is delegated to UserLoginFlow, and the buttons
 * call the proceed, apply and back helpers. Closing the dialog means setting state.show to false,
 * either directly or through the callback handed to UserLoginFlow and applyUserLogin.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SwitchUserDialog(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    viewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope
) {
    // Nothing is drawn while show is false, so every close path only needs to clear that flag.
    if (!state.show) return
    // This when has no else branch, so a new SwitchUserStep constant will not compile until it
    // gets a title here and a matching button in each branch below.
    val titleText = when (state.step) {
        SwitchUserStep.SELECT_USER -> "Смяна на потребител"
        SwitchUserStep.ENTER_CREDENTIAL -> "Потвърждение"
    }
    AlertDialog(
        // The dialog cannot be dismissed while a login is being applied.
        onDismissRequest = { if (!state.applying) state.show = false },
        title = {
            Text(titleText)
        },
        text = {
            UserLoginFlow(
                state,
                prefs,
                viewModel,
                context,
                scope,
                false,
                { state.show = false }
            )
        },
        confirmButton = {
            when (state.step) {
                // The same false flag is passed here and to UserLoginFlow, so the Next check and
                // the flow body run in the same mode.
                SwitchUserStep.SELECT_USER -> {
                    TextButton(
                        onClick = { proceedToUserLoginCredential(state) },
                        enabled = canProceedToUserLoginCredential(state, prefs, false)
                    ) { Text("Напред") }
                }
                // The credential is read from state when the button is clicked, and the button is
                // disabled while applying so that a second login cannot start.
                SwitchUserStep.ENTER_CREDENTIAL -> {
                    TextButton(
                        onClick = {
                            applyUserLogin(
                                state,
                                prefs,
                                viewModel,
                                context,
                                scope,
                                state.credential,
                                { state.show = false }
                            )
                        },
                        enabled = !state.applying && canSubmitUserLoginCredential(state.credential)
                    ) {
                        // While applying, an 18dp spinner and an 8dp gap come before the busy
                        // label.
                        if (state.applying) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.size(8.dp))
                            Text("Вход…")
                        } else {
                            Text("Вход")
                        }
                    }
                }
            }
        },
        dismissButton = {
            when (state.step) {
                // Cancel is blocked during applying, like the onDismissRequest guard, so a login
                // in progress cannot lose its dialog.
                SwitchUserStep.SELECT_USER -> {
                    TextButton(
                        onClick = { state.show = false },
                        enabled = !state.applying
                    ) { Text("Отказ") }
                }
                // onClick checks applying again, so going back is refused even if a click arrives
                // before the disabled state is drawn.
                SwitchUserStep.ENTER_CREDENTIAL -> {
                    TextButton(
                        onClick = { if (!state.applying) backToUserLoginSelect(state) },
                        enabled = !state.applying
                    ) { Text("Назад") }
                }
            }
        }
    )
}
