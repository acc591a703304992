/*
 * Holds the state of the item picker's selected-item panel and the keypad plumbing that edits it.
 * Form values live in Compose snapshot state, so composables that read them recompose when they
 * change. Screen context lives in plain fields, which do not trigger recomposition on their own.
 * The owning screen calls syncFormFields and syncContext to push fresh values, and assigns the
 * lateinit callbacks before any panel code calls them. openStringExpressionKeypad ties an input
 * field to the custom keypad through getText and setText closures, and hands the keypad a
 * QtyKeypadSession.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.ui.components.appendQtyKeypadChar
import com.lanlavo.fastgett.ui.viewmodel.OrderRow
import com.lanlavo.fastgett.util.parseQtyExpression
import java.util.Locale

/**
 * Состояние формы выбранной позиции в пикере (панель «позиция выбрана»).
 */
class ItemPickerSelectedItemPanelHost {
    /**
     * Each form value below is a mutableStateOf delegate. Reading it inside composition subscribes
     * that scope, and assigning a different value invalidates it. Price is a plain String, while
     * quantity, line discount and the date fields are TextFieldValue, which also carries selection
     * and cursor.
     */
    var price by mutableStateOf("")
    var quantity by mutableStateOf(TextFieldValue(""))
    var lineDiscount by mutableStateOf(TextFieldValue(""))
    var purchaseLot by mutableStateOf("")
    var purchaseExpiry by mutableStateOf(TextFieldValue(""))
    var purchaseProduction by mutableStateOf(TextFieldValue(""))
    var purchaseSerial by mutableStateOf("")
    var purchaseLocation by mutableStateOf("")
    var salePriceText by mutableStateOf("")
    var salesMarkupText by mutableStateOf("")
    var tradeDiscountText by mutableStateOf("")
    var deliveryTotalText by mutableStateOf("")
    /**
     * Numeric rather than text, starting at 0.0 until syncFormFields supplies a value.
     */
    var deliveryListPrice by mutableStateOf(0.0)
    /**
     * Null means no pending draft. The host stores the result of
     * buildRevisionNewLotDraftFromPurchaseFields here through setPendingRevisionNewLot.
     */
    var pendingRevisionNewLot by mutableStateOf<RevisionNewLotDraft?>(null)
    /**
     * Null means no lot selection error to show.
     */
    var lotSelectionError by mutableStateOf<String?>(null)
    var revisionWeightCountedTotal by mutableStateOf<Double?>(null)
    var showRevisionWeightCount by mutableStateOf(false)

    /**
     * Overwrites all seventeen state fields in one call, with no validation or conversion. Only
     * the fields whose value actually differs invalidate their readers. Passing the current values
     * back is therefore cheap, but any argument left stale will roll its field back.
     */
    fun syncFormFields(
        price: String,
        quantity: TextFieldValue,
        lineDiscount: TextFieldValue,
        purchaseLot: String,
        purchaseExpiry: TextFieldValue,
        purchaseProduction: TextFieldValue,
        purchaseSerial: String,
        purchaseLocation: String,
        salePriceText: String,
        salesMarkupText: String,
        tradeDiscountText: String,
        deliveryTotalText: String,
        deliveryListPrice: Double,
        pendingRevisionNewLot: RevisionNewLotDraft?,
        lotSelectionError: String?,
        revisionWeightCountedTotal: Double?,
        showRevisionWeightCount: Boolean,
    ) {
        this.price = price
        this.quantity = quantity
        this.lineDiscount = lineDiscount
        this.purchaseLot = purchaseLot
        this.purchaseExpiry = purchaseExpiry
        this.purchaseProduction = purchaseProduction
        this.purchaseSerial = purchaseSerial
        this.purchaseLocation = purchaseLocation
        this.salePriceText = salePriceText
        this.salesMarkupText = salesMarkupText
        this.tradeDiscountText = tradeDiscountText
        this.deliveryTotalText = deliveryTotalText
        this.deliveryListPrice = deliveryListPrice
        this.pendingRevisionNewLot = pendingRevisionNewLot
        this.lotSelectionError = lotSelectionError
        this.revisionWeightCountedTotal = revisionWeightCountedTotal
        this.showRevisionWeightCount = showRevisionWeightCount
    }

