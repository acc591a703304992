/*
 * Invoked once a Bluetooth scanner is picked. It sets the name and address states, writes both
 * values to user preferences under fixed keys, and hides the scanner dialog last.
 */
package com.lanlavo.fastgett.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class SaveScannerBtActionCopy(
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
        // Both values go into a single editor and are written with a blocking commit() rather than
        // apply().
        userPrefs.edit().putString("scanner_bt_name", name).putString("scanner_bt_address", mac).commit()
        setShowScannerBtDialog(showScannerBtDialog, false)
    }
}
