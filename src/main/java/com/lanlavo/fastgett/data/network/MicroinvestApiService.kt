/*
 * Declares the Retrofit contract for the backend the app talks to. Each suspend method maps one
 * HTTP GET or POST onto a path relative to the base URL, building path, query and JSON body
 * parameters from its arguments. Most routes sit under api/proxy, while bootstrap, mobile-app
 * label templates and price rules use their own prefixes. Every method returns a Retrofit
 * Response, so HTTP error statuses arrive as unsuccessful responses the caller must check, while
 * transport failures are thrown from the suspending call. The interface holds no state and needs
 * no call order of its own.
 */
package com.lanlavo.fastgett.data.network

import com.lanlavo.fastgett.data.model.AppliedRuleLogDTO
import com.lanlavo.fastgett.data.model.BarcodeSuggestResponseDTO
import com.lanlavo.fastgett.data.model.BootstrapResponseDTO
import com.lanlavo.fastgett.data.model.CanCreatePartnerResponseDTO
import com.lanlavo.fastgett.data.model.CreateCreditNoteRequestDTO
import com.lanlavo.fastgett.data.model.CreateCreditNoteResponseDTO
import com.lanlavo.fastgett.data.model.CreateGoodRequestDTO
import com.lanlavo.fastgett.data.model.CreateGoodResponseDTO
import com.lanlavo.fastgett.data.model.CreateOperationDTO
import com.lanlavo.fastgett.data.model.CreatePartnerFromBulstatRequestDTO
import com.lanlavo.fastgett.data.model.CreatePartnerFromBulstatResponseDTO
import com.lanlavo.fastgett.data.model.CreatePartnerRequestDTO
import com.lanlavo.fastgett.data.model.CreatePartnerResponseDTO
import com.lanlavo.fastgett.data.model.CreateProductionBatchRequestDTO
import com.lanlavo.fastgett.data.model.CreateRevisionBatchRequestDTO
import com.lanlavo.fastgett.data.model.CreateTransferBatchRequestDTO
import com.lanlavo.fastgett.data.model.CreateTransformationRequestDTO
import com.lanlavo.fastgett.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastgett.data.model.FiscalAllocateUnpResponseDTO
import com.lanlavo.fastgett.data.model.FiscalSourceReceiptDTO
import com.lanlavo.fastgett.data.model.FiscalUnpCounterResponseDTO
import com.lanlavo.fastgett.data.model.GoodsGroupDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.LabelTemplatesPackDTO
import com.lanlavo.fastgett.data.model.LastPriceRowDTO
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.data.model.MarkSrcDocRequestDTO
import com.lanlavo.fastgett.data.model.MeasureOptionDTO
import com.lanlavo.fastgett.data.model.MicroinvestDraftRequestDTO
import com.lanlavo.fastgett.data.model.NextGoodsCodeDTO
import com.lanlavo.fastgett.data.model.NextLotSerialDTO
import com.lanlavo.fastgett.data.model.NomenclatureGroupDTO
import com.lanlavo.fastgett.data.model.OpenPartnersForObjectDTO
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.PartnerItemMarkerDTO
import com.lanlavo.fastgett.data.model.PartnerLookupRequestDTO
import com.lanlavo.fastgett.data.model.PartnerLookupResponseDTO
import com.lanlavo.fastgett.data.model.PartnersGroupDTO
import com.lanlavo.fastgett.data.model.PaymentDTO
import com.lanlavo.fastgett.data.model.PaymentTypeDTO
import com.lanlavo.fastgett.data.model.PriceRulePreviewBatchRequestDTO
import com.lanlavo.fastgett.data.model.PriceRulePreviewBatchResponseDTO
import com.lanlavo.fastgett.data.model.PriceRulePreviewRequestDTO
import com.lanlavo.fastgett.data.model.PriceRulePreviewResponseDTO
import com.lanlavo.fastgett.data.model.PriceRulesActiveCacheDTO
import com.lanlavo.fastgett.data.model.ProductionRecipeContentsDTO
import com.lanlavo.fastgett.data.model.ProductionRecipeListItemDTO
import com.lanlavo.fastgett.data.model.RecordEcrReceiptRequestDTO
import com.lanlavo.fastgett.data.model.SaleAcctsWithFiscalBonDTO
import com.lanlavo.fastgett.data.model.SaleDocumentMetaDTO
import com.lanlavo.fastgett.data.model.SettlePaymentsRequestDTO
import com.lanlavo.fastgett.data.model.SettlePaymentsResponseDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.data.model.SwitchDeviceUserRequestDTO
import com.lanlavo.fastgett.data.model.SwitchDeviceUserResponseDTO
import com.lanlavo.fastgett.data.model.UpdateSalePriceRequestDTO
import com.lanlavo.fastgett.data.model.UpdateSalePriceResponseDTO
import com.lanlavo.fastgett.data.model.UserDTO
import com.lanlavo.fastgett.data.model.UserForObjectDTO
import com.lanlavo.fastgett.data.model.UserSecurityResponseDTO
import com.lanlavo.fastgett.data.model.VatGroupDTO

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime. Because no path starts with a slash, each path
 * is resolved against the base URL's own path instead of replacing it.
 */