    /**
     * Copies the screen context into plain fields. Parameters with defaults reset their field to
     * false whenever a caller leaves them out. This call also sets the lateinit focusManager, so
     * it must run before anything reads that field.
     */
    fun syncContext(
        selectedItem: ItemDTO?,
        isPurchaseFlow: Boolean,
        showCostPrices: Boolean,
        isManualLotPolicy: Boolean,
        storeLotsByItem: Map<Int, List<StoreDTO>>,
        isStornoCreditFlow: Boolean = false,
        singleRelabelPrintMode: Boolean,
        lotLabelPrintMode: Boolean,
        lotsSupportedByConfig: Boolean,
        isRevisionFlow: Boolean,
        initialEditRow: OrderRow?,
        discountFieldsEnabled: Boolean,
        documentDiscountPercent: Double,
        canEditPrice: Boolean,
        selectedRows: List<OrderRow>,
        autoCloseOnSubmit: Boolean,
        storeItems: Map<Int, Double>,
        showAvailableQuantities: Boolean,
        barcodeWeightCountEnabled: Boolean,
        preselectedItemId: Int?,
        showSalePriceFields: Boolean,
        hidePurchaseTradeAndSumFields: Boolean = false,
        productionCostReadOnly: Boolean = false,
        canEditSalePrice: Boolean,
        objectPriceGroup: Int,
        vatIncluded: Boolean,
        maxLineDiscountPercent: Double,
        effectivePriceGroup: Int,
        lastPrices: Map<Int, Double>,
        panelMaxHeight: Dp,
        bottomBarInset: Dp,
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
        focusRequester: FocusRequester,
    ) {
        this.selectedItem = selectedItem
        this.isPurchaseFlow = isPurchaseFlow
        this.showCostPrices = showCostPrices
        this.isManualLotPolicy = isManualLotPolicy
        this.storeLotsByItem = storeLotsByItem
        this.isStornoCreditFlow = isStornoCreditFlow
        this.singleRelabelPrintMode = singleRelabelPrintMode
        this.lotLabelPrintMode = lotLabelPrintMode
        this.lotsSupportedByConfig = lotsSupportedByConfig
        this.isRevisionFlow = isRevisionFlow
        this.initialEditRow = initialEditRow
        this.discountFieldsEnabled = discountFieldsEnabled
        this.documentDiscountPercent = documentDiscountPercent
        this.canEditPrice = canEditPrice
        this.selectedRows = selectedRows
        this.autoCloseOnSubmit = autoCloseOnSubmit
        this.storeItems = storeItems
        this.showAvailableQuantities = showAvailableQuantities
        this.barcodeWeightCountEnabled = barcodeWeightCountEnabled
        this.preselectedItemId = preselectedItemId
        this.showSalePriceFields = showSalePriceFields
        this.hidePurchaseTradeAndSumFields = hidePurchaseTradeAndSumFields
        this.productionCostReadOnly = productionCostReadOnly
        this.canEditSalePrice = canEditSalePrice
        this.objectPriceGroup = objectPriceGroup
        this.vatIncluded = vatIncluded
        this.maxLineDiscountPercent = maxLineDiscountPercent
        this.effectivePriceGroup = effectivePriceGroup
        this.lastPrices = lastPrices
        this.panelMaxHeight = panelMaxHeight
        this.bottomBarInset = bottomBarInset
        this.focusManager = focusManager
        this.keyboardController = keyboardController
        this.focusRequester = focusRequester
    }

