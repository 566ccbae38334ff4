/*
 * Answers the coach and assistant edge functions of SupabaseStub from stored rows. register binds
 * each function name to a handler. Every handler except coach-speech first needs a signed-in
 * caller and otherwise throws a 401. Most handlers read the leads, calls, follow-ups, memories,
 * feedback and playbook rows filtered to that caller. Three handlers also write back:
 * coach-call-said adds a coach_calls row, score-leads rewrites each lead's close_probability, and
 * draft-message inserts a ready message_drafts row.
 */
package stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.sin

/**
 * Part of the stand-in for the app's Supabase backend (see SupabaseStub): the AI assistant and the coach. The
 * real backend answers these edge functions with a language model and a voice service; here each answer is
 * built from the request and the caller's stored rows (leads, calls, follow-ups, lead memories, the coach's
 * call feedback and the company's playbook):
 * assistant-chat, coach-ask, coach-ask-grounded (from the playbook), coach-panel, focus-five, coach-manager,
 * coach-call-said, coach-speech (a WAV as long as the line), score-leads, second-chance, voice-understand
 * (a spoken answer about a site visit) and draft-message (a WhatsApp draft, stored in message_drafts).
 */
internal object Coach {
    private val zone: ZoneId get() = ZoneId.systemDefault()
    private val closed = setOf("not_interested", "dnc", "lost", "token_paid")
    private val stopWords = setOf("the", "and", "what", "how", "who", "do", "does", "did", "say", "about", "when", "with",
        "for", "my", "me", "i", "a", "an", "to", "is", "are", "of", "they", "he", "she", "it", "this", "that", "too", "you")

    fun register() {
        SupabaseStub.function("assistant-chat") { assistantChat(caller(it), it.body.obj()) }
        SupabaseStub.function("coach-ask") { call ->
            val uid = caller(call)
            buildJsonObject { put("answer", coachAnswer(uid, call.arg("question").orEmpty(), call.arg("contact_id"))) }
        }
        SupabaseStub.function("coach-ask-grounded") { call -> grounded(caller(call), call.arg("question").orEmpty(), call.arg("contact_id")) }
        SupabaseStub.function("coach-panel") { call -> panel(caller(call), call.arg("contact_id")) }
        SupabaseStub.function("focus-five") { call -> buildJsonObject { put("picks", JsonArray(focusFive(caller(call)))) } }
        SupabaseStub.function("coach-manager") { call -> manager(caller(call), call.arg("call") == "evening", call.body.obj()) }
        SupabaseStub.function("coach-call-said") { call ->
            val body = call.body.obj()
            SupabaseStub.insert("coach_calls", buildJsonObject {
                put("salesperson_id", caller(call)); put("kind", body.str("kind")); put("heard", body.str("heard"))
                put("items", body["items"] ?: JsonArray(emptyList()))
            })
            buildJsonObject { put("ok", true) }
        }
        SupabaseStub.function("coach-speech") { call -> speech(call.arg("text") ?: throw StubError(400, "text is required")) }
        SupabaseStub.function("score-leads") { call -> scoreLeads(caller(call)) }
        SupabaseStub.function("second-chance") { call -> secondChance(caller(call)) }
        SupabaseStub.function("voice-understand") { call -> understand(caller(call), call.body.obj()) }
        SupabaseStub.function("draft-message") { call -> draft(caller(call), call.arg("contact_id")) }
    }

    private fun caller(call: StubCall) = call.userId ?: throw StubError(401, "Missing authorization header", "UNAUTHORIZED")

    private fun JsonElement.obj() = this as? JsonObject ?: JsonObject(emptyMap())

    private fun JsonObject.time(key: String): Instant? =
        str(key)?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    private fun JsonObject.int(key: String) = str(key)?.toDoubleOrNull()?.toInt() ?: 0