interface MicroinvestApiService {
    /**
     * deviceId fills the path segment and is URL-encoded by Retrofit, so a value containing a
     * slash does not add extra path segments.
     */
    @GET("api/bootstrap/{deviceId}")
    suspend fun getBootstrap(@Path("deviceId") deviceId: String): Response<BootstrapResponseDTO>

    @GET("api/proxy/users")
    suspend fun getUsers(): Response<List<UserDTO>>

    /**
     * user_id is mandatory here, unlike the optional user filters elsewhere, so this query always
     * carries it.
     */
    @GET("api/proxy/users/security")
    suspend fun getUserSecurity(@Query("user_id") userId: Int): Response<UserSecurityResponseDTO>

    @GET("api/proxy/users/groups")
    suspend fun getUserGroups(): Response<List<NomenclatureGroupDTO>>

    /**
     * With the default null, Retrofit leaves user_id out entirely, so the request has no user
     * filter rather than an empty one.
     */
    @GET("api/proxy/payments/types")
    suspend fun getPaymentTypes(
        @Query("user_id") userId: Int? = null,
    ): Response<List<PaymentTypeDTO>>

    /**
     * Defaults ask for OperationType.SALE payments, with no partner or date filter, at up to 5000
     * rows. Unlike getOperations there is no page argument, so paging cannot be driven from here.
     */
    @GET("api/proxy/payments")
    suspend fun getPayments(
        @Query("operation_type") operationType: Int = OperationType.SALE,
        @Query("partner_id") partnerId: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("page_size") pageSize: Int = 5000,
    ): Response<List<PaymentDTO>>

    /**
     * The Kotlin parameter named limit is sent as page_size, and its default of 50_000 asks for
     * one large response. A null name drops the name filter.
     */
    @GET("api/proxy/partners")
    suspend fun getPartners(
        @Query("name") name: String? = null,
        @Query("page_size") limit: Int = 50_000,
    ): Response<List<PartnerDTO>>

    @GET("api/proxy/partners/groups")
    suspend fun getPartnersGroups(
        @Query("page_size") pageSize: Int = 5_000,
    ): Response<List<PartnersGroupDTO>>

    /**
     * name and barcode are independent optional filters, and each one left null is omitted. A call
     * with no arguments therefore sends only page_size=20000.
     */
    @GET("api/proxy/items")
    suspend fun getItems(
        @Query("name") name: String? = null,
        @Query("barcode") barcode: String? = null,
        @Query("page_size") limit: Int = 20_000,
    ): Response<List<ItemDTO>>

    /**
     * code is nullable but has no default, so callers must pass it explicitly. A null still
     * removes the code parameter from the query.
     */
    @GET("api/proxy/items/images")
    suspend fun getItemImages(@Query("code") code: String?): Response<List<String>>

    /**
     * barcode follows the same rule as in getItemImages: it must be passed, and a null drops it
     * from the request.
     */
    @GET("api/proxy/items/barcode-suggest")
    suspend fun suggestBarcode(@Query("barcode") barcode: String?): Response<BarcodeSuggestResponseDTO>

    @GET("api/proxy/items/groups")
    suspend fun getItemsGroups(
        @Query("page_size") pageSize: Int = 5_000,
    ): Response<List<GoodsGroupDTO>>