    /**
     * Plain vars rather than state, so changing one does not recompose anything by itself. Readers
     * see the new value only the next time they execute.
     */
    var selectedItem: ItemDTO? = null
    var isPurchaseFlow = false
    var showCostPrices = false
    var isManualLotPolicy = false
    var storeLotsByItem: Map<Int, List<StoreDTO>> = emptyMap()
    var isStornoCreditFlow = false
    var singleRelabelPrintMode = false
    var lotLabelPrintMode = false
    var lotsSupportedByConfig = false
    var isRevisionFlow = false
    var initialEditRow: OrderRow? = null
    var discountFieldsEnabled = false
    var documentDiscountPercent = 0.0
    var canEditPrice = false
    var selectedRows: List<OrderRow> = emptyList()
    var autoCloseOnSubmit = false
    var storeItems: Map<Int, Double> = emptyMap()
    var showAvailableQuantities = false
    var barcodeWeightCountEnabled = false
    var preselectedItemId: Int? = null
    var showSalePriceFields = false
    var hidePurchaseTradeAndSumFields = false
    var productionCostReadOnly = false
    var canEditSalePrice = false
    var objectPriceGroup = 0
    var vatIncluded = false
    var maxLineDiscountPercent = 0.0
    var effectivePriceGroup = 0
    var lastPrices: Map<Int, Double> = emptyMap()
    var panelMaxHeight: Dp = 0.dp
    var bottomBarInset: Dp = 0.dp
    /**
     * Reading this before the first syncContext throws UninitializedPropertyAccessException.
     */
    lateinit var focusManager: FocusManager
    var keyboardController: SoftwareKeyboardController? = null
    /**
     * A fresh requester is created here, but each syncContext replaces it with the caller's
     * instance.
     */
    var focusRequester = FocusRequester()
    /**
     * While this is null, openStringExpressionKeypad only hides the system keyboard and no keypad
     * session is started.
     */
    var setQtyKeypadSession: ((QtyKeypadSession) -> Unit)? = null
    /**
     * Used as the default Enter action of the keypad. When it is null, Enter still resolves the
     * expression but submits nothing.
     */
    var invokeStickySubmit: (() -> Unit)? = null

    /**
     * Every lateinit callback must be assigned by the host before use, or the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var clearPickerFormAfterAdd: () -> Unit
    /**
     * Takes fifteen positional arguments, the same shape as onItemSelected. Argument order must
     * match the host's implementation exactly, because nothing here names them.
     */
    lateinit var addItem: (ItemDTO, Double, Double, Double, String, Int, String, String, String, Double, String, Double, Double, Double, Double) -> Unit
    lateinit var buildRevisionNewLotDraftFromPurchaseFields: (
        Int, String, Double, String, TextFieldValue, TextFieldValue, String, String
    ) -> RevisionNewLotDraft
    /**
     * Nullable, unlike most callbacks here, so callers must invoke it with a null check.
     */
    var onAddRevisionExtraLot: ((
        ItemDTO, Double, Double, String, String, String, String, String
    ) -> Unit)? = null

    lateinit var pushAddedToast: (String) -> Unit
    lateinit var setSelectedItem: (ItemDTO) -> Unit
    lateinit var onPreselectedScanDismissed: () -> Unit
    lateinit var setRevisionQuantityFromDouble: (Double, ItemDTO) -> Unit
    lateinit var setRevisionWeightCountedTotal: (Double?) -> Unit
    lateinit var setShowRevisionWeightCount: (Boolean) -> Unit
    lateinit var unitPriceForDocument: (ItemDTO) -> Double
    lateinit var catalogSalePriceForObject: (ItemDTO) -> Double
    lateinit var setPrice: (String) -> Unit
    lateinit var scheduleSearchFieldRefocus: () -> Unit
    lateinit var setPurchaseLot: (String) -> Unit
    lateinit var setPurchaseExpiry: (TextFieldValue) -> Unit
    lateinit var setPurchaseProduction: (TextFieldValue) -> Unit
    lateinit var setPurchaseSerial: (String) -> Unit
    lateinit var setPurchaseLocation: (String) -> Unit
    lateinit var setSalePriceText: (String) -> Unit
    lateinit var recomputeMarkupFromSalePrice: (String?) -> Unit
    lateinit var recomputeSalePriceFromMarkup: (String?) -> Unit
    lateinit var setLineDiscount: (TextFieldValue) -> Unit
    lateinit var setQuantity: (TextFieldValue) -> Unit
    lateinit var setTradeDiscountText: (String) -> Unit
    lateinit var setSalesMarkupText: (String) -> Unit
    lateinit var setLotSelectionError: (String?) -> Unit
    lateinit var setPendingRevisionNewLot: (RevisionNewLotDraft?) -> Unit
    lateinit var onItemSelected: (ItemDTO, Double, Double, Double, String, Int, String, String, String, Double, String, Double, Double, Double, Double) -> Unit
    lateinit var applyDeliveryTotal: (String) -> Unit
    lateinit var setDeliveryTotalText: (String) -> Unit
    lateinit var recomputeDeliveryTotal: () -> Unit
    lateinit var setDeliveryListPrice: (Double) -> Unit
    /**
     * Nullable, so the sticky submit action may simply never be registered.
     */
    var setStickySubmit: ((() -> Unit, Boolean) -> Unit)? = null
    lateinit var applyTradeDiscount: (String) -> Unit
    lateinit var recomputeMarkupFromPrices: (String?, String) -> Unit
    lateinit var formatCountedQtyBadge: (ItemDTO, Double) -> String
    lateinit var formatLotEndDate: (String?) -> String?
    lateinit var onDismiss: () -> Unit
    lateinit var parseDecimalText: (String) -> Double

