package com.lanlavo.fastgett.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.SwitchDeviceUserRequestDTO
import com.lanlavo.fastgett.data.model.UserForObjectDTO
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel
import com.lanlavo.fastgett.util.OperationPermissions
import com.lanlavo.fastgett.util.SettingsDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

enum class SwitchUserStep { SELECT_USER, ENTER_CREDENTIAL }

/** State of the login flow shared by the start-up screen and the switch-user dialog. */
internal class SwitchUserDialogState {
    var show by mutableStateOf(false)
    var step by mutableStateOf(SwitchUserStep.SELECT_USER)
    var loading by mutableStateOf(false)
    var list by mutableStateOf<List<UserForObjectDTO>>(emptyList())
    var selectedId by mutableStateOf<Int?>(null)
    var credential by mutableStateOf("")
    var applying by mutableStateOf(false)
    var managerUnreachable by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
}

/** Loads the users of the configured object from the Manager. */
internal fun loadLoginUsers(
    state: SwitchUserDialogState,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    context: Context,
) {
    val objectId = prefs.getInt("object_id", -1)
    state.loading = true
    state.error = null
    scope.launch {
        try {
            val resp = RetrofitClient.apiService.getUsersForObject(objectId)
            state.managerUnreachable = false
            if (resp.isSuccessful) {
                state.list = resp.body().orEmpty()
            } else {
                state.error = "HTTP ${resp.code()}"
            }
        } catch (e: Exception) {
            state.managerUnreachable = SettingsDiagnostics.isNetworkOrConnectionFailure(e)
            state.error = e.message ?: e.javaClass.simpleName
        } finally {
            state.loading = false
        }
    }
}

/** A user is chosen; switching (not start-up) needs a user other than the current one. */
internal fun canProceedToUserLoginCredential(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    isStartup: Boolean,
): Boolean {
    val sel = state.selectedId ?: return false
    return !state.loading && (isStartup || sel != prefs.getInt("user_id", -1))
}

internal fun proceedToUserLoginCredential(state: SwitchUserDialogState) {
    state.credential = ""
    state.error = null
    state.step = SwitchUserStep.ENTER_CREDENTIAL
}

internal fun backToUserLoginSelect(state: SwitchUserDialogState) {
    state.credential = ""
    state.error = null
    state.step = SwitchUserStep.SELECT_USER
}

internal fun canSubmitUserLoginCredential(credential: String): Boolean = credential.isNotBlank()

/**
 * Checks the chosen user's credential through the Manager; on success stores the user, applies
 * the returned permissions and calls [onAuthenticated].
 */
internal fun applyUserLogin(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    orderViewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope,
    pin: String,
    onAuthenticated: () -> Unit,
) {
    val userId = state.selectedId ?: return
    state.applying = true
    state.error = null
    scope.launch {
        try {
            val resp = RetrofitClient.apiService.switchDeviceUser(
                SwitchDeviceUserRequestDTO(
                    deviceId = prefs.getString("manager_device_id", "").orEmpty(),
                    userId = userId,
                    pin = pin,
                    objectId = prefs.getInt("object_id", -1),
                )
            )
            val body = resp.body()
            if (resp.isSuccessful && body != null && body.ok) {
                val name = body.userName.orEmpty().ifBlank {
                    state.list.firstOrNull { it.id == userId }?.name.orEmpty()
                }
                prefs.edit().putInt("user_id", userId).putString("user_name", name).apply()
                body.config?.let { OperationPermissions.storeBlockedControls(prefs, it.blockedControls) }
                orderViewModel.setCurrentUser(userId)
                state.credential = ""
                state.step = SwitchUserStep.SELECT_USER
                onAuthenticated()
            } else {
                state.error = body?.message?.ifBlank { null } ?: "HTTP ${resp.code()}"
            }
        } catch (e: Exception) {
            state.managerUnreachable = SettingsDiagnostics.isNetworkOrConnectionFailure(e)
            state.error = e.message ?: e.javaClass.simpleName
        } finally {
            state.applying = false
        }
    }
}

/** The steps' content: the user list, then the credential field. Buttons belong to the host. */
@Composable
internal fun UserLoginFlow(
    state: SwitchUserDialogState,
    prefs: SharedPreferences,
    orderViewModel: OrdersViewModel,
    context: Context,
    scope: CoroutineScope,
    isStartup: Boolean,
    onAuthenticated: () -> Unit,
) {
    // The start-up screen loads the list itself; the dialog loads it when it opens.
    LaunchedEffect(Unit) {
        if (!isStartup) {
            backToUserLoginSelect(state)
            state.selectedId = null
            loadLoginUsers(state, scope, prefs, context)
        }
    }
    Column {
        when (state.step) {
            SwitchUserStep.SELECT_USER -> {
                if (state.loading) {
                    CircularProgressIndicator()
                } else {
                    Column(modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                        state.list.forEach { user ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { state.selectedId = user.id },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = state.selectedId == user.id,
                                    onClick = { state.selectedId = user.id },
                                )
                                Text(user.name)
                            }
                        }
                    }
                }
            }
            SwitchUserStep.ENTER_CREDENTIAL -> {
                Text(
                    state.list.firstOrNull { it.id == state.selectedId }?.name.orEmpty(),
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedTextField(
                    value = state.credential,
                    onValueChange = { state.credential = it },
                    label = { Text("ПИН") },
                    singleLine = true,
                    enabled = !state.applying,
                    visualTransformation = LastCharBriefRevealTransformation(true),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(onDone = {
                        if (!state.applying && canSubmitUserLoginCredential(state.credential)) {
                            applyUserLogin(
                                state, prefs, orderViewModel, context, scope, state.credential, onAuthenticated
                            )
                        }
                    }),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