    @GET("api/proxy/items/next-code")
    suspend fun getNextGoodsCode(): Response<NextGoodsCodeDTO>

    /**
     * The request object is serialized as the JSON body by the converter configured on the
     * Retrofit instance, and the typed response is parsed the same way.
     */
    @POST("api/proxy/items/create")
    suspend fun createGood(@Body request: CreateGoodRequestDTO): Response<CreateGoodResponseDTO>

    @GET("api/proxy/items/measures")
    suspend fun getMeasures(): Response<List<MeasureOptionDTO>>

    @GET("api/proxy/items/vat-groups")
    suspend fun getVatGroups(): Response<List<VatGroupDTO>>

    /**
     * partnerId and operationType are required and always sent. With dateFrom left null, no lower
     * date bound goes to the server.
     */
    @GET("api/proxy/partners/last-prices")
    suspend fun getLastPricesForPartner(
        @Query("partner_id") partnerId: Int,
        @Query("operation_type") operationType: Int,
        @Query("date_from") dateFrom: String? = null,
    ): Response<List<LastPriceRowDTO>>

    /**
     * Adding and removing a favorite use separate POST paths with the same request type. The reply
     * is kept as a raw ResponseBody, which Retrofit expects the reader to close.
     */
    @POST("api/proxy/partners/favorite-item")
    suspend fun addFavoriteItem(@Body request: FavoriteItemRequestDTO): Response<ResponseBody>

    @POST("api/proxy/partners/favorite-item/remove")
    suspend fun removeFavoriteItem(@Body request: FavoriteItemRequestDTO): Response<ResponseBody>

    @GET("api/proxy/partners/item-markers")
    suspend fun getPartnerItemMarkers(@Query("partner_id") partnerId: Int): Response<List<PartnerItemMarkerDTO>>

    /**
     * Paged listing where page starts at 1 and page_size at 500, so a caller needing more rows
     * must request later pages itself. Every other filter defaults to null and is then omitted, so
     * only operation_type, page and page_size are always present. Date and time filters are plain
     * strings and are passed through unformatted.
     */
    @GET("api/proxy/operations")
    suspend fun getOperations(
        @Query("operation_type") operationType: Int,
        @Query("document_number") documentNumber: Int? = null,
        @Query("partner_id") partnerId: Int? = null,
        @Query("date_from") dateFrom: String? = null,
        @Query("date_to") dateTo: String? = null,
        @Query("object_id") objectId: Int? = null,
        @Query("partner_company") partnerCompany: String? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 500,
    ): Response<List<OperationDTO>>

    /** Продажби (Acct) от списъка, които имат поне един фискален бон. */
    @GET("api/proxy/fiscal/sale-accts-with-fiscal-bon")
    suspend fun getSaleAcctsWithFiscalBon(
        @Query("acct") acct: List<Int>,
    ): Response<SaleAcctsWithFiscalBonDTO>

    /**
     * operation_type defaults to 0 while document_number has no default, so a call that gives only
     * the number looks it up under type 0.
     */
    @GET("api/proxy/fiscal/source-receipt")
    suspend fun getFiscalSourceReceipt(
        @Query("operation_type") operationType: Int = 0,
        @Query("document_number") documentNumber: Int,
    ): Response<FiscalSourceReceiptDTO>

    /**
     * receiptId is a required Long, while a null receiptDate is left out of the query. The result
     * is a list, so several source receipts can come back for one query.
     */
    @GET("api/proxy/fiscal/sale-by-receipt-qr")
    suspend fun getSalesByFiscalReceiptQr(
        @Query("receipt_id") receiptId: Long,
        @Query("receipt_date") receiptDate: String?,
    ): Response<List<FiscalSourceReceiptDTO>>

    /**
     * Reads the counter for a user and device pair. allocateFiscalUnp below takes the same user_id
     * and ecr_id query pair but is sent as a POST.
     */
    @GET("api/proxy/fiscal/unp-counter")
    suspend fun getFiscalUnpCounter(
        @Query("user_id") userId: Int,
        @Query("ecr_id") ecrId: String?,
    ): Response<FiscalUnpCounterResponseDTO>