    // Хелпер для форматирования цен: убирает хвостовые нули, оставляя минимум два знака после точки
    fun formatPriceCompact(v: Double): String {
        // Locale.US guarantees a dot as the separator regardless of device locale, and the value
        // is rounded to four decimals. For example, 12.5 becomes "12.5000" and 3.14159 becomes
        // "3.1416".
        val s = String.format(Locale.US, "%.4f", v)
        val dot = s.indexOf('.')
        var end = s.length
        // Only trailing zeros beyond the second decimal are removed. "12.5000" stops at "12.50",
        // "7.0000" becomes "7.00", and "3.1416" stays unchanged because its last character is not
        // a zero.
        while (end > dot + 3 && s[end - 1] == '0') end--
        return s.substring(0, end)
    }

    /** Любое поле ввода — своя клавиатура вместо системной. */
    fun openStringExpressionKeypad(
        getText: () -> String,
        setText: (String) -> Unit,
        allowDecimal: Boolean = true,
        maxFractionDigits: Int = 4,
        maxIntegerDigits: Int = 8,
        formatResolved: (Double) -> String = { formatPriceCompact(it) },
        onAfterChange: () -> Unit = {},
        onEnter: () -> Unit = { invokeStickySubmit?.invoke() },
    ) {
        // Hides the system keyboard so it does not cover or compete with the custom keypad.
        keyboardController?.hide()
        // Первое нажатие заменяет текущий текст поля
        val replaceMode = booleanArrayOf(true)
        // Enter parses the field with parseQtyExpression and, when that succeeds, replaces the
        // text with formatResolved. With the default formatter, a result of 2.5 becomes "2.50".
        // The onEnter callback runs whether or not parsing succeeded.
        setQtyKeypadSession?.invoke(
            QtyKeypadSession(
                allowDecimal,
                onDigit = { ch ->
                    val cur = if (replaceMode[0]) {
                        // The first key press in a session clears replace mode even if the keypad
                        // then rejects the character. So after a rejected first key, the old text
                        // stays and later digits append to it.
                        replaceMode[0] = false
                        ""
                    } else {
                        // After the first key, new characters append to whatever the field
                        // currently holds, read fresh through getText.
                        getText()
                    }
                    val next = appendQtyKeypadChar(
                        cur, ch, allowDecimal, maxIntegerDigits, maxFractionDigits,
                    )
                    if (next != null) {
                        // A null from appendQtyKeypadChar means the character was not accepted
                        // under the digit limits. In that case neither setText nor onAfterChange
                        // runs. For example, with field "150", pressing 7 first yields "7", not
                        // "1507".
                        setText(next)
                        onAfterChange()
                    }
                },
                onBackspace = {
                    if (replaceMode[0]) {
                        // The first backspace of a session clears the whole field instead of
                        // deleting one character.
                        replaceMode[0] = false
                        setText("")
                    } else {
                        // On an empty field dropLast returns an empty string, so repeated
                        // backspace stays at "".
                        setText(getText().dropLast(1))
                    }
                    onAfterChange()
                },
                onEnter = {
                    val v = parseQtyExpression(getText())
                    if (v != null) setText(formatResolved(v))
                    onEnter()
                },
            ),
        )
    }
}
