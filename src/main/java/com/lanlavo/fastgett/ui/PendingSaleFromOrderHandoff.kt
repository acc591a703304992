package com.lanlavo.fastgett.ui

/**
 * Hands a customer order from the pending-orders list to the sale screen: the list offers the
 * order before it navigates, the sale takes it once when it opens.
 */
object PendingSaleFromOrderHandoff {
    data class Request(val partnerId: Int, val documentNumber: Int)

    @Volatile
    private var pending: Request? = null

    fun offer(partnerId: Int, documentNumber: Int) {
        pending = Request(partnerId, documentNumber)
    }

    /** The offered order, cleared so that it is applied only once; null when none waits. */
    @Synchronized
    fun take(): Request? = pending.also { pending = null }
}
