package com.lanlavo.fastgett.util

import com.lanlavo.fastgett.data.model.StoreDTO
import java.util.Locale
import kotlin.math.abs

/**
 * Stock rules shared by the item pickers. A document row and the stock lot it was taken from
 * must give the same [storeLotIdentityKey]: lot id null reads as 1 (the rows' default), a blank
 * lot reads as "NA" (any case), prices compare at 4 decimals.
 */
object StoreQuantityRules {
    private const val QTY_EPSILON = 1e-6

    /** A stock quantity other than zero (within float noise); negative stock counts. */
    fun isMeaningful(quantity: Double): Boolean = abs(quantity) > QTY_EPSILON

    /** Price at 4 decimals; null reads as 0. */
    fun priceKey(price: Double?): String = String.format(Locale.US, "%.4f", price ?: 0.0)

    fun pricesEqual(a: Double?, b: Double?): Boolean = priceKey(a) == priceKey(b)

    fun storeLotIdentityKey(lotId: Int?, lot: String?, price: Double?): String {
        val lotNo = lot?.trim()?.ifBlank { null }?.uppercase(Locale.ROOT) ?: "NA"
        return "${lotId ?: 1}|$lotNo|${priceKey(price)}"
    }

    fun storeLotIdentityKey(store: StoreDTO): String =
        storeLotIdentityKey(store.lotId, store.lot, store.price)
}
