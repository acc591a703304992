/*
 * A modal options dialog for a row list. It holds no state: it draws buttons and toggles from its
 * parameters and reports every choice through callbacks. The scroll, group and clear buttons run
 * their callback and then `onDismiss`, so the dialog closes after any of them. The production mode
 * radios, the auto lots checkbox and the pallet card controls only call their change callback and
 * leave the dialog open. Their marks move only when the caller recomposes with the new value. Each
 * optional section is drawn only when its `show…` flag is true.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerticalAlignBottom
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Every optional section is hidden by default, and `productionExpandedMode` defaults to true, so
 * callers pass only the flags for the sections they need. A `show…` flag decides whether a control
 * exists, and its `…Enabled` partner decides whether it reacts. A control can therefore appear
 * greyed out instead of disappearing.
 */
@Composable
fun RevisionOptionsOverlay(
    onDismiss: () -> Unit,
    onScrollToTop: () -> Unit,
    onScrollToBottom: () -> Unit,
    onSummarize: () -> Unit,
    summarizeEnabled: Boolean,
    showClearRowsOption: Boolean = false,
    clearRowsEnabled: Boolean = false,
    onClearRows: () -> Unit = {},
    showPalletCardOption: Boolean = false,
    printPalletCard: Boolean = false,
    onPrintPalletCardChange: (Boolean) -> Unit = {},
    palletCardOptionEnabled: Boolean = false,
    palletCardTemplates: List<PalletCardTemplateOption> = emptyList(),
    selectedPalletCardTemplateId: String = "",
    onPalletCardTemplateChange: (String) -> Unit = {},
    showProductionModeOption: Boolean = false,
    productionExpandedMode: Boolean = true,
    onProductionExpandedModeChange: (Boolean) -> Unit = {},
    showProductionAutoLotsOption: Boolean = false,
    productionAutoLotsEnabled: Boolean = false,
    onProductionAutoLotsChange: (Boolean) -> Unit = {}
) {
    // Resolves the template to show and mark as selected. It uses the template whose id equals
    // `selectedPalletCardTemplateId`, or else the first in the list. For example, with ids "a" and
    // "b", a selected id of "b" gives "b", while an unmatched id "c" gives "a". The result is null
    // only when `palletCardTemplates` is empty.
    val selectedTemplate =
        palletCardTemplates.firstOrNull { it.id == selectedPalletCardTemplateId }
            ?: palletCardTemplates.firstOrNull()

    // `usePlatformDefaultWidth = false` lifts the platform's default dialog width, so the
    // Surface's `fillMaxWidth(0.88f)` below sets the actual width. Tapping outside or pressing
    // back goes through `onDismiss`, the same callback every button ends with.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 6.dp
        ) {
            // The column scrolls vertically because, with all optional sections shown, it can be
            // taller than a small screen. `spacedBy(12.dp)` spaces the top-level blocks, and the
            // nested columns set their own tighter spacing.
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 16.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("Опции", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Runs the scroll callback first and closes the dialog after it. The caller
                    // therefore receives the scroll request before the dismissal.
                    FilledTonalIconButton(
                        onClick = {
                            onScrollToTop()
                            onDismiss()
                        },
                        modifier = Modifier.size(52.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) {
                        Icon(Icons.Filled.VerticalAlignTop, contentDescription = "Горе")
                    }
                    Spacer(modifier = Modifier.width(24.dp))
                    // Mirrors the top button, calling `onScrollToBottom` and then `onDismiss`.
                    FilledTonalIconButton(
                        onClick = {
                            onScrollToBottom()
                            onDismiss()
                        },
                        modifier = Modifier.size(52.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) {
                        Icon(Icons.Filled.VerticalAlignBottom, contentDescription = "Долу")
                    }
                }
                Text(
                    "Навигация в списъка с редове",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // This button is always present but does nothing while `summarizeEnabled` is
                // false. When enabled, a click runs `onSummarize` and then closes the dialog.
                FilledTonalButton(
                    onClick = {
                        onSummarize()
                        onDismiss()
                    },
                    enabled = summarizeEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                ) {
                    Text("Групирай по артикул и партида")
                }
                // `showClearRowsOption` decides whether the button appears, and `clearRowsEnabled`
                // decides whether it can be pressed. A click runs `onClearRows` and then closes
                // the dialog.
                if (showClearRowsOption) {
                    FilledTonalButton(
                        onClick = {
                            onClearRows()
                            onDismiss()
                        },
                        enabled = clearRowsEnabled,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                    ) {
                        Text("Изтрий ревизирани (100/100)")
                    }
                }
                // Two radio rows set one boolean. The first row sends false and the second sends
                // true. The whole row and its radio call the same callback, so tapping the text
                // also selects. The dialog stays open, and the mark moves only after the caller
                // passes back the new `productionExpandedMode`.
                if (showProductionModeOption) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = "Режим производство",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onProductionExpandedModeChange(false) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Marked when `productionExpandedMode` is false, the opposite of the
                            // second row's radio. Exactly one of the two is therefore marked at
                            // any time.
                            RadioButton(
                                selected = !productionExpandedMode,
                                onClick = { onProductionExpandedModeChange(false) }
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "Производство",
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    "OperType 5/6 · само рецепти, суровините са преглед",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onProductionExpandedModeChange(true) },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = productionExpandedMode,
                                onClick = { onProductionExpandedModeChange(true) }
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "Разширено сложно производство",
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    "OperType 24/25 · ръчни редове и сложни рецепти",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
                // The checkbox hands its new checked value straight to
                // `onProductionAutoLotsChange`. Unlike the radio rows, this row has no
                // `clickable`, so only the box itself toggles. The box shows
                // `productionAutoLotsEnabled` as given, so it flips only when the caller updates
                // that value.
                if (showProductionAutoLotsOption) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = productionAutoLotsEnabled,
                            onCheckedChange = onProductionAutoLotsChange
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Автоматични партиди",
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                "Продукти: партида/сериен по алгоритъма от Мениджъра",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                if (showPalletCardOption) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The box shows as checked only when `printPalletCard` and
                        // `palletCardOptionEnabled` are both true. For example, if
                        // `printPalletCard` is true but the option is disabled, the box shows
                        // unchecked and greyed. The `if` inside `onCheckedChange` repeats the
                        // enabled test, so `onPrintPalletCardChange` runs only while the option is
                        // enabled.
                        Checkbox(
                            checked = printPalletCard && palletCardOptionEnabled,
                            onCheckedChange = {
                                if (palletCardOptionEnabled) onPrintPalletCardChange(it)
                            },
                            enabled = palletCardOptionEnabled
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Печат на палетна карта",
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.Medium,
                                color = if (palletCardOptionEnabled) {
                                    MaterialTheme.colorScheme.onSurface
                                } else {
                                    // When the option is disabled, the title is drawn at 45%
                                    // opacity to match the greyed checkbox. The subtitle below
                                    // keeps its normal colour so its hint stays readable.
                                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f)
                                }
                            )
                            // The subtitle picks the first matching case. A disabled option shows
                            // a hint about adding a label printer. Otherwise a resolved template
                            // shows its `displayName`. Only an empty template list reaches the
                            // generic fallback text.
                            Text(
                                when {
                                    !palletCardOptionEnabled ->
                                        "Добавете етикетен принтер в Настройки → Принтери"
                                    selectedTemplate != null ->
                                        "След запис — ${selectedTemplate.displayName}"
                                    else ->
                                        "След запис — графичен HTML етикет"
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The template chooser appears only when the option is enabled and there are
                    // at least two templates. With exactly one template, no chooser is drawn, and
                    // that template is still used through `selectedTemplate` and named in the
                    // subtitle. The chooser does not depend on `printPalletCard`, so it shows even
                    // while the box is unchecked.
                    if (palletCardOptionEnabled && palletCardTemplates.size > 1) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Text(
                                text = "Шаблон",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium
                            )
                            palletCardTemplates.forEach { template ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onPalletCardTemplateChange(template.id) }
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Compares against the resolved `selectedTemplate`, not the
                                    // raw id. When the stored id matches no template, the first
                                    // template's radio is the one marked. Tapping a row or its
                                    // radio reports that template's id through
                                    // `onPalletCardTemplateChange`.
                                    RadioButton(
                                        selected = (selectedTemplate?.id ?: "") == template.id,
                                        onClick = { onPalletCardTemplateChange(template.id) }
                                    )
                                    Text(
                                        text = template.displayName,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        }
                    }
                }
                // Closes the dialog without calling any other callback. Each toggle change was
                // already reported when it was made, so closing discards nothing.
                TextButton(onClick = onDismiss) { Text("Затвори") }
            }
        }
    }
}
