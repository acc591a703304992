// Stand-in for the Manager back-office server, used for tests and local runs (not the real
// server): the in-memory tables, filled from seed.json and changed by what the app posts.
package stubs.manager

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.min

/** A request the stand-in turns down: [status] and a [message] for the app to show. */
class Refusal(val status: Int, message: String) : RuntimeException(message)

/** True when no filter [value] is given or the row holds it under [key]. */
internal fun JsonObject.matches(key: String, value: Int?): Boolean = value == null || int(key) == value

internal fun JsonObject.int(key: String): Int? = get(key)?.takeUnless { it.isJsonNull }?.asDouble?.toInt()
internal fun JsonObject.dbl(key: String): Double? = get(key)?.takeUnless { it.isJsonNull }?.asDouble
internal fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

/** Rows are JSON objects under the wire names the app reads (`qtty`, `price_out`, `good_id`, …). */
class ManagerData(seed: JsonObject) {
    val settings: JsonObject = seed.getAsJsonObject("settings") ?: JsonObject()
    private val tables = seed.entrySet()
        .filter { it.value.isJsonArray }
        .associate { (name, rows) -> name to rows.asJsonArray.map { it.deepCopy().asJsonObject }.toMutableList() }

    init {
        // Seed documents go through the same path as the app's, so stock, numbers and debts agree.
        for (doc in table("documents")) {
            val reply = createDocument(doc.int("operation_type")!!, doc.getAsJsonArray("lines").map { it.asJsonObject }, doc)
            for ((key, name) in listOf("receipt" to "fiscal_receipts", "invoice" to "invoices")) {
                val row = doc.getAsJsonObject(key) ?: continue
                row.addProperty("operation_type", reply.int("operation_type"))
                row.addProperty("document_number", reply.int("document_number"))
                row.addProperty("total", documentTotal(reply.int("operation_type")!!, reply.int("document_number")!!))
                table(name).add(row)
            }
        }
    }

    fun table(name: String): MutableList<JsonObject> = tables[name] ?: error("no table $name")

    fun find(name: String, id: Int?): JsonObject? = id?.let { table(name).firstOrNull { row -> row.int("id") == it } }

    private fun nextId(name: String, key: String = "id"): Int = (table(name).maxOfOrNull { it.int(key) ?: 0 } ?: 0) + 1

    private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /**
     * Stores one document of [type] from [lines] (CreateOperationDTO wire names); [header] gives
     * object, partner, user, date and note where the lines leave them out. Numbers follow the
     * highest stored number of the type (per object when the settings number by object), unless
     * [number] is given.
     */
    fun createDocument(type: Int, lines: List<JsonObject>, header: JsonObject, number: Int = nextNumber(type, lines, header)): JsonObject {
        if (lines.isEmpty()) throw Refusal(400, "Документът няма редове.")
        val first = lines.first()
        val objId = first.int("object_id") ?: header.int("object_id")
        val obj = find("objects", objId) ?: throw Refusal(400, "Непознат обект $objId.")
        val partnerId = first.int("partner_id") ?: header.int("partner_id")
        val partner = partnerId?.takeIf { it > 0 }?.let { find("partners", it) ?: throw Refusal(400, "Непознат партньор $it.") }
        val date = first.str("date") ?: header.str("date") ?: LocalDate.now().toString()
        val realTime = first.str("user_real_time") ?: header.str("user_real_time") ?: now()
        val goods = goodsOf(lines)
        lines.forEachIndexed { i, line ->
            val good = goods[i]
            val row = JsonObject()
            row.addProperty("id", nextId("operations"))
            row.addProperty("operation_type", type)
            row.addProperty("document_number", number)
            row.addProperty("date", date)
            row.addProperty("partner_id", partner?.int("id"))
            row.addProperty("partner_name", partner?.str("company"))
            row.addProperty("partner_city", partner?.str("city"))
            row.addProperty("object_id", objId)
            row.addProperty("object_name", obj.str("name"))
            row.addProperty("good_id", good.int("id"))
            row.addProperty("item_name", good.str("name"))
            row.addProperty("item_code", good.str("code"))
            row.addProperty("measure1", good.str("measure"))
            row.addProperty("qtty", line.dbl("qtty") ?: 0.0)
            row.addProperty("price_out", line.dbl("price_out") ?: 0.0)
            row.addProperty("price_in", line.dbl("price_in") ?: good.dbl("price_in"))
            row.addProperty("discount", line.dbl("discount") ?: 0.0)
            row.addProperty("lot", line.str("lot") ?: "NA")
            row.addProperty("lot_id", line.int("lot_id"))
            row.addProperty("end_date", line.str("lot_end_date"))
            row.addProperty("serial_number", line.str("lot_serial_no"))
            row.addProperty("lot_production_date", line.str("lot_production_date"))
            row.addProperty("storage_location", line.str("storage_location"))
            row.addProperty("note", line.str("note") ?: header.str("note"))
            row.addProperty("src_doc_id", line.int("src_doc_id") ?: 0)
            row.addProperty("order_transformed", 0)
            row.addProperty("user_real_time", realTime)
            row.addProperty("vat_rate", line.dbl("vat_rate") ?: good.dbl("vat_rate_percent"))
            row.addProperty("user_id", line.int("user_id") ?: header.int("user_id"))
            row.addProperty("payment_type_id", line.int("payment_type_id") ?: header.int("payment_type_id"))
            table("operations").add(row)
            applyStock(type, objId!!, row)
        }
        // A sale or a delivery leaves the partner's debt open until it is settled.
        if (partner != null && type in DEBT_TYPES) {
            val debt = JsonObject()
            debt.addProperty("id", nextId("payments"))
            debt.addProperty("operation_type", type)
            debt.addProperty("document_number", number)
            debt.addProperty("partner_id", partnerId)
            debt.addProperty("object_id", objId)
            debt.addProperty("amount", documentTotal(type, number))
            debt.addProperty("mode", -1)
            debt.addProperty("date", date)
            debt.addProperty("end_date", date)
            table("payments").add(debt)
        }
        return JsonObject().apply {
            addProperty("ok", true)
            addProperty("id", table("operations").last().int("id"))
            addProperty("operation_type", type)
            addProperty("document_number", number)
        }
    }

