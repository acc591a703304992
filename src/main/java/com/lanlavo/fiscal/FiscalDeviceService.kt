package com.lanlavo.fiscal

import android.content.Context
import com.lanlavo.fiscal.eltrade.EltradeApi
import com.lanlavo.fiscal.eltrade.EltradeConstants
import com.lanlavo.fiscal.eltrade.EltradeException
import com.lanlavo.fiscal.eltrade.EltradeProtocol

/**
 * Връзката с фискалното устройство: пази настройките и отворената връзка и
 * изпълнява командите една по една.
 */
class FiscalDeviceService(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var config: FiscalDeviceConfig? = null
    private var protocol: EltradeProtocol? = null

    /** Нови настройки; при промяна старата връзка се затваря. */
    @Synchronized
    fun rebindConfig(config: FiscalDeviceConfig) {
        if (config == this.config) return
        disconnect()
        this.config = config
    }

    @Synchronized
    fun connect() {
        api()
    }

    @Synchronized
    fun disconnect() {
        protocol?.close()
        protocol = null
    }

    /** Анулира отворен бон, ако има такъв. */
    @Synchronized
    fun emergencyCancelOpenReceipt() {
        api().voidReceipt()
    }

    @Synchronized
    fun printSale(document: FiscalSaleDocument): FiscalPrintResult {
        val api = api()
        api.printFiscalSale(document)
        return numbered(api, "Фискален бон")
    }

    @Synchronized
    fun printStorno(document: FiscalStornoDocument): FiscalPrintResult {
        val api = api()
        api.printStorno(document)
        return numbered(api, "Сторно бон")
    }

    @Synchronized
    fun printNonFiscal(document: FiscalNonFiscalDocument): FiscalPrintResult {
        api().printNonFiscal(document)
        return FiscalPrintResult("Нефискален бон: OK", null, null)
    }

    /** Дневен отчет с нулиране; номерът на отчета е първото поле на отговора. */
    @Synchronized
    fun printZReport(): FiscalPrintResult {
        val number = api().printDailyReport(zero = true).requireStornoStatusOk("Z отчет").text.substringBefore(',').trim()
        return FiscalPrintResult("Z отчет: OK", null, number.ifEmpty { null })
    }

    /** Номерът на последния бон: `бон[,документ]`. */
    private fun numbered(api: EltradeApi, what: String): FiscalPrintResult {
        val fields = api.lastReceiptNumber().requireStornoStatusOk("Номер бон").text.split(',').map { it.trim() }
        val receipt = fields.getOrNull(0)?.ifEmpty { null }
        return FiscalPrintResult(
            if (receipt != null) "$what № $receipt" else "$what: OK",
            receipt,
            fields.getOrNull(1)?.ifEmpty { null },
        )
    }

    private fun api(): EltradeApi {
        val cfg = config?.takeIf { it.isConfigured() }
            ?: throw EltradeException("Фискалното устройство не е настроено.")
        if (cfg.brand != FiscalBrand.ELTRADE) throw EltradeException("Неподдържано фискално устройство: ${cfg.brand}.")
        val p = protocol ?: EltradeProtocol(
            cfg.host.trim(),
            listOf(cfg.port, EltradeConstants.DEFAULT_LAN_PORT) + EltradeConstants.LAN_FALLBACK_PORTS,
        ).also { protocol = it }
        p.open()
        return EltradeApi(p)
    }

    companion object {
        /**
         * Стъпка след разрешение за USB. Устройствата тук са по LAN и нямат USB разрешение,
         * затова няма какво да се подготвя.
         */
        fun warmUpAfterUsbGranted(context: Context) = Unit
    }
}
