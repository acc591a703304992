/*
 * Holds prebuilt Compose content lambdas for the order document screen: button labels, dialog
 * titles, field labels and placeholders, icons and a snackbar renderer, which other composables
 * pass into Material 3 slots. Fields on the object that carry @JvmField are exposed on the JVM as
 * static fields read without getters, while those in the referenced region go through generated
 * getters. The top-level vals after the object serve the same purpose for other buttons and
 * fields. Each lambda is created once and stored, so a caller hands the same instance to a slot on
 * every recomposition instead of allocating a new one. Lambdas with a RowScope receiver fit
 * Button-style content slots, and plain ones fit title, label, placeholder and icon slots.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambda holders for the order document screen: button labels, snackbar content and icons.
internal object OrderDocumentScreenLabels {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * straight in as a button's content; the text has no modifiers and takes whatever text style
     * the button provides.
     */
    @JvmField
    val noButtonText: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    @JvmField
    val leaveButtonText: @Composable RowScope.() -> Unit = {
        Text("Напусни")
    }

    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * This is a plain () -> Unit rather than a RowScope lambda, so it fits a dialog or bar title
     * slot but not button content.
     */
    @JvmField
    val uncountedItemsTitle: @Composable () -> Unit = {
        Text("Непреброени стоки")
    }

    /**
     * The upper-case answers are kept in their own fields, separate from noButtonText, so a dialog
     * can pick either casing.
     */
    @JvmField
    val yesUpperButtonText: @Composable RowScope.() -> Unit = {
        Text("ДА")
    }

    @JvmField
    val noUpperButtonText: @Composable RowScope.() -> Unit = {
        Text("НЕ")
    }

    @JvmField
    val uncountedCancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отказ")
    }

    /**
     * This lambda's type matches the snackbar parameter of SnackbarHost. Each SnackbarData is
     * drawn with a white container, black text and a black dismiss icon. The action colors read
     * MaterialTheme.colorScheme.primary when composed, so they follow whatever theme surrounds the
     * host.
     */
    @JvmField
    val snackbarContent: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            containerColor = Color.White,
            contentColor = Color.Black,
            actionColor = MaterialTheme.colorScheme.primary,
            actionContentColor = MaterialTheme.colorScheme.primary,
            dismissActionContentColor = Color.Black
        )
    }

    /**
     * The description is set because this icon is the only content of its button, so screen
     * readers have something to announce. AutoMirrored flips the arrow in right-to-left layouts.
     */
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    @JvmField
    val editObjectIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = "Смени обект")
    }

    /**
     * This emits nothing. It suits a slot that needs a non-null composable but should stay
     * visually empty, and emptyContentSecond below behaves the same way.
     */
    @JvmField
    val emptyContent: @Composable () -> Unit = {
    }

    @JvmField
    val emptyContentSecond: @Composable () -> Unit = {
    }

    /**
     * With maxLines = 1 and Text's default clip overflow, a label wider than its button is cut off
     * rather than wrapped. labelMedium keeps it smaller than the plain labels above.
     */
    @JvmField
    val sortButtonText: @Composable RowScope.() -> Unit = {
        Text("Подреди", maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }

    @JvmField
    val loadAllButtonText: @Composable RowScope.() -> Unit = {
        Text("Зареди всички", maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }

    @JvmField
    val recipeButtonText: @Composable RowScope.() -> Unit = {
        Text("Рецепта")
    }

    @JvmField
    val compositeItemButtonText: @Composable RowScope.() -> Unit = {
        Text("Сложна р-та")
    }

    //region Referenced Composable singletons
    val lambda_1971932818: @Composable RowScope.() -> Unit = {
        Text("Да, изтрий")
    }

    val lambda_36010960: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    val lambda_281075315: @Composable RowScope.() -> Unit = {
        Text("Да, изтрий")
    }

    val lambda_494692401: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    val targetObjectChangeTitle: @Composable () -> Unit = {
        Text("Смяна на целеви обект")
    }

    val targetObjectClearQuestion: @Composable () -> Unit = {
        Text("Има въведени стоки или заредена поръчка. Да се изчистят ли целевият обект и редовете?")
    }

    val targetObjectClearYesButtonText: @Composable RowScope.() -> Unit = {
        Text("Да, изтрий")
    }

    val targetObjectClearNoButtonText: @Composable RowScope.() -> Unit = {
        Text("Не")
    }

    /**
     * A null contentDescription marks the icon as decorative for accessibility services. The tint
     * reads the theme's error color at composition, so it changes with the active color scheme.
     */
    val deleteLineIcon: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error)
    }

    val editItemTitle: @Composable () -> Unit = {
        Text("Редакция на артикул")
    }

    val lotNumberLabel: @Composable () -> Unit = {
        Text("Партиден № / код")
    }

    /**
     * A TextField shows placeholder content only while its value is empty, so this hint disappears
     * once the user types.
     */
    val lotNumberPlaceholder: @Composable () -> Unit = {
        Text("NA или номер на партида")
    }

    val expiryDateLabel: @Composable () -> Unit = {
        Text("Срок на годност")
    }

    /**
     * Both date placeholders show the same two-format hint. The hint only displays text and does
     * no parsing or validation.
     */
    val expiryDatePlaceholder: @Composable () -> Unit = {
        Text("ГГГГ-ММ-ДД или ДД.ММ.ГГГГ")
    }

    val productionDateLabel: @Composable () -> Unit = {
        Text("Дата на производство")
    }

    val productionDatePlaceholder: @Composable () -> Unit = {
        Text("ГГГГ-ММ-ДД или ДД.ММ.ГГГГ")
    }

    val serialNumberLabel: @Composable () -> Unit = {
        Text("Сериен номер")
    }

    //endregion

    @JvmField
    val loadFromGroupButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u0417\u0430\u0440\u0435\u0434\u0438 \u043e\u0442 \u0433\u0440\u0443\u043f\u0430",
            modifier = Modifier.weight(1f, fill = true),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 12.sp
            )
        )
    }

    /**
     * The row lays out an 18dp icon, a 4dp spacer, then single-line SemiBold text that ends in an
     * ellipsis when too wide. The group-load content above instead gives its text weight(1f). That
     * text fills the width left after its 16dp icon and 4dp spacer and wraps to at most two 12sp
     * lines, 24sp tall, clipping anything beyond.
     */
    @JvmField
    val addItemButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u0414\u043e\u0431\u0430\u0432\u0438 \u0441\u0442\u043e\u043a\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * This uses the same icon, spacer and single-line ellipsis layout, with a 16dp NoteAdd icon
     * instead of the 18dp Add icon.
     */
    @JvmField
    val fromDeliveryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u041e\u0442 \u0434\u043e\u0441\u0442\u0430\u0432\u043a\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    @JvmField
    val fromSaleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u041e\u0442 \u043f\u0440\u043e\u0434\u0430\u0436\u0431\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The content is the same as fromSaleButtonContent but is held in a separate field, so the two
     * are distinct lambda instances.
     */
    @JvmField
    val fromSaleButtonContentAlt: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u041e\u0442 \u043f\u0440\u043e\u0434\u0430\u0436\u0431\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    @JvmField
    val addItemButtonContentAlt: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "\u0414\u043e\u0431\u0430\u0432\u0438 \u0441\u0442\u043e\u043a\u0430",
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The leading icon is decorative, with a null description. The clear icons below carry a
     * description, so screen readers can announce them.
     */
    @JvmField
    val placeLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Place, contentDescription = null)
    }

    @JvmField
    val placeClearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = "\u0418\u0437\u0447\u0438\u0441\u0442\u0438")
    }

    @JvmField
    val personLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = null)
    }

    @JvmField
    val personClearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Clear, contentDescription = "\u0418\u0437\u0447\u0438\u0441\u0442\u0438")
    }
}

