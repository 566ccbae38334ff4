/*
 * Requests run against SupabaseStub's in-memory rows with no schema behind them. Columns have no
 * types, casts or defaults apart from the id and timestamps, and no constraint is kept but the id
 * key. Relationships come from the seed or from column names, whereas PostgREST reads all of these
 * from the database.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): PostgREST's /rest/v1 over the rows
 * kept in memory. It reads what supabase-kt sends: select with columns, aliases and embedded rows (resolved
 * by a foreign key column), the filters eq, neq, gt, gte, lt, lte, in, is, like, ilike, match, or, and, not,
 * order, limit/offset and Range, Prefer (return, count, resolution), insert, upsert (on_conflict), update,
 * delete, and rpc; it answers in PostgREST's forms (Content-Range, single objects, error bodies).
 */
internal object Rest {
    private val reserved = setOf("select", "order", "limit", "offset", "on_conflict", "columns")
    private val operators = setOf("eq", "neq", "gt", "gte", "lt", "lte", "like", "ilike", "match", "imatch", "in", "is")

    private sealed interface Sel
    private object Star : Sel
    private class Col(val name: String, val alias: String) : Sel
    private class Embed(val alias: String, val table: String, val hint: String?, val inner: Boolean, val items: List<Sel>) : Sel

    fun serve(ex: HttpExchange, route: String, body: ByteArray, who: StubCall?) {
        val params = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val prefer = ex.requestHeaders["Prefer"].orEmpty().flatMap { it.split(',') }
            .associate { it.trim().substringBefore('=') to it.trim().substringAfter('=') }
        val single = ex.requestHeaders.getFirst("Accept")?.contains("vnd.pgrst.object") == true
        val method = ex.requestMethod
        val text = body.decodeToString()

        if (route.startsWith("rpc/")) {
            val name = route.removePrefix("rpc/")
            val handler = SupabaseStub.rpcs[name] ?: throw StubError(
                404, "Could not find the function public.$name in the schema cache", "PGRST202",
            )
            val args = if (method == "POST") {
                if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
            } else {
                val plain = params.filter { (k, v) -> k !in reserved && !isFilter(v) }
                JsonObject(plain.associate { it.first to JsonPrimitive(it.second) })
            }
            val result = handler(ex.call(who, args))
            return if (result is JsonArray && result.all { it is JsonObject }) {
                answer(ex, null, result.map { it.jsonObject }, params, prefer, single, 200)
            } else if (result is JsonNull) ex.reply(204, null) else ex.reply(200, result.toString())
        }

        val table = route.trimEnd('/')
        if (method == "GET" || method == "HEAD") {
            val source = SupabaseStub.views[table]?.invoke() ?: SupabaseStub.rows(table)
            return answer(ex, table, source, params, prefer, single, 200)
        }
        val rows = SupabaseStub.rows(table)
        val written = mutableListOf<JsonObject>()
        val status: Int
        when (method) {
            "POST" -> {
                val given = when (val json = Json.parseToJsonElement(text)) {
                    is JsonArray -> json.map { it.jsonObject }
                    else -> listOf(json.jsonObject)
                }
                val columns = params.value("columns")?.split(',')?.map { it.trim('"') }
                val conflict = params.value("on_conflict")?.split(',') ?: listOf("id")
                val resolution = prefer["resolution"]
                val work = rows.toMutableList()
                for (g in given) {
                    // Without missing=default, a listed column that a row leaves out is written as null.
                    val row = if (columns != null && prefer["missing"] != "default") {
                        JsonObject(columns.associateWith { g[it] ?: JsonNull })
                    } else g
                    val at = if (resolution != null) work.indexOfFirst { r -> conflict.all { same(r[it], row[it]) } } else -1
                    if (at >= 0) {
                        if (resolution == "ignore-duplicates") continue
                        work[at] = JsonObject(work[at] + row + ("updated_at" to JsonPrimitive(SupabaseStub.now())))
                        written += work[at]
                    } else {
                        val fresh = SupabaseStub.withDefaults(table, row, work)
                        if (work.any { same(it["id"], fresh["id"]) }) throw StubError(
                            409, "duplicate key value violates unique constraint \"${table}_pkey\"", "23505",
                            "Key (id)=(${fresh.str("id")}) already exists.",
                        )
                        work += fresh
                        written += fresh
                    }
                }
                rows.clear(); rows.addAll(work)
                status = 201
            }
            "PATCH" -> {
                val patch = Json.parseToJsonElement(text).jsonObject
                val keep = where(params, "")
                rows.replaceAll { r ->
                    if (keep(r) != true) r
                    else JsonObject(
                        r + ("updated_at" to JsonPrimitive(SupabaseStub.now())) + (SupabaseStub.updateTriggers[table]?.invoke(r, patch) ?: patch),
                    ).also { written += it }
                }
                status = 200
            }
            "DELETE" -> {
                val keep = where(params, "")
                rows.filter { keep(it) == true }.also { written += it; rows.removeAll(it) }
                status = 200
            }
            else -> throw StubError(405, "Unsupported method $method", "PGRST117")
        }
        if (prefer["return"] == "representation") {
            answer(ex, table, written, params.filter { it.first == "select" }, prefer, single, status)
        } else {
            ex.reply(if (method == "POST") 201 else 204, null, "application/json", range(0, written.size, written.size, prefer))
        }
    }

