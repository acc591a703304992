/*
 * Holds the document being built: partner, location, rows, discounts and linked source documents.
 * It also holds the nomenclature lists in memory, their offline copy in SharedPreferences, and the
 * storno / credit-note bookkeeping that waits for payment before printing. Loads run on
 * Dispatchers.IO inside viewModelScope and write through the atomic update helper into
 * _newOrderState, which the UI reads as newOrderState. Master data is fetched in parallel and
 * merged over what is already held, then empty lists are filled from the offline cache.
 * checkAndInvalidateCache wipes both the memory and the offline copy when the data generation,
 * object, server or user changes. Row builders take price, lot and quantity from the partner, the
 * location, the stock lots or a linked document, and the companion functions turn rows into
 * discounted totals.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.lanlavo.fastgett.data.local.PendingOperationsStore
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.data.model.OperationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO
import com.lanlavo.fastgett.data.model.ProductionRecipeContentsDTO
import com.lanlavo.fastgett.data.model.StoreDTO
import com.lanlavo.fastgett.data.network.MicroinvestApiService
import com.lanlavo.fastgett.data.network.RetrofitClient
import com.lanlavo.fastgett.update.LicenseCheckOutcome
import com.lanlavo.fastgett.util.BarcodeCatalogIndex
import com.lanlavo.fastgett.util.OperationPermissions
import com.lanlavo.fastgett.util.PosPartnerPreferences
import com.lanlavo.fastgett.util.SettingsDiagnostics
import com.lanlavo.fastgett.util.StornoFiscalBonFormData
import com.lanlavo.fastgett.util.StornoSettlementPrintChoice
import com.lanlavo.fiscal.FiscalDeviceService
import com.lanlavo.fiscal.FiscalPrintResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap

/**
 * Key in "app_settings" for the epoch millis of the last successful online licence check;
 * canUseCachedLicense reads it, and 0 or a missing value counts as never.
 */
private const val PREF_LICENSE_LAST_ONLINE_OK_MS = "license_last_online_ok_ms"

/**
 * Converted in canUseCachedLicense to 14 * 24 * 60 * 60 * 1000 = 1,209,600,000 ms.
 */
private const val OFFLINE_LICENSE_GRACE_DAYS = 14L

private const val PREF_ORDER_DRAFT_JSON_REVISION = "order_draft_json_revision"

/** Продажба. */
private const val ORDER_DRAFT_STYLE_SALE = "sale"

/**
 * Selects the label lot ordering in storeLotOrder.
 */
private const val ORDER_DRAFT_STYLE_LABELS = "labels"

/**
 * Matches no branch of storeLotOrder, so it gets the default sale ordering.
 */
private const val ORDER_DRAFT_STYLE_TRANSFER = "transfer"

/**
 * Like transfer, it falls into the default sale ordering of storeLotOrder.
 */
private const val ORDER_DRAFT_STYLE_WRITE_OFF = "write_off"

/** Сторно/кредит. */
private const val ORDER_DRAFT_STYLE_STORNO_CREDIT = "storno_credit"

/** Документ „Производство“. */
private const val ORDER_DRAFT_STYLE_PRODUCTION = "production"

/** Документ „Ревизия“. */
private const val ORDER_DRAFT_STYLE_REVISION = "revision"

/**
 * Set by preparePosNewSale; it gets the default sale lot ordering.
 */
private const val ORDER_DRAFT_STYLE_POS = "pos"

/** Доставка. */
private const val ORDER_DRAFT_STYLE_DELIVERY = "delivery"

/**
 * Нормализира дата на партида до ISO `yyyy-MM-dd`.
 * Приема ISO `yyyy-MM-dd`, DD.MM.YYYY (също с '/' вместо '.'), или 8 цифри DDMMYYYY.
 * Невалидни → null.
 */
internal fun normalizeLotMetaDateForStorage(raw: String?): String? {
    // Non-breaking spaces become plain spaces and '/' becomes '.', so a slash-separated date takes
    // the dotted branch below.
    val t = raw?.trim()?.replace('\u00A0', ' ')?.replace('/', '.')?.trim().orEmpty()
    // Null, empty and whitespace-only input all end here as null.
    if (t.isEmpty()) return null
    // At least 10 characters are needed before indexing positions 4, 7, 2 and 5; shorter text goes
    // straight to the 8-digit path.
    if (t.length >= 10) {
        val p10 = t.take(10)
        // Only the first 10 characters are checked, so anything after them (such as a time part)
        // is dropped. Both formats are reshaped without a calendar check; only the 8-digit path
        // below goes through LocalDate.
        val iso = if (p10[4] == '-' && p10[7] == '-') {
            p10
        } else if (p10[2] == '.' && p10[5] == '.') {
            "${p10.substring(6, 10)}-${p10.substring(3, 5)}-${p10.substring(0, 2)}"
        } else {
            // Ten or more characters with separators in other places, such as DD-MM-YYYY with
            // dashes, fall through to the digit filter.
            null
        }
        // A matched 10-character prefix returns at once, so the digit path only sees unmatched or
        // short text.
        if (iso != null) return iso
    }
    // Every non-digit is removed, so DD-MM-YYYY, DD MM YYYY and a bare DDMMYYYY all reduce to the
    // same 8 digits.
    val digits = t.filter { it.isDigit() }
    // Any other digit count, for example a 6-digit DDMMYY, yields null.
    if (digits.length == 8) {
        // Digits 1–2 are the day, 3–4 the month and 5–8 the year.
        val d = digits.substring(0, 2).toIntOrNull() ?: return null
        val m = digits.substring(2, 4).toIntOrNull() ?: return null
        val y = digits.substring(4, 8).toIntOrNull() ?: return null
        // LocalDate.of throws on a day or month that does not exist, such as day 31 in month 02;
        // runCatching turns that into null. Otherwise toString gives yyyy-MM-dd.
        return runCatching { LocalDate.of(y, m, d).toString() }.getOrNull()
    }
    // Text with fewer than 8 or more than 8 digits and no recognised separators is rejected.
    return null
}

/** Край на срок: ISO или DD.MM.YYYY → `yyyy-MM-dd`; иначе null. */
internal fun lotEndDateForPriceRulePreview(raw: String?): String? {
    // Unlike normalizeLotMetaDateForStorage, there is no 8-digit path and no replacement of '/' or
    // non-breaking spaces.
    val s = raw?.trim().orEmpty()
    // Fewer than 10 characters after trimming always gives null.
    if (s.length < 10) return null
    val p10 = s.take(10)
    return when {
        // An ISO prefix is returned as is, ignoring any time part after position 10.
        p10[4] == '-' && p10[7] == '-' -> p10
        // Day (0–1), month (3–4) and year (6–9) are reassembled into yyyy-MM-dd without a calendar
        // check.
        p10[2] == '.' && p10[5] == '.' -> "${p10.substring(6, 10)}-${p10.substring(3, 5)}-${p10.substring(0, 2)}"
        else -> null
    }
}

