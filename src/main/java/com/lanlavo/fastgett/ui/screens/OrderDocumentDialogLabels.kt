/*
 * Supplies fixed Bulgarian captions as composables, each emitting one Text with no parameters or
 * state. Functions declared on RowScope can only be called inside a Row-scoped lambda, such as a
 * Material3 button's content, while the others work in any composable context.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable text labels for the order document screen, covering dialog and button captions.
@Composable
fun changeObjectLabel() =
    Text("Смяна на обект")

@Composable
fun RowScope.yesLabel() =
    Text("Да")

@Composable
fun RowScope.noLabel() =
    Text("Не")

@Composable
fun revisionObjectLabel() =
    Text("Обект за ревизия")

@Composable
fun RowScope.closeLabel() =
    Text("Затвори")

@Composable
fun draftForOtherObjectLabel() =
    Text("Чернова за друг обект")

/**
 * Emits the same text as yesLabel, so either one can fill a Row-scoped button slot.
 */
@Composable
fun RowScope.yesButtonLabel() =
    Text("Да")

@Composable
fun RowScope.noButtonLabel() =
    Text("Не")

@Composable
fun chargedByGroupLabel() =
    Text("Зареждане от група")

@Composable
fun RowScope.allStocksLabel() =
    Text("Всички стоки")

@Composable
fun RowScope.selfAvailableLabel() =
    Text("Само налични")

@Composable
fun RowScope.refuseLabel() =
    Text("Отказ")

@Composable
fun clearingLabel() =
    Text("Изчистване")

@Composable
fun RowScope.confirmYesLabel() =
    Text("Да")

@Composable
fun RowScope.confirmNoLabel() =
    Text("Не")

@Composable
fun changeObjectLabelInDialog() =
    Text("Смяна на обект")

/**
 * The only caption here phrased as a question, and it is not tied to RowScope.
 */
@Composable
fun clearConfirmQuestion() =
    Text("Има въведени редове. Да се изчистят ли обектът и редовете?")

@Composable
fun RowScope.yesDeleteLabel() =
    Text("Да, изтрий")
