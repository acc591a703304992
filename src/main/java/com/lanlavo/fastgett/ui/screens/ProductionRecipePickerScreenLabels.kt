/*
 * Holds ready-made composable lambdas for the production recipe picker's icons and labels, created
 * once as object properties so callers pass the same instances into slot parameters.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable slots (icons and labels) used by the production recipe picker screen.
internal object ProductionRecipePickerScreenLabels {
  /**
   * Auto-mirrored, so the arrow flips in right-to-left layouts, and it has a spoken description.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад")
  }

  internal val quantityLabel: @Composable () -> Unit = {
    Text("Количество")
  }

  internal val scanBarcodeIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.QrCodeScanner,
      contentDescription = "Сканирай баркод")
  }

  /**
   * A null content description means accessibility services do not announce this icon.
   */
  internal val clearIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Clear,
      contentDescription = null)
  }

  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null)
  }

  internal val searchLabel: @Composable () -> Unit = {
    Text("Търсене")
  }

  /**
   * Draws the same icon as searchIcon, but is a separate lambda object.
   */
  internal val searchIconSecond: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = null)
  }
}
