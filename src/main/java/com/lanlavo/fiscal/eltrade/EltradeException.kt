/*
 * Signals ELTRADE command failures, with an optional underlying cause attached.
 */
package com.lanlavo.fiscal.eltrade

class EltradeException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
