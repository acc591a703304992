package com.lanlavo.fiscal

import com.lanlavo.fiscal.eltrade.EltradeException

/** Общи правила за бона, независими от марката на устройството. */
object FiscalReceiptPrinter {
    /**
     * Проверява купувача за фактура и връща данните му като един ред `име;ЕИК`.
     * Без име фактура не се издава.
     */
    fun invoiceBuyerPayload(buyer: FiscalInvoiceBuyer): String {
        val name = buyer.buyerName.trim()
        if (name.isEmpty()) throw EltradeException("Липсва име на купувача за фактура.")
        return "$name;${buyer.bulstat.trim()}"
    }
}
