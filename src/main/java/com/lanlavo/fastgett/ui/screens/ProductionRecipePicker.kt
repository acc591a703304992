/*
 * Shows a full-screen dialog for picking a production recipe and entering a quantity, then reports
 * the recipe's recipeAcct and the quantity through onConfirm. In list mode, typed text filters the
 * recipes. Barcodes from the camera, the scanner text field or a Bluetooth reader all go through
 * applyBarcodeToSearchOrSelect. For simple recipes that path can look up matches and select one
 * directly. The `selected` state switches between list mode and quantity mode, and showRecipeList
 * gates the Bluetooth reader, the focus effect and scan handling. Two helpers below find the
 * hosting Activity and build the display title of a recipe.
 */
package com.lanlavo.fastgett.ui.screens

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.lanlavo.fastgett.data.model.ProductionRecipeListItemDTO
import com.lanlavo.fastgett.device.BluetoothSppBarcodeReader
import com.lanlavo.fastgett.ui.components.CameraHardwareScanTriggerEffect
import com.lanlavo.fastgett.ui.components.QtyExpressionKeypad
import com.lanlavo.fastgett.ui.components.ScannerBarcodeOutlineField
import com.lanlavo.fastgett.ui.components.SelectAllOutlinedTextField
import com.lanlavo.fastgett.ui.components.applyQtyKeypadChar
import com.lanlavo.fastgett.ui.components.backspaceQtyKeypad
import com.lanlavo.fastgett.ui.components.cameraHardwareVolumeScanKeyHandler
import com.lanlavo.fastgett.util.AppUserPreferences
import com.lanlavo.fastgett.util.CatalogTextSearch
import com.lanlavo.fastgett.util.ScannerPreferences
import com.lanlavo.fastgett.util.barcodeCameraScanOptions
import com.lanlavo.fastgett.util.parseQtyExpression
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductionRecipePickerScreen(
    kind: String,
    recipes: List<ProductionRecipeListItemDTO>?,
    loadError: String?,
    returnLabel: String,
    initialRecipeAcct: Int? = null,
    autoQtyOneEnabled: Boolean = false,
    onFindRecipesByBarcode: (suspend (barcode: String) -> List<ProductionRecipeListItemDTO>)? = null,
    onDismiss: () -> Unit,
    onConfirm: (recipeAcct: Int, qty: Double) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the exact value "complex" selects complex mode; any other kind is handled as a simple
    // recipe.
    val isComplex = kind == "complex"
    val scannerMode = ScannerPreferences.getMode(context)
    // Read once because remember has no keys, so a saved address that changes while the dialog is
    // open is not seen; an unset address becomes an empty string.
    val scannerBtAddress = remember {
        AppUserPreferences.prefs(context).getString("scanner_bt_address", "").orEmpty()
    }
    val useCameraRecipeScan = scannerMode == "camera"
    // Any mode other than MODE_NONE shows the scanner field, including camera mode, so camera mode
    // gets both the camera button and the scanner field.
    val useHardwareRecipeScan = scannerMode != ScannerPreferences.MODE_NONE

    var search by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<ProductionRecipeListItemDTO?>(null) }
    var qtyInput by remember { mutableStateOf(TextFieldValue("", TextRange(0, 0))) }
    var qtyKeypadVisible by remember { mutableStateOf(false) }
    // Set while a barcode lookup runs; it drops further scans and turns off the camera trigger
    // until the lookup finishes.
    var scanBusy by remember { mutableStateOf(false) }
    // The EditText that ScannerBarcodeOutlineField reports through its callback; it is used to
    // move focus to the field and to clear its text alongside `search`.
    var hardwareField by remember { mutableStateOf<EditText?>(null) }
    // Incremented after each programmatic focus below and passed as the last argument of
    // ScannerBarcodeOutlineField, so the field gets a new value each time.
    var hardwareKeyboardSuppressGeneration by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    val qtyFocusRequester = remember { FocusRequester() }
    // Keyed on the application context so the same reader instance lasts across recompositions;
    // the DisposableEffect below starts and stops it.
    val btReader = remember(context.applicationContext) { BluetoothSppBarcodeReader(context.applicationContext) }
    // List mode needs no selection, a loaded list and no load error; the Bluetooth reader, the
    // focus effect and scanned barcodes only act while this is true.
    val showRecipeList = selected == null && recipes != null && loadError == null
    val cameraScanTriggerEnabled = useCameraRecipeScan && showRecipeList && !scanBusy

    // Focus the scanner search field without popping the soft keyboard.
    LaunchedEffect(showRecipeList, useHardwareRecipeScan, selected) {
        if (!showRecipeList || !useHardwareRecipeScan) return@LaunchedEffect
        // hardwareField is read after the wait, so a field reported during the delay is still
        // used; if none is set, the effect does nothing.
        delay(80L)
        hardwareField?.let { edit ->
            edit.showSoftInputOnFocus = false
            runCatching { edit.requestFocus() }
            hardwareKeyboardSuppressGeneration++
        }
    }

    fun openRecipeQty(dto: ProductionRecipeListItemDTO) {
        selected = dto
    }

    // With autoQtyOneEnabled, a scanned recipe is confirmed at once with quantity 1, the search is
    // cleared and the dialog stays in list mode for the next scan; otherwise quantity entry opens.
    fun confirmOrAskQtyFromScan(dto: ProductionRecipeListItemDTO) {
        if (autoQtyOneEnabled) {
            onConfirm(dto.recipeAcct, 1.0)
            search = ""
            hardwareField?.setText("")
            selected = null
            Toast.makeText(
                context,
                "${recipeTitle(dto, isComplex)} — добавено 1",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        openRecipeQty(dto)
    }

    fun applyBarcodeToSearchOrSelect(raw: String) {
        // Removes CR and LF anywhere in the string before trimming, so a scan such as "4801\r\n"
        // becomes "4801"; input that is blank after this is ignored.
        val code = raw.replace("\r", "").replace("\n", "").trim()
        if (code.isEmpty()) return
        // Barcode lookup runs only for simple recipes when a lookup callback is given; complex
        // mode, or no callback, falls through and just puts the code into the search.
        if (!isComplex && onFindRecipesByBarcode != null) {
            // A scan that arrives while a lookup is still pending is dropped, not queued.
            if (scanBusy) return
            scanBusy = true
            scope.launch {
                try {
                    val matches = onFindRecipesByBarcode(code)
                    // Exactly one match goes straight to confirm or quantity entry; zero or
                    // several matches put the code into the search so the text filter shows the
                    // candidates.
                    when {
                        matches.size == 1 -> confirmOrAskQtyFromScan(matches.first())
                        matches.isEmpty() -> {
                            search = code
                            Toast.makeText(
                                context,
                                "Няма рецепта за този баркод.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        else -> {
                            search = code
                            Toast.makeText(
                                context,
                                "Няколко рецепти — избери от списъка.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } finally {
                    // Cleared in finally so scanning is re-enabled even when the lookup throws.
                    scanBusy = false
                }
            }
            return
        }
        // Without a lookup, the scanned code only filters the list.
        search = code
    }

    // The lambda is rebuilt when any key changes, and rememberUpdatedState below lets long-lived
    // listeners such as the Bluetooth reader always call the newest version without restarting.
    val onScannedBarcode: (String) -> Unit = remember(
        showRecipeList,
        isComplex,
        onFindRecipesByBarcode,
        scope,
        autoQtyOneEnabled,
        onConfirm,
        context
    ) {
        { raw ->
            if (showRecipeList) {
                // Typed text is cleared before the scan is applied, so a scan replaces the search
                // instead of adding to it; scans outside list mode are ignored.
                search = ""
                hardwareField?.setText("")
                applyBarcodeToSearchOrSelect(raw)
            }
        }
    }
    val currentOnScannedBarcode by rememberUpdatedState(onScannedBarcode)

    // Restarts whenever the mode, the address or list visibility changes, and clears the previous
    // reader error each time.
    DisposableEffect(scannerMode, scannerBtAddress, showRecipeList) {
        error = null
        // The reader runs only in "bluetooth" mode with a saved address while the list is shown;
        // reader errors go into `error`, which is shown under the search field.
        if (scannerMode == "bluetooth" && scannerBtAddress.isNotBlank() && showRecipeList) {
            btReader.start(
                scannerBtAddress,
                { currentOnScannedBarcode(it) },
                { error = it }
            )
            onDispose {
                btReader.stop()
            }
        } else {
            // Stopped on the other branch too, so the reader is off while the quantity screen is
            // open or another mode is active.
            btReader.stop()
            onDispose { }
        }
    }

    // A cancelled or blank camera result is ignored; other results take the same path as the other
    // scanners, but the search is not cleared first.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result?.contents?.trim().orEmpty()
        if (contents.isNotEmpty()) {
            applyBarcodeToSearchOrSelect(contents)
        }
    }
    // Used only when CAMERA permission is missing; a grant starts the scan right away and a denial
    // shows a toast.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            scanLauncher.launch(barcodeCameraScanOptions())
        } else {
            Toast.makeText(context, "Нужно е разрешение за камерата.", Toast.LENGTH_SHORT).show()
        }
    }

    // Does nothing in non-camera modes or during a lookup. It needs a ComponentActivity in the
    // context chain and checks permission before opening the scanner.
    fun launchBarcodeCameraScan() {
        if (!useCameraRecipeScan || scanBusy) return
        // Only whether an Activity exists is checked; the value found is not used.
        findActivityForRecipeScan(context) ?: run {
            Toast.makeText(context, "Не може да се отвори сканерът.", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            scanLauncher.launch(barcodeCameraScanOptions())
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    CameraHardwareScanTriggerEffect(cameraScanTriggerEnabled) {
        launchBarcodeCameraScan()
    }

    // Opens the recipe given by initialRecipeAcct once the list has loaded, unless the user
    // already picked one; an account that is not in the list leaves the dialog in list mode.
    LaunchedEffect(recipes, initialRecipeAcct) {
        if (selected != null || initialRecipeAcct == null || recipes == null) return@LaunchedEffect
        recipes.find { it.recipeAcct == initialRecipeAcct }?.let { dto ->
            openRecipeQty(dto)
        }
    }

    // A row matches when every search token occurs in its normalized text.
    val filtered = remember(search, recipes, isComplex) {
        // With a blank search the full list is shown unfiltered.
        val list = recipes.orEmpty()
        if (search.isBlank()) {
            list
        } else {
            list.filter { dto ->
                val hay = if (isComplex) {
                    // In complex mode the searchable text is the recipe name plus the account
                    // number; simple recipes use code, name and account, so typing an account
                    // number finds its row either way.
                    listOfNotNull(dto.recipeName, dto.recipeAcct.toString()).joinToString(" ")
                } else {
                    listOfNotNull(dto.code, dto.name, dto.recipeAcct.toString()).joinToString(" ")
                }
                // A search that normalizes to an empty needle matches every row; otherwise each
                // token must occur in the normalized text, so "mix 12" needs both tokens.
                CatalogTextSearch.needle(search).isEmpty() ||
                    CatalogTextSearch.tokens(search).all { token ->
                        CatalogTextSearch.normalizeField(hay).contains(token)
                    }
            }
        }
    }

    LaunchedEffect(selected) {
        if (selected != null) {
            // Each time a recipe is opened the quantity starts empty with the cursor at 0, and the
            // keypad is shown.
            qtyInput = TextFieldValue("", TextRange(0, 0))
            qtyKeypadVisible = true
            runCatching { qtyFocusRequester.requestFocus() }
        } else {
            qtyKeypadVisible = false
        }
    }

    fun confirmSelectedQty() {
        val dto = selected ?: return
        // Text the parser rejects counts as 0.0, so it is turned away together with zero and
        // negative values, and nothing is confirmed.
        val qty = parseQtyExpression(qtyInput.text) ?: 0.0
        if (qty <= 0.0) return
        // `selected` is not cleared here; what happens after confirming is up to the caller.
        onConfirm(dto.recipeAcct, qty)
    }

    // A back press calls onDismiss and closes the whole dialog even in quantity mode, unlike the
    // top back arrow.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, usePlatformDefaultWidth = false)
    ) {
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .cameraHardwareVolumeScanKeyHandler(cameraScanTriggerEnabled) {
                    launchBarcodeCameraScan()
                },
            topBar = {
                TopAppBar(
                    title = {
                        Text(if (isComplex) "Сложна рецепта" else "Рецепта")
                    },
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (selected != null) {
                                    // In quantity mode the top back arrow returns to the list
                                    // instead of closing the dialog.
                                    selected = null
                                } else {
                                    onDismiss()
                                }
                            }
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )
            },
            bottomBar = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (selected == null) {
                        FilledTonalButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text(returnLabel)
                        }
                    } else {
                        // Uses the same parse-and-positive rule as confirmSelectedQty, so the
                        // button is enabled exactly when a confirm would go through.
                        val canConfirm = (parseQtyExpression(qtyInput.text) ?: 0.0) > 0.0
                        Button(
                            onClick = { confirmSelectedQty() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = canConfirm
                        ) {
                            Icon(Icons.Filled.Add, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            Text(if (isComplex) "Добави сложна рецепта" else "Добави рецепта")
                        }
                    }
                }
            }
        ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Branch order matters: a load error hides everything, a null list shows loading, a
            // selection shows quantity entry, and only then is the list shown.
            when {
                loadError != null -> {
                    Text(loadError, color = MaterialTheme.colorScheme.error)
                }
                recipes == null -> {
                    Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }
                selected != null -> {
                    // selected cannot be null here because the previous branch condition checked
                    // it.
                    val item = selected!!
                    Text(
                        recipeTitle(item, isComplex),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                    val qtyFieldModifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(qtyFocusRequester)
                    // The field is read-only, so the quantity can only change through the keypad;
                    // its focus state shows or hides the keypad.
                    SelectAllOutlinedTextField(
                        value = qtyInput.text,
                        onValueChange = {},
                        modifier = qtyFieldModifier,
                        label = { Text("Количество") },
                        readOnly = true,
                        singleLine = true,
                        onFocusChanged = { qtyKeypadVisible = it }
                    )
                    if (qtyKeypadVisible) {
                        Spacer(Modifier.height(8.dp))
                        QtyExpressionKeypad(
                            true,
                            onAppend = { c ->
                                applyQtyKeypadChar(qtyInput, c, true)?.let { qtyInput = it }
                            },
                            onBackspace = {
                                qtyInput = backspaceQtyKeypad(qtyInput)
                            },
                            onEnter = {
                                confirmSelectedQty()
                            }
                        )
                    }
                }
                else -> {
                    // The camera button appears only in camera mode and the clear button only when
                    // there is search text; with neither, no trailing icon is passed.
                    val trailingIcon: (@Composable () -> Unit)? =
                        if (useCameraRecipeScan || search.isNotEmpty()) {
                            {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    if (useCameraRecipeScan) {
                                        IconButton(
                                            onClick = { launchBarcodeCameraScan() },
                                            enabled = !scanBusy
                                        ) {
                                            Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                                        }
                                    }
                                    if (search.isNotEmpty()) {
                                        IconButton(
                                            onClick = {
                                                search = ""
                                                hardwareField?.setText("")
                                            }
                                        ) {
                                            Icon(Icons.Filled.Clear, contentDescription = null)
                                        }
                                    }
                                }
                            }
                        } else {
                            null
                        }
                    // Scanner modes use the field that reports its EditText and raw scans; with no
                    // scanner, a plain text field is used.
                    if (useHardwareRecipeScan) {
                        ScannerBarcodeOutlineField(
                            TextFieldValue(search, TextRange(search.length)),
                            { search = it },
                            { raw -> currentOnScannedBarcode(raw) },
                            Modifier.fillMaxWidth(),
                            "Търсене",
                            "Сканирай или търси",
                            { Icon(Icons.Filled.Search, contentDescription = null) },
                            trailingIcon,
                            { edit -> hardwareField = edit },
                            null,
                            true,
                            hardwareKeyboardSuppressGeneration
                        )
                    } else {
                        OutlinedTextField(
                            value = search,
                            onValueChange = { search = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Търсене") },
                            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                            trailingIcon = trailingIcon,
                            singleLine = true
                        )
                    }
                    error?.let { message ->
                        Text(
                            message,
                            modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // recipes is non-null here because of the earlier branch; an empty list and a
                    // search with no matches show different messages.
                    if (recipes.isEmpty()) {
                        Text("Няма намерени рецепти.")
                    } else if (filtered.isEmpty()) {
                        Text("Няма съвпадения за „$search“.")
                    } else {
                        Text(
                            "${filtered.size} ${if (filtered.size == 1) "рецепта" else "рецепти"}",
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            contentPadding = PaddingValues(bottom = 12.dp)
                        ) {
                            // LazyColumn keys must be unique, so each recipeAcct must appear only
                            // once in the list.
                            items(filtered, key = { it.recipeAcct }) { dto ->
                                Button(
                                    onClick = {
                                        openRecipeQty(dto)
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        recipeTitle(dto, isComplex),
                                        modifier = Modifier.fillMaxWidth()
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

/**
 * Follows baseContext through nested ContextWrappers until it finds a ComponentActivity, and
 * returns null if the chain ends without one.
 */
private fun findActivityForRecipeScan(context: Context): ComponentActivity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is ComponentActivity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Complex recipes use the trimmed recipe name. Simple recipes use "name (code)", or whichever of
 * the two is present. If nothing is present, the fallback is "Рецепта №" plus the account number,
 * for example "Рецепта №42".
 */
internal fun recipeTitle(r: ProductionRecipeListItemDTO, isComplex: Boolean): String {
    if (isComplex) {
        return r.recipeName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Рецепта №${r.recipeAcct}"
    }
    val code = r.code?.trim().orEmpty()
    val name = r.name?.trim().orEmpty()
    return when {
        name.isNotEmpty() && code.isNotEmpty() -> "$name ($code)"
        name.isNotEmpty() -> name
        code.isNotEmpty() -> code
        else -> "Рецепта №${r.recipeAcct}"
    }
}
