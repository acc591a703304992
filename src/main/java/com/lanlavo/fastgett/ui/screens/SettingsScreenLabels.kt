/*
 * Supplies fixed Bulgarian captions as composable lambdas that call sites pass straight into
 * Material3 slots. Each lambda emits one Text, except the back arrow, which emits one Icon.
 * Because they are vals of an object, each lambda is built once on first access, and every
 * recomposition reuses that same instance.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

/**
 * The object holds only read-only vals, so there is no state to reset and no call order to keep
 * between its members.
 */
@Suppress("unused")
internal object SettingsScreenLabels {
    /**
     * Screen readers announce this content description for the back icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    /**
     * It takes no receiver, so it fits a text field's label slot. managerPortLabel below has the
     * same shape.
     */
    internal val managerIpLabel: @Composable () -> Unit = { Text("Manager IP адрес") }

    internal val managerPortLabel: @Composable () -> Unit = { Text("Manager порт") }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons such as Button and
     * TextButton. Lambdas without a receiver fit label, title and icon slots instead.
     */
    internal val scanQrButtonText: @Composable RowScope.() -> Unit = { Text("Сканирай QR от Мениджъра") }

    internal val saveButtonText: @Composable RowScope.() -> Unit = { Text("Запази") }

    /**
     * One line with an ellipsis keeps a narrow button from wrapping its label. The same holds for
     * the delete label below.
     */
    internal val addButtonText: @Composable RowScope.() -> Unit = {
        Text("Добави", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }

    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Изтрий", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }

    /**
     * It shows the same caption as saveButtonText but is a separate instance, so editing one
     * leaves the other unchanged.
     */
    internal val saveTextButtonText: @Composable RowScope.() -> Unit = { Text("Запази") }

    /**
     * cancelTextButtonText, newConnectionCancelText and addPrinterCancelText render the same
     * caption through three independent lambdas. Changing one does not change the others.
     */
    internal val cancelTextButtonText: @Composable RowScope.() -> Unit = { Text("Отказ") }

    internal val letterQuestionText: @Composable () -> Unit = { Text("Коя буква е с четима кирилица?") }

    internal val selectBluetoothDeviceText: @Composable RowScope.() -> Unit =
        { Text("Избери Bluetooth устройство") }

    internal val yesText: @Composable RowScope.() -> Unit = { Text("Да") }

    internal val newConnectionCancelText: @Composable RowScope.() -> Unit =
        { Text("Отказ") }

    internal val newConnectionTitle: @Composable () -> Unit = { Text("Нова връзка с Мениджъра") }

    /**
     * It has the same caption as addButtonText but no one-line limit or ellipsis, so in a narrow
     * button this one can wrap onto a second line.
     */
    internal val addPrinterConfirmText: @Composable RowScope.() -> Unit = { Text("Добави") }

    internal val addPrinterCancelText: @Composable RowScope.() -> Unit =
        { Text("Отказ") }

    internal val addPrinterTitle: @Composable () -> Unit = { Text("Добавяне на принтер") }

    internal val bluetoothLabel: @Composable () -> Unit = { Text("Bluetooth") }

    internal val lanLabel: @Composable () -> Unit = { Text("LAN") }

    /**
     * It has the same caption as scannerAllowBluetoothText further down. Both take the RowScope
     * receiver of a button's content slot.
     */
    internal val allowBluetoothButtonText: @Composable RowScope.() -> Unit =
        { Text("Разреши Bluetooth") }

    internal val nameLabel: @Composable () -> Unit = { Text("Име") }

    internal val ipPortLabel: @Composable () -> Unit = { Text("IP:Порт") }

    internal val tsplLabel: @Composable () -> Unit = { Text("TSPL") }

    internal val eplLabel: @Composable () -> Unit = { Text("EPL") }

    internal val bluetoothScannerTitle: @Composable () -> Unit = { Text("Bluetooth скенер") }

    internal val scannerAllowBluetoothText: @Composable RowScope.() -> Unit =
        { Text("Разреши Bluetooth") }

    internal val closeButtonText: @Composable RowScope.() -> Unit = { Text("Затвори") }
}