    private fun at(t: Instant) = t.atZone(zone).format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH))

    private fun day(t: Instant): String {
        val d = t.atZone(zone).toLocalDate()
        return when (d) {
            LocalDate.now(zone) -> "today"
            LocalDate.now(zone).minusDays(1) -> "yesterday"
            LocalDate.now(zone).plusDays(1) -> "tomorrow"
            else -> d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
        }
    }

    private fun first(lead: JsonObject) = lead.str("name")?.substringBefore(' ') ?: "there"

    private fun count(n: Int, one: String, many: String) = if (n == 1) "1 $one" else "$n $many"

    // ---- the caller's rows ------------------------------------------------------------------------------

    private fun leads(uid: String) = SupabaseStub.rows("contacts").filter { it.str("salesperson_id") == uid }
    private fun lead(uid: String, id: String?) = id?.let { leads(uid).firstOrNull { c -> c.str("id") == it } }
    private fun calls(leadId: String?) = SupabaseStub.rows("call_logs").filter { it.str("contact_id") == leadId }
        .sortedByDescending { it.time("started_at") }
    private fun memory(leadId: String?) = SupabaseStub.rows("lead_memories").firstOrNull { it.str("contact_id") == leadId }
    private fun followUps(uid: String) = SupabaseStub.rows("follow_ups")
        .filter { it.str("salesperson_id") == uid && it.str("status") == "pending" }.sortedBy { it.time("due_at") }
    private fun feed(uid: String) = SupabaseStub.rows("call_feedback").filter { it.str("salesperson_id") == uid }
        .sortedByDescending { it.time("created_at") }
    private fun profile(uid: String) = SupabaseStub.rows("profiles").first { it.str("id") == uid }
    private fun company(uid: String) = SupabaseStub.rows("companies").firstOrNull { it.str("id") == profile(uid).str("company_id") }
    private fun playbook(uid: String) = SupabaseStub.rows("playbook_chunks").filter { it.str("company_id") == profile(uid).str("company_id") }

    /** The words of [text] that carry meaning. */
    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 && it !in stopWords }.toSet()

    /** The rep's lead that [text] names (by full or first name), if any. */
    private fun named(uid: String, text: String): JsonObject? {
        val said = text.lowercase()
        return leads(uid).firstOrNull { it.str("name")?.lowercase()?.let { n -> n in said } == true }
            ?: leads(uid).firstOrNull { c -> c.str("name")?.lowercase()?.substringBefore(' ')?.let { Regex("\\b$it\\b").containsMatchIn(said) } == true }
    }

    /** The playbook chunk that best fits [question] (and the lead's objection), or null when none shares a word. */
    private fun bestChunk(uid: String, question: String, leadId: String?): JsonObject? {
        val asked = words(question)
        val code = memory(leadId)?.str("objection_code")
        return playbook(uid).map { c ->
            val text = words(listOfNotNull(c.str("title"), c.str("content"), c.str("theme")?.replace('_', ' ')).joinToString(" "))
            c to asked.count { it in text } + (if (code != null && asked.isNotEmpty() && c.str("theme") == code) 1 else 0)
        }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    // ---- the assistant -----------------------------------------------------------------------------------

    /** The assistant's reply to the chat's last question: about the lead it names, else what it asks for. */
    private fun assistantChat(uid: String, body: JsonObject): JsonObject {
        val question = (body["messages"] as? JsonArray)?.map { it.jsonObject }?.lastOrNull { it.str("role") == "user" }?.str("text")
            ?: throw StubError(400, "messages are required")
        val q = question.lowercase()
        val mine = leads(uid)
        val reply = named(uid, question)?.let { describe(it, coaching = body.str("mode") != "data") } ?: when {
            "hot" in q -> mine.filter { it.str("temperature") == "hot" && it.str("status") !in closed }
                .joinToString(", ", "Your hot leads: ", ".") { "${it.str("name")} (${it.int("close_probability")}% to close)" }
            "follow" in q || "due" in q -> followUps(uid).joinToString("; ", "You have ${followUps(uid).size} follow-ups open: ", ".") {
                "${it.str("name")} ${it.time("due_at")?.let { t -> "${day(t)} at ${at(t)}" }} (${it.str("note")})"
            }
            "visit" in q -> mine.filter { it.time("site_visit_at")?.isAfter(Instant.now().minus(Duration.ofHours(12))) == true }
                .sortedBy { it.time("site_visit_at") }
                .joinToString("; ", "Site visits coming up: ", ".") { "${it.str("name")} ${day(it.time("site_visit_at")!!)} at ${at(it.time("site_visit_at")!!)}, ${it.str("site_visit_project")}" }
            "call" in q || "who" in q -> focusFive(uid).joinToString("; ", "Call these first: ", ".") { p ->
                "${lead(uid, p.str("contact_id"))?.str("name")}: ${p.str("reason")}"
            }
            else -> {
                val byStatus = mine.groupingBy { it.str("status") ?: "new" }.eachCount()
                "On \"$question\": I answer from your ${mine.size} leads (" +
                    byStatus.entries.joinToString(", ") { "${it.value} ${it.key.replace('_', ' ')}" } +
                    "). Name a lead, or ask who is hot, who to call, what is due or which visits are coming."
            }
        }
        return buildJsonObject { put("reply", reply) }
    }

    /** One lead as the assistant tells it: where it stands, the last call, the next follow-up and, for the coach, how to go on. */
    private fun describe(c: JsonObject, coaching: Boolean): String {
        val id = c.str("id")
        val last = calls(id).firstOrNull()
        val next = SupabaseStub.rows("follow_ups").filter { it.str("contact_id") == id && it.str("status") == "pending" }
            .minByOrNull { it.time("due_at") ?: Instant.MAX }
        val m = memory(id)
        return buildString {
            append("${c.str("name")} (${c.str("phone")}): ${c.str("status")?.replace('_', ' ') ?: "new"}")
            c.str("temperature")?.let { append(", $it") }
            c.str("budget")?.let { append(", budget $it") }
            append(". ")
            append(last?.let { "Last call ${day(it.time("started_at")!!)}: ${it.int("duration_seconds")} s, ${it.str("notes") ?: it.str("status")}. " } ?: "Never called. ")
            next?.let { append("Next: ${it.str("note")} (${day(it.time("due_at")!!)} at ${at(it.time("due_at")!!)}). ") }
            c.str("notes")?.let { append("Note: $it") }
            if (coaching && m != null) append(" They want ${m.str("buyer_wants")}; what stops them: ${m.str("objection")}.")
        }.trim()
    }

    /** The coach's answer: the playbook's fitting part, and what is known of the lead. */
    private fun coachAnswer(uid: String, question: String, leadId: String?): String {
        val lead = lead(uid, leadId) ?: named(uid, question)
        val chunk = bestChunk(uid, question, lead?.str("id"))
        val m = memory(lead?.str("id"))
        return listOfNotNull(
            chunk?.let { "${it.str("title")}: ${it.str("content")}" } ?: "Your playbook has nothing on \"$question\" yet.",
            lead?.let { describe(it, coaching = false) },
            m?.let { "Last time: ${it.str("where_we_left_it")}. They want ${it.str("buyer_wants")}." },
        ).joinToString("\n")
    }

    /** The playbook's line for [question]: the fitting chunk, said to the lead by name when there is one. */
    private fun grounded(uid: String, question: String, leadId: String?): JsonObject {
        val lead = lead(uid, leadId)
        val chunk = bestChunk(uid, question, leadId)
        return buildJsonObject {
            put("source", chunk?.str("title") ?: "")
            put("theme", chunk?.str("theme") ?: "")
            put("line", chunk?.let { (lead?.let { l -> "${first(l)} ji, " } ?: "") + it.str("content") }
                ?: "Your playbook has nothing on \"$question\" yet. Ask your manager what to say, and note it.")
        }
    }

    // ---- the coach's panel, picks and calls ----------------------------------------------------------------

    private fun panel(uid: String, leadId: String?): JsonObject {
        val lead = lead(uid, leadId)
        val rows = feed(uid).filter { f -> lead == null || SupabaseStub.rows("call_logs").any { it.str("id") == f.str("call_id") && it.str("contact_id") == leadId } }
        val callOf = { f: JsonObject -> SupabaseStub.rows("call_logs").firstOrNull { it.str("id") == f.str("call_id") } }
        return buildJsonObject {
            rows.firstOrNull()?.let { f ->
                putJsonObject("coaching") {
                    put("good", f.str("good")); put("improve", f.str("improve")); put("rating", f.int("rating"))
                    put("call_at", callOf(f)?.str("started_at")); put("lead_name", callOf(f)?.str("name"))
                }
            }
            putJsonObject("brief") {
                if (lead != null) { put("slot", "pre_call"); put("content", brief(lead)) }
                else { put("slot", if (Instant.now().atZone(zone).hour < 14) "morning" else "evening"); put("content", dayBrief(uid)) }
            }
            if (lead == null) {
                val today = SupabaseStub.rows("call_logs").filter { it.str("salesperson_id") == uid && it.time("started_at")?.atZone(zone)?.toLocalDate() == LocalDate.now(zone) }
                val talked = today.filter { it.str("status") == "connected" }
                if (today.isNotEmpty()) put("tip", "Today ${talked.size} of ${today.size} calls connected, " +
                    "${talked.sumOf { it.int("duration_seconds") } / 60} min of talk. " +
                    "${count(today.count { it.str("disposition") == null }, "call", "calls")} still without an update.")
                rows.firstOrNull { it.str("improve") != null }?.let { f ->
                    putJsonObject("focus") {
                        put("habit", f.str("improve")); put("say", bestChunk(uid, f.str("improve")!!, null)?.str("content")?.substringBefore(". ")?.plus("."))
                        put("is_new", f.time("created_at")?.atZone(zone)?.toLocalDate() == LocalDate.now(zone))
                    }
                }
                if (rows.size >= 2) putJsonObject("last_focus") {
                    put("habit", rows.last().str("improve")); put("result", if (rows.first().int("rating") > rows.last().int("rating")) "better" else "same")
                }
                SupabaseStub.rows("lead_memories").filter { it.str("salesperson_id") == uid && it.str("objection_code") != null }
                    .groupBy { it.str("objection_code") }.maxByOrNull { it.value.size }?.let { (code, ms) ->
                        playbook(uid).firstOrNull { it.str("theme") == code }?.let { chunk ->
                            putJsonObject("learned") { put("buyer", ms.first().str("objection")); put("reply", chunk.str("content")); put("calls", ms.size) }
                        }
                    }
            }
        }
    }

    /** A lead's pre-call brief from its rows. */
    private fun brief(c: JsonObject): String {
        val m = memory(c.str("id"))
        return listOfNotNull(
            describe(c, coaching = false),
            m?.str("where_we_left_it")?.let { "Where you left it: $it." },
            m?.str("buyer_wants")?.let { "They want: $it." },
            m?.str("objection")?.let { "Watch for: $it." },
            c.time("site_visit_at")?.let { "Site visit ${day(it)} at ${at(it)}, ${c.str("site_visit_project")}." },
        ).joinToString(" ")
    }

    /** The day's brief: what is due, the visits, the leads never called. */
    private fun dayBrief(uid: String): String {
        val now = Instant.now()
        val due = followUps(uid).count { it.time("due_at")?.isBefore(now) == true }
        val visits = leads(uid).filter { it.time("site_visit_at")?.atZone(zone)?.toLocalDate() == LocalDate.now(zone) }
        val fresh = leads(uid).count { it.str("status") == "new" && calls(it.str("id")).isEmpty() }
        return "Today: ${count(due, "follow-up", "follow-ups")} due, ${count(visits.size, "site visit", "site visits")}" +
            (visits.firstOrNull()?.let { " (${it.str("name")} at ${at(it.time("site_visit_at")!!)})" } ?: "") +
            ", ${count(fresh, "new lead", "new leads")} not called yet."
    }

    /** The five open leads most worth a call now, each with its strongest reason and an opening line. */
    private fun focusFive(uid: String): List<JsonObject> {
        val now = Instant.now()
        val me = profile(uid).str("full_name")?.substringBefore(' ')
        return leads(uid).filter { it.str("status") !in closed }.map { c ->
            val id = c.str("id")
            val followUp = followUps(uid).firstOrNull { it.str("contact_id") == id && it.time("due_at")?.isBefore(now) == true }
            val visit = c.time("site_visit_at")?.takeIf { it.atZone(zone).toLocalDate() == LocalDate.now(zone) }
            val fresh = c.str("status") == "new" && calls(id).isEmpty()
            val reasons = listOfNotNull(
                followUp?.let { 50 to "follow-up due: ${it.str("note")}" },
                visit?.let { 40 to "site visit today at ${at(it)}" },
                if (fresh) 20 to "a new lead, not called yet" else null,
                c.str("temperature")?.takeIf { it != "cold" }?.let { t -> (if (t == "hot") 30 else 15) to "$t lead, ${c.int("close_probability")}% to close" },
            )
            Triple(c, reasons.sumOf { it.first } + c.int("close_probability") / 2, reasons.maxByOrNull { it.first }?.second)
        }.filter { it.third != null }.sortedByDescending { it.second }.take(5).map { (c, _, reason) ->
            val left = memory(c.str("id"))?.str("where_we_left_it")
            buildJsonObject {
                put("contact_id", c.str("id")); put("reason", reason)
                put("opener", left?.let { "${first(c)} ji, last time: ${it.replaceFirstChar(Char::lowercase)}. Is now a good time?" }
                    ?: "Hello ${first(c)} ji, this is $me from ${company(uid)?.str("name")} about your enquiry. Are you buying to live or to invest?")
            }
        }
    }

    /**
     * The manager's lines for a coach call: interested leads not called today and new leads never called (lead
     * lines, leaving out [body]'s exclude), and today's calls saved without an update (a work line).
     */
    private fun manager(uid: String, evening: Boolean, body: JsonObject): JsonObject {
        val exclude = (body["exclude"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty().toSet()
        val manager = SupabaseStub.rows("profiles").firstOrNull { it.str("role") == "manager" && it.str("company_id") == profile(uid).str("company_id") }
            ?.str("full_name")?.substringBefore(' ') ?: "Your manager"
        val today = LocalDate.now(zone)
        val open = leads(uid).filter { it.str("status") !in closed && it.str("id") !in exclude }
        val cold = open.filter { it.str("status") == "interested" && calls(it.str("id")).none { c -> c.time("started_at")?.atZone(zone)?.toLocalDate() == today } }
        val fresh = open.filter { it.str("status") == "new" && calls(it.str("id")).isEmpty() }
        val unsaved = SupabaseStub.rows("call_logs").count {
            it.str("salesperson_id") == uid && it.str("disposition") == null && it.time("started_at")?.atZone(zone)?.toLocalDate() == today
        }
        val names = { l: List<JsonObject> -> l.take(3).joinToString(", ") { it.str("name").orEmpty() } }
        val line = { kind: String, say: String, row: String, ids: List<JsonObject> ->
            buildJsonObject { put("kind", kind); put("say", say); put("row", row); putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it.str("id"))) } } }
        }
        val lead = listOfNotNull(
            cold.takeIf { it.isNotEmpty() }?.let { line(if (evening) "not_yet" else "interested", "$manager asks you to call ${names(it)} today: interested, and not called yet today.", "$manager: call ${names(it)}", it.take(3)) },
            fresh.takeIf { it.isNotEmpty() }?.let {
                line("new_leads", "${count(it.size, "new lead has", "new leads have")} never been called. Start with ${names(it.take(1))}.",
                    "${count(it.size, "new lead", "new leads")} to call", it.take(3))
            },
        )
        val work = listOfNotNull(unsaved.takeIf { it > 0 }?.let {
            line("no_update", "${count(it, "call today has", "calls today have")} no update saved. Save one after each call.",
                "${count(it, "call", "calls")} without an update", emptyList())
        })
        return buildJsonObject {
            if (lead.isEmpty() && work.isEmpty()) put("manager", JsonNull)
            else putJsonObject("manager") { put("lead", JsonArray(lead)); put("work", JsonArray(work)) }
        }
    }

    /** A WAV of a low tone, a third of a second per word of [text]: the coach's recorded voice stands for its length. */
    private fun speech(text: String): ByteArray {
        val rate = 8000
        val samples = ByteArray(text.split(Regex("\\s+")).count { it.isNotBlank() } * rate / 3) {
            (128 + 40 * sin(2 * PI * 220 * it / rate)).toInt().toByte()
        }
        val out = ByteArrayOutputStream()
        fun le(v: Int, n: Int) = repeat(n) { out.write(v shr (8 * it) and 0xff) }
        out.write("RIFF".toByteArray()); le(36 + samples.size, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate, 4); le(1, 2); le(8, 2)
        out.write("data".toByteArray()); le(samples.size, 4); out.write(samples)
        return out.toByteArray()
    }

    // ---- leads: scores, second chances, drafts -----------------------------------------------------------

    /** Each lead's chance to close from its stage, warmth and talk time, written on the lead. */
    private fun scoreLeads(uid: String): JsonObject {
        val base = mapOf("new" to 5, "contacted" to 10, "interested" to 30, "site_visit" to 50, "negotiation" to 70, "booked" to 100, "lost" to 0)
        val all = SupabaseStub.rows("contacts")
        val scores = leads(uid).map { c ->
            val talk = calls(c.str("id")).filter { it.str("status") == "connected" }.sumOf { it.int("duration_seconds") }
            val p = when (c.str("status")) {
                "token_paid" -> 100
                "not_interested", "dnc" -> 0
                else -> ((base[c.str("stage")] ?: 5) + when (c.str("temperature")) { "hot" -> 15; "warm" -> 5; "cold" -> -5; else -> 0 } +
                    minOf(talk / 60, 10)).coerceIn(0, 100)
            }
            all[all.indexOf(c)] = JsonObject(c + mapOf("close_probability" to JsonPrimitive(p), "close_probability_at" to JsonPrimitive(SupabaseStub.now())))
            c.str("id") to p
        }
        return buildJsonObject { putJsonArray("scores") { scores.forEach { (id, p) -> addJsonObject { put("contact_id", id); put("probability", p) } } } }
    }

    /** Leads gone quiet or turned away after a real conversation: worth a second call, with that conversation as the reason. */
    private fun secondChance(uid: String): JsonObject {
        val quietSince = Instant.now().minus(Duration.ofDays(5))
        val picks = leads(uid).filter { c ->
            c.str("status") in setOf("not_interested", "busy", "callback", "lost") || (c.time("last_activity_at")?.isBefore(quietSince) == true && c.str("status") !in closed)
        }.mapNotNull { c ->
            val best = calls(c.str("id")).filter { it.str("status") == "connected" }.maxByOrNull { it.int("duration_seconds") }
            val reason = when {
                best != null -> "talked " + best.int("duration_seconds").let { if (it < 60) "$it s" else "${it / 60} min" } +
                    " ${day(best.time("started_at")!!)}" + (best.str("notes")?.let { ": $it" } ?: "")
                c.str("budget") != null -> "told you a budget of ${c.str("budget")}"
                else -> return@mapNotNull null
            }
            c to reason
        }.take(5)
        return buildJsonObject {
            putJsonArray("picks") { picks.forEach { (c, r) -> addJsonObject { put("contact_id", c.str("id")); put("name", c.str("name")); put("phone", c.str("phone")); put("reason", r) } } }
        }
    }

    /**
     * What a spoken answer about a site visit says: whether they came (Hindi or English), a token paid and its
     * amount, interest or not, a call to fix; read back for a yes, or asked again when it does not say.
     */
    private fun understand(uid: String, body: JsonObject): JsonObject {
        val heard = body.str("heard") ?: throw StubError(400, "heard is required")
        val name = lead(uid, body.str("contact_id"))?.str("name") ?: "the customer"
        val w = heard.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
        val firstNo = w.indexOfFirst { it in setOf("nahi", "nahin", "no", "not", "didn't", "didnt", "nope") }
        val firstYes = w.indexOfFirst { it in setOf("haan", "han", "yes", "came", "aaye", "aaya", "aayi", "aye", "visited", "ji") }
        val no = firstNo >= 0
        // Whichever comes first answers the question; "haan, aaye the, not interested" came.
        val came = when { firstYes < 0 && !no -> null; firstYes < 0 -> false; !no -> true; else -> firstYes < firstNo }
        val amount = Regex("(\\d+)\\s*(k|hazaar|hazar|thousand|lakh)?").find(heard.lowercase())?.let { m ->
            m.groupValues[1].toDouble() * when (m.groupValues[2]) { "k", "hazaar", "hazar", "thousand" -> 1000.0; "lakh" -> 100000.0; else -> 1.0 }
        }
        val outcome = when {
            "token" in w -> "token_paid"
            w.any { it in setOf("interested", "pasand", "liked") } -> if (no) "not_interested" else "interested"
            else -> null
        }
        val understood = buildJsonObject {
            put("came", came); put("outcome", outcome); put("next_at", null as String?)
            put("token_amount", if (outcome == "token_paid") amount else null); put("note", heard); put("clear", came != null)
        }
        return buildJsonObject {
            put("ok", came != null)
            put("understood", understood)
            put("needs", if (came == null) "came" else null)
            put("say", when (came) {
                null -> "I did not catch that. Did $name come for the visit? Say yes or no."
                false -> "So $name did not come. Shall I save it?"
                true -> "So $name came" + (if (outcome == "token_paid") " and paid a token${amount?.let { " of ${it.toLong()} rupees" }.orEmpty()}" else "") +
                    (if (outcome == "interested") " and is interested" else "") + ". Shall I save it?"
            })
        }
    }

    /** A WhatsApp the coach drafts for the lead from its rows, stored in message_drafts as ready to send. */
    private fun draft(uid: String, leadId: String?): JsonObject {
        val c = lead(uid, leadId) ?: throw StubError(404, "No lead $leadId")
        val id = c.str("id")
        val promise = SupabaseStub.rows("follow_ups").firstOrNull { it.str("contact_id") == id && it.str("status") == "pending" }
        val m = memory(id)
        val visit = c.time("site_visit_at")?.takeIf { it.isAfter(Instant.now().minus(Duration.ofHours(3))) }
        val me = profile(uid).str("full_name")?.substringBefore(' ')
        val (angle, reason, text) = when {
            visit != null -> Triple("visit", "Site visit ${day(visit)} at ${at(visit)}",
                "See you ${day(visit)} at ${at(visit)} at ${c.str("site_visit_project")}. I will share the location pin.")
            promise != null -> Triple("promise", "You promised: ${promise.str("note")}", "As promised: ${promise.str("note")?.replaceFirstChar(Char::lowercase)}")
            m != null -> Triple("memory", "Where you left it: ${m.str("where_we_left_it")}", "About ${m.str("buyer_wants")?.replaceFirstChar(Char::lowercase)}: I have an update for you.")
            else -> Triple("intro", "A new lead, not reached yet", "Thank you for your enquiry. When is a good time to talk?")
        }
        return SupabaseStub.insert("message_drafts", buildJsonObject {
            put("contact_id", id); put("salesperson_id", uid); put("angle", angle); put("reason", reason)
            put("source", if (angle == "intro") "the lead's enquiry" else "the lead's notes")
            put("body", "Hi ${first(c)}, $me from ${company(uid)?.str("name")} here. $text"); put("status", "ready")
        })
    }
}
