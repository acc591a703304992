/*
 * Looks up a partner for the typed query and reports a found flag, a user-facing message and the
 * lookup data through done. Blank input, HTTP errors and network failures all end in done(false,
 * message, null).
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.PartnerLookupInfoDTO
import com.lanlavo.fastgett.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import java.util.concurrent.CancellationException

internal class SettlementPartnerLookup(
    private val query: String,
    private val done: (Boolean, String, PartnerLookupInfoDTO?) -> Unit,
    private val api: MicroinvestApiService,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val q = query.trim()
        if (q.isBlank()) {
            done(false, "Въведете Bulstat, ДДС номер или име.", null)
            return
        }
        try {
            val response = api.lookupPartner(PartnerLookupRequestDTO(q))
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                done(false, "Грешка ${response.code()} при справка.", null)
                return
            }
            // A partner is found only when the response is ok, marked found and carries lookup
            // data. Otherwise the server's message is shown, unless it is blank.
            val found = body.ok && body.found && body.lookup != null
            val msg = if (found) "Намерен е клиент." else (if (body.message.isBlank()) "Клиентът не е намерен." else body.message)
            done(found, msg, body.lookup)
        } catch (e: Exception) {
            // Rethrow so that a cancelled coroutine stops instead of reporting a connection error.
            if (e is CancellationException) throw e
            done(false, e.message ?: "Грешка при връзка.", null)
        }
    }
}
