package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * A stand-in for the app's Supabase backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers the wire forms supabase-kt 3.0.3 sends. It serves auth (GoTrue: password sign-in, refresh, the
 * current user, sign-out), the REST tables and rpc (PostgREST, in Rest.kt), edge functions and storage. Rows
 * are kept in memory per table, loaded from seed.json beside this file, so a later read sees earlier writes.
 *
 * [start] runs it once per JVM and points data/Supabase.kt at it through the system properties supabase.url
 * and supabase.key; [reset] puts back a fresh copy of the seed. Rpc and edge-function handlers are Kotlin
 * functions registered by name with [rpc] and [function], computed read-only tables with [view]; register them
 * from an init block of this object, so the tests and the start both have them. A table exists when seed.json
 * lists it (an empty list for one that starts empty). An inserted row gets an id where it has none (serial when
 * the table's ids are numbers, else a uuid) and created_at/updated_at; an update sets updated_at.
 */
object SupabaseStub {
    /** The stand-in's publishable key: requests must carry it as apikey. */
    const val ANON_KEY = "stand-in-anon-key"

    private val secret = SecretKeySpec("stand-in-jwt-secret".toByteArray(), "HmacSHA256")
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private var server: HttpServer? = null

    internal val tables = mutableMapOf<String, MutableList<JsonObject>>()
    /** Foreign keys the column names don't tell: "child.column" to "parent.column". */
    internal val relations = mutableMapOf<String, String>()
    private val users = mutableListOf<JsonObject>()
    private val passwords = mutableMapOf<String, String>()
    private val buckets = mutableMapOf<String, Boolean>()
    internal val objects = mutableMapOf<String, Pair<ByteArray, String>>()
    private val revokedSessions = mutableSetOf<String>()
    private val usedRefreshTokens = mutableSetOf<String>()
    internal val rpcs = mutableMapOf<String, (StubCall) -> JsonElement>()
    private val functions = mutableMapOf<String, (StubCall) -> Any>()
    internal val views = mutableMapOf<String, () -> List<JsonObject>>()
    internal val updateTriggers = mutableMapOf<String, (JsonObject, JsonObject) -> JsonObject>()

    init {
        leads()
        campaigns()
    }

    init { Reports.register() }

    init { Dashboard.register() }

    init { Scan.register() }

    init { WhatsApp.register() }

    init { calls() }

    init { Coach.register() }

    /** The base URL, e.g. http://127.0.0.1:41234. */
    val url: String get() = "http://127.0.0.1:" + start().address.port

    /** Starts the server once (and loads the seed), and sets supabase.url and supabase.key for the client. */
    @Synchronized
    fun start(): HttpServer = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
        it.createContext("/") { ex ->
            try { serve(ex) } finally { ex.close() }
        }
        it.executor = Executors.newCachedThreadPool { r -> Thread(r, "supabase-stand-in").apply { isDaemon = true } }
        it.start()
        server = it
        reset()
        System.setProperty("supabase.url", "http://127.0.0.1:" + it.address.port)
        System.setProperty("supabase.key", ANON_KEY)
    }

    /** Drops every write, upload and session and loads a fresh copy of seed.json. Handlers stay registered. */
    @Synchronized
    fun reset() {
        seededAt = Instant.now()
        val seed = Json.parseToJsonElement(
            SupabaseStub::class.java.getResource("/seed.json")!!.readText(),
        ).jsonObject.let { resolveTimes(it) as JsonObject }
        tables.clear(); relations.clear(); users.clear(); passwords.clear(); buckets.clear(); objects.clear()
        revokedSessions.clear(); usedRefreshTokens.clear()
        seed["tables"]!!.jsonObject.forEach { (name, rows) ->
            tables[name] = (rows as JsonArray).map { it.jsonObject }.toMutableList()
        }
        seed["relations"]?.jsonObject?.forEach { (k, v) -> relations[k] = v.jsonPrimitive.content }
        seed["buckets"]?.jsonObject?.forEach { (k, v) -> buckets[k] = v.jsonPrimitive.booleanOrNull == true }
        seed["objects"]?.jsonObject?.forEach { (k, v) -> objects[k] = Base64.getDecoder().decode(v.jsonPrimitive.content) to "audio/wav" }
        seed["users"]!!.jsonArray().forEach { u ->
            passwords[u.str("id")!!] = u.str("password")!!
            users += JsonObject(u - "password")
        }
    }

    /** Registers the rpc /rest/v1/rpc/[name]; the handler gets the arguments as [StubCall.body]. */
    fun rpc(name: String, handler: (StubCall) -> JsonElement) = synchronized(this) { rpcs[name] = handler }

    /**
     * Registers the edge function /functions/v1/[name]. The handler's answer is sent as JSON when it is a
     * JsonElement, as bytes for a ByteArray, and as text otherwise; [StubError] sends an error status.
     */
    fun function(name: String, handler: (StubCall) -> Any) = synchronized(this) { functions[name] = handler }

    /** Registers a read-only table whose rows are computed from the stored ones at each read. */
    fun view(name: String, rows: () -> List<JsonObject>) = synchronized(this) { views[name] = rows }

    /**
     * Registers a before-update trigger on [table], as the database has: it gets the stored row and the patch
     * an update sends, and returns the patch to write.
     */
    fun onUpdate(table: String, trigger: (row: JsonObject, patch: JsonObject) -> JsonObject) =
        synchronized(this) { updateTriggers[table] = trigger }

    /** The stored rows of [table], for handlers to read and write. */
    fun rows(table: String): MutableList<JsonObject> =
        tables[table] ?: throw StubError(404, "relation \"public.$table\" does not exist", "42P01")

    /** Adds a row as an insert does (an id and timestamps where absent) and returns it. */
    fun insert(table: String, row: JsonObject): JsonObject = withDefaults(table, row).also { rows(table) += it }

    /** Now, in Postgres' timestamptz form. */
    fun now(): String = timestamp(Instant.now())

    internal fun timestamp(t: Instant): String {
        val utc = t.atOffset(ZoneOffset.UTC)
        val micros = if (utc.nano < 1000) "" else "." + "%06d".format(utc.nano / 1000).trimEnd('0')
        return utc.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")) + micros + "+00:00"
    }

    internal fun withDefaults(table: String, row: JsonObject, rows: List<JsonObject> = rows(table)): JsonObject {
        val id: JsonElement = row["id"]?.takeIf { it !is JsonNull } ?: if (rows.any { it["id"].isNumber() }) {
            JsonPrimitive((rows.maxOfOrNull { it["id"]?.jsonPrimitive?.long ?: 0 } ?: 0) + 1)
        } else JsonPrimitive(UUID.randomUUID().toString())
        val now = JsonPrimitive(now())
        val filled = mapOf("id" to id, "created_at" to now, "updated_at" to now)
        return JsonObject(filled + row.filter { it.value !is JsonNull || it.key !in filled })
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        try {
            val key = ex.requestHeaders.getFirst("apikey")
                ?: ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("apikey=") }?.substringAfter('=')
            if (key != ANON_KEY) throw StubError(401, "Invalid API key")
            val body = ex.requestBody.readBytes()
            synchronized(this) {
                when {
                    path.startsWith("/auth/v1/") -> auth(ex, path.removePrefix("/auth/v1/"), body)
                    path.startsWith("/rest/v1/") -> Rest.serve(ex, path.removePrefix("/rest/v1/"), body, caller(ex))
                    path.startsWith("/functions/v1/") -> function(ex, path.removePrefix("/functions/v1/"), body)
                    path.startsWith("/storage/v1/object/") -> storage(ex, path.removePrefix("/storage/v1/object/"), body)
                    else -> throw StubError(404, "no route for ${ex.requestMethod} $path")
                }
            }
        } catch (e: StubError) {
            val error = when {
                path.startsWith("/rest/") -> buildJsonObject {
                    put("code", e.code); put("details", e.details); put("hint", null as String?); put("message", e.message)
                }
                path.startsWith("/storage/") -> buildJsonObject {
                    put("statusCode", e.status.toString()); put("error", e.code ?: "Error"); put("message", e.message)
                }
                path.startsWith("/auth/v1/token") -> buildJsonObject {
                    put("error", e.code ?: "invalid_request"); put("error_description", e.message)
                }
                path.startsWith("/functions/") -> buildJsonObject { put("code", e.code); put("message", e.message) }
                else -> buildJsonObject { put("code", e.status); put("error_code", e.code); put("msg", e.message) }
            }
            // Storage answers its errors with 400 and the real status in the body.
            ex.reply(if (path.startsWith("/storage/") && e.status != 401) 400 else e.status, error.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            ex.reply(500, buildJsonObject { put("message", e.toString()) }.toString())
        }
    }

    // ---- auth ------------------------------------------------------------------------------------------

    private fun auth(ex: HttpExchange, route: String, body: ByteArray) {
        val grant = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("grant_type=") }?.substringAfter('=')
        when {
            route == "token" && grant == "password" -> {
                val req = Json.parseToJsonElement(body.decodeToString()).jsonObject
                val user = users.firstOrNull {
                    it.str("email").equals(req.str("email"), true) ||
                        (req.str("phone") != null && it.str("phone") == req.str("phone"))
                }
                if (user == null || passwords[user.str("id")] != req.str("password")) {
                    throw StubError(400, "Invalid login credentials", "invalid_grant")
                }
                val signedIn = JsonObject(user + ("last_sign_in_at" to JsonPrimitive(now())))
                users[users.indexOf(user)] = signedIn
                ex.reply(200, session(signedIn, UUID.randomUUID().toString()).toString())
            }
            route == "token" && grant == "refresh_token" -> {
                val token = Json.parseToJsonElement(body.decodeToString()).jsonObject.str("refresh_token").orEmpty()
                val (userId, sessionId) = verify(token, "refresh")
                    ?: throw StubError(400, "Invalid Refresh Token: Refresh Token Not Found", "invalid_grant")
                if (!usedRefreshTokens.add(token) || sessionId in revokedSessions) {
                    throw StubError(400, "Invalid Refresh Token: Already Used", "invalid_grant")
                }
                val user = users.firstOrNull { it.str("id") == userId }
                    ?: throw StubError(400, "User not found", "invalid_grant")
                ex.reply(200, session(user, sessionId).toString())
            }
            route == "user" && ex.requestMethod == "GET" -> {
                val id = signedIn(ex).userId
                ex.reply(200, users.first { it.str("id") == id }.toString())
            }
            route == "logout" -> {
                revokedSessions += signedIn(ex).sessionId!!
                ex.reply(204, null)
            }
            else -> throw StubError(404, "Unhandled auth route: ${ex.requestMethod} /auth/v1/$route", "not_found")
        }
    }

    private fun signedIn(ex: HttpExchange) =
        caller(ex) ?: throw StubError(401, "This endpoint requires a valid Bearer token", "no_authorization")

    private fun session(user: JsonObject, sessionId: String): JsonObject {
        val now = Instant.now().epochSecond
        val claims = buildJsonObject {
            put("aud", "authenticated"); put("exp", now + 3600); put("iat", now); put("sub", user.str("id"))
            put("email", user.str("email")); put("role", "authenticated"); put("session_id", sessionId)
        }
        val access = sign(b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(claims.toString().toByteArray()))
        val refresh = sign("refresh." + b64.encodeToString("${user.str("id")}:$sessionId:${UUID.randomUUID()}".toByteArray()))
        return buildJsonObject {
            put("access_token", access); put("token_type", "bearer"); put("expires_in", 3600)
            put("expires_at", now + 3600); put("refresh_token", refresh); put("user", user)
        }
    }

    private fun sign(content: String) =
        content + "." + b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(secret) }.doFinal(content.toByteArray()))

    /** The user and session a signed token names, or null when it is not one this stand-in signed. */
    private fun verify(token: String, kind: String): Pair<String, String>? {
        if (sign(token.substringBeforeLast('.')) != token || token.startsWith("refresh.") != (kind == "refresh")) return null
        val payload = Base64.getUrlDecoder().decode(token.substringBeforeLast('.').substringAfter('.')).decodeToString()
        return if (kind == "refresh") payload.split(':').let { it[0] to it[1] } else {
            val claims = Json.parseToJsonElement(payload).jsonObject
            if (claims["exp"]!!.jsonPrimitive.long < Instant.now().epochSecond) return null
            claims.str("sub")!! to claims.str("session_id")!!
        }
    }

    /** Who is calling: a signed-in user, or null for the publishable key alone. A bad or old token is refused. */
    private fun caller(ex: HttpExchange): StubCall? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token == null || token == ANON_KEY) return null
        val (userId, sessionId) = verify(token, "access")?.takeIf { it.second !in revokedSessions }
            ?: throw if (ex.requestURI.path.startsWith("/auth/")) StubError(403, "invalid JWT: token is expired", "bad_jwt")
            else StubError(401, "JWT expired", "PGRST301")
        return StubCall(userId, sessionId, JsonNull, emptyMap())
    }

    // ---- edge functions ----------------------------------------------------------------------------------

    private fun function(ex: HttpExchange, name: String, body: ByteArray) {
        val handler = functions[name] ?: throw StubError(404, "Requested function was not found", "NOT_FOUND")
        val who = caller(ex)
        val text = body.decodeToString()
        val args = if (text.isBlank()) JsonNull else runCatching { Json.parseToJsonElement(text) }.getOrElse { JsonPrimitive(text) }
        when (val answer = handler(ex.call(who, args, body))) {
            is JsonElement -> ex.reply(200, answer.toString())
            is ByteArray -> ex.reply(200, answer, "application/octet-stream")
            else -> ex.reply(200, answer.toString().toByteArray(), "text/plain")
        }
    }

    // ---- storage -----------------------------------------------------------------------------------------

    private fun storage(ex: HttpExchange, route: String, body: ByteArray) {
        val public = route.startsWith("public/")
        val key = java.net.URLDecoder.decode(route.removePrefix("public/").removePrefix("authenticated/"), "UTF-8")
        val bucket = key.substringBefore('/')
        val isPublic = buckets[bucket] ?: throw StubError(404, "Bucket not found", "Bucket not found")
        val user = caller(ex)?.userId
        when (ex.requestMethod) {
            "POST", "PUT" -> {
                if (user == null) throw StubError(403, "new row violates row-level security policy", "Unauthorized")
                val upsert = ex.requestMethod == "PUT" || ex.requestHeaders.getFirst("x-upsert") == "true"
                if (!upsert && key in objects) throw StubError(409, "The resource already exists", "Duplicate")
                if (ex.requestMethod == "PUT" && key !in objects) throw StubError(404, "Object not found", "not_found")
                val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                objects[key] = (if (type.startsWith("multipart/")) multipartFile(body, type) else body) to type
                val id = UUID.nameUUIDFromBytes(key.toByteArray()).toString()
                ex.reply(200, buildJsonObject { put("Id", id); put("Key", key) }.toString())
            }
            "GET", "HEAD" -> {
                if (if (public) !isPublic else user == null && !isPublic) throw StubError(404, "Object not found", "not_found")
                val (bytes, type) = objects[key] ?: throw StubError(404, "Object not found", "not_found")
                ex.reply(200, bytes, type)
            }
            else -> throw StubError(405, "Method not allowed", "Method not allowed")
        }
    }

    /** The file part of a multipart/form-data upload. */
    private fun multipartFile(body: ByteArray, type: String): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        val part = text.split(boundary).first { "\r\n\r\n" in it && "filename" in it.substringBefore("\r\n\r\n") }
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    // ---- seed -------------------------------------------------------------------------------------------

    private val relativeTime = Regex("""@(now|day|date)([+-]\d+)?([mhd])?(?: (\d\d):(\d\d))?""")

    /**
     * Seed times are written relative to today so the seed always looks like a current day: "@now-90m",
     * "@day-1 17:30" (a local time N days away, as a timestamptz) and "@date+2" (a local date).
     */
    private var seededAt = Instant.now()

    private fun resolveTimes(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { resolveTimes(it.value) })
        is JsonArray -> JsonArray(e.map { resolveTimes(it) })
        is JsonPrimitive -> relativeTime.matchEntire(e.content)?.takeIf { e.isString }?.destructured?.let { (kind, n, unit, h, m) ->
            val off = n.toLongOrNull() ?: 0
            val zone = ZoneId.systemDefault()
            val day = LocalDate.now(zone).plusDays(off)
            val step = when (unit) { "h" -> ChronoUnit.HOURS; "d" -> ChronoUnit.DAYS; else -> ChronoUnit.MINUTES }
            JsonPrimitive(
                when (kind) {
                    "now" -> timestamp(seededAt.plus(off, step))
                    "date" -> day.toString()
                    else -> timestamp(day.atTime(LocalTime.of(h.toIntOrNull() ?: 0, m.toIntOrNull() ?: 0)).atZone(zone).toInstant())
                },
            )
        } ?: e
    }

    private fun JsonElement.jsonArray() = (this as JsonArray).map { it.jsonObject }
}

