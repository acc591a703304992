/*
 * Builds the Compose rows for the item picker lists: a group (folder) row, two item-row variants,
 * and the read-only lot table those item rows embed. Both item rows choose a leading icon and tint
 * from markerType and the selection state. Each then shows the name, the code/price/availability
 * lines from ItemPickerCodePriceAvailabilityLines and, when lots are present,
 * ItemRowLotsReadOnlyTable. That table formats each cell with ItemRowLotHead, ItemRowLotCell and
 * pickerFormatStoreLotDate. PickerCatalogItemRow adds a horizontal swipe driven by a remembered
 * Animatable offset: a swipe to the right reveals a favorite-toggle button behind the row, and a
 * swipe to the left past a threshold calls onOpenDescription. Apart from that offset and its
 * revealed flag, all state comes from the callers, and user actions only invoke the callbacks they
 * pass in.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.StoreDTO
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Star color for the mandatory marker. */
private val PickerMandatoryMarkerStarColor = Color(0xFFE53935)

/** ISO / LocalDate prefix (yyyy-MM-dd) → dd.MM.yyyy */
private fun pickerFormatStoreLotDate(value: String?): String {
    // Null, empty or whitespace-only input shows the dash placeholder instead of a date.
    if (value.isNullOrBlank()) return "–"
    // Only the first ten characters are kept after trimming, so a value that carries a time part
    // after the date is cut to its date before parsing. Values shorter than ten characters pass
    // through whole.
    val iso = value.trim().take(10)
    return try {
        // Parses the yyyy-MM-dd prefix and reorders it as zero-padded day.month.year.
        LocalDate.parse(iso, DateTimeFormatter.ISO_LOCAL_DATE).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    } catch (e: Throwable) {
        // When parsing fails, the trimmed ten-character prefix is shown as it stands instead of
        // breaking the row, so a malformed date still appears.
        iso
    }
}

/**
 * Таблица с партиди: Партида / Годно до: | Сериен № / Наличност:.
 */
