package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this can only run as item content inside a lazy list. It adds 4
 * dp of space above and below the divider.
 */
@Suppress("unused") private val listDividerItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(Modifier.padding(vertical = 4.dp)) }

@Suppress("unused") private val clearButtonContent: @Composable RowScope.() -> Unit = { Text("Изчисти") }

/**
 * The icon has no content description because the "Печат" text beside it already names the action.
 * The 8 dp spacer keeps the icon and the text apart.
 */
@Suppress("unused") private val printButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Print, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text("Печат") }

@Suppress("unused") private val backToTemplateButtonContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null); Spacer(modifier = Modifier.width(8.dp)); Text("Към шаблона") }

@Suppress("unused") private val batchLabel: @Composable () -> Unit = { Text("Партида") }

/**
 * The line break splits the label over two lines, and centering aligns both lines.
 */
@Suppress("unused") private val directScanButtonContent: @Composable RowScope.() -> Unit = { Text("Директно\nсканиране", textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium) }

@Suppress("unused") private val quantityLabel: @Composable () -> Unit = { Text("Кол.") }

@Suppress("unused") private val expiryDateLabel: @Composable () -> Unit = { Text("Годно до", style = MaterialTheme.typography.labelLarge) }

@Suppress("unused") private val serialNumberLabel: @Composable () -> Unit = { Text("Сериен №") }

@Suppress("unused") private val productionDateLabel: @Composable () -> Unit = { Text("Произв. на", style = MaterialTheme.typography.labelLarge) }

@Suppress("unused") private val locationLabel: @Composable () -> Unit = { Text("Локация") }

/**
 * This icon has no text beside it, so it carries its own description for screen readers.
 */
@Suppress("unused") private val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