    /**
     * POST with no body: both values travel in the query string, and a null ecrId removes ecr_id
     * from the request.
     */
    @POST("api/proxy/fiscal/allocate-unp")
    suspend fun allocateFiscalUnp(
        @Query("user_id") userId: Int,
        @Query("ecr_id") ecrId: String?,
    ): Response<FiscalAllocateUnpResponseDTO>

    /**
     * Served under api/mobile-app rather than the api/proxy prefix used by most routes here.
     */
    @GET("api/mobile-app/label-templates")
    suspend fun getLabelTemplates(): Response<LabelTemplatesPackDTO>

    /**
     * Declared with Unit, so Retrofit discards any response body and the caller sees only the
     * status through Response.
     */
    @POST("api/proxy/fiscal/record-ecr-receipt")
    suspend fun recordEcrReceipt(@Body request: RecordEcrReceiptRequestDTO): Response<Unit>

    /**
     * kind defaults to the string sales and is always sent. Every other filter is nullable and
     * dropped when null.
     */
    @GET("api/proxy/sales/meta")
    suspend fun getSaleDocumentsMeta(
        @Query("object_id") objectId: Int? = null,
        @Query("user_id") userId: Int? = null,
        @Query("user_real_time_from") userRealTimeFrom: String? = null,
        @Query("user_real_time_to") userRealTimeTo: String? = null,
        @Query("document_number") documentNumber: Int? = null,
        @Query("kind") kind: String = "sales",
    ): Response<List<SaleDocumentMetaDTO>>

    @GET("api/proxy/users/can-create-partner")
    suspend fun getCanCreatePartner(@Query("user_id") userId: Int): Response<CanCreatePartnerResponseDTO>

    /**
     * objectId is required, so this listing is always scoped to one object.
     */
    @GET("api/proxy/users/for-object")
    suspend fun getUsersForObject(@Query("object_id") objectId: Int): Response<List<UserForObjectDTO>>

    @GET("api/proxy/locations/groups")
    suspend fun getLocationGroups(): Response<List<NomenclatureGroupDTO>>

    @GET("api/proxy/locations")
    suspend fun getLocations(): Response<List<LocationDTO>>

    /**
     * Only looks a partner up. The two create endpoints below are separate POSTs with their own
     * request and response types.
     */
    @POST("api/proxy/partners/lookup")
    suspend fun lookupPartner(@Body request: PartnerLookupRequestDTO): Response<PartnerLookupResponseDTO>

    @POST("api/proxy/partners/create-from-bulstat")
    suspend fun createPartnerFromBulstat(
        @Body request: CreatePartnerFromBulstatRequestDTO,
    ): Response<CreatePartnerFromBulstatResponseDTO>

    @POST("api/proxy/partners/create")
    suspend fun createPartner(@Body request: CreatePartnerRequestDTO): Response<CreatePartnerResponseDTO>

    /**
     * objectId is required and is the only query parameter sent.
     */
    @GET("api/proxy/payments/open-partners")
    suspend fun getOpenPartnersForObject(
        @Query("object_id") objectId: Int,
    ): Response<OpenPartnersForObjectDTO>

    /**
     * The settlement request goes out as a JSON body, and the typed response carries the server's
     * outcome.
     */
    @POST("api/proxy/payments/settle")
    suspend fun settlePayments(
        @Body request: SettlePaymentsRequestDTO,
    ): Response<SettlePaymentsResponseDTO>

    /**
     * Sent as a POST with a JSON body. The typed response is parsed from the reply.
     */
    @POST("api/proxy/devices/switch-user")
    suspend fun switchDeviceUser(@Body request: SwitchDeviceUserRequestDTO): Response<SwitchDeviceUserResponseDTO>

    /**
     * The body is a JSON array, so several operations go out in a single request. An empty list is
     * still serialized and sent as an empty array.
     */
    @POST("api/proxy/operation")
    suspend fun createOperation(@Body operation: List<CreateOperationDTO>): Response<ResponseBody>

    /**
     * Both parameters are required, so the rules returned belong to exactly one document
     * identified by type and number.
     */
    @GET("api/proxy/operations/applied-rules")
    suspend fun getAppliedRulesForDocument(
        @Query("operation_type") operationType: Int,
        @Query("document_number") documentNumber: Int,
    ): Response<List<AppliedRuleLogDTO>>