    private fun nextNumber(type: Int, lines: List<JsonObject>, header: JsonObject): Int {
        val objId = lines.firstOrNull()?.int("object_id") ?: header.int("object_id")
        val byObject = settings.get("number_documents_by_object")?.asBoolean == true
        return (table("operations")
            .filter { it.int("operation_type") == type && (!byObject || it.int("object_id") == objId) }
            .maxOfOrNull { it.int("document_number") ?: 0 } ?: 0) + 1
    }

    private fun goodsOf(lines: List<JsonObject>): List<JsonObject> = lines.map { line ->
        find("goods", line.int("good_id"))?.takeUnless { it.get("deleted")?.asBoolean == true }
            ?: throw Refusal(400, "Непозната стока ${line.int("good_id")}.")
    }

    /** A transfer (8): the lines leave the source object and arrive, in the same lots, at the destination. */
    fun createTransfer(req: JsonObject): JsonObject {
        val source = req.int("source_object_id")
        val dest = find("objects", req.int("dest_object_id"))?.int("id") ?: throw Refusal(400, "Непознат обект ${req.int("dest_object_id")}.")
        if (source == dest) throw Refusal(400, "Обектът на изпращане и получаване е един и същ.")
        val lines = req.getAsJsonArray("lines")?.map { it.asJsonObject.deepCopy().apply { addProperty("object_id", source) } }.orEmpty()
        val reply = createDocument(8, lines, req)
        for (row in documentLines(8, reply.int("document_number")!!)) {
            row.addProperty("dest_object_id", dest)
            applyStock(1, dest, row)
        }
        return reply
    }

    /** Production: raw lines out (5 or 24) and product lines in (6 or 25) under one document number. */
    fun createProduction(req: JsonObject): JsonObject {
        req.int("recipe_acct")?.let { acct -> table("recipes").firstOrNull { it.int("recipe_acct") == acct } ?: throw Refusal(400, "Няма рецепта $acct.") }
        val raw = req.getAsJsonArray("raw_lines")?.map { it.asJsonObject }.orEmpty()
        val products = req.getAsJsonArray("product_lines")?.map { it.asJsonObject }.orEmpty()
        if (products.isEmpty()) throw Refusal(400, "Няма изделия.")
        goodsOf(raw + products)
        // Simple production is written as raw 5 / product 6, the expanded one as 24 / 25.
        val (rawType, productType) = if (req.str("kind") == "simple") 5 to 6 else 24 to 25
        val number = maxOf(nextNumber(rawType, raw, req), nextNumber(productType, products, req))
        if (raw.isNotEmpty()) createDocument(rawType, raw, req, number)
        return createDocument(productType, products, req, number)
    }

