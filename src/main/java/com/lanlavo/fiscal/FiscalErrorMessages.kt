/*
 * Maps a fiscal-device failure to a user message by walking the cause chain and returning on the
 * first known exception type.
 */
package com.lanlavo.fiscal

import com.lanlavo.fiscal.eltrade.EltradeException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Текст за потребителя при грешка от фискалното устройство. */
object FiscalErrorMessages {
    fun userMessage(error: Throwable): String {
        var t: Throwable? = error
        while (t != null) {
            // Timeout and connect errors are IOExceptions, so they are tested before the general
            // IOException case.
            when (t) {
                is EltradeException -> return t.message ?: "Грешка от фискалното устройство."
                is SocketTimeoutException -> return "Фискалното устройство не отговаря (таймаут)."
                is ConnectException, is UnknownHostException ->
                    return "Няма връзка с фискалното устройство. Проверете IP адреса и порта."
                is IOException -> return "Връзката с фискалното устройство прекъсна: ${t.message ?: t.javaClass.simpleName}"
            }
            t = t.cause
        }
        // Nothing known in the chain: the outer error's message or class name.
        return error.message ?: error.javaClass.simpleName
    }
}