    /** Filters, orders, embeds, pages and sends [source] as a JSON array, or as one object when asked. */
    private fun answer(
        ex: HttpExchange, table: String?, source: List<JsonObject>, params: List<Pair<String, String>>,
        prefer: Map<String, String>, single: Boolean, status: Int,
    ) {
        val sel = parseSelect(params.value("select") ?: "*")
        val keep = where(params, "")
        val rows = source.filter { keep(it) == true }.sortedWith(order(params.value("order")))
            .mapNotNull { project(table, it, sel, params, "") }
        val header = ex.requestHeaders.getFirst("Range")?.let { Regex("""(\d+)-(\d*)""").find(it) }
        val offset = params.value("offset")?.toInt() ?: header?.groupValues?.get(1)?.toInt() ?: 0
        val limit = params.value("limit")?.toInt() ?: header?.groupValues?.get(2)?.toIntOrNull()?.let { it - offset + 1 }
        val page = rows.drop(offset).let { if (limit != null) it.take(limit) else it }
        val headers = range(offset, page.size, rows.size, prefer)
        if (single) {
            if (page.size != 1) throw StubError(
                406, "JSON object requested, multiple (or no) rows returned", "PGRST116",
                "The result contains ${page.size} rows",
            )
            val type = "application/vnd.pgrst.object+json; charset=utf-8"
            return ex.reply(status, page[0].toString().toByteArray(), type, headers)
        }
        ex.reply(status, JsonArray(page).toString().toByteArray(), "application/json; charset=utf-8", headers)
    }

    private fun range(offset: Int, size: Int, total: Int, prefer: Map<String, String>): Map<String, String> {
        // Any count value, including planned and estimated, gives the exact total here, whereas
        // PostgREST gives an estimate for those two.
        val of = if (prefer["count"] != null) "$total" else "*"
        return mapOf("Content-Range" to if (size == 0) "*/$of" else "$offset-${offset + size - 1}/$of")
    }

    // ---- select and embedding ------------------------------------------------------------------------------

    private fun parseSelect(s: String): List<Sel> = split(s.filterNot { it.isWhitespace() }, ',').map { item ->
        if (item.endsWith(")") && '(' in item) {
            val head = item.substringBefore('(')
            val alias = head.substringBefore(':', "").ifEmpty { null }
            val parts = head.substringAfter(':').split('!')
            val hint = parts.drop(1).firstOrNull { it != "inner" && it != "left" }
            Embed(alias ?: parts[0], parts[0], hint, "inner" in parts, parseSelect(item.substringAfter('(').dropLast(1)))
        } else if (item == "*") Star else {
            // A cast after :: is dropped and the stored value is sent as it is, whereas PostgREST
            // casts it (amount::text comes back as a string).
            val base = item.substringBefore("::")
            Col(base.substringAfter(':'), base.substringBefore(':'))
        }
    }

    /** The selected columns of one row, with its embedded rows; null when an inner embed finds none. */
    private fun project(
        table: String?, row: JsonObject, sel: List<Sel>, params: List<Pair<String, String>>, path: String,
    ): JsonObject? {
        val out = LinkedHashMap<String, JsonElement>()
        for (s in sel) when (s) {
            is Star -> out.putAll(row)
            is Col -> out[s.alias] = row[s.name] ?: JsonNull
            is Embed -> {
                val (toOne, mine, theirs) = relation(table ?: throw StubError(400, "embedding needs a table", "PGRST200"), s)
                val at = if (path.isEmpty()) s.alias else "$path.${s.alias}"
                val keep = where(params, at)
                val linked = SupabaseStub.rows(s.table).filter { same(it[theirs], row[mine]) && keep(it) == true }
                    .sortedWith(order(params.value("$at.order")))
                    .mapNotNull { project(s.table, it, s.items, params, at) }
                val offset = params.value("$at.offset")?.toInt() ?: 0
                val page = linked.drop(offset).let { l -> params.value("$at.limit")?.toInt()?.let { l.take(it) } ?: l }
                if (s.inner && page.isEmpty()) return null
                out[s.alias] = if (toOne) page.firstOrNull() ?: JsonNull else JsonArray(page)
            }
        }
        return JsonObject(out)
    }