    /** A draft is kept apart under its own numbers; it moves no stock. */
    fun createDraft(req: JsonObject): JsonObject {
        find("objects", req.int("object_id")) ?: throw Refusal(400, "Непознат обект ${req.int("object_id")}.")
        val lines = req.getAsJsonArray("lines")?.map { it.asJsonObject }.orEmpty()
        if (lines.isEmpty()) throw Refusal(400, "Документът няма редове.")
        goodsOf(lines)
        val draft = req.deepCopy()
        draft.addProperty("id", nextId("drafts"))
        draft.addProperty("document_number", draft.int("id"))
        draft.addProperty("user_real_time", now())
        table("drafts").add(draft)
        return JsonObject().apply {
            addProperty("ok", true)
            addProperty("id", draft.int("id"))
            addProperty("document_number", draft.int("id"))
        }
    }

    fun documentLines(type: Int, number: Int): List<JsonObject> =
        table("operations").filter { it.int("operation_type") == type && it.int("document_number") == number }

    /** Sales at their sale price after the line discount, deliveries at their cost price. */
    fun documentTotal(type: Int, number: Int): Double = cents(documentLines(type, number).sumOf { row ->
        val qtty = row.dbl("qtty") ?: 0.0
        if (type == 1) qtty * (row.dbl("price_in") ?: 0.0)
        else qtty * (row.dbl("price_out") ?: 0.0) * (1 - (row.dbl("discount") ?: 0.0) / 100)
    })

    /** Debt of a document less what has been paid on it. */
    fun openAmount(type: Int, number: Int, partnerId: Int?): Double = table("payments")
        .filter { it.int("operation_type") == type && it.int("document_number") == number && it.matches("partner_id", partnerId) }
        .sumOf { -(it.int("mode") ?: 0) * (it.dbl("amount") ?: 0.0) }.let(::cents)

    /**
     * Settles [amount] over the listed documents, oldest request first; every listed document must
     * still be open. Returns the amount placed.
     */
    fun settle(partnerId: Int, objectId: Int?, userId: Int?, amount: Double, paymentTypeId: Int, docs: List<JsonObject>, date: String?): Double {
        find("partners", partnerId) ?: throw Refusal(400, "Непознат партньор $partnerId.")
        find("payment_types", paymentTypeId) ?: throw Refusal(400, "Непознат вид плащане $paymentTypeId.")
        if (amount <= 0.0) throw Refusal(400, "Сумата трябва да е положителна.")
        if (docs.isEmpty()) throw Refusal(400, "Няма избрани документи.")
        val open = docs.map { doc ->
            val type = doc.int("operation_type") ?: 0
            val number = doc.int("document_number") ?: 0
            openAmount(type, number, partnerId).takeIf { it > 0.0001 }
                ?: throw Refusal(409, "Документ $number няма неплатена сума.")
        }
        var rest = amount
        docs.forEachIndexed { i, doc ->
            val pay = cents(minOf(rest, open[i], doc.dbl("amount") ?: open[i]))
            if (pay <= 0.0) return@forEachIndexed
            rest -= pay
            val row = JsonObject()
            row.addProperty("id", nextId("payments"))
            row.addProperty("operation_type", doc.int("operation_type"))
            row.addProperty("document_number", doc.int("document_number"))
            row.addProperty("partner_id", partnerId)
            row.addProperty("object_id", objectId)
            row.addProperty("user_id", userId)
            row.addProperty("amount", pay)
            row.addProperty("mode", 1)
            row.addProperty("payment_type_id", paymentTypeId)
            row.addProperty("date", date ?: LocalDate.now().toString())
            table("payments").add(row)
        }
        return cents(amount - rest)
    }