/** Нов документ: редовете, избраните партньор и обект, номенклатурите и лицензът. */
class OrdersViewModel(application: Application) : AndroidViewModel(application) {

    /** Резултат от печата на сторно / кредитно известие след плащането. */
    data class StornoCreditPrintJobResult(
        val docNo: Int,
        val operationType: Int,
        val printChoice: StornoSettlementPrintChoice,
    )

    /** Какво се печата на термопринтера след запис. */
    enum class SubmitPrintMode { SALE, INVOICE }

    /** Термопринтерът от настройките. */
    data class ResolvedThermalPrinter(
        val type: String,
        val address: String,
        val protocol: String,
        val codePage: String,
        val paperMm: Int,
    )

    /** Номера на фискалната памет и на устройството (ECR id). */
    data class FiscalDeviceIdQuery(
        val fiscalMemoryNumber: String?,
        val deviceNumber: String?,
        val error: String? = null,
    )

    /** Сторно / кредитно известие, чийто печат чака плащането. */
    data class DeferredSettlementReceiptPrint(
        val operationType: Int,
        val documentNumber: Int,
        val sourceSaleDocumentNumber: Int,
        val relatedInvoiceNumber: String?,
    )

    /** Редовете на сторно / кредитно известие, записвани в базата след печата. */
    data class PendingStornoCreditDbCommit(
        val operationType: Int,
        val rows: List<com.lanlavo.fastgett.data.model.CreateOperationDTO>,
    )

    /** Издадено в Manager кредитно известие. */
    data class CreditNoteIssueResult(val cnNo: String)

    /**
     * Kept so that the lazy fiscalDeviceService can be built from the Application after
     * construction.
     */
    internal val _application: Application = application
    /**
     * Replaced on every bindContext and checkLicense call. The preference helpers for pending
     * credit notes return without writing while it is null.
     */
    internal var appContext: Context? = application.applicationContext
    /**
     * A getter, so RetrofitClient.apiService is read anew on every access rather than captured
     * once.
     */
    internal val api: MicroinvestApiService get() = RetrofitClient.apiService
    val apiService: MicroinvestApiService get() = api
    /**
     * Built only on first access, so a model that never touches the fiscal device never creates
     * the service.
     */
    internal val fiscalDeviceService: FiscalDeviceService by lazy { FiscalDeviceService(_application) }
    /**
     * Starts null.
     */
    internal var pendingStore: PendingOperationsStore? = null

    /**
     * The mutable flow stays internal while the public newOrderState exposes a read-only view of
     * the same value.
     */
    internal val _newOrderState = MutableStateFlow(NewOrderUiState())
    val newOrderState: StateFlow<NewOrderUiState> = _newOrderState.asStateFlow()
    internal val _ordersState = MutableStateFlow(OrdersUiState())
    val ordersState: StateFlow<OrdersUiState> = _ordersState.asStateFlow()

    /**
     * This field and the next two hold one storno / credit-note session.
     * prepareFreshStornoCreditSession nulls all three together, and
     * isDeferredStornoCreditSettlementPrint is true while this or pendingStornoCreditDbCommit is
     * set.
     */
    internal var deferredSettlementReceiptPrint: DeferredSettlementReceiptPrint? = null
    internal var pendingStornoFiscalBonFormForSettlement: StornoFiscalBonFormData? = null
    internal var pendingStornoCreditDbCommit: PendingStornoCreditDbCommit? = null
    /**
     * The key is the lowercased recipe kind paired with the recipe account. A concurrent map is
     * used because fetches run on IO threads. checkAndInvalidateCache clears it.
     */
    internal val productionRecipeContentsCache: MutableMap<Pair<String, Int>, ProductionRecipeContentsDTO> =
        ConcurrentHashMap()

    /**
     * Makes bindContext launch bindContextBlock only on its first call, while appContext is still
     * refreshed every time.
     */
    private var contextBound = false
    /**
     * Set for the whole of loadMasterData and reset in its finally block;
     * requestSilentMasterRefreshIfIdle skips a refresh while it is true.
     */
    private var masterLoadRunning = false

    /** Атомарна промяна: зареждания от няколко нишки не губят чужди промени. */
    private fun update(change: NewOrderUiState.() -> NewOrderUiState) {
        // MutableStateFlow.update re-runs the lambda if another thread changed the value in
        // between, so the lambda must depend only on its receiver. Side effects inside it, like
        // the index capture in appendRow, may run more than once, and the last run wins.
        _newOrderState.update { it.change() }
    }

    /**
     * One file, "app_settings", holds the cache key, the licence timestamp, the blocked controls
     * and the pending credit-note keys.
     */
    private fun appPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    // ── Core

    /** Свързва модела с контекста и с офлайн опашката (веднъж). */
    fun bindContext(context: Context) {
        // Assigned before the guard, so later calls still replace the context even though the bind
        // block runs once.
        appContext = context.applicationContext
        if (contextBound) return
        contextBound = true
        val ctx = context.applicationContext
        // The bind work runs on IO with the application context, never an Activity, so it cannot
        // hold a screen alive.
        viewModelScope.launch(Dispatchers.IO) { bindContextBlock(ctx, this@OrdersViewModel) }
    }

    // ── Licence

    /** Проверява лиценза при Manager; резултатът идва на главната нишка. */
    fun checkLicense(context: Context, onResult: (LicenseCheckOutcome) -> Unit) {
        // The application context is stored and passed on, so the launched check does not keep the
        // caller's Activity.
        val ctx = context.applicationContext
        appContext = ctx
        viewModelScope.launch(Dispatchers.IO) { runLicenseCheck(ctx, onResult) }
    }

    /**
     * Данните в паметта и офлайн кешът важат за едно поколение данни, обект, сървър и потребител;
     * при смяна на някое от тях се изчистват.
     */
    internal fun checkAndInvalidateCache(context: Context, dataGeneration: Long, objectId: Int, server: String, userId: Int) {
        // The four values are joined with '|', e.g. generation 3, object 1, server "srv" and user
        // 5 give "3|1|srv|5"; switching to user 7 gives "3|1|srv|7" and triggers a wipe.
        val prefs = appPrefs(context)
        val key = "$dataGeneration|$objectId|$server|$userId"
        val old = prefs.getString(PREF_CACHE_KEY, null)
        // Same key: nothing is cleared.
        if (old == key) return
        // The new key is stored before clearing, so a second call with the same values returns at
        // the check above.
        prefs.edit().putString(PREF_CACHE_KEY, key).apply()
        // First run, with no stored key: there is nothing from another context to discard, so the
        // offline cache is kept.
        if (old == null) return
        // Wipes the whole "offline_nomenclature" file, so restoreOfflineNomenclature has nothing
        // stale to refill from.
        offlinePrefs(context).edit().clear().apply()
        productionRecipeContentsCache.clear()
        // Only the nomenclature lists, stock and last prices are emptied; the selected partner,
        // location and rows stay in the state.
        update {
            copy(
                items = emptyList(), itemGroups = emptyList(), partners = emptyList(), partnerGroups = emptyList(),
                locations = emptyList(), users = emptyList(), locationGroups = emptyList(), userGroups = emptyList(),
                storeItems = emptyMap(), storeLotsByItem = emptyMap(), lastPrices = emptyMap(),
            )
        }
    }

