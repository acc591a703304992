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

internal fun JsonObject.matches(key: String, value: Any?): Boolean = value == null || when (value) {
    is Int -> int(key) == value
    else -> str(key) == value.toString()
}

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
            doc.getAsJsonObject("receipt")?.let { receipt ->
                receipt.addProperty("operation_type", reply.int("operation_type"))
                receipt.addProperty("document_number", reply.int("document_number"))
                receipt.addProperty("total", documentTotal(reply.int("operation_type")!!, reply.int("document_number")!!))
                table("fiscal_receipts").add(receipt)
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
     * highest stored number of the type (per object when the settings number by object).
     */
    fun createDocument(type: Int, lines: List<JsonObject>, header: JsonObject, objectId: Int? = null): JsonObject {
        if (lines.isEmpty()) throw Refusal(400, "Документът няма редове.")
        val first = lines.first()
        val objId = objectId ?: first.int("object_id") ?: header.int("object_id")
        val obj = find("objects", objId) ?: throw Refusal(400, "Непознат обект $objId.")
        val partnerId = first.int("partner_id") ?: header.int("partner_id")
        val partner = partnerId?.takeIf { it > 0 }?.let { find("partners", it) ?: throw Refusal(400, "Непознат партньор $it.") }
        val byObject = settings.get("number_documents_by_object")?.asBoolean == true
        val number = (table("operations")
            .filter { it.int("operation_type") == type && (!byObject || it.int("object_id") == objId) }
            .maxOfOrNull { it.int("document_number") ?: 0 } ?: 0) + 1
        val date = first.str("date") ?: header.str("date") ?: LocalDate.now().toString()
        val realTime = first.str("user_real_time") ?: header.str("user_real_time") ?: now()
        val goods = lines.map { line ->
            find("goods", line.int("good_id"))?.takeUnless { it.get("deleted")?.asBoolean == true }
                ?: throw Refusal(400, "Непозната стока ${line.int("good_id")}.")
        }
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

    /** Inserts a partner; a company name is required and a known bulstat is not taken twice. */
    fun createPartner(request: JsonObject): JsonObject {
        val company = request.str("company")?.trim().orEmpty()
        if (company.isEmpty()) throw Refusal(400, "Липсва име на фирмата.")
        val bulstat = request.str("bulstat")?.trim().orEmpty()
        if (bulstat.isNotEmpty() && table("partners").any { it.str("bulstat") == bulstat }) {
            throw Refusal(409, "Партньор с ЕИК $bulstat вече съществува.")
        }
        val id = nextId("partners")
        val partner = JsonObject()
        partner.addProperty("id", id)
        partner.addProperty("code", id.toString())
        partner.addProperty("company", company)
        for (key in listOf("bulstat", "vat_id", "tax_no", "city", "address", "mol", "phone")) {
            request.str(key)?.takeIf { it.isNotBlank() }?.let { partner.addProperty(key, it.trim()) }
        }
        partner.addProperty("group_id", request.int("group_id")?.takeIf { it > 0 } ?: 1)
        partner.addProperty("price_group", 2)
        partner.addProperty("discount", 0.0)
        partner.addProperty("deleted", false)
        table("partners").add(partner)
        return partner
    }

    /**
     * Delivery and production in add to a lot, sales, write-offs and production out take from it,
     * a revision sets it. An outgoing line with no known lot takes from the lots that end first.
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
        private val STOCK_SIGN = mapOf(1 to 1, 25 to 1, 2 to -1, 16 to -1, 3 to -1, 11 to -1, 24 to -1)
        fun cents(x: Double): Double = Math.round(x * 100) / 100.0
        private val LOT_FIELDS = listOf("end_date", "serial_number", "lot_production_date", "storage_location")
    }
}
