// Stand-in for the workshop's CRM server, for tests and local runs only: a small HTTPS server that
// answers the app's RepairApi calls and the release check from in-memory state seeded from
// stubs/seed.json. It is not the real CRM.
package ru.cybetix.master.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Test controls (reset, offerRelease, expireSessions, ai, rows, fault) act on the in-memory
 * CrmState under this object's lock when this copy bound the port. When start met a BindException,
 * they instead POST JSON to the matching __stub/ path of the copy that did bind. Each request runs
 * through handle, then Call, which splits the path, drops a leading "api" segment and decodes the
 * query, then route. route tests "METHOD path" patterns in order under the same lock, and the
 * first match wins. Routes matched with on() call auth only after they match. The fault check sits
 * after the __stub routes, so they still answer, and before the app routes, which then get 503. A
 * Bytes result is sent raw with its type, null or Unit becomes "{}", and any other result is
 * converted by tree. An Http error keeps its code, with a multi-line message sent as an array, and
 * any other exception becomes 400.
 */
object CrmStub {
    private const val PASS = "stubpass"
    private var server: HttpsServer? = null
    @Volatile private var state: CrmState? = null

    /**
     * Binds HTTPS on port 443 of the address stubs/hosts gives the app's host, once. When another copy of this class (another classloader)
     * already holds the port, that copy is reset over HTTP instead.
     */
    @Synchronized fun start() {
        if (server != null) return
        val http = try { HttpsServer.create(InetSocketAddress(InetAddress.getByName("crm.workshop.example"), 443), 0) }
        catch (e: BindException) { remote("reset", "{}"); return }
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/crm.p12").inputStream().use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
        http.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        http.executor = Executors.newCachedThreadPool { Thread(it, "crm-stub").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        state = CrmState.load()
        http.start()
        server = http
    }

    /** Back to the seed state. */
    fun reset() = if (server != null) synchronized(this) { state = CrmState.load() } else remote("reset", "{}")

    /** Offers [apk] as the latest release; its size and SHA-256 are computed from the bytes. */
    fun offerRelease(versionCode: Long, versionName: String, apk: ByteArray, minSdk: Int = 26) {
        val body = obj("versionCode" to versionCode, "versionName" to versionName, "minSdk" to minSdk, "apk" to Base64.getEncoder().encodeToString(apk))
        if (server != null) synchronized(this) { state!!.offer(body) } else remote("release", body.toString())
    }

    /** Lets every session token the server issued run out now, so the next call with one is answered 401. */
    fun expireSessions() = if (server != null) synchronized(this) { state!!.expireSessions() } else remote("expire", "{}")

    /** Turns the CRM's AI assistant on or off (its settings' aiEnabled). */
    fun ai(enabled: Boolean) = if (server != null) synchronized(this) { state!!.settings.put("aiEnabled", enabled); Unit } else remote("ai", obj("enabled" to enabled).toString())

    /** The AI calls the CRM has recorded (kind, employeeId, accepted). */
    fun aiCalls(): List<JsonObject> = (if (server != null) synchronized(this) { tree(state!!.all("aiCalls")) }
        else (URL("https://crm.workshop.example/__stub/ai-calls").openConnection() as HttpsURLConnection).inputStream.use { JsonParser.parseReader(it.reader()) })
        .asJsonArray.map { it.asJsonObject.deepCopy() }

    /** The top-level list [key] of the data (as in seed.json), e.g. "pushDevices". */
    fun rows(key: String): JsonArray = if (server != null) synchronized(this) { state!!.db.arr(key).deepCopy() }
        else JsonParser.parseString(remote("rows", obj("key" to key).toString())).asJsonArray

    /** Replaces the top-level list [key], for a state the seed lacks (no notifications, or many). */
    fun rows(key: String, value: JsonArray) { if (server != null) synchronized(this) { state!!.db.add(key, value) } else remote("rows", obj("key" to key, "value" to value).toString()) }

    /** Calls matching [route] (e.g. "GET mobile/notifications") answer 503 until this is called with null. */
    fun fault(route: String?) { if (server != null) synchronized(this) { state!!.fault = route } else remote("fault", obj("route" to route).toString()) }

    private fun remote(path: String, body: String): String {
        val c = URL("https://crm.workshop.example/__stub/$path").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        check(c.responseCode == 200) { "CRM stub answered ${c.responseCode}" }
        return c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        var type = "application/json; charset=utf-8"
        val out: ByteArray = try {
            val call = Call(ex, ex.requestBody.readBytes())
            when (val result = synchronized(this) { route(call, state!!) }) {
                is Bytes -> { type = result.type; result.data }
                null, Unit -> "{}".toByteArray()
                else -> tree(result).toString().toByteArray()
            }
        } catch (e: Http) {
            code = e.code; obj("message" to e.message!!.split("\n").let { if (it.size > 1) it else it[0] }).toString().toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            code = 400; obj("message" to "Некорректный запрос: $e").toString().toByteArray()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun route(c: Call, s: CrmState): Any? = with(s) {
        fun open(route: String) = c.match(route)
        fun on(route: String) = c.match(route).also { if (it) auth(c) }
        val a = c.args
        val me by lazy { c.me }
        val j by lazy { c.json }
        when {
            open("POST __stub/reset") -> { state = CrmState.load(); null }
            open("POST __stub/release") -> offer(j)
            open("POST __stub/expire") -> expireSessions()
            open("POST __stub/ai") -> { settings.put("aiEnabled", j.bool("enabled")); null }
            open("GET __stub/ai-calls") -> all("aiCalls")
            open("POST __stub/rows") -> if (j.has("value")) { db.add(j.str("key"), j.get("value")); null } else db.arr(j.str("key")!!)
            open("POST __stub/fault") -> { fault = j.str("route"); null }
            fault?.let(c::match) == true -> fail(503, "Сервер недоступен")
            open("GET mobile/app/latest") -> latest(c.header("Host")?.substringBefore(':') ?: "crm.workshop.example")
            open("GET downloads/*") -> Bytes("application/vnd.android.package-archive", apk(a[0]) ?: fail(404, "Файл не найден"))

            open("POST auth/mobile/login") -> login(j)
            open("POST auth/mobile/admin-login") -> adminLogin(j)
            on("POST auth/mobile/refresh") -> refresh(c)
            on("POST auth/mobile/devices/prepare") -> prepare(me, j)
            on("POST auth/mobile/devices/register") -> register(me, j)
            open("POST auth/mobile/devices/challenge") -> bioChallenge(j)
            open("POST auth/mobile/devices/authenticate") -> bioAuth(j)
            open("POST auth/mobile/devices/revoke") -> revokeByToken(j)
            on("GET auth/mobile/devices") -> trusted(me)
            on("DELETE auth/mobile/devices/*") -> revokeOwn(me, a[0])
            on("POST auth/branch") -> switchBranch(me, j)
            on("POST auth/logout") -> { sessions.remove(c.token); null }
            on("GET auth/me") -> profile(me)

            on("GET mobile/dashboard") -> dashboard(me)
            on("GET mobile/earnings") -> earnings(me)
            on("GET mobile/queue") -> queue(me)
            on("POST mobile/queue/*/accept") -> takeQueued(a[0], me)
            on("GET mobile/qr/*") -> view(byQr(a[0], me), me, qr = true)
            on("POST mobile/qr/*/accept") -> accept(byQr(a[0], me), me)
            on("GET mobile/notifications") -> notifications(me, c.int("page", 1))
            on("GET mobile/notifications/*/repair") -> notificationRepair(a[0], me)
            on("POST mobile/notifications/*/read") -> readNotification(a[0], me)
            on("POST mobile/devices") -> registerPush(me, j)
            on("DELETE mobile/devices/*") -> unregisterPush(me, a[0])

            on("GET work-shifts/me") -> shiftView(me)
            on("POST work-shifts/me/*") -> shift(me, a[0])
            on("POST work-shifts/me/break/*") -> shift(me, "break-" + a[0])

            on("GET repairs") -> repairs(me, c.q)
            on("POST repairs") -> create(me, j)
            on("GET repairs/*") -> view(repair(a[0], me), me)
            on("PATCH repairs/*/status") -> setStatus(a[0], me, j)
            on("POST repairs/*/jobs") -> addJob(a[0], me, j)
            on("POST repairs/*/assignments/accept") -> accept(repair(a[0], me), me)
            on("POST repairs/*/assignments/finish") -> finish(a[0], me)
            on("PATCH repairs/*/comment") -> comment(a[0], me, j)
            on("POST repairs/*/no-parts") -> noParts(a[0], me, j)
            on("POST repairs/*/parts") -> addPart(a[0], me, j, manual = false)
            on("POST repairs/*/parts/manual") -> addPart(a[0], me, j, manual = true)
            on("PATCH repairs/*/parts/*/billing") -> billing(a[0], a[1], me, j)
            on("GET repairs/*/photos") -> photos(a[0], me)
            on("POST repairs/*/photos") -> upload(a[0], me, c.multipart())
            on("GET repairs/*/photos/*") -> photo(a[0], a[1], me)

            on("GET warehouse/available") -> stock(me, c.q["q"].orEmpty())
            on("GET price-items") -> prices(c.q["q"].orEmpty(), c.q["active"] != "false")
            on("GET internal-works") -> internalWorks(me, c.int("days", 30))
            on("POST internal-works") -> createInternalWork(me, j)
            on("GET printing/agents") -> printAgents(me)
            on("POST printing/jobs") -> printJob(me, j)
            on("GET employees") -> employees(me, c.q["active"] != "false")
            on("GET rentprog/lookup") -> lookupBike(c.q["bikeNumber"].orEmpty())

            on("GET ai/status") -> obj("enabled" to aiOn())
            on("POST ai/ask") -> aiAsk(me, j)
            on("POST ai/intake") -> aiIntake(me, j)
            on("POST ai/dictation") -> aiDictation(me, j)
            on("POST ai/suggest-work") -> aiSuggestWork(me, j)
            on("POST ai/model-tips") -> aiTips(me, j)
            on("POST ai/photo-check") -> aiPhotoCheck(me, j)
            on("POST ai/client-message") -> aiClientMessage(me, j)
            on("POST ai/owner-digest") -> ownerDigest(me, c.int("days", 7))
            on("POST ai/calls/*/accepted") -> aiAccepted(me, a[0], j)
            on("POST ai/intake-photo") -> aiBikePhoto(me, c.multipart())
            on("GET ai/insights/repair/*") -> repair(a[0], me).let { insight(it.str("bikeNumber"), it.str("bikeModel"), it.id) }
            on("GET ai/insights/week") -> ownerWeek(me, c.int("days", 7))
            on("GET ai/insights/intake") -> insight(c.q["bikeNumber"], c.q["bikeModel"])
            else -> fail(404, "Нет такого метода: ${c.ex.requestMethod} ${c.ex.requestURI.path}")
        }
    }
}

/** An HTTP error answered as a JSON body with `message`: a string, or an array for several lines. */
internal class Http(val code: Int, message: String) : Exception(message)
internal fun fail(code: Int, message: String): Nothing = throw Http(code, message)
internal class Bytes(val type: String, val data: ByteArray)
internal class Part(val filename: String?, val type: String?, val data: ByteArray)

internal class Call(val ex: HttpExchange, val body: ByteArray) {
    private val segments = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map(::decode).let { if (it.firstOrNull() == "api") it.drop(1) else it }
    val q: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    val args = ArrayList<String>()
    var me = J()
    var token = ""
    val json: J by lazy { if (body.isEmpty()) J() else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun int(name: String, default: Int) = q[name]?.toIntOrNull() ?: default

    /** Matches "METHOD path"; `*` stands for one segment, collected into [args]. */
    fun match(route: String): Boolean {
        val p = route.substringAfter(' ').split('/')
        if (route.substringBefore(' ') != ex.requestMethod || p.size != segments.size) return false
        if (p.indices.any { p[it] != "*" && p[it] != segments[it] }) return false
        args.clear(); p.indices.filter { p[it] == "*" }.forEach { args += segments[it] }
        return true
    }

    /** The parts of a multipart/form-data body by form name. */
    fun multipart(): Map<String, Part> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"')
        if (boundary.isNullOrEmpty()) fail(400, "Ожидается multipart/form-data")
        return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            fun find(regex: String) = Regex(regex, RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            (find("""[; ]name="([^"]*)"""") ?: "") to Part(find("""filename="([^"]*)""""), find("""content-type:\s*([^\r\n;]+)"""), data)
        }
    }

    private fun decode(raw: String) = URLDecoder.decode(raw.replace("+", "%2B"), Charsets.UTF_8)
}

internal fun tree(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(v.toString())
    is Map<*, *> -> J().apply { v.forEach { (k, x) -> add(k.toString(), tree(x)) } }
    is Iterable<*> -> JsonArray().apply { v.forEach { add(tree(it)) } }
    else -> error("not JSON: $v")
}
internal fun obj(vararg fields: Pair<String, Any?>) = J().apply { fields.forEach { (k, v) -> add(k, tree(v)) } }
internal fun J.put(key: String, value: Any?) = apply { add(key, tree(value)) }
internal fun J.pick(vararg keys: String) = J().also { out -> keys.forEach { out.add(it, get(it) ?: JsonNull.INSTANCE) } }
internal fun J.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
internal fun J.num(key: String): Double = get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0
internal fun J.bool(key: String): Boolean? = get(key)?.takeUnless { it.isJsonNull }?.asBoolean
internal fun J.nil(key: String) = get(key)?.isJsonNull != false
internal fun J.arr(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray().also { add(key, it) }
internal fun J.objs(key: String): List<J> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
internal val J.id: String get() = str("id")!!
internal typealias J = JsonObject
