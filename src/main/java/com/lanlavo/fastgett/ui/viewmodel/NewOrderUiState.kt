/*
 * Holds one immutable snapshot of everything the new-order screen shows. It covers loading and
 * saving flags, catalog and nomenclature lists, stock and price maps, the chosen partner and
 * location, the order rows, user permissions, linked request, customer-order and storno source
 * documents, and production and revision extras. Every property is a val with a default, so a
 * no-argument instance is the empty starting state. A change means building a new instance, for
 * example with copy(). Equality is structural, so two snapshots with equal contents compare equal.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.data.model.NomenclatureGroupDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.PartnersGroupDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.data.model.UserDTO
import com.lanlavo.fastgett.util.StornoFiscalBonFormData
import java.time.LocalDate

/**
 * The defaults are permissive for pricing and visibility, since price rules, sale-price editing,
 * available quantities and cost prices are all on, while partner creation and negative stock are
 * off. The operation type starts at OperationType.SALE, the user id at 1, and the draft style at
 * "sale". The default deliveryDate is LocalDate.now(), read when the instance is built. copy()
 * passes the current value, so the date does not move forward on later copies. Each linked
 * document kind is kept twice, as a number set and as a UI list. The production totals are plain
 * stored values. Nothing in this class keeps these pairs in step or recomputes the totals from the
 * rows.
 */
data class NewOrderUiState(
    val isLoading: Boolean = false,
    val isCatalogLoading: Boolean = false,
    val isLastPricesLoading: Boolean = false,
    val isSaving: Boolean = false,
    val items: List<ItemDTO> = emptyList(),
    val itemGroups: List<GoodsGroupDTO> = emptyList(),
    val partners: List<PartnerDTO> = emptyList(),
    val partnerGroups: List<PartnersGroupDTO> = emptyList(),
    val locations: List<LocationDTO> = emptyList(),
    val users: List<UserDTO> = emptyList(),
    val locationGroups: List<NomenclatureGroupDTO> = emptyList(),
    val userGroups: List<NomenclatureGroupDTO> = emptyList(),
    val storeItems: Map<Int, Double> = emptyMap(),
    val storeLotsByItem: Map<Int, List<StoreDTO>> = emptyMap(),
    val lastPrices: Map<Int, Double> = emptyMap(),
    val partnerItemMarkers: Map<Int, Int> = emptyMap(),
    val partnerItemQuantities: Map<Int, Double> = emptyMap(),
    val partnerBalance: Double = 0.0,
    val partnerBalanceOverdue: Boolean = false,
    val selectedRows: List<OrderRow> = emptyList(),
    val selectedOperationType: Int = OperationType.SALE,
    val selectedPartner: PartnerDTO? = null,
    val selectedLocation: LocationDTO? = null,
    val currentUserId: Int = 1,
    val currentUserLevel: Int = 0,
    val canCreatePartner: Boolean = false,
    val allowPriceRules: Boolean = true,
    val allowEditSalePrice: Boolean = true,
    val showAvailableQuantities: Boolean = true,
    val showCostPrices: Boolean = true,
    val revisionObligationUseSalePrice: Boolean = false,
    val maxDiscountPercent: Double = 0.0,
    val vatIncluded: Boolean = true,
    val workMode: Int = 0,
    val allowNegativeStore: Boolean = false,
    val note: String = "",
    val documentDiscountPercent: Double = 0.0,
    val deliveryDate: LocalDate = LocalDate.now(),
    val deliveryDaysOffset: Int = 0,
    val applyDeliveryDateToNextOrder: Boolean = false,
    val success: Boolean = false,
    /** Номер документа последней успешной отправки. */
    val lastSubmittedDocumentNumber: Int? = null,
    /** Режим выхода после успешной отправки. */
    val successExitMode: SuccessExitMode? = null,
    val pendingSettlementAfterSale: PendingSettlementAfterSale? = null,
    val error: String? = null,
    val infoMessages: List<String> = emptyList(),
    val linkedDeliveryRequestDocumentNumbers: Set<Int> = emptySet(),
    val linkedDeliveryRequestDocuments: List<DeliveryRequestDocUi> = emptyList(),
    /** Связанные заказы покупателя. */
    val linkedCustomerOrderDocumentNumbers: Set<Int> = emptySet(),
    val linkedCustomerOrderDocuments: List<DeliveryRequestDocUi> = emptyList(),
    val requestComparisonQtyByGoodId: Map<Int, Double> = emptyMap(),
    val orderDraftStyle: String = "sale",
    /** Склад назначения при перемещении. */
    val transferDestinationLocation: LocationDTO? = null,
    /** Id товаров, уже заполненных из склада при ревизии. */
    val revisionGoodsLoadedFromStock: Set<Int> = emptySet(),
    /** Выпуск: показывать сырьё. */
    val productionShowRaw: Boolean = true,
    /** Строки второй панели экрана. */
    val productionOtherPaneRows: List<OrderRow> = emptyList(),
    /** Итог по сырью. */
    val productionRawTotal: Double = 0.0,
    /** Итог по продукции. */
    val productionProductTotal: Double = 0.0,
    /** Склад, восстановленный из черновика ревизии. */
    val revisionDraftRestoredLocationId: Int? = null,
    /** Пояснение после возобновления черновика ревизии. */
    val revisionResumeNotice: String? = null,
    /** Сторно: номера исходных документов продажи. */
    val linkedStornoSourceDocumentNumbers: Set<Int> = emptySet(),
    val linkedStornoSourceDocuments: List<DeliveryRequestDocUi> = emptyList(),
    /** Сторно: оформлять как кредитную ноту. */
    val stornoCreditIsCreditNote: Boolean = false,
    val stornoSourceSaleOperationType: Int? = null,
    val stornoSourceSaleInvoiceNumber: String? = null,
    val stornoSourceSaleHasFiscalBon: Boolean = false,
    val stornoFiscalBonForm: StornoFiscalBonFormData? = null,
)