    /**
     * Issues a credit note against a stored invoice. Invoices and credit notes share one number
     * series; a requested number must be free, and past the next one only when a gap is allowed.
     * Asking again for the same document gives back the note already issued.
     */
    fun issueCreditNote(req: JsonObject): JsonObject {
        val doc = req.getAsJsonObject("credit_note") ?: throw Refusal(400, "Липсва credit_note.")
        val invoiceNumber = req.str("related_invoice_number")?.trim().orEmpty()
        val invoice = table("invoices").firstOrNull { it.str("invoice_number") == invoiceNumber }
            ?: throw Refusal(409, "Няма фактура № $invoiceNumber.")
        val note = table("credit_notes").firstOrNull {
            it.int("operation_type") == doc.int("operation_type") && it.int("document_number") == doc.int("document_number")
        } ?: run {
            val used = (table("invoices").map { it.str("invoice_number") } + table("credit_notes").map { it.str("credit_note_number") })
                .mapNotNull { it?.toLongOrNull() }
            val next = (used.maxOrNull() ?: 0L) + 1
            val number = req.str("requested_credit_note_number")?.trim()?.takeIf { it.isNotEmpty() }?.let {
                val n = it.toLongOrNull() ?: throw Refusal(400, "Невалиден номер $it.")
                if (n in used) throw Refusal(409, "Номер $it вече е издаден.")
                if (n > next && req.get("allow_credit_note_number_gap")?.asBoolean != true) {
                    throw Refusal(409, "Номер $it оставя празнина; следващият е ${next.toString().padStart(10, '0')}.")
                }
                n
            } ?: next
            JsonObject().also {
                it.addProperty("credit_note_number", number.toString().padStart(10, '0'))
                it.addProperty("operation_type", doc.int("operation_type"))
                it.addProperty("document_number", doc.int("document_number"))
                it.addProperty("partner_id", req.int("partner_id"))
                it.addProperty("date", req.str("credit_note_date") ?: LocalDate.now().toString())
                table("credit_notes").add(it)
            }
        }
        return JsonObject().apply {
            addProperty("ok", true)
            addProperty("credit_note_number", note.str("credit_note_number"))
            addProperty("related_invoice_number", invoiceNumber)
            addProperty("related_invoice_date", invoice.str("invoice_date"))
        }
    }

    /**
     * Delivery, refund and production in add to a lot, sales, transfers out, write-offs and
     * production out take from it, a revision sets it. An outgoing line with no known lot takes
     * from the lots that end first.
     */
    private fun applyStock(type: Int, objectId: Int, line: JsonObject) {
        val sign = STOCK_SIGN[type] ?: if (type == 4) 0 else return
        val goodId = line.int("good_id")
        val lotId = line.int("lot_id")?.takeIf { it > 0 }
        val lot = line.str("lot") ?: "NA"
        val rows = table("store").filter { it.int("object_id") == objectId && it.int("good_id") == goodId }
        val match = rows.firstOrNull { if (lotId != null) it.int("lot_id") == lotId else it.str("lot") == lot }
        var rest = line.dbl("qtty") ?: 0.0
        if (sign < 0 && match == null && lotId == null) {
            for (row in rows.filter { (it.dbl("qtty") ?: 0.0) > 0 }.sortedBy { it.str("end_date") ?: "9999" }) {
                val take = min(rest, row.dbl("qtty")!!)
                row.addProperty("qtty", row.dbl("qtty")!! - take)
                rest -= take
            }
            if (rest <= 0.0) return
        }
        val row = match ?: JsonObject().also {
            it.addProperty("object_id", objectId)
            it.addProperty("good_id", goodId)
            it.addProperty("lot_id", lotId ?: nextId("store", "lot_id"))
            it.addProperty("lot", lot)
            it.addProperty("qtty", 0.0)
            it.addProperty("price", line.dbl("price_in"))
            for (key in LOT_FIELDS) line.str(key)?.let { v -> it.addProperty(key, v) }
            table("store").add(it)
        }
        row.addProperty("qtty", if (sign == 0) rest else (row.dbl("qtty") ?: 0.0) + sign * rest)
    }

    companion object {
        val DEBT_TYPES = setOf(1, 2, 16)
        private val STOCK_SIGN = mapOf(1 to 1, 6 to 1, 25 to 1, 34 to 1, 2 to -1, 8 to -1, 16 to -1, 3 to -1, 11 to -1, 5 to -1, 24 to -1)
        fun cents(x: Double): Double = Math.round(x * 100) / 100.0
        private val LOT_FIELDS = listOf("end_date", "serial_number", "lot_production_date", "storage_location")
    }
}
