package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared content lambdas for the buttons and fields of the order document screen.

internal val addItemButtonContent: @Composable RowScope.() -> Unit = {
    // Icon stacked above a single-line label
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no content description because the text label below already names the
        // action for screen readers.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        // maxLines = 1 keeps the label on one row, so the icon-over-label column keeps the same
        // height at any button width.
        Text(
            text = "Добави стока",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * The RowScope receiver lets this lambda be passed straight in as a Material 3 button's content
 * slot.
 */
internal val recipeButtonContent: @Composable RowScope.() -> Unit = {
    // Icon stacked above a single-line label
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Text(
            text = "Рецепта",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * This icon has no text beside it, so its content description is what accessibility services
 * announce.
 */
internal val searchSelectedIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Търси в избраните",
    )
}

/**
 * The icon is shrunk to 20dp from Icon's default 24dp, while scanBarcodeIcon keeps the default
 * size.
 */
internal val scanBarcodeSizedIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.QrCodeScanner,
        contentDescription = "Сканирай баркод",
        modifier = Modifier.size(20.dp),
    )
}

internal val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = null,
    )
}

/**
 * Same labelSmall SemiBold style as the icon buttons' labels, but with no line limit.
 */
internal val optionsButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = "Опции",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

internal val searchSelectedIconAlt: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Търси в избраните",
    )
}

internal val scanBarcodeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.QrCodeScanner,
        contentDescription = "Сканирай баркод",
    )
}

internal val clearIconAlt: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = null,
    )
}

internal val applyDiscountText: @Composable () -> Unit = {
    Text(text = "Приложи отстъпка")
}

internal val onlyUndiscountedItemsButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Само за стоки без отстъпка")
}
