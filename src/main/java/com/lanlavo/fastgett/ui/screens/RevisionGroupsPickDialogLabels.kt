package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button labels used by the revision groups pick dialog.
internal object RevisionGroupsPickDialogLabels {
  /**
   * The RowScope receiver fits Material3 button content slots. The labels are hard-coded and
   * ignore the device locale.
   */
  internal val loadButtonText: @Composable RowScope.() -> Unit = {
    Text("Зареди")
  }

  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отказ")
  }
}