@Composable
fun ItemRowLotsReadOnlyTable(
    lots: List<StoreDTO>,
    valueColor: Color,
    headerColor: Color,
    modifier: Modifier = Modifier,
    onLotClick: ((StoreDTO) -> Unit)? = null,
) {
    // The card holds one header block followed by one block per lot. The top padding separates it
    // from the text lines above it in the item row.
    OutlinedCard(modifier = modifier.fillMaxWidth().padding(top = 6.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The header copies the two-row shape of each lot block so every label sits above its
            // value: lot and expiry on the first row, serial number and the right-aligned bold
            // stock label on the second.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.42f))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Equal weights give each column half the row width, matching the weights of the
                // value cells below so the columns line up.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    ItemRowLotHead("Партида", Modifier.weight(1f), headerColor)
                    ItemRowLotHead("Годно до:", Modifier.weight(1f), headerColor)
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    ItemRowLotHead("Сериен №", Modifier.weight(1f), headerColor)
                    ItemRowLotHead("Наличност:", Modifier.weight(1f), headerColor, TextAlign.End, FontWeight.Bold)
                }
            }
            // A 1dp divider separates the header from the body; dividers between lots are thinner
            // and faded.
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
            // With an empty list only the header is drawn, although both callers here skip the
            // table when lots is empty. The index check means no divider is drawn above the first
            // lot.
            lots.forEachIndexed { index, dto ->
                if (index > 0) {
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.65f),
                    )
                }
                // The click modifier is added only when a callback is given. Without one, lot rows
                // show no ripple and taps fall through to whatever clickable encloses the table.
                val rowModifier =
                    if (onLotClick != null) {
                        Modifier.clickable { onLotClick(dto) }
                    } else {
                        Modifier
                    }
                // The click modifier is applied before padding, so the tappable area includes the
                // 8dp/6dp padding.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .then(rowModifier)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // A null or blank lot number falls back to the same dash that the date
                        // formatter uses for missing dates.
                        ItemRowLotCell(
                            text = dto.lot?.takeIf { it.isNotBlank() } ?: "–",
                            modifier = Modifier.weight(1f),
                            color = valueColor,
                        )
                        ItemRowLotCell(
                            text = pickerFormatStoreLotDate(dto.endDate),
                            modifier = Modifier.weight(1f),
                            color = valueColor,
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // The serial number is trimmed before the emptiness check, so a
                        // whitespace-only serial also shows the dash.
                        ItemRowLotCell(
                            text = dto.serialNumber?.trim()?.takeIf { it.isNotEmpty() } ?: "–",
                            modifier = Modifier.weight(1f),
                            color = valueColor,
                        )
                        // A null quantity counts as zero and negative values are clamped to zero,
                        // then printed with three decimals: 12.5 becomes "12.500" and -2.0 becomes
                        // "0.000". String.format uses the default locale, so the decimal separator
                        // follows the device.
                        ItemRowLotCell(
                            text = "%.3f".format((dto.quantity ?: 0.0).coerceAtLeast(0.0)),
                            modifier = Modifier.weight(1f),
                            color = valueColor,
                            textAlign = TextAlign.End,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders a table header label in the small label style. It may wrap to two lines so longer labels
 * are not cut. The caller's modifier carries the column weight and gets 2dp side padding here.
 */
@Composable
fun ItemRowLotHead(
    text: String,
    modifier: Modifier,
    color: Color,
    textAlign: TextAlign = TextAlign.Start,
    fontWeight: FontWeight = FontWeight.SemiBold,
) {
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = color,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = 2,
    )
}

/**
 * Renders a value cell limited to one line with an ellipsis, so long lot or serial values cannot
 * make the lot row taller. It uses the same 2dp side padding as ItemRowLotHead, which keeps values
 * aligned under their labels.
 */
@Composable
fun ItemRowLotCell(
    text: String,
    modifier: Modifier,
    color: Color,
    textAlign: TextAlign = TextAlign.Start,
    fontWeight: FontWeight = FontWeight.Medium,
) {
    Text(
        text = text,
        modifier = modifier.padding(horizontal = 2.dp),
        style = MaterialTheme.typography.bodySmall,
        color = color,
        fontWeight = fontWeight,
        textAlign = textAlign,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Renders a group row in the lists.
 */
@Composable
fun PickerGroupRow(name: String, count: Int, onClick: () -> Unit) {
    // Because clickable comes before padding, the whole row including its padding responds to
    // taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Folder,
            null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            name,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge
        )
        // The count badge is hidden for zero or negative counts. Its trailing spacer sits in the
        // same branch, so no gap is left before the arrow when the badge is hidden.
        if (count > 0) {
            Badge(containerColor = MaterialTheme.colorScheme.secondaryContainer) {
                Text(
                    count.toString(),
                    color = MaterialTheme.colorScheme.onSecondaryContainer
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    // The 52dp inset equals the 16dp start padding plus the 24dp icon plus the 12dp spacer, so the
    // divider starts under the group name.
    HorizontalDivider(modifier = Modifier.padding(start = 52.dp))
}

/**
 * Иконата отпред: при [quickAddEnabled] и подаден [onQuickAdd] показва „+1“; при [quickAddActive] тапът върху тази зона извиква [onQuickAdd].
 */
@Composable
fun ItemPickerLeadingIcon(
    icon: ImageVector,
    iconTint: Color,
    quickAddEnabled: Boolean,
    quickAddActive: Boolean,
    onQuickAdd: (() -> Unit)?,
) {
    // The quick-add layout needs both the flag and a callback. Otherwise only the plain icon at
    // the bottom is drawn, with no "+1" label and no click.
    if (quickAddEnabled && onQuickAdd != null) {
        // The "+1" label uses primary when active and onSurface at 38% alpha when inactive. The
        // icon keeps the caller's tint when active and is dimmed to 38% alpha otherwise, so an
        // inactive quick add looks disabled.
        val quickAddIconTint =
            if (quickAddActive) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            }
        val leadingColor = if (quickAddActive) iconTint else iconTint.copy(alpha = 0.38f)
        // Only the active state gets a click handler, and indication = null removes the ripple.
        // The 20dp column width limits the tap target to the icon column. Because this clickable
        // sits inside the row's clickable, a tap here runs onQuickAdd instead of the row click.
        val leadingClick =
            if (quickAddActive) {
                val leadingInteractionSource = remember { MutableInteractionSource() }
                Modifier.clickable(
                    interactionSource = leadingInteractionSource,
                    indication = null,
                    onClick = onQuickAdd,
                )
            } else {
                Modifier
            }
        Column(
            modifier = Modifier.width(20.dp).then(leadingClick),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = "Добави 1",
                modifier = Modifier.size(20.dp),
                tint = leadingColor,
            )
            // A fixed 9sp size with a 10sp line height keeps the label compact under the 20dp
            // icon.
            Text(
                text = "+1",
                style = MaterialTheme.typography.labelSmall,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                color = quickAddIconTint,
                textAlign = TextAlign.Center,
                lineHeight = 10.sp,
                maxLines = 1,
            )
        }
    } else {
        // The plain icon keeps the same 20dp size as the quick-add icon, so the name column starts
        // at the same place in both modes.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = iconTint,
        )
    }
}

/** Партидната таблица е след реда — извън Row с `.clickable`, за да не краде тапове. */
@Composable
fun ItemRowSurfaceNoSwipe(
    item: ItemDTO,
    visualSelected: Boolean,
    isDuplicate: Boolean,
    markerType: Int?,
    lots: List<StoreDTO>,
    quantity: Double?,
    price: Double?,
    onClick: () -> Unit,
    onLotClick: ((StoreDTO) -> Unit)? = null,
) {
    // When selected, the background switches to primaryContainer, and the text colors below switch
    // to onPrimaryContainer so the text stays readable on it.
    val surfaceBg =
        if (visualSelected) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surface
        }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(surfaceBg),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onClick() }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // FAVORITE and MANDATORY both show a star and differ only in tint. An unmarked item
            // shows a check when selected and a box icon otherwise, so a marker takes precedence
            // over the selection icon.
            val leadingIcon =
                when (markerType) {
                    OperationType.FAVORITE, OperationType.MANDATORY -> Icons.Default.Star
                    else ->
                        if (visualSelected) {
                            Icons.Default.CheckCircle
                        } else {
                            Icons.Default.Inventory2
                        }
                }
            val leadingTint =
                when (markerType) {
                    OperationType.FAVORITE -> Color(0xFFFFC107)
                    OperationType.MANDATORY -> PickerMandatoryMarkerStarColor
                    else ->
                        if (visualSelected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                }
            Icon(
                imageVector = leadingIcon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = leadingTint,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Selection is checked before duplication, so a selected duplicate is drawn in
                // onPrimaryContainer rather than in the error color.
                val nameColor =
                    when {
                        visualSelected -> MaterialTheme.colorScheme.onPrimaryContainer
                        isDuplicate -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurface
                    }
                Text(
                    text = item.name,
                    fontWeight = if (visualSelected) FontWeight.Bold else FontWeight.Normal,
                    color = nameColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // This is the same helper the catalog row uses, given the same selection flag that
                // drives this row's colors.
                ItemPickerCodePriceAvailabilityLines(
                    item = item,
                    price = price,
                    quantity = quantity,
                    visualSelected = visualSelected,
                )
            }
        }
        // When selected, header labels use the body color at 85% alpha. The 16dp horizontal
        // padding lines the card up with the row's own start padding.
        if (lots.isNotEmpty()) {
            val lotTable =
                if (visualSelected) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            val lotHead =
                if (visualSelected) {
                    MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            ItemRowLotsReadOnlyTable(
                lots = lots,
                valueColor = lotTable,
                headerColor = lotHead,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                onLotClick = onLotClick,
            )
        }
    }
}

/** Ред от каталога: swipe + фон + clickable. */
@Composable
fun PickerCatalogItemRow(
    item: ItemDTO,
    isSelected: Boolean,
    suppressSelectionHighlight: Boolean = false,
    isDuplicate: Boolean = false,
    markerType: Int? = null,
    enableSwipeToFavorite: Boolean = true,
    lots: List<StoreDTO> = emptyList(),
    quantity: Double? = null,
    price: Double? = null,
    quickAddEnabled: Boolean = false,
    quickAddActive: Boolean = false,
    onQuickAdd: (() -> Unit)? = null,
    onConfirmFavoriteToggle: () -> Unit,
    onOpenDescription: () -> Unit,
    onClick: () -> Unit,
    onLotClick: ((StoreDTO) -> Unit)? = null,
) {
    // suppressSelectionHighlight lets a selected item be drawn as unselected. Every visual choice
    // below reads effectiveSelected, not isSelected.
    val effectiveSelected = isSelected && !suppressSelectionHighlight

    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    // The thresholds are converted to pixels because drag deltas arrive in pixels. At a density of
    // 2.0, actionSizePx is 168 and peekSwipePx is 72.
    val actionSizePx = with(density) { 84.dp.toPx() }
    val peekSwipePx = with(density) { 36.dp.toPx() }
    // Holds the horizontal offset of the foreground row: 0 at rest, positive to uncover the action
    // on the left, negative for the short peek toward the description. It is remembered by
    // composition position and is not keyed to the item.
    val snapOffsetX = remember { Animatable(0f) }
    // This flag is true while the row rests open. It decides whether the action button exists and
    // whether a tap closes the row instead of calling onClick.
    val isActionRevealed = remember { mutableStateOf(false) }

    // Slides the row back to 0 and clears the flag only after the animation finishes, so the
    // button stays visible while the row covers it again.
    fun hideRow() {
        coroutineScope.launch {
            snapOffsetX.animateTo(0f)
            isActionRevealed.value = false
        }
    }

    // The action follows the current marker: a favorite gets a delete icon in error colors, and
    // anything else gets a star in tertiary on secondaryContainer. Both cases call the same
    // onConfirmFavoriteToggle.
    val isFavorite = markerType == OperationType.FAVORITE
    val actionRightIcon = if (isFavorite) Icons.Default.Delete else Icons.Default.Star
    val actionIconTint = if (isFavorite) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary
    val actionBackground = if (isFavorite) {
        MaterialTheme.colorScheme.errorContainer
    } else {
        MaterialTheme.colorScheme.secondaryContainer
    }

    // The Box stacks the action layer under the row. The row is drawn later with its own
    // background, so the action shows only where the row has been moved aside.
    Box {
        if (enableSwipeToFavorite) {
            // matchParentSize gives the action layer the row's size without adding to the Box's
            // measurement. CenterStart puts the button at the left edge, which is the area a
            // rightward swipe uncovers.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(actionBackground),
                contentAlignment = Alignment.CenterStart
            ) {
                // The button is composed only while the row rests open, so it cannot be tapped
                // while the row is partly slid during a drag.
                if (isActionRevealed.value) {
                    // The toggle callback runs first, then hideRow slides the row closed.
                    FilledTonalIconButton(
                        onClick = {
                            onConfirmFavoriteToggle()
                            hideRow()
                        },
                        modifier = Modifier.padding(horizontal = 16.dp)
                    ) {
                        Icon(imageVector = actionRightIcon, contentDescription = null, tint = actionIconTint)
                    }
                }
            }
        }

        val selectedBackground =
            if (effectiveSelected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            }
        // These keys restart the gesture detector whenever the revealed flag, the item id or the
        // swipe-enable flag changes, so the handlers work with the current values.
        val swipeConsumerKey = arrayOf<Any?>(isActionRevealed.value, item.id, enableSwipeToFavorite)
        // The offset lambda reads the animated value during placement, so each drag frame moves
        // the row without recomposing it. Placing offset before background makes the background
        // move with the row. The clickable comes after pointerInput, and while the row is open a
        // tap closes it instead of calling onClick.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(snapOffsetX.value.toInt(), 0) }
                .background(selectedBackground)
                .pointerInput(*swipeConsumerKey) {
                    // Превлачване надясно показва действието (звезда/кошче); наляво — отваря описанието.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val offset = snapOffsetX.value
                            when {
                                // At density 2.0, releasing at 100px passes half the action width
                                // (84px), so the row snaps open to 168px and is marked revealed.
                                // Releasing at -72px or further closes the row and opens the
                                // description. Anything in between, such as 50px or -40px, snaps
                                // back closed. When swiping to favorite is disabled, this branch
                                // is skipped.
                                enableSwipeToFavorite && offset >= actionSizePx / 2f -> {
                                    coroutineScope.launch { snapOffsetX.animateTo(actionSizePx) }
                                    isActionRevealed.value = true
                                }
                                // The leftward branch works even with swiping to favorite
                                // disabled, because the drag's lower bound is -peekSwipePx in
                                // either case.
                                offset <= -peekSwipePx -> {
                                    coroutineScope.launch { snapOffsetX.animateTo(0f) }
                                    isActionRevealed.value = false
                                    onOpenDescription()
                                }
                                else -> {
                                    coroutineScope.launch { snapOffsetX.animateTo(0f) }
                                    isActionRevealed.value = false
                                }
                            }
                        },
                        onDragCancel = {
                            coroutineScope.launch { snapOffsetX.animateTo(0f) }
                            isActionRevealed.value = false
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            val maxOffset = if (enableSwipeToFavorite) actionSizePx else 0f
                            coroutineScope.launch {
                                // Each delta is added to the current offset and clamped to the
                                // range from -peekSwipePx to maxOffset. With swiping disabled,
                                // maxOffset is 0, so only the leftward peek can move the row. The
                                // consume call above marks each movement as handled so other
                                // pointer handlers do not act on it again.
                                snapOffsetX.snapTo((snapOffsetX.value + dragAmount).coerceIn(-peekSwipePx, maxOffset))
                            }
                        },
                    )
                }
                .clickable { if (isActionRevealed.value) hideRow() else onClick() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // These are the same icon and tint rules as in ItemRowSurfaceNoSwipe, but driven by
            // effectiveSelected.
            val leadingIcon =
                when (markerType) {
                    OperationType.FAVORITE, OperationType.MANDATORY -> Icons.Default.Star
                    else ->
                        if (effectiveSelected) {
                            Icons.Default.CheckCircle
                        } else {
                            Icons.Default.Inventory2
                        }
                }
            val leadingTint =
                when (markerType) {
                    OperationType.FAVORITE -> Color(0xFFFFC107)
                    OperationType.MANDATORY -> PickerMandatoryMarkerStarColor
                    else ->
                        if (effectiveSelected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                }
            // When quick add is enabled and active, the leading icon becomes its own tap target
            // that calls onQuickAdd. Otherwise the icon is purely decorative and taps go to the
            // row.
            ItemPickerLeadingIcon(
                icon = leadingIcon,
                iconTint = leadingTint,
                quickAddEnabled = quickAddEnabled,
                quickAddActive = quickAddActive,
                onQuickAdd = onQuickAdd,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                val nameColor =
                    when {
                        effectiveSelected -> MaterialTheme.colorScheme.onPrimaryContainer
                        isDuplicate -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurface
                    }
                Text(
                    text = item.name,
                    fontWeight = if (effectiveSelected) FontWeight.Bold else FontWeight.Normal,
                    color = nameColor,
                    style = MaterialTheme.typography.bodyMedium,
                )
                ItemPickerCodePriceAvailabilityLines(
                    item = item,
                    price = price,
                    quantity = quantity,
                    visualSelected = effectiveSelected,
                )
                // Here the lot table sits inside the swipeable, clickable row and inside the text
                // column. It is therefore indented past the icon, moves with the swipe, and lot
                // taps without a lot callback reach the row's click handler.
                if (lots.isNotEmpty()) {
                    val lotBody =
                        if (effectiveSelected) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        }
                    val lotHead =
                        if (effectiveSelected) {
                            MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f)
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    ItemRowLotsReadOnlyTable(
                        lots = lots,
                        valueColor = lotBody,
                        headerColor = lotHead,
                        onLotClick = onLotClick,
                    )
                }
            }
        }
    }
    // The divider sits outside the Box, so it stays in place while the row slides.
    HorizontalDivider(modifier = Modifier.padding(start = 52.dp))
}

