// Stand-in for the Manager back-office server, used for tests and local runs (not the real
// server): a small HTTP server on 127.0.0.1 serving the endpoints the app calls, on the data of
// ManagerData. Its licence endpoint always refuses.
package stubs.manager

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch

/** One request: query parameters, the parsed JSON body and the path's `{…}` parts. */
class Call(val query: Map<String, List<String>>, val body: JsonElement?, val path: List<String>) {
    fun str(vararg names: String): String? = names.firstNotNullOfOrNull { query[it]?.firstOrNull() }
    fun int(vararg names: String): Int? = str(*names)?.let { it.toIntOrNull() ?: throw Refusal(400, "Невалидно число: $it") }
    fun pageSize(default: Int): Int = int("page_size", "limit") ?: default
    fun json(): JsonObject = body?.takeIf { it.isJsonObject }?.asJsonObject ?: throw Refusal(400, "Липсва JSON обект.")
}

class Route(val method: String, path: String, val handle: ManagerData.(Call) -> JsonElement) {
    val pattern = Regex(path.replace(Regex("\\{[a-z_]+\\}"), "([^/]+)"))
}

private fun list(rows: List<JsonObject>) = JsonArray().apply { rows.forEach { add(it) } }

private fun json(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    for ((k, v) in pairs) when (v) {
        is JsonElement -> add(k, v)
        is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        else -> addProperty(k, v?.toString())
    }
}

private fun withoutPin(user: JsonObject) = user.deepCopy().apply { remove("pin") }

/**
 * The routing table, one entry an endpoint the app calls. Paths are as the app builds them,
 * relative to the configured host.
 */
