/*
 * Keeps a barcode scan field focused while holding the soft keyboard back unless it is explicitly
 * asked for. Free helpers hide or show the IME through InputMethodManager, walk a context chain to
 * its Activity, and run a clear-focus, clear-input, refocus, re-hide sequence with short delays.
 * QuickScanBarcodeField picks between a plain Compose OutlinedTextField and
 * ScannerBarcodeOutlineField, which hosts a platform EditText inside the Material outlined
 * decoration. That EditText reports text upward, submits on Done, Enter or an embedded newline,
 * and mirrors its focus into the shared interaction source. It opens the keyboard only after
 * requestSoftKeyboard sets the softKeyboardRequested flag.
 */
package com.lanlavo.fastgett.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Когато полето е в диалог, поддържа клавиатурата скрита чрез Window.setSoftInputMode. */
@Composable
fun SuppressDialogKeyboardEffect() {
    // The view's parent is a DialogWindowProvider only when the content is hosted in a Compose
    // Dialog; otherwise dialogWindow is null and the window mode is left untouched.
    val dialogView = LocalView.current
    val context = LocalContext.current
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    DisposableEffect(dialogView) {
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // The previous mode is saved so onDispose can put it back; when there is no dialog window
        // it stays null and nothing is restored.
        val previousSoftInputMode = dialogWindow?.attributes?.softInputMode
        // The state and adjust bits are separate parts of softInputMode, so OR-ing them applies
        // both: keep hidden and do not resize or pan.
        dialogWindow?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        onDispose {
            previousSoftInputMode?.let { dialogWindow?.setSoftInputMode(it) }
        }
    }
    // Runs once per dialogView and hides a keyboard that may already be up, through both the
    // Compose controller and InputMethodManager.
    LaunchedEffect(dialogView) {
        softwareKeyboardController?.hide()
        hideIme(context, dialogView)
    }
}

/**
 * Hiding works by window token with flags 0, so it affects the IME for the whole window the view
 * belongs to, not just that view.
 */
