/*
 * Wraps settings back navigation as a reusable callback. Each call hands the root-back handler,
 * NavController and last-back timestamp state to handleSettingsBack.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavController

internal class SettingsBackAction(
    private val onRootSettingsBack: () -> Unit,
    private val navController: NavController,
    private val lastSettingsBackAt: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        handleSettingsBack(onRootSettingsBack, navController, lastSettingsBackAt)
    }
}