val managerRoutes: List<Route> = listOf(
    // Licence check: always refused, whatever is sent.
    Route("POST", "api/device/resolve") { call ->
        val androidId = call.body?.takeIf { it.isJsonObject }?.asJsonObject?.str("android_id").orEmpty()
        json("valid" to false, "message" to LICENCE_REFUSED, "device_id" to "standin-$androidId", "device_token" to "")
    },
    // Licence-gated configuration: refused as well.
    Route("GET", "api/bootstrap/{device_id}") { call ->
        json("valid" to false, "device_id" to call.path[0], "message" to LICENCE_REFUSED)
    },
    Route("GET", "api/manager/info") {
        json("database_name" to settings.str("database_name"), "goods_count" to table("goods").count { it.str("deleted") != "true" })
    },
    Route("GET", "api/proxy/locations") { list(table("objects")) },
    Route("GET", "api/proxy/locations/groups") { list(table("objects_groups")) },
    Route("GET", "api/proxy/users") { list(table("users").map(::withoutPin)) },
    Route("GET", "api/proxy/users/groups") { list(table("users_groups")) },
    Route("GET", "api/proxy/users/for-object") { call ->
        val objectId = call.int("object_id") ?: throw Refusal(400, "Липсва object_id.")
        list(table("users").filter { u -> u.str("deleted") != "true" && u.getAsJsonArray("object_ids").let { it == null || it.isEmpty || it.any { id -> id.asInt == objectId } } }
            .map { json("id" to it.int("id"), "name" to it.str("name"), "object_id" to objectId) })
    },
    Route("GET", "api/proxy/users/can-create-partner") { call ->
        val user = find("users", call.int("user_id")) ?: throw Refusal(404, "Непознат потребител.")
        json("user_id" to user.int("id"), "can_create_partner" to (user.str("can_create_partner") == "true"))
    },
    Route("GET", "api/proxy/users/security") { call ->
        val user = find("users", call.int("user_id")) ?: throw Refusal(404, "Непознат потребител.")
        json("user_id" to user.int("id"), "blocked_controls" to (user.getAsJsonArray("blocked_controls") ?: JsonArray()),
            "max_discount_percent" to (user.dbl("max_discount_percent") ?: 0.0), "user_level" to user.int("user_level"),
            "can_create_partner" to (user.str("can_create_partner") == "true"))
    },
    Route("POST", "api/proxy/devices/switch-user") { call ->
        val req = call.json()
        val user = find("users", req.int("user_id"))?.takeIf { it.str("deleted") != "true" }
        val objectId = req.int("object_id")
        when {
            user == null -> json("ok" to false, "message" to "Непознат потребител.")
            user.str("pin") != req.str("pin")?.trim() -> json("ok" to false, "message" to "Грешен ПИН.")
            objectId != null && user.getAsJsonArray("object_ids").let { it != null && !it.isEmpty && it.none { id -> id.asInt == objectId } } ->
                json("ok" to false, "message" to "Потребителят няма достъп до този обект.")
            else -> json("ok" to true, "message" to "", "user_id" to user.int("id"), "user_name" to user.str("name"))
        }
    },
    Route("GET", "api/proxy/items") { call ->
        val name = call.str("name")?.lowercase()
        val barcode = call.str("barcode", "query")?.trim()
        list(table("goods").filter { g ->
            (name == null || g.str("name").orEmpty().lowercase().contains(name)) &&
                (barcode == null || listOf("barcode1", "barcode2", "barcode3").any { g.str(it) == barcode })
        }.take(call.pageSize(20_000)))
    },
    Route("GET", "api/proxy/items/groups") { call -> list(table("goods_groups").take(call.pageSize(5_000))) },
    Route("GET", "api/proxy/items/images") { call ->
        val good = table("goods").firstOrNull { it.str("code") == call.str("code") }
        good?.getAsJsonArray("images") ?: JsonArray()
    },
    Route("GET", "api/proxy/store") { call ->
        val objectId = call.int("object_id")
        list(table("store").filter { it.matches("object_id", objectId) && (it.dbl("qtty") ?: 0.0) != 0.0 }.take(call.pageSize(5_000)))
    },
    Route("GET", "api/proxy/partners") { call ->
        val name = call.str("name")?.lowercase()
        list(table("partners").filter { name == null || it.str("company").orEmpty().lowercase().contains(name) }.take(call.pageSize(50_000)))
    },
    Route("GET", "api/proxy/partners/groups") { call -> list(table("partners_groups").take(call.pageSize(5_000))) },
    Route("POST", "api/proxy/partners/lookup") { call ->
        val q = call.json().str("query")?.trim().orEmpty()
        val digits = q.removePrefix("BG").removePrefix("bg")
        val p = table("partners").firstOrNull { it.str("bulstat") == digits || it.str("vat_id").equals(q, true) }
            ?: table("partners").firstOrNull { q.isNotEmpty() && it.str("company").orEmpty().contains(q, true) }
        val lookup = p?.let {
            json("partner_id" to it.int("id"), "company" to it.str("company"), "bulstat" to it.str("bulstat"), "vat_id" to it.str("vat_id"),
                "city" to it.str("city"), "address" to it.str("address"), "mol" to it.str("mol"))
        }
        json("ok" to true, "found" to (p != null), "lookup" to lookup, "message" to (if (p == null) "Няма клиент за „$q“." else ""))
    },
    // Last sale price of each good the partner has had in documents of the type.
    Route("GET", "api/proxy/partners/last-prices") { call ->
        val partnerId = call.int("partner_id") ?: throw Refusal(400, "Липсва partner_id.")
        val from = call.str("date_from")
        val last = table("operations")
            .filter { it.int("partner_id") == partnerId && it.int("operation_type") == call.int("operation_type") && inRange(it.str("date"), from, null) }
            .sortedWith(compareBy({ it.str("user_real_time") }, { it.int("id") }))
            .associateBy { it.int("good_id") }
        list(last.values.map { json("good_id" to it.int("good_id"), "price" to it.dbl("price_out"), "date" to it.str("date")) })
    },
    Route("GET", "api/proxy/partners/item-markers") { call ->
        list(table("markers").filter { it.int("partner_id") == call.int("partner_id") })
    },
    Route("POST", "api/proxy/partners/favorite-item") { call -> mark(call.json(), add = true) },
    Route("POST", "api/proxy/partners/favorite-item/remove") { call -> mark(call.json(), add = false) },
    // Documents: one new document for each operation type in the posted lines.
    Route("POST", "api/proxy/operation") { call ->
        val lines = call.body?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: throw Refusal(400, "Очаква се списък от редове.")
        val byType = lines.groupBy { it.int("operation_type")?.takeIf { t -> t > 0 } ?: throw Refusal(400, "Ред без вид операция.") }
        val replies = byType.map { (type, rows) -> createDocument(type, rows, rows.first()) }
        // Several types give the first document's reply with all of them under "documents".
        if (replies.size == 1) replies[0] else replies[0].deepCopy().apply { add("documents", list(replies)) }
    },
    Route("POST", "api/proxy/operation-transfer") { call -> createTransfer(call.json()) },
    // A good's sale price in one price group (price_out1 … price_out10).
    Route("POST", "api/proxy/items/update-sale-price") { call ->
        val req = call.json()
        val good = find("goods", req.int("good_id")) ?: throw Refusal(404, "Непозната стока ${req.int("good_id")}.")
        val group = req.int("price_group")?.takeIf { it in 1..10 } ?: throw Refusal(400, "Невалидна ценова група.")
        good.addProperty("price_out$group", req.dbl("price") ?: throw Refusal(400, "Липсва цена."))
        json("ok" to true)
    },
    // A document taken over by another: its lines are marked transformed.
    Route("POST", "api/proxy/transformations") { call ->
        val req = call.json()
        val from = documentLines(req.int("from_operation_type") ?: 0, req.int("from_document_number") ?: 0)
        if (from.isEmpty() || documentLines(req.int("to_operation_type") ?: 0, req.int("to_document_number") ?: 0).isEmpty()) {
            throw Refusal(404, "Няма такъв документ.")
        }
        from.forEach { it.addProperty("order_transformed", 1) }
        json("ok" to true)
    },
    Route("POST", "api/proxy/operation-production") { call -> createProduction(call.json()) },
    // A revision (4): each counted line sets the stock of its lot at the object.
    Route("POST", "api/proxy/operation-revision") { call ->
        val req = call.json()
        val lines = req.getAsJsonArray("lines")?.map { it.asJsonObject.deepCopy().apply { addProperty("object_id", req.int("object_id")) } }.orEmpty()
        createDocument(OperationTypeRevision, lines, req)
    },
    // The next free lot serial number: one above the highest numeric one in stock (of the good, per_good).
    Route("GET", "api/proxy/lots/next-serial") { call ->
        val goodId = call.int("good_id")?.takeIf { call.str("scope") == "per_good" }
        val max = table("store").filter { it.matches("good_id", goodId) }.mapNotNull { it.str("serial_number")?.toLongOrNull() }.maxOrNull() ?: 0L
        json("next" to max + 1, "scope" to (call.str("scope") ?: "global"), "good_id" to goodId)
    },
    Route("GET", "api/proxy/production/recipes") { call ->
        list(table("recipes").filter { it.str("kind") == (call.str("kind") ?: "simple") }.map { r ->
            val good = find("goods", r.int("good_id"))
            json("recipe_acct" to r.int("recipe_acct"), "good_id" to r.int("good_id"), "code" to good?.str("code"), "name" to good?.str("name"),
                "measure" to good?.str("measure"), "recipe_name" to r.str("recipe_name"))
        })
    },
    Route("POST", "api/proxy/microinvest-draft") { call -> createDraft(call.json()) },
    Route("GET", "api/proxy/operations") { call ->
        val type = call.int("operation_type") ?: throw Refusal(400, "Липсва operation_type.")
        val company = call.str("partner_company")?.lowercase()
        val rows = table("operations").filter { r ->
            r.int("operation_type") == type && r.matches("document_number", call.int("document_number")) &&
                r.matches("partner_id", call.int("partner_id")) && r.matches("object_id", call.int("object_id")) &&
                r.matches("user_id", call.int("user_id")) &&
                (company == null || r.str("partner_name").orEmpty().lowercase().contains(company)) &&
                inRange(r.str("date"), call.str("date_from"), call.str("date_to")) &&
                inRange(r.str("user_real_time"), call.str("user_real_time_from"), call.str("user_real_time_to"))
        }.sortedWith(compareBy({ it.int("document_number") }, { it.int("id") }))
        val size = call.pageSize(500)
        list(rows.drop(((call.int("page") ?: 1) - 1).coerceAtLeast(0) * size).take(size))
    },
    Route("GET", "api/proxy/sales/meta") { call ->
        if ((call.str("kind") ?: "sales") != "sales") throw Refusal(400, "Непознат вид: ${call.str("kind")}")
        val heads = table("operations").filter { r ->
            r.int("operation_type") in SALE_TYPES && r.matches("object_id", call.int("object_id")) &&
                r.matches("user_id", call.int("user_id")) && r.matches("document_number", call.int("document_number")) &&
                inRange(r.str("user_real_time"), call.str("user_real_time_from"), call.str("user_real_time_to"))
        }.distinctBy { it.int("operation_type") to it.int("document_number") }
        list(heads.map { h ->
            val type = h.int("operation_type")!!
            val number = h.int("document_number")!!
            val payType = find("payment_types", h.int("payment_type_id"))
            val invoice = table("invoices").firstOrNull { it.int("operation_type") == type && it.int("document_number") == number }
            json("operation_type" to type, "document_number" to number, "date" to h.str("date"), "user_real_time" to h.str("user_real_time"),
                "partner_id" to h.int("partner_id"), "object_id" to h.int("object_id"), "total" to documentTotal(type, number),
                "has_invoice" to (invoice != null), "invoice_number" to invoice?.str("invoice_number"), "payment_type_name" to payType?.str("name"),
                "has_fiscal_bon" to table("fiscal_receipts").any { it.int("operation_type") == type && it.int("document_number") == number })
        })
    },
    // Debts (mode -1) and payments (mode 1) of a type, from a date on.
    Route("GET", "api/proxy/payments") { call ->
        val type = call.int("operation_type") ?: 2
        list(table("payments").filter { it.int("operation_type") == type && it.matches("partner_id", call.int("partner_id")) &&
            inRange(it.str("date"), call.str("date_from"), null) }.take(call.pageSize(5_000)))
    },
    Route("POST", "api/proxy/payments/settle") { call ->
        val req = call.json()
        val placed = settle(
            partnerId = req.int("partner_id") ?: throw Refusal(400, "Липсва partner_id."),
            objectId = req.int("object_id"), userId = req.int("user_id"), amount = req.dbl("amount") ?: 0.0,
            paymentTypeId = req.int("payment_type_id") ?: throw Refusal(400, "Липсва payment_type_id."),
            docs = req.getAsJsonArray("settlement_documents")?.map { it.asJsonObject }.orEmpty(), date = req.str("settlement_date"),
        )
        json("ok" to true, "settled_amount" to placed, "message" to "Платено: %.2f".format(java.util.Locale.ROOT, placed))
    },
    Route("GET", "api/proxy/payments/types") { list(table("payment_types")) },
    // Partners with a document still open at the object (0: any object).
    Route("GET", "api/proxy/payments/open-partners") { call ->
        val objectId = call.int("object_id")?.takeIf { it > 0 }
        val ids = table("payments").filter { it.int("mode") == -1 && it.matches("object_id", objectId) }
            .filter { openAmount(it.int("operation_type")!!, it.int("document_number")!!, it.int("partner_id")) > 0.0001 }
            .mapNotNull { it.int("partner_id") }.distinct().sorted()
        json("object_id" to (objectId ?: 0), "partner_ids" to JsonArray().apply { ids.forEach { add(it) } })
    },
    Route("GET", "api/proxy/fiscal/source-receipt") { call ->
        val type = call.int("operation_type")?.takeIf { it > 0 } ?: 2
        table("fiscal_receipts").firstOrNull { it.int("operation_type") == type && it.int("document_number") == call.int("document_number") }
            ?: throw Refusal(404, "Продажбата няма касов бон.")
    },
    Route("POST", "api/proxy/credit-notes/create") { call -> issueCreditNote(call.json()) },
    Route("GET", "api/proxy/fiscal/sale-accts-with-fiscal-bon") { call ->
        val asked = call.query["acct"].orEmpty().mapNotNull { it.toIntOrNull() }
        val withBon = table("fiscal_receipts").filter { it.int("operation_type") in SALE_TYPES }.mapNotNull { it.int("document_number") }.toSet()
        json("accts" to JsonArray().apply { asked.filter { it in withBon }.distinct().forEach { add(it) } })
    },
    // The next unique sale number of a user on a fiscal device (the settings' device when none is named).
    Route("POST", "api/proxy/fiscal/allocate-unp") { call ->
        val user = find("users", call.int("user_id")) ?: throw Refusal(400, "Непознат потребител ${call.int("user_id")}.")
        val ecr = call.str("ecr_id") ?: settings.str("ecr_id") ?: throw Refusal(400, "Липсва ecr_id.")
        val code = user.str("code")!!.padStart(4, '0')
        val row = table("unp_counters").firstOrNull { it.str("ecr_id") == ecr && it.str("user_code") == code }
            ?: json("ecr_id" to ecr, "user_code" to code, "unp_counter" to (table("fiscal_receipts")
                .mapNotNull { it.str("unp")?.takeIf { u -> u.startsWith("$ecr-$code-") }?.substringAfterLast('-')?.toLongOrNull() }.maxOrNull() ?: 0L))
                .also { table("unp_counters").add(it) }
        val counter = row.get("unp_counter").asLong + 1
        row.addProperty("unp_counter", counter)
        val unp = "$ecr-$code-${counter.toString().padStart(7, '0')}"
        json("unp" to unp, "unp_counter" to counter, "unp_description" to unp, "ecr_id" to ecr, "user_code" to code)
    },
    // A printed receipt is kept with its sale, so a storno finds the sale by the receipt's QR.
    Route("POST", "api/proxy/fiscal/record-ecr-receipt") { call ->
        val req = call.json()
        if (documentLines(req.int("operation_type") ?: 0, req.int("document_number") ?: 0).isEmpty()) throw Refusal(404, "Няма такъв документ.")
        table("fiscal_receipts").add(json(
            "operation_type" to req.int("operation_type"), "document_number" to req.int("document_number"), "receipt_id" to req.get("receipt_id").asLong,
            "receipt_date" to req.str("receipt_date"), "ecr_id" to req.str("ecr_id"), "unp" to req.str("unp_description"),
            "total" to req.dbl("total"), "receipt_type" to req.int("receipt_type"),
        ))
        json("ok" to true)
    },
    Route("GET", "api/proxy/fiscal/sale-by-receipt-qr") { call ->
        val id = call.str("receipt_id")?.toLongOrNull() ?: throw Refusal(400, "Липсва receipt_id.")
        val date = call.str("receipt_date")?.take(10)
        val hits = table("fiscal_receipts").filter { it.str("receipt_id")?.toLongOrNull() == id && (date == null || it.str("receipt_date")?.take(10) == date) }
        if (hits.isEmpty()) throw Refusal(404, "Няма продажба с този касов бон.")
        list(hits)
    },
    // A recipe's lines with the goods' names and prices and the stock at the object (0: all).
    Route("GET", "api/proxy/production/recipes/{acct}/contents") { call ->
        val recipe = table("recipes").firstOrNull { it.int("recipe_acct") == call.path[0].toIntOrNull() && it.str("kind") == (call.str("kind") ?: "simple") }
            ?: throw Refusal(404, "Няма рецепта ${call.path[0]}.")
        val objectId = call.int("object_id")?.takeIf { it > 0 }
        fun lines(key: String) = list(recipe.getAsJsonArray(key).map { it.asJsonObject }.map { line ->
            val good = find("goods", line.int("good_id"))
            val stock = table("store").filter { it.int("good_id") == line.int("good_id") && it.matches("object_id", objectId) }.sumOf { it.dbl("qtty") ?: 0.0 }
            json("good_id" to line.int("good_id"), "code" to good?.str("code"), "name" to good?.str("name"), "measure" to good?.str("measure"),
                "recipe_qtty" to line.dbl("recipe_qtty"), "price_in" to (good?.dbl("price_in") ?: 0.0), "price_out" to (good?.dbl("price_out1") ?: 0.0),
                "stock" to stock)
        })
        json("recipe_acct" to recipe.int("recipe_acct"), "kind" to recipe.str("kind"), "raw_lines" to lines("raw_lines"), "product_lines" to lines("product_lines"))
    },
    Route("GET", "api/mobile-app/label-templates") { json("templates" to list(table("label_templates"))) },
    // Price rules on each line: the stored rules of its partner and goods group, by priority.
    Route("POST", "api/price-rules/preview-batch") { call ->
        json("results" to list(call.json().getAsJsonArray("lines").map { previewPriceRules(it.asJsonObject) }))
    },
)

