/*
 * Wraps fixed Bulgarian strings, each in one Material 3 Text, so the order document screen's
 * dialogs and buttons can take them as content slots. Functions with a RowScope receiver can only
 * be called inside a row scope, such as a button body.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Top-level composable content blocks for the order document screen:
// button labels, dialog texts and empty blocks.

@Composable
internal fun RowScope.outlinedButtonCancel() {
  Text("Отказ")
}

/**
 * Emits nothing, so any slot given this block shows no content.
 */
@Composable
internal fun emptyBlockOne() {
}

@Composable
internal fun emptyBlockTwo() {
}

@Composable
internal fun RowScope.textButtonOk() {
  Text("ОК")
}

@Composable
internal fun RowScope.textButtonCancel() {
  Text("Отказ")
}

@Composable
internal fun confirmationTitle() {
  Text("Потвърждение")
}

@Composable
internal fun stockWarningText() {
  // The 0.000 is fixed text and is not formatted from any quantity.
  Text("стоките с количество 0.000 ще бъдат премахнати!")
}

@Composable
internal fun RowScope.textButtonYes() {
  Text("Да")
}

/**
 * This repeats the other cancel labels, but each dialog has its own function, so editing one
 * leaves the others unchanged.
 */
@Composable
internal fun RowScope.zeroQtyCancelLabel() {
  Text("Отказ")
}

@Composable
internal fun noConnectionWithManagerText() {
  Text("Няма връзка с Мениджъра")
}

@Composable
internal fun RowScope.sendLaterButtonLabel() {
  Text("Изпрати по-късно")
}

@Composable
internal fun RowScope.offlineCancelLabel() {
  Text("Отказ")
}

@Composable
internal fun unsentOperationText() {
  Text("Неизпратена операция")
}

@Composable
internal fun RowScope.resumeYesLabel() {
  Text("Да")
}

@Composable
internal fun RowScope.textButtonNo() {
  Text("Не")
}

@Composable
internal fun attentionText() {
  Text("Внимание!")
}

@Composable
internal fun RowScope.textButtonOkTwo() {
  Text("ОК")
}

@Composable
internal fun attentionTextTwo() {
  Text("Внимание!")
}

@Composable
internal fun RowScope.textButtonOkThree() {
  Text("ОК")
}
