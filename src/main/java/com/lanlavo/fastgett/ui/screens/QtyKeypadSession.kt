/*
 * Groups quantity keypad callbacks with whether decimal input is allowed.
 */
package com.lanlavo.fastgett.ui.screens

data class QtyKeypadSession(
    val allowDecimal: Boolean,
    val onAppend: (String) -> Unit,
    val onBackspace: () -> Unit,
    val onEnter: () -> Unit,
)
