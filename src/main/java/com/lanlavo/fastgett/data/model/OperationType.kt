package com.lanlavo.fastgett.data.model

/**
 * These are plain Int codes rather than an enum, so any OperationDTO.operationType value compiles
 * and unlisted codes pass through.
 */
object OperationType {
    // Базовые операции
    const val PURCHASE = 1                    // Поступление
    const val SALE = 2                        // Продажа
    const val WASTE = 3                       // Списание
    const val STOCK_TAKING = 4               // Инвентаризация
    const val PRODUCTION_SIMPLE_RAW = 5      // Простое производство сырья
    const val PRODUCTION_SIMPLE_PRODUCT = 6   // Простое производство изделия
    const val TRANSFER = 8                    // Перемещение
    /**
     * Write-off also has two codes, 3 and 11.
     */
    const val WRITE_OFF = 11                  // Списание (доп. код)
    const val PURCHASE_ORDER = 12             // Заказ поставщику
    const val OFFER = 13                      // Предложение
    /**
     * Sale has two codes, 2 and 16. A check for SALE alone misses this one.
     */
    const val SALE_ALT = 16                   // Продажа (альтернативный код)
    const val ORDER = 19                      // Заказ
    const val PRODUCTION_RAW = 24             // Производство сырья
    const val PRODUCTION_PRODUCT = 25         // Производство изделия
    const val DEBIT_NOTE = 26                 // Дебетовое авизо
    const val CREDIT_NOTE = 27                // Кредитовое авизо
    const val REFUND = 34                     // Возврат

    const val FAVORITE = 71                   // Избранное
    const val MANDATORY = 72                  // Обязательные
}
