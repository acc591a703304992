/*
 * Holds a storno credit settlement that is still to finish: its recorded amount, document numbers,
 * partner and payment type.
 */
package com.lanlavo.fastgett.ui.screens

import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.PaymentTypeDTO
import com.lanlavo.fastgett.data.model.SettleDocumentRequestDTO
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice

/**
 * Print choices default to null and settlement documents to an empty list; as a data class,
 * changes are made with copy.
 */
internal data class PendingStornoCreditSettlement(
    val recorded: Double,
    val creditNoteDocNo: Int?,
    val stornoDocNo: Int?,
    val partner: PartnerDTO,
    val paymentType: PaymentTypeDTO,
    val printChoice: StornoSettlementPrintChoice? = null,
    val settlementDocs: List<SettleDocumentRequestDTO> = emptyList(),
    val openStornoPrintChoices: List<StornoSettlementPrintChoice>? = null,
    val settleAfterPrint: Boolean = false,
)