    /**
     * How [parent] reaches the embedded table: to one row through a column of its own, or to many through a
     * column of theirs. A relation listed in the seed comes first, then a column named after the other
     * table in the singular plus _id (contacts.campaign_id for campaigns). The hint names the column.
     */
    private fun relation(parent: String, e: Embed): Triple<Boolean, String, String> {
        val listed = SupabaseStub.relations.entries.mapNotNull { (from, to) ->
            val (ft, fc) = from.split('.'); val (tt, tc) = to.split('.')
            when {
                ft == parent && tt == e.table -> Triple(true, fc, tc)
                ft == e.table && tt == parent -> Triple(false, tc, fc)
                else -> null
            }
        }
        val one = "${singular(e.table)}_id"
        val many = "${singular(parent)}_id"
        val guessed = listOfNotNull(
            Triple(true, one, "id").takeIf { SupabaseStub.tables[parent].orEmpty().any { one in it } },
            Triple(false, "id", many).takeIf { SupabaseStub.rows(e.table).let { r -> r.isEmpty() || r.any { many in it } } },
        )
        return (listed + guessed).firstOrNull { e.hint == null || e.hint == (if (it.first) it.second else it.third) }
            ?: throw StubError(
                400, "Could not find a relationship between '$parent' and '${e.table}' in the schema cache", "PGRST200",
            )
    }

    private fun singular(t: String) = when {
        t.endsWith("ies") -> t.dropLast(3) + "y"
        t.endsWith("ses") -> t.dropLast(2)
        else -> t.removeSuffix("s")
    }

    // ---- filters and order ---------------------------------------------------------------------------------

    private fun isFilter(v: String) = v.removePrefix("not.").substringBefore('.') in operators ||
        (v.startsWith("(") && v.endsWith(")"))

    /** The filters of the query at [path] ("" for the top table), joined with AND, in SQL's three-valued logic. */
    private fun where(params: List<Pair<String, String>>, path: String): (JsonObject) -> Boolean? {
        val conds = params.mapNotNull { (key, value) ->
            val logical = Regex("""^(?:(.*?)\.)??((?:not\.)?(?:or|and))$""").matchEntire(key)
            val (at, name) = if (logical != null) logical.groupValues[1] to logical.groupValues[2]
            else key.substringBeforeLast('.', "") to key.substringAfterLast('.')
            when {
                at != path || name in reserved -> null
                logical != null -> group(name, value.removePrefix("(").removeSuffix(")"))
                else -> cond(name, value)
            }
        }
        return { r -> and(conds.map { it(r) }) }
    }

    private fun and(v: List<Boolean?>) = if (false in v) false else if (null in v) null else true
    private fun or(v: List<Boolean?>) = if (true in v) true else if (null in v) null else false

    /** An or(...)/and(...) group: items are "column.op.value" or nested groups. */
    private fun group(kind: String, inside: String): (JsonObject) -> Boolean? {
        val items = split(inside, ',').map { item ->
            val nested = Regex("""^((?:not\.)?(?:or|and))\((.*)\)$""").matchEntire(item)
            if (nested != null) group(nested.groupValues[1], nested.groupValues[2])
            else cond(item.substringBefore('.'), item.substringAfter('.'))
        }
        val negate = kind.startsWith("not.")
        return { r ->
            val v = items.map { it(r) }.let { if (kind.endsWith("or")) or(it) else and(it) }
            if (negate) v?.not() else v
        }
    }