@Composable
fun ItemPickerCodePriceAvailabilityLines(
    item: ItemDTO,
    price: Double?,
    quantity: Double?,
    visualSelected: Boolean,
) {
    // The code and availability lines share one secondary color: onPrimaryContainer when selected,
    // onSurfaceVariant otherwise.
    val lineColor =
        if (visualSelected) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }

    // The code/price row is added only when at least one of the two is present, so an item with
    // neither gets no empty row.
    if (!item.code.isNullOrBlank() || price != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            if (!item.code.isNullOrBlank()) {
                Text(
                    text = "Код: ${item.code?.trim()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = lineColor,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // The weighted spacer keeps the price pushed to the right edge even when there is
                // no code.
                Spacer(modifier = Modifier.weight(1f))
            }
            if (price != null) {
                val pColor =
                    if (visualSelected) {
                        MaterialTheme.colorScheme.onPrimaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    }
                // The price is printed with two decimals in the default locale, for example 4.5
                // becomes "4.50".
                Text(
                    text = "%.2f".format(price),
                    style = MaterialTheme.typography.bodyMedium,
                    color = pColor,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
    // The availability line is shown whenever quantity is non-null, including zero. The unit is
    // the trimmed measure, or "бр." when measure is null: 3.0 with a measure of " kg " gives "Нал:
    // 3.000 kg", while a blank non-null measure leaves the unit empty.
    quantity?.let { qty ->
        Text(
            text = "Нал: %.3f ${item.measure?.trim() ?: "бр."}".format(qty),
            style = MaterialTheme.typography.bodySmall,
            color = lineColor,
        )
    }
}
