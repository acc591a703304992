/*
 * Loads a tapped item into the line editor by setting the selected item and price text. Unless the
 * same item is being re-selected during an edit, it also resets the quantity, discount and lot
 * fields. It then prepares the delivery helpers in the purchase flow and fills or clears the
 * sale-price and markup fields.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.ui.viewmodel.OrderRow

internal class SelectItemAction(
    private val isPurchaseFlow: Boolean,
    private val isRevisionFlow: Boolean,
    private val isStornoCreditFlow: Boolean,
    private val initialEditRow: OrderRow?,
    private val item: ItemDTO,
    private val itemPrice: Double,
    private val showSalePriceFields: Boolean,
    private val selectedItem: MutableState<ItemDTO?>,
    private val price: MutableState<String>,
    private val quantity: MutableState<TextFieldValue>,
    private val lineDiscount: MutableState<TextFieldValue>,
    private val purchaseLot: MutableState<String>,
    private val purchaseExpiry: MutableState<TextFieldValue>,
    private val purchaseProduction: MutableState<TextFieldValue>,
    private val purchaseSerial: MutableState<String>,
    private val purchaseLocation: MutableState<String>,
    private val lotsSupportedByConfig: Boolean,
    private val effectiveStoreLotsByItem: Map<Int, List<StoreDTO>>,
    private val tradeDiscountText: MutableState<String>,
    private val deliveryTotalText: MutableState<String>,
    private val objectPriceGroup: Int,
    private val salePriceText: MutableState<String>,
    private val salesMarkupText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // True only in the purchase, revision or storno-credit flows when both the row being
        // edited and the current selection are this item. For example, tapping the item of the
        // edited row again keeps its typed quantity and lot data. It must be computed before the
        // next line overwrites selectedItem, or the last check would always pass.
        val isSameEdit = (isPurchaseFlow || isRevisionFlow || isStornoCreditFlow) &&
            initialEditRow?.item?.id == item.id &&
            selectedItem.value?.id == item.id

        selectedItem.value = item
        price.value = formatPriceCompact(itemPrice)
        if (!isSameEdit) {
            // Quantity starts at 1 with that digit selected so typing replaces it, while the
            // discount starts at 0 with the cursor placed after it.
            quantity.value = TextFieldValue("1", selection = TextRange(0, 1))
            lineDiscount.value = TextFieldValue("0", selection = TextRange(1))
            // Lot fields are cleared for purchase and revision, and for storno credit only when
            // stornoManualLotFieldsForItem is true for this item; the sale flow leaves them as
            // they are.
            when {
                isPurchaseFlow || isRevisionFlow -> {
                    purchaseLot.value = ""
                    purchaseExpiry.value = TextFieldValue("", selection = TextRange.Zero)
                    purchaseProduction.value = TextFieldValue("", selection = TextRange.Zero)
                    purchaseSerial.value = ""
                    purchaseLocation.value = ""
                }
                stornoManualLotFieldsForItem(isStornoCreditFlow, lotsSupportedByConfig, effectiveStoreLotsByItem, item.id) -> {
                    purchaseLot.value = ""
                    purchaseExpiry.value = TextFieldValue("", selection = TextRange.Zero)
                    purchaseProduction.value = TextFieldValue("", selection = TextRange.Zero)
                    purchaseSerial.value = ""
                    purchaseLocation.value = ""
                }
            }
        }
        // initDeliveryHelpers receives the price and quantity states already updated above, along
        // with the catalog price formatted the same way as the price text.
        if (isPurchaseFlow) {
            initDeliveryHelpers(
                tradeDiscountText = tradeDiscountText,
                priceText = price,
                quantity = quantity,
                deliveryTotalText = deliveryTotalText,
                listPriceStr = formatPriceCompact(itemPrice),
            )
        }
        if (showSalePriceFields) {
            // A sale price of zero or less counts as absent and leaves the field blank; the markup
            // is then recomputed from the catalog price and the sale-price text just written.
            val sp = catalogSalePriceForObject(objectPriceGroup, item)
            salePriceText.value = if (sp > 0.0) formatPrice2(sp) else ""
            recomputeMarkupFromPrices(salesMarkupText, formatPriceCompact(itemPrice), salePriceText.value)
        } else {
            // With the sale-price fields hidden, both texts are emptied so that no value from a
            // previous item remains.
            salePriceText.value = ""
            salesMarkupText.value = ""
        }
    }
}