/** One rpc or edge-function call: who made it (null when signed out), its JSON body, its headers and its raw bytes. */
class StubCall(
    val userId: String?, val sessionId: String?, val body: JsonElement, val headers: Map<String, String>,
    val bytes: ByteArray = ByteArray(0),
) {
    /** A string argument of the body. */
    fun arg(name: String): String? = (body as? JsonObject)?.str(name)
}

/** An error answer of the stand-in, sent in the form the service it stands for uses. */
class StubError(val status: Int, override val message: String, val code: String? = null, val details: String? = null) :
    Exception(message)

internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

internal fun JsonElement?.isNumber() =
    this is JsonPrimitive && !isString && this !is JsonNull && content.toBigDecimalOrNull() != null

internal fun HttpExchange.call(who: StubCall?, body: JsonElement, bytes: ByteArray = ByteArray(0)) =
    StubCall(who?.userId, who?.sessionId, body, requestHeaders.mapValues { it.value.joinToString(",") }, bytes)

internal fun HttpExchange.reply(status: Int, body: String?) =
    reply(status, body?.toByteArray(), "application/json; charset=utf-8")

internal fun HttpExchange.reply(status: Int, body: ByteArray?, type: String, headers: Map<String, String> = emptyMap()) {
    responseHeaders.add("Content-Type", type)
    headers.forEach { (k, v) -> responseHeaders.add(k, v) }
    val none = body == null || status == 204 || requestMethod == "HEAD"
    sendResponseHeaders(status, if (none) -1 else body!!.size.toLong())
    if (!none) responseBody.write(body!!)
}
