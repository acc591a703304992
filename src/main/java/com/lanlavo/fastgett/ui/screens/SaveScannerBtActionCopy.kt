package com.lanlavo.fastgett.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class SaveScannerBtActionCopy(
    private val name: String,
    private val mac: String,
    private val userPrefs: SharedPreferences,
    private val scannerBtNameDelegate: MutableState<String>,
    private val scannerBtAddressDelegate: MutableState<String>,
    private val showScannerBtDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setScannerBtName(scannerBtNameDelegate, name)
        setScannerBtAddress(scannerBtAddressDelegate, mac)
        // Blocking commit() rather than apply(). Its result isn't checked, so the next line runs
        // either way.
        userPrefs.edit().putString("scanner_bt_name", name).putString("scanner_bt_address", mac).commit()
        setShowScannerBtDialog(showScannerBtDialogDelegate, false)
    }
}