/**
 * A rule (`price_rules`) reaches a line when its partner, goods group and operation type, each
 * where set, are the line's; its discount comes on top of the line's.
 */
private fun ManagerData.previewPriceRules(line: JsonObject): JsonObject {
    val group = find("goods", line.int("good_id"))?.int("group_id")
    val rules = table("price_rules").filter {
        it.int("partner_id").let { p -> p == null || p == line.int("partner_id") } &&
            it.int("goods_group_id").let { g -> g == null || g == group } &&
            it.int("operation_type").let { t -> t == null || t == line.int("operation_type") }
    }.sortedBy { it.int("priority") ?: 0 }
    val discount = rules.fold(line.dbl("discount") ?: 0.0) { d, r -> 100 - (100 - d) * (100 - (r.dbl("discount_percent") ?: 0.0)) / 100 }
    return json(
        "initial_price" to (line.dbl("price") ?: 0.0), "initial_discount" to (line.dbl("discount") ?: 0.0),
        "final_price" to (line.dbl("price") ?: 0.0), "final_discount" to discount,
        "applied_rules" to list(rules.map { json("rule_id" to it.int("id"), "name" to it.str("name"), "priority" to it.int("priority")) }),
    )
}

private fun inRange(value: String?, from: String?, to: String?): Boolean =
    (from == null || (value != null && value >= from)) && (to == null || (value != null && value.take(to.length) <= to))