    /** One filter "[not.]op.value" on [column]; null is SQL's unknown. */
    private fun cond(column: String, expr: String): (JsonObject) -> Boolean? {
        if (expr.startsWith("not.")) {
            val inner = cond(column, expr.removePrefix("not."))
            return { r -> inner(r)?.not() }
        }
        val op = expr.substringBefore('.')
        val v = expr.substringAfter('.', "")
        fun test(pass: (JsonElement) -> Boolean): (JsonObject) -> Boolean? =
            { r -> r[column]?.takeIf { it !is JsonNull }?.let(pass) }
        // Only these operators exist here. PostgREST's other operators, such as the full-text,
        // array and range ones (fts, cs, cd, ov, sl) and isdistinct, are refused with PGRST100.
        // The is operator takes only null, true and false, not unknown as in PostgREST.
        return when (op) {
            "eq" -> test { compare(it, v) == 0 }
            "neq" -> test { compare(it, v) != 0 }
            "gt" -> test { compare(it, v) > 0 }
            "gte" -> test { compare(it, v) >= 0 }
            "lt" -> test { compare(it, v) < 0 }
            "lte" -> test { compare(it, v) <= 0 }
            "like", "ilike" -> {
                val pattern = v.map { c -> if (c == '*' || c == '%') ".*" else if (c == '_') "." else Regex.escape("$c") }
                val re = Regex(
                    pattern.joinToString(""),
                    setOfNotNull(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE.takeIf { op == "ilike" }),
                )
                test { re.matches(text(it)) }
            }
            "match", "imatch" -> {
                val re = if (op == "imatch") Regex(v, RegexOption.IGNORE_CASE) else Regex(v)
                test { re.containsMatchIn(text(it)) }
            }
            "in" -> {
                val list = split(v.removePrefix("(").removeSuffix(")"), ',')
                    .map { it.removeSurrounding("\"").replace("\\\"", "\"") }
                test { e -> list.any { compare(e, it) == 0 } }
            }
            "is" -> when (v.lowercase()) {
                "null" -> { r -> r[column] == null || r[column] is JsonNull }
                "true", "false" -> { r -> (r[column] as? JsonPrimitive)?.booleanOrNull == v.toBoolean() }
                else -> throw StubError(400, "\"failed to parse filter (is.$v)\"", "PGRST100")
            }
            else -> throw StubError(400, "\"failed to parse filter ($expr)\"", "PGRST100", "unexpected \"$op\"")
        }
    }

    private fun order(spec: String?): Comparator<JsonObject> {
        val terms = spec?.split(',')?.filter { it.isNotBlank() }.orEmpty().map { term ->
            val parts = term.split('.')
            val desc = "desc" in parts
            val nullsFirst = if ("nullsfirst" in parts) true else if ("nullslast" in parts) false else desc
            Comparator<JsonObject> { a, b ->
                val x = a[parts[0]]?.takeIf { it !is JsonNull }
                val y = b[parts[0]]?.takeIf { it !is JsonNull }
                when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> compare(x, text(y)).let { if (desc) -it else it }
                }
            }
        }
        return terms.fold(Comparator { _, _ -> 0 }) { acc, c -> acc.then(c) }
    }

    /** Compares a stored value with a value from the query, as numbers, times or text as the value suggests. */
    private fun compare(a: JsonElement, v: String): Int {
        if (a !is JsonPrimitive) return a.toString().compareTo(v)
        a.booleanOrNull?.takeIf { !a.isString }?.let { return it.compareTo(v.toBoolean()) }
        if (!a.isString) {
            val n = v.toBigDecimalOrNull()
            if (n != null) return a.content.toBigDecimal().compareTo(n)
        }
        val t = instant(a.content)
        val u = instant(v)
        if (t != null && u != null) return t.compareTo(u)
        return a.content.compareTo(v)
    }

    private fun instant(s: String): Instant? {
        if (s.length < 10 || !s[0].isDigit() || s[4] != '-') return null
        return runCatching { OffsetDateTime.parse(s.replace(' ', 'T')).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: runCatching { LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    private fun text(e: JsonElement) = if (e is JsonPrimitive) e.content else e.toString()

    private fun same(a: JsonElement?, b: JsonElement?) =
        a != null && b != null && a !is JsonNull && b !is JsonNull && text(a) == text(b)

    private fun List<Pair<String, String>>.value(key: String) = lastOrNull { it.first == key }?.second

    /** Splits on [sep] outside parentheses and double quotes. */
    private fun split(s: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        var depth = 0
        var quoted = false
        var start = 0
        s.forEachIndexed { i, c ->
            when {
                c == '"' && (i == 0 || s[i - 1] != '\\') -> quoted = !quoted
                quoted -> Unit
                c == '(' -> depth++
                c == ')' -> depth--
                c == sep && depth == 0 -> { out += s.substring(start, i); start = i + 1 }
            }
        }
        out += s.substring(start)
        return out.filter { it.isNotEmpty() }
    }
}
