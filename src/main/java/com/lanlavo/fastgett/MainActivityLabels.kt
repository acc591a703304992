/*
 * Shared Bulgarian button captions, typed as RowScope composable lambdas so they fit a Material3
 * Button content slot.
 */
package com.lanlavo.fastgett

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

typealias RowLabel = @Composable RowScope.() -> Unit

val checkAgainLabel : RowLabel = { Text("Провери отново") }
val retryLabel      : RowLabel = { Text("Опитай отново") }

val connectionSettingsLabel : RowLabel = { Text("Настройка Връзка") }

val settingsLabel : RowLabel = { Text("⚙ Настройки") }
/**
 * Shows the same text as settingsLabel but is kept as a separate value.
 */
val settingsActionLabel : RowLabel = { Text("⚙ Настройки") }