    /**
     * A null objectId drops the object filter, and page_size defaults to 5_000.
     */
    @GET("api/proxy/store")
    suspend fun getStore(
        @Query("object_id") objectId: Int? = null,
        @Query("page_size") pageSize: Int = 5_000,
    ): Response<List<StoreDTO>>

    /**
     * Like the other write calls returning ResponseBody, the reply is left unparsed for the caller
     * to read and close.
     */
    @POST("api/proxy/operations/mark-src-doc")
    suspend fun markOperationsSrcDoc(@Body request: MarkSrcDocRequestDTO): Response<ResponseBody>

    @POST("api/proxy/microinvest-draft")
    suspend fun createMicroinvestDraft(@Body request: MicroinvestDraftRequestDTO): Response<ResponseBody>

    @POST("api/proxy/operation-production")
    suspend fun createProduction(@Body request: CreateProductionBatchRequestDTO): Response<ResponseBody>

    /**
     * kind defaults to simple both here and in getProductionRecipeContents, so the list and the
     * contents calls agree unless a caller overrides one of them.
     */
    @GET("api/proxy/production/recipes")
    suspend fun getProductionRecipes(@Query("kind") kind: String = "simple"): Response<List<ProductionRecipeListItemDTO>>

    /**
     * recipeAcct fills the {acct} path segment. objectId defaults to 0 and, being non-null, is
     * always sent as object_id.
     */
    @GET("api/proxy/production/recipes/{acct}/contents")
    suspend fun getProductionRecipeContents(
        @Path("acct") recipeAcct: Int,
        @Query("kind") kind: String = "simple",
        @Query("object_id") objectId: Int = 0,
    ): Response<ProductionRecipeContentsDTO>

    /**
     * Returned as a raw ResponseBody, so the caller does any parsing.
     */
    @GET("api/proxy/production/lot-algorithm")
    suspend fun getProductionLotAlgorithm(): Response<ResponseBody>

    /**
     * scope defaults to global and good_id to 0. Both are non-null, so both query parameters are
     * always present.
     */
    @GET("api/proxy/lots/next-serial")
    suspend fun getNextLotSerial(
        @Query("scope") scope: String = "global",
        @Query("good_id") goodId: Int = 0,
    ): Response<NextLotSerialDTO>

    /**
     * Transfer, revision and transformation each POST one batch request and get back an unparsed
     * ResponseBody.
     */
    @POST("api/proxy/operation-transfer")
    suspend fun createTransfer(@Body request: CreateTransferBatchRequestDTO): Response<ResponseBody>

    @POST("api/proxy/operation-revision")
    suspend fun createRevision(@Body request: CreateRevisionBatchRequestDTO): Response<ResponseBody>

    @POST("api/proxy/transformations")
    suspend fun createTransformation(@Body request: CreateTransformationRequestDTO): Response<ResponseBody>

    /**
     * Unlike the batch writes above, this call parses its reply into CreateCreditNoteResponseDTO.
     */
    @POST("api/proxy/credit-notes/create")
    suspend fun createCreditNote(@Body request: CreateCreditNoteRequestDTO): Response<CreateCreditNoteResponseDTO>

    @POST("api/proxy/items/update-sale-price")
    suspend fun updateItemSalePrice(@Body request: UpdateSalePriceRequestDTO): Response<UpdateSalePriceResponseDTO>

    /**
     * The price-rule endpoints sit under api/price-rules, outside the api/proxy prefix.
     */
    @GET("api/price-rules/active")
    suspend fun getActivePriceRules(): Response<PriceRulesActiveCacheDTO>

    @POST("api/price-rules/preview")
    suspend fun previewPriceRule(@Body request: PriceRulePreviewRequestDTO): Response<PriceRulePreviewResponseDTO>

    /**
     * Sends several previews in one batch request instead of one call to previewPriceRule per
     * rule.
     */
    @POST("api/price-rules/preview-batch")
    suspend fun previewPriceRuleBatch(@Body request: PriceRulePreviewBatchRequestDTO): Response<PriceRulePreviewBatchResponseDTO>
}