// Shared content lambdas for the buttons and fields of the order document screen.

internal val addItemButtonContent: @Composable RowScope.() -> Unit = {
    // Icon stacked above a single-line label
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Inside a RowScope slot this Column becomes the row's single child, stacking a 14dp icon
        // above the text with 1dp between them. This top-level val shares its name with
        // OrderDocumentScreenLabels.addItemButtonContent, so a reference must be qualified to
        // reach the object's version.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        // maxLines = 1 with the default clip overflow keeps the stacked content at the icon's
        // height plus one text line.
        Text(
            text = "Добави стока",
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * This uses the same stacked icon-over-label layout and Add icon as the top-level
 * addItemButtonContent, with a different label.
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
 * The description is set so screen readers can announce this icon when it is used alone as a
 * button.
 */
internal val searchSelectedIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "Търси в избраните",
    )
}

/**
 * This icon is fixed at 20dp, whereas scanBarcodeIcon below keeps Icon's default size of 24dp.
 */
internal val scanBarcodeSizedIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.QrCodeScanner,
        contentDescription = "Сканирай баркод",
        modifier = Modifier.size(20.dp),
    )
}

/**
 * A null description makes this icon decorative; clearIconAlt below renders the same icon as a
 * separate instance.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = null,
    )
}

/**
 * There is no maxLines here, so a narrow button can wrap this label onto more lines.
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

/**
 * This is a plain () -> Unit, so it fits a title or label slot. onlyUndiscountedItemsButtonContent
 * below has a RowScope receiver and so fits button content instead.
 */
internal val applyDiscountText: @Composable () -> Unit = {
    Text(text = "Приложи отстъпка")
}

internal val onlyUndiscountedItemsButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Само за стоки без отстъпка")
}