/** Favourites are partner item markers 71. */
private fun ManagerData.mark(req: JsonObject, add: Boolean): JsonObject {
    val partnerId = find("partners", req.int("partner_id"))?.int("id") ?: throw Refusal(400, "Непознат партньор.")
    val goodId = find("goods", req.int("good_id"))?.int("id") ?: throw Refusal(400, "Непозната стока.")
    val markers = table("markers")
    markers.removeAll { it.int("partner_id") == partnerId && it.int("good_id") == goodId && it.int("marker") == 71 }
    if (add) markers.add(json("partner_id" to partnerId, "good_id" to goodId, "marker" to 71, "qtty" to 0.0))
    return json("ok" to true)
}

private val SALE_TYPES = setOf(2, 16)
private const val OperationTypeRevision = 4
const val LICENCE_REFUSED = "Лицензът е отказан: това е тестов заместител на Мениджъра."

/**
 * The stand-in server: [start] on a port (0 picks a free one) and [stop]. Each instance holds its
 * own copy of the seed data.
 */
class ManagerStandIn(seed: File = File("stubs/manager/seed.json")) {
    val data = ManagerData(JsonParser.parseString(seed.readText()).asJsonObject)
    private var server: HttpServer? = null
    private val gson = Gson()

    val port: Int get() = server?.address?.port ?: error("not started")

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trim('/')
        var status = 200
        val reply: JsonElement = try {
            val (route, match) = managerRoutes.firstNotNullOfOrNull { r ->
                r.pattern.matchEntire(path)?.takeIf { r.method == ex.requestMethod }?.let { r to it }
            } ?: throw Refusal(404, "Няма такъв адрес: ${ex.requestMethod} /$path")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = Call(query(ex.requestURI.rawQuery), text.takeIf { it.isNotBlank() }?.let(JsonParser::parseString),
                match.groupValues.drop(1).map { URLDecoder.decode(it, Charsets.UTF_8) })
            synchronized(data) { route.handle(data, call) }
        } catch (e: Refusal) {
            status = e.status
            json("ok" to false, "message" to e.message)
        } catch (e: RuntimeException) {
            status = if (e is JsonParseException) 400 else 500
            json("ok" to false, "message" to (e.message ?: e.javaClass.simpleName))
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, List<String>> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        .groupBy({ it.first }, { it.second })
}

/** Runs the stand-in alone: `--port N` (default 18701), `--seed FILE`. */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
    val standIn = ManagerStandIn(File(opt["--seed"] ?: "stubs/manager/seed.json"))
    val port = standIn.start(opt["--port"]?.toInt() ?: 18701)
    println("Manager stand-in listening on http://127.0.0.1:$port/ (app settings: manager_ip 127.0.0.1, manager_port $port)")
    CountDownLatch(1).await()
}
