/*
 * Defines top-level composable lambdas for a screen's title, its back and refresh icons, and its
 * button labels, so callers can pass them as slot content instead of writing new lambdas inline.
 * Because they are top-level vals, each lambda is created once and the same instance is reused on
 * every recomposition.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

internal val titleLambda: @Composable () -> Unit = {
    Text("Изчакващи поръчки")
}

internal val backIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Назад"
    )
}

internal val refreshIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = "Обнови"
    )
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this and the other
 * RowScope labels can be passed straight in as button content.
 */
internal val okButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text("ОК")
}

internal val cancelButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text("Отказ")
}

internal val todayButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text("Днес")
}

internal val tomorrowButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text("Утре")
}

/**
 * A null contentDescription gives the icon no spoken label, which suits places where nearby text
 * already names the action.
 */
internal val backIconNoDescLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    )
}

// Back arrow turned around to point forward
internal val rotatedBackIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        modifier = Modifier.rotate(180f)
    )
}
