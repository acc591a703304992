/*
 * Callback that takes a chosen Bluetooth scanner's name and MAC, updates the matching Compose
 * states, saves both to preferences, and then closes the picker dialog.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class SaveScannerBtAction(
    private val name: String,
    private val mac: String,
    private val userPrefs: SharedPreferences,
    private val scannerBtName: MutableState<String>,
    private val scannerBtAddress: MutableState<String>,
    private val showScannerBtDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setScannerBtName(scannerBtName, name)
        setScannerBtAddress(scannerBtAddress, mac)
        // commit() writes synchronously before the dialog is hidden. Both keys are written in one
        // editor, so they are saved together.
        userPrefs.edit().putString("scanner_bt_name", name).putString("scanner_bt_address", mac).commit()
        setShowScannerBtDialog(showScannerBtDialog, false)
    }
}