fun hideIme(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * SHOW_IMPLICIT marks the request as not made explicitly by the user; the IME normally opens only
 * for the focused view, which is why callers request focus first.
 */
fun showIme(context: Context, view: View) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/** Системна Activity / Compose може да пусне IME след requestFocus; явно hide след scan. */
fun refocusHardwareScanField(context: Context, editText: EditText?) {
    // A null EditText makes the call a no-op.
    val view = editText ?: return
    // Cleared before requestFocus so gaining focus does not itself open the keyboard; the hide
    // afterwards covers a keyboard opened by other means.
    view.showSoftInputOnFocus = false
    view.requestFocus()
    hideIme(context, view)
}

/** Скрива IME върху целия прозорец на Activity, до която води контекстът. */
fun hideImeForActivity(context: Context) {
    // Unwraps ContextWrapper layers, such as a theme wrapper around an Activity, until an Activity
    // is found; if the chain ends without one, nothing is hidden.
    var ctx: Context? = context
    while (ctx != null) {
        if (ctx is Activity) {
            // Any view in the Activity window supplies the same window token, so the decor view
            // stands in when nothing is focused.
            val anchor = ctx.currentFocus ?: ctx.window.decorView
            hideIme(context, anchor)
            return
        }
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
}

/**
 * Почистен scan field: нулира hardware EditText/Compose focus и reinforce-ва hide в няколко стъпки.
 */
suspend fun refocusQuickScanField(
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    hardwareScanEditText: EditText?,
    composeFocusRequester: FocusRequester,
    useHardwareScanField: Boolean,
    clearInput: () -> Unit
): Boolean {
    // First phase: hide the keyboard three ways and force-clear Compose focus, so the field is
    // unfocused before the input is reset.
    keyboardController?.hide()
    focusManager.clearFocus(force = true)
    hideImeForActivity(context)
    // The 120 ms pause separates the unfocus and hide from the reset and refocus that follow.
    delay(120)

    // Clearing happens while no field is focused, between the two focus phases.
    clearInput()

    // Hardware path: the result is whether the EditText really holds focus, and a null EditText
    // yields false; Compose path: requestFocus throws when the requester is not attached to a
    // node, and runCatching turns that into false.
    val focused = if (useHardwareScanField) {
        if (hardwareScanEditText != null) {
            hardwareScanEditText.showSoftInputOnFocus = false
            hardwareScanEditText.requestFocus()
            hideIme(context, hardwareScanEditText)
            hardwareScanEditText.hasFocus()
        } else {
            false
        }
    } else {
        runCatching {
            composeFocusRequester.requestFocus()
            true
        }.getOrDefault(false)
    }

    // Second phase after 80 ms repeats the hide and turns off showSoftInputOnFocus on the EditText
    // whenever one exists, even on the Compose path.
    delay(80)
    keyboardController?.hide()
    hideImeForActivity(context)
    hardwareScanEditText?.let {
        it.showSoftInputOnFocus = false
        hideIme(context, it)
    }

    // The hardware result is read again after the delay, so focus lost during those 80 ms returns
    // false; the Compose path returns the earlier result.
    return if (useHardwareScanField) {
        hardwareScanEditText != null && hardwareScanEditText.hasFocus()
    } else {
        focused
    }
}

/**
 * In hardware mode the plain text from the EditText is wrapped into a TextFieldValue with the
 * cursor at the end, e.g. "123" gives selection 3..3, and focus is driven through the EditText
 * handed to onHardwareEditTextReady; in Compose mode focus goes through composeFocusRequester and
 * onFocusChanged.
 */
@Composable
fun QuickScanBarcodeField(
    useHardwareScannerInput: Boolean,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "\u0411\u0430\u0440\u043a\u043e\u0434 / \u0431\u044a\u0440\u0437\u043e \u0434\u043e\u0431\u0430\u0432\u044f\u043d\u0435",
    placeholder: String = "",
    composeFocusRequester: FocusRequester,
    onHardwareEditTextReady: (EditText) -> Unit = {},
    trailingIcon: (@Composable () -> Unit)? = null,
    onFocusChanged: (Boolean) -> Unit = {}
) {
    if (useHardwareScannerInput) {
        ScannerBarcodeOutlineField(
            value = value,
            onValueChange = { text ->
                onValueChange(TextFieldValue(text, selection = TextRange(text.length)))
            },
            onSubmit = onSubmit,
            modifier = modifier,
            label = label,
            placeholder = placeholder,
            trailingIcon = trailingIcon,
            onEditTextReady = onHardwareEditTextReady
        )
    } else {
        val softwareKeyboardController = LocalSoftwareKeyboardController.current
        // The Search action submits the current value.text without clearing it, so resetting the
        // field after a submit is up to the caller.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .focusRequester(composeFocusRequester)
                .onFocusChanged { state -> onFocusChanged(state.isFocused) },
            singleLine = true,
            label = { Text(label, maxLines = 1) },
            placeholder = { Text(placeholder) },
            trailingIcon = trailingIcon,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Search
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    onSubmit(value.text)
                }
            )
        )
    }
}