    /** Презарежда правата на текущия потребител от Manager. */
    internal fun notifyUserSecurityChanged() {
        // Captured before launching, so a later bindContext does not change which preferences this
        // run writes to.
        val ctx = appContext
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Read inside the coroutine, so it uses the user current when the request starts,
                // e.g. after setCurrentUser has already updated the state.
                val userId = _newOrderState.value.currentUserId
                // A null body leaves both the preferences and the state unchanged.
                val sec = api.getUserSecurity(userId).body() ?: return@runCatching
                // With no context the blocked controls are not stored, but the level, discount and
                // partner-creation rights are still applied below.
                if (ctx != null) OperationPermissions.storeBlockedControls(appPrefs(ctx), sec.blockedControls)
                // The server's maximum discount is clamped to 0..100, so 150 becomes 100 and -5
                // becomes 0.
                update {
                    copy(
                        currentUserLevel = sec.userLevel,
                        maxDiscountPercent = sec.maxDiscountPercent.coerceIn(0.0, 100.0),
                        canCreatePartner = sec.canCreatePartner,
                    )
                }
            }.onFailure { Log.w("FastGett", "user security: ${it.message}") }
        }
    }

    internal fun isLicenseConnectivityFailure(e: Throwable): Boolean =
        SettingsDiagnostics.isNetworkOrConnectionFailure(e)

    /** Последното потвърждение от Manager е по-ново от [OFFLINE_LICENSE_GRACE_DAYS] дни. */
    internal fun canUseCachedLicense(prefs: SharedPreferences): Boolean {
        // 0 is the default for a missing key and means no online success was ever recorded.
        val last = prefs.getLong(PREF_LICENSE_LAST_ONLINE_OK_MS, 0L)
        if (last <= 0L) return false
        // A negative age (the device clock set before the stored time) fails the check, as does
        // anything over 1,209,600,000 ms.
        val age = System.currentTimeMillis() - last
        return age >= 0 && age <= OFFLINE_LICENSE_GRACE_DAYS * 24 * 60 * 60 * 1000L
    }

    /** "http://host:port/path" → "host". */
    internal fun normalizeManagerHost(raw: String): String {
        // Input without "://" is kept whole, because substringAfter returns the original string
        // when the delimiter is missing.
        var h = raw.trim().substringAfter("://")
        h = h.substringBefore('/')
        return h.substringBefore(':').trim()
    }

    internal fun extractPortFromHost(raw: String): Int? =
        raw.trim().substringAfter("://").substringBefore('/').substringAfter(':', "").toIntOrNull()

    /** Тегли документите (етикетни шаблони) от Manager в локалната папка. */
    fun pullDocumentsFromManager(context: Context) = runPullDocumentsFromManager(context)

    // ── Offline nomenclature

    private fun offlinePrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("offline_nomenclature", Context.MODE_PRIVATE)

    /** Записва номенклатурите от паметта за работа без връзка. */
    fun persistOfflineNomenclatureToPreferences(context: Context) {
        // Read once, so every list written below comes from the same snapshot.
        val s = _newOrderState.value
        // Nothing is written when items, partners and locations are all empty, so an empty state
        // does not replace a saved cache; the group lists alone do not count.
        if (s.items.isEmpty() && s.partners.isEmpty() && s.locations.isEmpty()) return
        val gson = Gson()
        // Map keys are turned into strings because JSON object keys are strings;
        // restoreOfflineNomenclature parses them back with toIntOrNull.
        offlinePrefs(context).edit()
            .putString("items", gson.toJson(s.items))
            .putString("item_groups", gson.toJson(s.itemGroups))
            .putString("partners", gson.toJson(s.partners))
            .putString("partner_groups", gson.toJson(s.partnerGroups))
            .putString("locations", gson.toJson(s.locations))
            .putString("location_groups", gson.toJson(s.locationGroups))
            .putString("users", gson.toJson(s.users))
            .putString("user_groups", gson.toJson(s.userGroups))
            .putString("store", gson.toJson(s.storeItems.mapKeys { it.key.toString() }))
            .putString("store_lots", gson.toJson(s.storeLotsByItem.mapKeys { it.key.toString() }))
            .apply()
    }

    /** Попълва празните списъци от офлайн кеша. */
    internal fun restoreOfflineNomenclature(context: Context) {
        // Only fields that are still empty are filled, so fresh server data is never replaced by
        // the cache.
        val p = offlinePrefs(context)
        val gson = Gson()
        // Returns null for a missing key or JSON that Gson cannot parse, and the caller then falls
        // back to an empty collection.
        fun <T> read(key: String, type: java.lang.reflect.Type): T? =
            p.getString(key, null)?.let { runCatching { gson.fromJson<T>(it, type) }.getOrNull() }
        update {
            copy(
                items = items.ifEmpty { read("items", ItemsType().type) ?: emptyList() },
                itemGroups = itemGroups.ifEmpty { read("item_groups", ItemGroupsType().type) ?: emptyList() },
                partners = partners.ifEmpty { read("partners", PartnersType().type) ?: emptyList() },
                partnerGroups = partnerGroups.ifEmpty { read("partner_groups", PartnerGroupsType().type) ?: emptyList() },
                locations = locations.ifEmpty { read("locations", LocationsType().type) ?: emptyList() },
                locationGroups = locationGroups.ifEmpty { read("location_groups", NomenclatureGroupsType().type) ?: emptyList() },
                users = users.ifEmpty { read("users", UsersType().type) ?: emptyList() },
                userGroups = userGroups.ifEmpty { read("user_groups", NomenclatureGroupsType().type) ?: emptyList() },
                storeItems = storeItems.ifEmpty {
                    // Keys that do not parse as Int are dropped rather than failing the whole map.
                    read<Map<String, Double>>("store", StoreType().type).orEmpty()
                        .mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }.toMap()
                },
                storeLotsByItem = storeLotsByItem.ifEmpty {
                    read<Map<String, List<StoreDTO>>>("store_lots", StoreLotsType().type).orEmpty()
                        .mapNotNull { (k, v) -> k.toIntOrNull()?.let { it to v } }.toMap()
                },
            )
        }
    }

    // ── Master data, store, barcode

    /** Опреснява номенклатурите без индикатор, ако няма започнат документ и не тече зареждане. */
    fun requestSilentMasterRefreshIfIdle(context: Context) {
        // Skipped while a load runs, while the catalog spinner shows, while a save is in progress,
        // or while the document has rows, so a started document is never changed under the user.
        val s = _newOrderState.value
        if (masterLoadRunning || s.isCatalogLoading || s.isSaving || s.selectedRows.isNotEmpty()) return
        val ctx = context.applicationContext
        // showSpinner = false keeps isCatalogLoading untouched, so the screen gets no loading
        // indicator.
        viewModelScope.launch(Dispatchers.IO) { loadMasterData(ctx, showSpinner = false) }
    }

    /** Зарежда номенклатурите за продажба / доставка, ако още не са заредени (или [forceReload]). */
    suspend fun ensureSaleDeliveryCatalogLoaded(context: Context, forceReload: Boolean = false) {
        // Loaded means items, partners and locations are all non-empty; an empty group or user
        // list alone does not trigger a reload.
        val s = _newOrderState.value
        if (!forceReload && s.items.isNotEmpty() && s.partners.isNotEmpty() && s.locations.isNotEmpty()) return
        // Suspends the caller until the load, including the offline-cache fill, has finished.
        withContext(Dispatchers.IO) { loadMasterData(context.applicationContext, showSpinner = true) }
    }

    internal suspend fun loadMasterData(context: Context, showSpinner: Boolean) {
        // Set before any suspension, so an idle-refresh request arriving now sees the load as
        // running.
        masterLoadRunning = true
        if (showSpinner) update { copy(isCatalogLoading = true) }
        try {
            // coroutineScope waits for every async child before the merge below. Each fetch is
            // wrapped in runCatching, so one failing request yields null instead of cancelling its
            // siblings.
            coroutineScope {
                // A null response or a non-2xx status both give null, which the merge reads as
                // "keep what is already held".
                fun <T> body(r: retrofit2.Response<List<T>>?): List<T>? = r?.takeIf { it.isSuccessful }?.body()
                val items = async { runCatching { fetchItems() }.getOrNull() }
                val itemGroups = async { runCatching { fetchItemGroups() }.getOrNull() }
                val partners = async { runCatching { fetchPartners() }.getOrNull() }
                val partnerGroups = async { runCatching { fetchPartnerGroups() }.getOrNull() }
                val locations = async { runCatching { fetchLocations() }.getOrNull() }
                val locationGroups = async { runCatching { fetchLocationGroups() }.getOrNull() }
                val users = async { runCatching { fetchUsers() }.getOrNull() }
                val userGroups = async { runCatching { fetchUserGroups() }.getOrNull() }
                // Not wrapped in runCatching like the fetches above; its value is assigned to
                // canCreatePartner directly.
                val canCreate = async { fetchCanCreatePartner() }
                val i = body(items.await())
                val ig = body(itemGroups.await())
                val p = body(partners.await())
                val pg = body(partnerGroups.await())
                val l = body(locations.await())
                val lg = body(locationGroups.await())
                val u = body(users.await())
                val ug = body(userGroups.await())
                val cc = canCreate.await()
                // One atomic update applies all results, so the UI never sees half of a refresh.
                update {
                    // Deleted items and locations are filtered out, while groups, partners and
                    // users are taken as returned. A list whose fetch failed keeps its previous
                    // value instead of becoming empty.
                    copy(
                        items = i?.filter { !it.deleted } ?: this.items,
                        itemGroups = ig ?: this.itemGroups,
                        partners = p ?: this.partners,
                        partnerGroups = pg ?: this.partnerGroups,
                        locations = l?.filter { !it.deleted } ?: this.locations,
                        locationGroups = lg ?: this.locationGroups,
                        users = u ?: this.users,
                        userGroups = ug ?: this.userGroups,
                        canCreatePartner = cc,
                    )
                }
            }
            // Any list still empty after the merge, such as one whose fetch failed on a first
            // start, is filled from the offline cache.
            restoreOfflineNomenclature(context)
            prewarmBarcodeCatalogIndex(_newOrderState.value.items)
        } finally {
            // The finally block clears the flag and the spinner even on failure or cancellation,
            // so the idle refresh is not blocked forever.
            masterLoadRunning = false
            if (showSpinner) update { copy(isCatalogLoading = false) }
        }
    }

    /** Етикети: обекти, стоки и групи стоки наведнъж. */
    fun loadLabelsBootstrap(context: Context, objectId: Int) {
        val ctx = context.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            update { copy(isCatalogLoading = true) }
            try {
                // A throwing fetch gives null, and every list then keeps its previous value.
                val fetched = runCatching { loadLabelsBootstrapFetch() }.getOrNull()
                // The Triple holds the locations, items and item-group responses; each is used
                // only when its response succeeded.
                val locations = fetched?.first?.takeIf { it.isSuccessful }?.body()
                val items = fetched?.second?.takeIf { it.isSuccessful }?.body()
                val groups = fetched?.third?.takeIf { it.isSuccessful }?.body()
                update {
                    copy(
                        locations = locations?.filter { !it.deleted } ?: this.locations,
                        items = items?.filter { !it.deleted } ?: this.items,
                        itemGroups = groups ?: itemGroups,
                    )
                }
                // Lists still empty after the fetch are filled from the offline cache before a
                // location is picked, so a cached location can be selected.
                restoreOfflineNomenclature(ctx)
                // An existing choice is kept. Otherwise the location with objectId is selected, or
                // null when no loaded location matches.
                update {
                    if (selectedLocation != null) this
                    else copy(selectedLocation = this.locations.firstOrNull { it.id == objectId })
                }
                prewarmBarcodeCatalogIndex(_newOrderState.value.items)
            } finally {
                // Clears the spinner even when the block throws or is cancelled.
                update { copy(isCatalogLoading = false) }
            }
        }
    }

    /** Наличности на обекта: количество по стока и партидите ѝ в реда на документа. */
    fun loadStoreForObject(context: Context, objectId: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // A throwing or unsuccessful store request leaves the previous stock and lots
            // untouched.
            val rows = runCatching { fetchStore(objectId) }.getOrNull()?.takeIf { it.isSuccessful }?.body()
                ?: return@launch
            // The comparator follows the draft style at load time; lots are not re-sorted if the
            // style changes afterwards.
            val order = storeLotOrder(_newOrderState.value.orderDraftStyle)
            // Rows are grouped by good id. For example, two lots of item 7 with quantities 2.0 and
            // 3.5 give storeItems[7] = 5.5 and a list of both lots in the style's order. A null
            // quantity counts as 0.
            val byItem = rows.groupBy { it.goodId }
            update {
                copy(
                    storeItems = byItem.mapValues { (_, lots) -> lots.sumOf { it.quantity ?: 0.0 } },
                    storeLotsByItem = byItem.mapValues { (_, lots) -> lots.sortedWith(order) },
                )
            }
        }
    }

    /**
     * Продажба и изписване: първо изтичащите (FEFO), после по партида и цена. Етикети: същото,
     * партиди без номер накрая. Доставка и ревизия: най-новата партида първа.
     */
    internal fun storeLotOrder(draftStyle: String): Comparator<StoreDTO> = when (draftStyle) {
        // Each comparator wraps the next, so one comparator chains several sort keys; delivery and
        // revision share one chain.
        ORDER_DRAFT_STYLE_DELIVERY, ORDER_DRAFT_STYLE_REVISION ->
            DeliveryLotsThenByPriceDescending(
                DeliveryLotsThenByLotDescending(
                    DeliveryLotsThenByEndDateDescending(DeliveryLotsByLotIdDescending())
                )
            )
        // Labels get their own chain; every style not named here gets the sale chain below.
        ORDER_DRAFT_STYLE_LABELS ->
            LabelLotsThenByPrice(
                LabelLotsThenByLot(LabelLotsThenByLotIdNullsLast(LabelLotsByEndDate()))
            )
        else ->
            SaleLotsThenByPrice(
                SaleLotsThenByLot(SaleLotsThenByLotId(SaleLotsByEndDate()))
            )
    }

    /** Последни цени на партньора по вид операция. */
    fun loadLastPrices(partnerId: Int, operationType: Int) {
        viewModelScope.launch(Dispatchers.IO) {
            // The loading flag is set inside the coroutine, so it is on for exactly the request's
            // lifetime.
            update { copy(isLastPricesLoading = true) }
            try {
                val rows = runCatching { api.getLastPricesForPartner(partnerId, operationType) }.getOrNull()
                    ?.takeIf { it.isSuccessful }?.body()
                // On success the map is replaced, not merged, and a good id that appears twice
                // keeps its last price. On failure the previous map stays.
                if (rows != null) update { copy(lastPrices = rows.associate { it.goodId to it.price }) }
            } finally {
                // Cleared in finally, so a thrown request does not leave the indicator on.
                update { copy(isLastPricesLoading = false) }
            }
        }
    }

    /** Стоките от каталога в паметта с този баркод. */
    fun findCatalogItemsByBarcode(barcode: String): List<ItemDTO> {
        val code = barcode.trim()
        // Blank input returns an empty list without touching the index.
        if (code.isEmpty()) return emptyList()
        return BarcodeCatalogIndex.forItems(_newOrderState.value.items).lookup(code)
    }

    /** Стоките с този баркод: от паметта, а докато каталогът не е зареден — от Manager. */
    suspend fun findItemsByBarcode(barcode: String, onResult: (List<ItemDTO>) -> Unit) =
        runFindItemsByBarcode(barcode, onResult)

    internal fun findItemsInMemoryByBarcode(barcode: String): List<ItemDTO> = findCatalogItemsByBarcode(barcode)

    // ── Users

    /** Сменя текущия потребител и презарежда правата му. */
    fun setCurrentUser(userId: Int) {
        // A user missing from the loaded list keeps the previous level, while the id is still
        // switched.
        val user = _newOrderState.value.users.firstOrNull { it.id == userId }
        update { copy(currentUserId = userId, currentUserLevel = user?.userLevel ?: currentUserLevel) }
        // Both this fetch and notifyUserSecurityChanged write canCreatePartner; whichever finishes
        // last sets the final value.
        viewModelScope.launch(Dispatchers.IO) {
            val canCreate = fetchCanCreatePartner()
            update { copy(canCreatePartner = canCreate) }
        }
        notifyUserSecurityChanged()
    }

    // ── Document header

    fun setOrderDraftStyle(style: String) = update { copy(orderDraftStyle = style) }

    fun setOperationType(operationType: Int) = update { copy(selectedOperationType = operationType) }

    fun setLocation(location: LocationDTO) = update { copy(selectedLocation = location) }

    /**
     * Level 2 or higher is always allowed 100%; other users get the security-derived
     * maxDiscountPercent.
     */
    fun allowedMaxDiscountPercent(state: NewOrderUiState): Double =
        if (hasFreePriceRights(state.currentUserLevel)) 100.0 else state.maxDiscountPercent

    /**
     * Избира партньора: отстъпката му става отстъпка на документа (0, ако има ръчно сменена цена,
     * и при доставка, чиято отстъпка е на редовете), зареждат се последните цени (ценови групи 11 и
     * 12) и маркерите му (любими).
     */
    fun setPartner(partner: PartnerDTO) {
        val cur = _newOrderState.value
        // The document discount is 0 for a purchase or when any row has its own price. Otherwise
        // the partner's discount is clamped to the user's maximum, e.g. partner 15% with a user
        // max of 10% gives 10%.
        val disc = if (cur.selectedOperationType == OperationType.PURCHASE || cur.selectedRows.any { it.userOverriddenPrice }) 0.0
        else partnerDocumentDiscount(partner.discount, allowedMaxDiscountPercent(cur))
        // The previous partner's markers, quantities and last prices are cleared right away, so
        // they are never shown against the new partner.
        update {
            copy(
                selectedPartner = partner, documentDiscountPercent = disc,
                partnerItemMarkers = emptyMap(), partnerItemQuantities = emptyMap(), lastPrices = emptyMap(),
            )
        }
        // Price group 11 loads last prices for the current operation type, and group 12 loads them
        // for offers; any other group loads none, and salePriceFor then uses the price groups.
        when (partner.priceGroup) {
            11 -> loadLastPrices(partner.id, cur.selectedOperationType)
            12 -> loadLastPrices(partner.id, OperationType.OFFER)
        }
        viewModelScope.launch(Dispatchers.IO) {
            // A failed or unsuccessful request leaves the markers empty from the reset above.
            val markers = runCatching { api.getPartnerItemMarkers(partner.id) }.getOrNull()
                ?.takeIf { it.isSuccessful }?.body() ?: return@launch
            // Drops a late response when the user picked another partner while the request was in
            // flight.
            if (_newOrderState.value.selectedPartner?.id != partner.id) return@launch
            update {
                // A marker with a null qtty is stored as 0.0 in the quantities map.
                copy(
                    partnerItemMarkers = markers.associate { it.goodId to it.marker },
                    partnerItemQuantities = markers.associate { it.goodId to (it.qtty ?: 0.0) },
                )
            }
        }
    }

    /** ПОС: избира последно ползвания партньор, ако продажбата още няма избран. */
    fun applyPosDefaultPartner(context: Context) {
        // An already chosen partner is never replaced by the stored default.
        if (_newOrderState.value.selectedPartner != null) return
        val id = PosPartnerPreferences.readPartnerId(context) ?: return
        val ctx = context.applicationContext
        // Runs on viewModelScope's default dispatcher; the catalog load itself switches to IO
        // inside ensureSaleDeliveryCatalogLoaded.
        viewModelScope.launch {
            // The catalog is loaded only when the stored partner is missing from the partner list.
            if (_newOrderState.value.partners.none { it.id == id }) ensureSaleDeliveryCatalogLoaded(ctx)
            // Re-checked after the possible suspension, because the user may have picked a partner
            // meanwhile.
            if (_newOrderState.value.selectedPartner != null) return@launch
            // An id not found even after loading is ignored, leaving no partner selected.
            _newOrderState.value.partners.firstOrNull { it.id == id }?.let { setPartner(it) }
        }
    }

    /** ПОС: нова продажба за същия партньор след плащане. */
    fun preparePosNewSale(context: Context, partnerId: Int) {
        // Saved first, so applyPosDefaultPartner on the next sale finds this partner.
        PosPartnerPreferences.savePartnerId(context, partnerId)
        // Resets rows, note, discount, outcome fields and linked orders, and puts the draft in POS
        // style; the partner lists and stock are kept.
        update {
            copy(
                selectedRows = emptyList(), note = "", documentDiscountPercent = 0.0, success = false, error = null,
                lastSubmittedDocumentNumber = null, successExitMode = null, pendingSettlementAfterSale = null,
                linkedCustomerOrderDocumentNumbers = emptySet(), linkedCustomerOrderDocuments = emptyList(),
                requestComparisonQtyByGoodId = emptyMap(), orderDraftStyle = ORDER_DRAFT_STYLE_POS,
            )
        }
        // Re-selecting the partner reapplies their document discount and reloads their last prices
        // and markers; an unknown id leaves no partner.
        _newOrderState.value.partners.firstOrNull { it.id == partnerId }?.let { setPartner(it) }
    }

    /** Етикети: изчиства документа след печата. */
    fun clearLabelsDocumentAfterSubmit(context: Context) {
        update {
            copy(
                selectedRows = emptyList(), note = "", success = false, error = null,
                linkedDeliveryRequestDocumentNumbers = emptySet(), linkedDeliveryRequestDocuments = emptyList(),
                linkedCustomerOrderDocumentNumbers = emptySet(), linkedCustomerOrderDocuments = emptyList(),
                requestComparisonQtyByGoodId = emptyMap(),
            )
        }
    }

    /** Свързва избраните поръчки на клиента с документа. */
    fun applyCustomerOrderSelection(docs: List<DeliveryRequestDocUi>) {
        // The delivery-request links already in the state are passed through unchanged, while the
        // customer-order links are replaced by docs.
        val s = _newOrderState.value
        _newOrderState.value = withLinkedReferenceDocs(s, s.linkedDeliveryRequestDocuments, docs)
    }

    // ── Rows

    /** Продажна цена на стоката за документа: последна цена (групи 11/12) или ценова група. */
    internal fun salePriceFor(item: ItemDTO, state: NewOrderUiState): Double {
        val partnerGroup = state.selectedPartner?.priceGroup
        // For price groups 11 and 12 the partner's last price wins when one exists. Without one,
        // the group fails the 1..10 check and the location group or 2 is used.
        if (partnerGroup == 11 || partnerGroup == 12) state.lastPrices[item.id]?.let { return it }
        // Partner group 3 gives priceOut3. With no partner group in 1..10, location group 5 gives
        // priceOut5, and with neither, group 2 is used.
        val group = partnerGroup?.takeIf { it in 1..10 } ?: state.selectedLocation?.priceGroup ?: 2
        val prices = listOf(
            item.priceOut1, item.priceOut2, item.priceOut3, item.priceOut4, item.priceOut5,
            item.priceOut6, item.priceOut7, item.priceOut8, item.priceOut9, item.priceOut10,
        )
        // A group outside 1..10 at the location, e.g. 0 giving index -1, and a null price for the
        // group both fall back to priceOut2, then priceOut1, then 0.0.
        return prices.getOrNull(group - 1) ?: item.priceOut2 ?: item.priceOut1 ?: 0.0
    }

    /**
     * A null VAT rate becomes 0 and any rate is clamped to 0..100; the line discount always starts
     * at 0.
     */
    private fun newRow(item: ItemDTO, qty: Double, price: Double) = OrderRow(
        item = item,
        quantity = qty,
        priceOut = price,
        priceIn = item.priceIn,
        vatRatePercent = (item.vatRatePercent ?: 0.0).coerceIn(0.0, 100.0),
        lineDiscountPercent = 0.0,
    )

    /**
     * Returns the index of the new row, taken inside the atomic update so it matches the list the
     * row was added to.
     */
    private fun appendRow(row: OrderRow): Int {
        var idx = -1
        // A row with its own price (a storno's line of the source sale) leaves no document discount.
        update {
            // If update re-runs the lambda after a concurrent change, idx is overwritten with the
            // size seen on the final run.
            idx = selectedRows.size
            // A row with its own price sets the document discount to 0, matching the rule
            // setPartner applies when such rows exist.
            copy(selectedRows = selectedRows + row, documentDiscountPercent = if (row.userOverriddenPrice) 0.0 else documentDiscountPercent)
        }
        return idx
    }

    /**
     * Добавя стоката с количество 1; вече избран ред със същата стока и партида се увеличава.
     * При сторно партидата и цената идват от изходната продажба, иначе от първата партида в
     * наличност (в реда на [storeLotOrder]).
     */
    fun addLineFromItem(item: ItemDTO, context: Context, stornoLotsFlow: Boolean) {
        // The snapshot s is used for price, lot and the duplicate search, so all three see the
        // same state.
        val s = _newOrderState.value
        var row = newRow(item, 1.0, salePriceFor(item, s))
        if (stornoLotsFlow) {
            // Takes the first source line for this item across all linked storno source documents,
            // in list order.
            val src = s.linkedStornoSourceDocuments.flatMap { it.lines }.firstOrNull { it.itemId == item.id }
            // A storno row keeps the source sale's price, discount, lot and purchase price and is
            // marked userOverriddenPrice, which makes appendRow zero the document discount. A
            // blank or null lot becomes "NA" and a missing lotId becomes 1.
            if (src != null) row = row.copy(
                priceOut = src.priceOut ?: row.priceOut, basePriceOut = src.priceOut ?: row.priceOut,
                lineDiscountPercent = (src.discount ?: 0.0).coerceIn(0.0, 100.0), userOverriddenPrice = true,
                lot = src.lot?.takeIf { it.isNotBlank() } ?: "NA", lotId = src.lotId ?: 1,
                lotEndDate = normalizeLotMetaDateForStorage(src.endDate), priceIn = src.priceIn ?: row.priceIn,
            )
        } else {
            // The first lot with quantity above 1e-9, in the order storeLotOrder gave when the
            // stock was loaded; exhausted lots are skipped. With no such lot, the row keeps the
            // lot fields newRow leaves.
            val lot = s.storeLotsByItem[item.id]?.firstOrNull { (it.quantity ?: 0.0) > 1e-9 }
            if (lot != null) row = row.copy(
                lot = lot.lot?.takeIf { it.isNotBlank() } ?: "NA", lotId = lot.lotId ?: 1,
                lotEndDate = normalizeLotMetaDateForStorage(lot.endDate), lotSerialNo = lot.serialNumber,
                priceIn = lot.price ?: row.priceIn,
            )
        }
        // Rows merge only when item, lot and lotId all match, so the same item from another lot
        // becomes a separate row.
        val existing = s.selectedRows.indexOfFirst { it.item.id == item.id && it.lot == row.lot && it.lotId == row.lotId }
        if (existing >= 0) {
            update {
                // The existing row keeps its own price and discount and only gains 1 in quantity.
                copy(selectedRows = selectedRows.mapIndexed { i, r -> if (i == existing) r.copy(quantity = r.quantity + 1.0) else r })
            }
        } else {
            appendRow(row)
        }
    }

    /** Сторно от ред на продажбата: връща индекса на новия ред; -2 — няма какво да се върне. */
    fun addStornoRowFromSaleSwipe(line: OperationDTO): Int {
        val s = _newOrderState.value
        // Returns -1 when the item is not in the loaded catalog, and -2 only from the quantity
        // check below.
        val item = s.items.firstOrNull { it.id == line.itemId } ?: return -1
        val lot = line.lot?.takeIf { it.isNotBlank() } ?: "NA"
        // Matches by item and lot text only, not by lotId, and sums what earlier storno rows
        // already take back.
        val already = s.selectedRows.filter { it.item.id == item.id && it.lot == lot }.sumOf { it.quantity }
        val left = (line.quantity ?: 0.0) - already
        if (left <= 1e-9) return -2
        val price = line.priceOut ?: 0.0
        // The row keeps the sale's price and clamped discount and is marked userOverriddenPrice,
        // so appendRow zeroes the document discount.
        return appendRow(
            newRow(item, left, price).copy(
                lineDiscountPercent = (line.discount ?: 0.0).coerceIn(0.0, 100.0), userOverriddenPrice = true, lot = lot, lotId = line.lotId ?: 1,
                lotEndDate = normalizeLotMetaDateForStorage(line.endDate), priceIn = line.priceIn ?: item.priceIn,
            )
        )
    }

    /** Доставка от ред на заявка; &lt;0 — непозната стока или нулево количество. */
    fun addPurchaseRowFromRequestSwipe(itemId: Int, qty: Double, note: String?): Int {
        // Zero or negative quantities are rejected before the catalog lookup.
        if (qty <= 1e-9) return -1
        val s = _newOrderState.value
        val item = s.items.firstOrNull { it.id == itemId } ?: return -1
        // A purchase row is priced at the item's purchase price, or 0.0 when it has none.
        val price = item.priceIn ?: 0.0
        // refCustomerOrderQty records the requested amount, which equals the row quantity here.
        return appendRow(newRow(item, qty, price).copy(lineNote = note, refCustomerOrderQty = qty))
    }

    /**
     * Продажба от ред на поръчка на клиента; -2 — стоката няма наличност, друго &lt;0 — непозната
     * стока или нулево количество. Без разрешена отрицателна наличност количеството се ограничава
     * до наличното.
     */
    fun addSaleRowFromOrderSwipe(line: OperationDTO): Int {
        val s = _newOrderState.value
        val ordered = line.quantity ?: 0.0
        // Zero, negative or missing ordered quantity returns -1.
        if (ordered <= 1e-9) return -1
        val item = s.items.firstOrNull { it.id == line.itemId } ?: return -1
        var qty = ordered
        if (!s.allowNegativeStore) {
            // Quantity already on rows for this item, in any lot, is subtracted from stock.
            val inRows = s.selectedRows.filter { it.item.id == item.id }.sumOf { it.quantity }
            // Ordered 10 with stock 6 and 2 already on rows leaves 4 free, so the row gets 4; with
            // no free stock the call returns -2.
            val free = (s.storeItems[item.id] ?: 0.0) - inRows
            if (free <= 1e-9) return -2
            qty = minOf(ordered, free)
        }
        // The order's own price wins; without one the usual salePriceFor rules apply.
        val price = line.priceOut ?: salePriceFor(item, s)
        // The discount is clamped to what the current user may give, and refCustomerOrderQty keeps
        // the full ordered amount even when qty was reduced.
        return appendRow(
            newRow(item, qty, price).copy(
                lineDiscountPercent = (line.discount ?: 0.0).coerceIn(0.0, allowedMaxDiscountPercent(s)),
                lineNote = line.note?.trim()?.takeIf { it.isNotEmpty() }, refCustomerOrderQty = ordered,
            )
        )
    }

    /**
     * An index outside the list matches no row, so the rows stay the same.
     */
    fun setRowQuarantine(index: Int, quarantine: Boolean) = update {
        copy(selectedRows = selectedRows.mapIndexed { i, r -> if (i == index) r.copy(quarantine = quarantine) else r })
    }

    /**
     * An out-of-range index returns the same state.
     */
    fun removeRow(index: Int) = update {
        if (index !in selectedRows.indices) this else copy(selectedRows = selectedRows.filterIndexed { i, _ -> i != index })
    }

    // ── Storno / credit note session

    /** Нова сесия за сторно / кредитно известие; фискалното устройство се подготвя отрано. */
    fun prepareFreshStornoCreditSession() {
        // The in-memory session fields are cleared before the state reset, so no deferred print or
        // database commit from an earlier session survives.
        deferredSettlementReceiptPrint = null
        pendingStornoFiscalBonFormForSettlement = null
        pendingStornoCreditDbCommit = null
        // Switches the draft to storno/credit style and resets rows, discount, outcome fields and
        // every storno source field together.
        update {
            copy(
                orderDraftStyle = ORDER_DRAFT_STYLE_STORNO_CREDIT, selectedRows = emptyList(), note = "",
                documentDiscountPercent = 0.0, success = false, error = null, lastSubmittedDocumentNumber = null,
                linkedStornoSourceDocumentNumbers = emptySet(), linkedStornoSourceDocuments = emptyList(),
                stornoCreditIsCreditNote = false, stornoSourceSaleOperationType = null,
                stornoSourceSaleInvoiceNumber = null, stornoSourceSaleHasFiscalBon = false, stornoFiscalBonForm = null,
            )
        }
        // Fiscal warm-up starts on IO without blocking the session reset.
        viewModelScope.launch(Dispatchers.IO) { warmFiscal() }
    }

    internal fun updateDeferredStornoCreditDocumentNumber(docNo: Int?) {
        // A null number is stored as 0, and nothing happens when no deferred print is pending.
        deferredSettlementReceiptPrint = deferredSettlementReceiptPrint?.copy(documentNumber = docNo ?: 0)
    }

    /**
     * True while either a deferred print or a pending database commit exists.
     */
    fun isDeferredStornoCreditSettlementPrint(): Boolean =
        deferredSettlementReceiptPrint != null || pendingStornoCreditDbCommit != null

    /**
     * Checks only the pending database commit.
     */
    fun hasPendingStornoCreditDbCommit(): Boolean = pendingStornoCreditDbCommit != null

    /** 27 — кредитно известие, 34 — сторно. */
    internal fun peekDeferredStornoCreditOperationType(): Int? =
        pendingStornoCreditDbCommit?.operationType ?: deferredSettlementReceiptPrint?.operationType

    internal fun clearPendingStornoPrefs() {
        // Only nulls the in-memory commit; no SharedPreferences are touched.
        pendingStornoCreditDbCommit = null
    }

    /** Сторно бонът след плащането (при избор с фискален бон); после се чисти сесията. */
    suspend fun finalizeStornoAfterSettlement(
        stornoDocumentNumber: Int,
        partnerId: Int,
        objectId: Int?,
        printChoice: StornoSettlementPrintChoice?,
        paymentMethod: Int = 1,
        paymentTypeId: Int = 0,
        clearStornoPendingStorage: Boolean = true,
    ) = runFinalizeStornoAfterSettlement(
        stornoDocumentNumber, partnerId, objectId, printChoice, paymentMethod, paymentTypeId, clearStornoPendingStorage,
    )

    /** Фискален бон за записаната продажба след плащането. */
    suspend fun printPosFiscalReceiptAfterSettlement(
        operationType: Int,
        documentNumber: Int,
        paymentMethod: Int,
        paymentTypeId: Int,
        amount: Double,
        paymentTypeName: String,
        userId: Int,
        objectId: Int,
    ): Result<FiscalPrintResult> = runPrintPosFiscalReceiptAfterSettlement(
        operationType, documentNumber, paymentMethod, paymentTypeId, amount, paymentTypeName, userId, objectId,
    )

    /** Дневен Z отчет на фискалното устройство. */
    suspend fun printFiscalZReportForSettlement(): Result<FiscalPrintResult> = runPrintFiscalZReportForSettlement()

    suspend fun finalizeCreditNoteAfterSettlement(
        partnerId: Int,
        objectId: Int,
        userId: Int,
        docNo: Int,
        paymentType: Int,
        paymentTypeName: String,
        printChoice: StornoSettlementPrintChoice?,
        paymentMethod: Int,
    ): Result<Unit> = finalizeCreditNoteAfterSettlementCore(partnerId, docNo, printChoice, objectId, userId, paymentType)

    internal fun persistPendingCreditNotePrefs(state: NewOrderUiState, creditNoteDocumentNumber: Int) {
        // Without a context nothing is written and the call returns silently.
        val ctx = appContext ?: return
        // A null invoice number is stored as "", and a missing source sale as 0, so the three keys
        // are always written together.
        appPrefs(ctx).edit()
            .putString(PREF_PENDING_CN_RELATED_INV, state.stornoSourceSaleInvoiceNumber.orEmpty())
            .putInt(PREF_PENDING_CN_SOURCE_SALE_DOC, state.linkedStornoSourceDocumentNumbers.firstOrNull() ?: 0)
            .putInt(PREF_PENDING_CN_DOC_NO, creditNoteDocumentNumber)
            .apply()
    }

    internal fun clearPendingCreditNotePrefs() {
        val ctx = appContext ?: return
        // All three pending credit-note keys are removed in one edit.
        appPrefs(ctx).edit()
            .remove(PREF_PENDING_CN_RELATED_INV).remove(PREF_PENDING_CN_SOURCE_SALE_DOC).remove(PREF_PENDING_CN_DOC_NO)
            .apply()
    }

    /** Фактурата вече има кредитно известие: не се предлага отново. */
    internal fun clearIssuedCreditNoteInvoicePrefs() = update {
        copy(stornoSourceSaleInvoiceNumber = null, stornoCreditIsCreditNote = false)
    }

    // ── Production

    internal suspend fun fetchProductionRecipeContentsCached(recipeAcct: Int, kind: String, objectId: Int): ProductionRecipeContentsDTO? {
        // The kind is lowercased, so "A" and "a" share one cache entry.
        val key = kind.lowercase() to recipeAcct
        productionRecipeContentsCache[key]?.let { return it }
        // An unsuccessful response returns null and is not cached, so the next call asks again. An
        // exception from the call propagates to the caller.
        val dto = api.getProductionRecipeContents(recipeAcct, kind, objectId).takeIf { it.isSuccessful }?.body()
            ?: return null
        // Two concurrent misses may both fetch, and the later write replaces the earlier one.
        productionRecipeContentsCache[key] = dto
        return dto
    }

    companion object {
        /** Отстъпката на документа и на реда се събират, но не над позволената. */
        fun effectiveDiscountPercent(documentDiscountPercent: Double, lineDiscountPercent: Double, maxDiscountPercent: Double): Double {
            val max = maxDiscountPercent.coerceIn(0.0, 100.0)
            return (documentDiscountPercent.coerceAtLeast(0.0) + lineDiscountPercent.coerceAtLeast(0.0)).coerceIn(0.0, max)
        }

        /**
         * Quantity 2 at price 10 with a 20% effective discount gives 2 * 10 * 0.8 = 16.
         */
        private fun rowNet(row: OrderRow, documentDiscountPercent: Double, maxDiscountPercent: Double): Double =
            row.quantity * row.priceOut *
                (1.0 - effectiveDiscountPercent(documentDiscountPercent, row.lineDiscountPercent, maxDiscountPercent) / 100.0)

        /**
         * Sums rowNet over the rows; an empty list gives 0.0.
         */
        fun orderNetTotal(rows: List<OrderRow>, documentDiscountPercent: Double, maxDiscountPercent: Double): Double =
            rows.sumOf { rowNet(it, documentDiscountPercent, maxDiscountPercent) }

        /**
         * VAT is the rate applied to each row's discounted net, e.g. 16 at 20% gives 3.2; the rate
         * is clamped to 0..100 first.
         */
        fun orderVatTotal(rows: List<OrderRow>, documentDiscountPercent: Double, maxDiscountPercent: Double): Double =
            rows.sumOf { rowNet(it, documentDiscountPercent, maxDiscountPercent) * it.vatRatePercent.coerceIn(0.0, 100.0) / 100.0 }

        /** Ниво 2 и по-високо (собственик / администратор) може да дава свободна цена и отстъпка. */
        fun hasFreePriceRights(userLevel: Int): Boolean = userLevel >= 2

        /**
         * The cap is clamped first, so a maxAllowed of 120 acts as 100 and -5 as 0.
         */
        fun clampDocumentDiscountPercent(value: Double, maxAllowed: Double): Double =
            value.coerceIn(0.0, maxAllowed.coerceIn(0.0, 100.0))

        /**
         * A partner with no discount gets 0.
         */
        fun partnerDocumentDiscount(partnerDiscount: Double?, maxPercent: Double): Double =
            clampDocumentDiscountPercent(partnerDiscount ?: 0.0, maxPercent)
    }
}

/**
 * Holds the "generation|object|server|user" string compared in checkAndInvalidateCache.
 */
private const val PREF_CACHE_KEY = "nomenclature_cache_key"
/**
 * This key and the next two are written together by persistPendingCreditNotePrefs and removed
 * together by clearPendingCreditNotePrefs.
 */
private const val PREF_PENDING_CN_RELATED_INV = "pending_cn_related_inv"
private const val PREF_PENDING_CN_SOURCE_SALE_DOC = "pending_cn_source_sale_doc"
private const val PREF_PENDING_CN_DOC_NO = "pending_cn_doc_no"