/**
 * Draws label, outline and icons with Material's DecorationBox and Container while a platform
 * EditText takes the input. keyboardSuppressKey and keyboardShowKey act as counters: each new
 * value relaunches the matching effect once.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun ScannerBarcodeOutlineField(
    value: TextFieldValue,
    onValueChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
    placeholder: String,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    onEditTextReady: (EditText) -> Unit = {},
    interactionSource: MutableInteractionSource? = null,
    allowSoftKeyboardOnTap: Boolean = false,
    keyboardSuppressKey: Int = 0,
    keyboardShowKey: Int = 0
) {
    // Holds the EditText created in the factory so the effects can reach it; it stays null until
    // the view exists.
    val scannerEditText = remember { mutableStateOf<EditText?>(null) }
    // The only switch that lets the keyboard open; requestSoftKeyboard sets it, and each new
    // keyboardSuppressKey value resets it.
    val softKeyboardRequested = remember { mutableStateOf(false) }
    // The stored Focus is needed because Unfocus must reference the same Focus object for the
    // interaction source to pair them.
    val selfManagedFocusInteraction = remember { mutableStateOf<FocusInteraction.Focus?>(null) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val defaultInteractionSource = remember { MutableInteractionSource() }
    // A caller-supplied source lets outside code observe the same press and focus interactions the
    // decoration draws from.
    val effectiveInteractionSource = interactionSource ?: defaultInteractionSource
    val tapScope = rememberCoroutineScope()
    val colors = OutlinedTextFieldDefaults.colors()
    val textStyle = MaterialTheme.typography.bodyLarge
    val density = LocalDensity.current
    val primaryTextColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val cursorColor = MaterialTheme.colorScheme.primary.toArgb()
    // Cursor size in pixels for the GradientDrawable, e.g. at density 3.0 this gives 6 by 60 px.
    val cursorWidthPx = with(density) { 2.dp.roundToPx() }
    val cursorHeightPx = with(density) { 20.dp.roundToPx() }

    // Also runs on first composition with key 0; then the EditText is usually still null, so only
    // the flag is reset.
    LaunchedEffect(keyboardSuppressKey) {
        softKeyboardRequested.value = false
        scannerEditText.value?.let { edit ->
            edit.showSoftInputOnFocus = false
            keyboardController?.hide()
            hideIme(context, edit)
        }
    }
    // Non-positive keys are skipped so the first composition never opens the keyboard; after 30 ms
    // the keyboard is requested for the existing EditText.
    LaunchedEffect(keyboardShowKey) {
        if (keyboardShowKey <= 0) return@LaunchedEffect
        delay(30)
        scannerEditText.value?.let { edit ->
            requestSoftKeyboard(
                context = context,
                keyboardController = keyboardController,
                softKeyboardRequested = softKeyboardRequested,
                editText = edit
            )
        }
    }
    // Relaunches when the EditText appears or the flag flips: false blocks the keyboard on focus,
    // true allows it and shows it after 30 ms.
    LaunchedEffect(scannerEditText.value, softKeyboardRequested.value) {
        val edit = scannerEditText.value ?: return@LaunchedEffect
        if (!softKeyboardRequested.value) {
            edit.showSoftInputOnFocus = false
            return@LaunchedEffect
        }
        edit.showSoftInputOnFocus = true
        delay(30)
        showIme(context, edit)
        keyboardController?.show()
    }

    Box(
        modifier = modifier
            .excludeFromOutsideTapDismiss()
            .trackAsInputField(),
        contentAlignment = Alignment.TopStart
    ) {
        OutlinedTextFieldDefaults.DecorationBox(
            value = value.text,
            innerTextField = {
                AndroidView(
                    factory = { ctx ->
                        EditText(ctx).apply {
                            // The initial value follows the flag at creation; the update block
                            // keeps it in sync afterwards.
                            showSoftInputOnFocus = softKeyboardRequested.value
                            setSingleLine(true)
                            setBackgroundColor(android.graphics.Color.TRANSPARENT)
                            setPadding(0, 0, 0, 0)
                            setTextColor(primaryTextColor)
                            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, textStyle.fontSize.value)
                            // Done is the action that the editor-action listener below handles.
                            imeOptions = EditorInfo.IME_ACTION_DONE
                            // textCursorDrawable can only be set from API 29, so older devices
                            // keep the default cursor.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                textCursorDrawable = GradientDrawable().apply {
                                    setSize(cursorWidthPx, cursorHeightPx)
                                    setColor(cursorColor)
                                }
                            }
                            // Clears first, then submits: "ABC" is read, setText("") makes the
                            // TextWatcher report "" through onValueChange, then onSubmit("ABC")
                            // runs. An empty field is cleared and nothing is submitted.
                            setOnEditorActionListener { textView, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    val raw = textView.text?.toString().orEmpty()
                                    textView.setText("")
                                    if (raw.isNotEmpty()) onSubmit(raw)
                                    true
                                } else {
                                    false
                                }
                            }
                            // Only ACTION_DOWN of Enter is consumed and submitted; the matching
                            // ACTION_UP returns false and gets default handling.
                            setOnKeyListener { _, keyCode, event ->
                                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                                    val raw = text?.toString().orEmpty()
                                    setText("")
                                    if (raw.isNotEmpty()) onSubmit(raw)
                                    true
                                } else {
                                    false
                                }
                            }
                            // emit is a suspend call, so focus changes are forwarded in tapScope.
                            // Gaining focus stores a new Focus; losing it emits Unfocus for the
                            // stored one and clears it. A loss with nothing stored emits nothing.
                            setOnFocusChangeListener { _, hasEditFocus ->
                                tapScope.launch {
                                    val interaction = selfManagedFocusInteraction.value
                                    if (hasEditFocus) {
                                        val newInteraction = FocusInteraction.Focus()
                                        selfManagedFocusInteraction.value = newInteraction
                                        effectiveInteractionSource.emit(newInteraction)
                                    } else if (interaction != null) {
                                        effectiveInteractionSource.emit(
                                            FocusInteraction.Unfocus(interaction)
                                        )
                                        selfManagedFocusInteraction.value = null
                                    }
                                }
                            }
                            // Press and Release are emitted so the decoration shows tap feedback,
                            // then the keyboard is requested.
                            if (allowSoftKeyboardOnTap) {
                                setOnClickListener {
                                    tapScope.launch {
                                        val press = PressInteraction.Press(Offset.Zero)
                                        effectiveInteractionSource.emit(press)
                                        effectiveInteractionSource.emit(PressInteraction.Release(press))
                                    }
                                    requestSoftKeyboard(
                                        context = context,
                                        keyboardController = keyboardController,
                                        softKeyboardRequested = softKeyboardRequested,
                                        editText = this
                                    )
                                }
                                // Returning false leaves the touch to normal handling, so the
                                // click listener still fires and one tap may run
                                // requestSoftKeyboard twice with the same steps.
                                setOnTouchListener { _, event ->
                                    if (event.action == android.view.MotionEvent.ACTION_UP) {
                                        requestSoftKeyboard(
                                            context = context,
                                            keyboardController = keyboardController,
                                            softKeyboardRequested = softKeyboardRequested,
                                            editText = this
                                        )
                                    }
                                    false
                                }
                            }
                            // Подава въведения текст нагоре; ред, завършващ с нов ред, се изпраща като баркод.
                            addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                                // Handles input that arrives as text ending in a newline:
                                // "ABC\r\nX" submits "ABC" and drops the rest. The setText("")
                                // re-enters this method with "", which goes to onValueChange. A
                                // lone "\n" only clears the field.
                                override fun afterTextChanged(s: Editable?) {
                                    val raw = s?.toString().orEmpty()
                                    if (raw.contains('\n')) {
                                        val barcode = raw.substringBefore('\n').trimEnd('\r')
                                        setText("")
                                        if (barcode.isNotEmpty()) onSubmit(barcode)
                                    } else {
                                        onValueChange(raw)
                                    }
                                }
                            })
                            // This state write relaunches the effect keyed on scannerEditText,
                            // applying the current keyboard flag to the new view.
                            scannerEditText.value = this
                            onEditTextReady(this)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 24.dp),
                    update = { editText ->
                        editText.showSoftInputOnFocus = softKeyboardRequested.value
                        editText.setTextColor(primaryTextColor)
                        val current = editText.text?.toString().orEmpty()
                        if (current != value.text) {
                            // Written only when the texts differ, so typing that is already
                            // reported and recomposed back is not reset; this setText fires the
                            // TextWatcher, which reports the same text upward again.
                            editText.setText(value.text)
                            // The cursor is clamped to the text, e.g. selection end 10 with text
                            // "1234" becomes 4.
                            val cursor = value.selection.end.coerceIn(0, value.text.length)
                            editText.setSelection(cursor)
                        }
                    }
                )
            },
            enabled = true,
            singleLine = true,
            visualTransformation = VisualTransformation.None,
            interactionSource = effectiveInteractionSource,
            isError = false,
            label = { Text(label, maxLines = 1) },
            placeholder = { Text(placeholder) },
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            colors = colors,
            contentPadding = OutlinedTextFieldDefaults.contentPadding(),
            container = {
                OutlinedTextFieldDefaults.Container(
                    enabled = true,
                    isError = false,
                    interactionSource = effectiveInteractionSource,
                    colors = colors
                )
            }
        )
    }
}

/**
 * Setting the flag also relaunches the flag-keyed effect, so the keyboard is shown now and asked
 * for again after its 30 ms delay.
 */
private fun requestSoftKeyboard(
    context: Context,
    keyboardController: SoftwareKeyboardController?,
    softKeyboardRequested: MutableState<Boolean>,
    editText: EditText
) {
    softKeyboardRequested.value = true
    editText.showSoftInputOnFocus = true
    editText.requestFocus()
    showIme(context, editText)
    keyboardController?.show()
}
