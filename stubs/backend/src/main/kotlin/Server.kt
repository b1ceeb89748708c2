// Stand-in for the TutorVi app's backend server, which can't be had. Written from the app's own
// callers (network/Nif*.kt, network/data, network/model, the STOMP consumer in chat/ChatActivity.kt).
// It serves, on one port:
//  - REST under /app/api/v1/<entity>.<action>, answering HTTP 200 + CommonRes or 400 + CommonErr;
//  - uploaded files at /files/<attach_seq>/<name.ext> (no auth, Range supported);
//  - STOMP 1.2 over a websocket at /stomp/websocket, MESSAGE frames to /amq/queue/<auq_name>, kept
//    while the queue has no subscriber;
//  - /admin/...: the operator's console side of the stand-in (notices, app version), no auth.
// Data lives in memory (Store.kt), uploaded files on disk; seed data comes from seed.json.
// Settings: PORT (system property or env, default 18080, or the first argument),
// BACKEND_FILES / -Dbackend.files (upload folder, default a temp dir),
// BACKEND_TZ / -Dbackend.tz (zone of the app's expire_at input, default the JVM's zone).

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.javalin.Javalin
import io.javalin.config.SizeUnit
import io.javalin.http.Context
import io.javalin.http.UploadedFile
import io.javalin.websocket.WsContext
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

fun setting(prop: String, env: String): String? = System.getProperty(prop) ?: System.getenv(env)

class ApiErr(val code: Int, msg: String) : Exception(msg)

fun fail(code: Int, msg: String): Nothing = throw ApiErr(code, msg)

// Error codes. The app logs out on 110, 410-414 and 701-705; it registers on 106.
object Err {
    const val NOT_REGISTERED = 106
    const val SESSION_REPLACED = 110
    const val GONE = 120
    const val ACCOUNT_DELETED = 410
    const val NOT_YOUR_ACCOUNT = 412
    const val NO_TOKEN = 701
    const val BAD_TOKEN = 702
    const val TOKEN_EXPIRED = 703
    const val LOGGED_OUT = 704
    const val DUPLICATE = 9997
    const val PARAM = 9998
    const val FAILED = 9999
}

val utcFormat = ThreadLocal.withInitial {
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}

fun fmt(ms: Long?): String? = ms?.let { utcFormat.get().format(Date(it)) }

val inputZone: TimeZone = setting("backend.tz", "BACKEND_TZ")?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

// The app sends deadlines as yyyyMMddHHmmss in device-local time.
fun parseInputDate(s: String?): Long? {
    if (s.isNullOrBlank()) return null
    val f = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = inputZone; isLenient = false }
    return try { f.parse(s.trim()).time } catch (e: Exception) { fail(Err.PARAM, "expire_at must be yyyyMMddHHmmss") }
}

// ---------------------------------------------------------------------------------------------
// Tokens: HS256 JWTs; each stays in `tokens` with its state so a stale one gets the right code.

object Tokens {
    private val key = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    private val lifeMs = Duration.ofDays(30).toMillis()
    class Info(val auSeq: Int, val exp: Long, var state: Int = 0)
    val tokens = ConcurrentHashMap<String, Info>()

    private fun b64(b: ByteArray) = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sign(s: String) = b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(s.toByteArray()))

    // A new login replaces the user's earlier sessions (they then get 110).
    fun issue(auSeq: Int): String {
        tokens.values.filter { it.auSeq == auSeq && it.state == 0 }.forEach { it.state = Err.SESSION_REPLACED }
        val now = System.currentTimeMillis()
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = b64("""{"sub":"$auSeq","iat":${now / 1000},"exp":${(now + lifeMs) / 1000},"jti":"${java.util.UUID.randomUUID()}"}""".toByteArray())
        val t = "$head.$body.${sign("$head.$body")}"
        tokens[t] = Info(auSeq, now + lifeMs)
        return t
    }

    fun end(auSeq: Int, state: Int) = tokens.values.filter { it.auSeq == auSeq && it.state == 0 }.forEach { it.state = state }

    // Returns the au_seq the token belongs to, or throws the app's logout codes.
    fun check(raw: String?): Int {
        val t = raw?.trim()?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim()
        if (t.isNullOrEmpty()) fail(Err.NO_TOKEN, "login required")
        val parts = t.split('.')
        val info = tokens[t]
        if (parts.size != 3 || sign(parts[0] + "." + parts[1]) != parts[2] || info == null) fail(Err.BAD_TOKEN, "invalid token")
        if (info.state != 0) fail(info.state, when (info.state) {
            Err.SESSION_REPLACED -> "logged in on another device"
            Err.ACCOUNT_DELETED -> "account deleted"
            else -> "logged out"
        })
        if (info.exp < System.currentTimeMillis()) fail(Err.TOKEN_EXPIRED, "token expired")
        return info.auSeq
    }
}

fun authHeader(get: (String) -> String?): String? =
    get("Authorization") ?: get("jwtToken") ?: get("X-Auth-Token")

// ---------------------------------------------------------------------------------------------
// STOMP 1.2 over the websocket.

object Stomp {
    class Sub(val ws: WsContext, val id: String)
    private class Conn(val auSeq: Int)
    private val conns = ConcurrentHashMap<String, Conn>()
    private val subs = ConcurrentHashMap<String, MutableList<Sub>>()    // queue name -> subscribers
    private class Msg(val body: String, val extra: List<Pair<String, String>>)
    private val kept = ConcurrentHashMap<String, MutableList<Msg>>()    // queue name -> messages nobody has consumed yet
    private var msgIds = java.util.concurrent.atomic.AtomicLong()

    private fun frame(cmd: String, headers: List<Pair<String, String>>, body: String = ""): String {
        val sb = StringBuilder(cmd).append('\n')
        headers.forEach { (k, v) -> sb.append(k).append(':').append(v).append('\n') }
        return sb.append('\n').append(body).append('\u0000').toString()
    }

    private fun send(ws: WsContext, text: String) {
        try { synchronized(ws.session) { ws.send(text) } } catch (e: Exception) { drop(ws) }
    }

    private fun error(ws: WsContext, msg: String) {
        send(ws, frame("ERROR", listOf("message" to msg.replace(Regex("[\\s:]+"), "_"), "content-type" to "text/plain"), msg))
        drop(ws)
        try { ws.closeSession() } catch (_: Exception) {}
    }

    fun drop(ws: WsContext) {
        conns.remove(ws.sessionId())
        subs.values.forEach { l -> synchronized(l) { l.removeIf { it.ws.sessionId() == ws.sessionId() } } }
    }

    // One websocket text message may hold several frames (each ending in NUL) or bare EOLs (heart-beats).
    fun onText(ws: WsContext, text: String) {
        for (raw in text.split('\u0000')) {
            val f = raw.replace("\r\n", "\n").trimStart('\n')
            if (f.isEmpty()) continue
            val head = f.substringBefore("\n\n")
            val lines = head.split('\n')
            val h = HashMap<String, String>()
            lines.drop(1).forEach { l -> val i = l.indexOf(':'); if (i > 0 && !h.containsKey(l.substring(0, i))) h[l.substring(0, i)] = l.substring(i + 1) }
            handle(ws, lines[0].trim(), h)
        }
    }

    private fun handle(ws: WsContext, cmd: String, h: Map<String, String>) {
        val conn = conns[ws.sessionId()]
        when (cmd) {
            "CONNECT", "STOMP" -> {
                val auSeq = try {
                    Tokens.check(h["Authorization"] ?: h["authorization"] ?: h["passcode"] ?: h["token"] ?: h["jwtToken"])
                } catch (e: ApiErr) { return error(ws, "${e.code} ${e.message}") }
                val claimed = (h["au_seq"] ?: h["login"])?.trim()
                if (!claimed.isNullOrEmpty() && claimed != auSeq.toString()) return error(ws, "${Err.NOT_YOUR_ACCOUNT} au_seq does not match token")
                conns[ws.sessionId()] = Conn(auSeq)
                send(ws, frame("CONNECTED", listOf("version" to "1.2", "heart-beat" to "0,0", "server" to "tutorvi-stub/1.0", "user-name" to auSeq.toString())))
            }
            "SUBSCRIBE" -> {
                if (conn == null) return error(ws, "not connected")
                val dest = h["destination"] ?: return error(ws, "destination missing")
                val id = h["id"] ?: return error(ws, "id missing")
                val q = dest.removePrefix("/amq/queue/")
                if (q == dest || !Regex("auq_${conn.auSeq}(_\\d+)?").matches(q)) return error(ws, "not your queue $dest")
                val l = subs.computeIfAbsent(q) { mutableListOf() }
                receipt(ws, h)
                // A durable queue: what came while nobody consumed it goes out now, in order.
                val sub = Sub(ws, id)
                synchronized(l) {
                    l.add(sub)
                    kept.remove(q)?.forEach { message(sub, q, it.body, it.extra) }
                }
            }
            "UNSUBSCRIBE" -> {
                subs.values.forEach { l -> synchronized(l) { l.removeIf { it.ws.sessionId() == ws.sessionId() && it.id == h["id"] } } }
                receipt(ws, h)
            }
            "DISCONNECT" -> { receipt(ws, h); drop(ws) }
            // The app sends chat through message.sendMessage, never over STOMP; other frames are acknowledged only.
            else -> if (conn == null) error(ws, "not connected") else receipt(ws, h)
        }
    }

    private fun receipt(ws: WsContext, h: Map<String, String>) {
        h["receipt"]?.let { send(ws, frame("RECEIPT", listOf("receipt-id" to it))) }
    }

    // Sends a MESSAGE frame to everybody subscribed to the queue; with nobody subscribed the queue keeps it.
    fun deliver(queue: String, body: String, extra: List<Pair<String, String>>) {
        val l = subs.computeIfAbsent(queue) { mutableListOf() }
        val targets = synchronized(l) {
            if (l.isEmpty()) kept.computeIfAbsent(queue) { mutableListOf() }.add(Msg(body, extra))
            l.toList()
        }
        for (s in targets) message(s, queue, body, extra)
    }

    private fun message(s: Sub, queue: String, body: String, extra: List<Pair<String, String>>) {
        val len = body.toByteArray(Charsets.UTF_8).size.toString()
        val headers = listOf("destination" to "/amq/queue/$queue", "subscription" to s.id,
            "message-id" to "m-${msgIds.incrementAndGet()}") + extra +
            listOf("content-type" to "application/json;charset=UTF-8", "content-length" to len)
        send(s.ws, frame("MESSAGE", headers, body))
    }
}

// Pushes collected while a request holds the store lock, delivered after it lets go.
class Push(val queue: String, val body: String, val headers: List<Pair<String, String>>)

// ---------------------------------------------------------------------------------------------
// Request helpers.

class Req(val ctx: Context, val base: String) {
    var me: User? = null
    var token = ""
    val user: User get() = me ?: fail(Err.NO_TOKEN, "login required")
    val pushes = mutableListOf<Push>()
    private val multipart = ctx.isMultipartFormData()

    fun opt(name: String): String? = ctx.queryParam(name) ?: if (multipart) ctx.formParam(name) else null
    fun str(name: String): String = opt(name) ?: fail(Err.PARAM, "required parameter: $name")
    fun int(name: String): Int = str(name).trim().toIntOrNull() ?: fail(Err.PARAM, "number expected: $name")
    fun optInt(name: String): Int? = opt(name)?.trim()?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: fail(Err.PARAM, "number expected: $name") }
    fun ints(name: String): List<Int> = (ctx.queryParams(name).ifEmpty { if (multipart) ctx.formParams(name) else emptyList() })
        .flatMap { it.split(',') }.map { it.trim() }.filter { it.isNotEmpty() }
        .map { it.toIntOrNull() ?: fail(Err.PARAM, "numbers expected: $name") }
    fun bool(name: String): Boolean = opt(name)?.trim()?.let { it.equals("true", true) || it == "Y" || it == "1" } ?: false

    // The file part "attach_file"; a 0-byte part means no file.
    fun file(): UploadedFile? = if (!multipart) null else ctx.uploadedFiles().firstOrNull { it.size() > 0 }
}

class Raw

fun main(args: Array<String>) {
    val port = (args.firstOrNull() ?: setting("PORT", "PORT"))?.toIntOrNull() ?: 18080
    val filesDir = File(setting("backend.files", "BACKEND_FILES") ?: Files.createTempDirectory("tutorvi-files").toString()).apply { mkdirs() }
    Store.init(filesDir, Server::class.java.getResourceAsStream("/seed.json")!!.reader(Charsets.UTF_8).readText())

    val app = Javalin.create { c ->
        c.showJavalinBanner = false
        c.http.maxRequestSize = 1_000_000L
        c.http.disableCompression()
        c.jetty.multipartConfig.maxFileSize(400, SizeUnit.MB)
        c.jetty.multipartConfig.maxTotalRequestSize(400, SizeUnit.MB)
        c.jetty.multipartConfig.maxInMemoryFileSize(1, SizeUnit.MB)
        c.jetty.modifyWebSocketServletFactory { it.idleTimeout = Duration.ofHours(1); it.maxTextMessageSize = 1_000_000 }
    }
    Server.routes(app)
    app.ws("/stomp/websocket") { ws ->
        ws.onMessage { ctx -> Stomp.onText(ctx, ctx.message()) }
        ws.onClose { ctx -> Stomp.drop(ctx) }
        ws.onError { ctx -> Stomp.drop(ctx) }
    }
    app.start("127.0.0.1", port)
    println("tutorvi stub backend on http://127.0.0.1:$port (files in $filesDir)")
}

object Server {
    val lock = Any()
    private val open = setOf("user.login", "user.create", "user.existEmail", "common.list", "device.info",
        "notice.specialList", "notice.list")

    fun base(ctx: Context) = "${ctx.scheme()}://${ctx.host() ?: "127.0.0.1"}"

    private fun json(ctx: Context, status: Int, body: Any?) {
        ctx.status(status).contentType("application/json; charset=UTF-8").result(gson.toJson(body))
    }

    fun ok(ctx: Context, data: Any?) = json(ctx, 200, linkedMapOf("success" to true, "message" to "", "data" to data))

    // Runs a handler under the store lock, then sends its pushes. Every failure is a 400 CommonErr.
    fun run(ctx: Context, auth: Boolean, h: Req.() -> Any?) {
        val r = Req(ctx, base(ctx))
        try {
            val out = synchronized(lock) {
                if (auth) {
                    r.token = authHeader { ctx.header(it) }?.trim()?.removePrefix("Bearer ")?.removePrefix("bearer ")?.trim() ?: ""
                    val au = Tokens.check(r.token)
                    r.me = Store.users[au]?.takeIf { !it.deleted } ?: fail(Err.ACCOUNT_DELETED, "account deleted")
                }
                r.h()
            }
            if (out !is Raw) ok(ctx, out)
        } catch (e: ApiErr) {
            r.pushes.clear()
            json(ctx, 400, linkedMapOf("errorCode" to e.code, "errorMessage" to (e.message ?: "")))
        } catch (e: Exception) {
            e.printStackTrace()
            r.pushes.clear()
            json(ctx, 400, linkedMapOf("errorCode" to Err.FAILED, "errorMessage" to e.toString()))
        }
        r.pushes.forEach { Stomp.deliver(it.queue, it.body, it.headers) }
    }

    fun api(app: Javalin, name: String, h: Req.() -> Any?) {
        val auth = name !in open
        app.post("/app/api/v1/$name") { ctx -> run(ctx, auth, h) }
    }

    private fun stream(ctx: Context, a: Attach) {
        if (!a.file.exists()) { ctx.status(404).result("gone"); return }
        val len = a.file.length()
        ctx.header("Accept-Ranges", "bytes").contentType(mime(a.name))
        val m = Regex("bytes=(\\d*)-(\\d*)").matchEntire(ctx.header("Range")?.trim() ?: "")
        if (m == null || len == 0L) {
            ctx.header("Content-Length", len.toString()).result(a.file.inputStream())
            return
        }
        val (s, e) = m.destructured
        val from = if (s.isEmpty()) maxOf(0, len - (e.toLongOrNull() ?: 0)) else s.toLong()
        val to = if (s.isEmpty() || e.isEmpty()) len - 1 else minOf(e.toLong(), len - 1)
        if (from >= len || from > to) {
            ctx.status(416).header("Content-Range", "bytes */$len")
            return
        }
        val input = a.file.inputStream().apply { skipNBytes(from) }
        ctx.status(206).header("Content-Range", "bytes $from-$to/$len").header("Content-Length", (to - from + 1).toString())
            .result(BoundedInput(input, to - from + 1))
    }

    private class BoundedInput(val inner: java.io.InputStream, var left: Long) : java.io.InputStream() {
        override fun read(): Int = if (left <= 0) -1 else inner.read().also { if (it >= 0) left-- }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (left <= 0) return -1
            return inner.read(b, off, minOf(len.toLong(), left).toInt()).also { if (it > 0) left -= it }
        }
        override fun close() = inner.close()
    }

    fun mime(name: String) = when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"; "mp4" -> "video/mp4"
        "mov" -> "video/quicktime"; "pdf" -> "application/pdf"; "html" -> "text/html; charset=UTF-8"
        else -> "application/octet-stream"
    }

    fun routes(app: Javalin) {
        Api.register(app)
        // Files: served without auth at the URL the app was given, ending in the real file name.
        app.get("/files/{seq}/{name}") { ctx ->
            val a = synchronized(lock) { Store.attaches[ctx.pathParam("seq").toIntOrNull()] }
            if (a == null || a.name != ctx.pathParam("name")) ctx.status(404).result("not found") else stream(ctx, a)
        }
        app.get("/app/api/v1/attach.downloadFile/{attach_seq}") { ctx ->
            val a = synchronized(lock) { Store.attaches[ctx.pathParam("attach_seq").toIntOrNull()] }
            if (a == null) json(ctx, 400, linkedMapOf("errorCode" to Err.GONE, "errorMessage" to "no such file")) else stream(ctx, a)
        }
        for (kind in listOf("service", "private")) app.get("/app/api/v1/terms.$kind") { ctx ->
            val lang = if (ctx.queryParam("at_lang") == "ko") "ko" else "en"
            val html = synchronized(lock) { Store.terms[kind]?.let { it[lang] ?: it["en"] } } ?: "<html><body></body></html>"
            ctx.contentType("text/html; charset=UTF-8").result(html)
        }

        // The operator's console side of the stand-in: publish/delete notices (201 popup, 202
        // emergency, others general) and set the app version. Plain, no auth; tests use it.
        app.post("/admin/notice") { ctx -> admin(ctx) { p -> Store.addNotice(p) } }
        app.delete("/admin/notice/{an_seq}") { ctx ->
            admin(ctx) { _ -> Store.deleteNotice(ctx.pathParam("an_seq").toIntOrNull() ?: fail(Err.PARAM, "an_seq")) }
        }
        app.put("/admin/version") { ctx -> admin(ctx) { p -> Store.setVersion(p) } }
    }

    // Admin parameters come as a JSON body or as query/form parameters.
    private fun admin(ctx: Context, h: (Map<String, String>) -> Any?) {
        val p = HashMap<String, String>()
        ctx.queryParamMap().forEach { (k, v) -> v.firstOrNull()?.let { p[k] = it } }
        if (ctx.contentType()?.startsWith("application/json") == true && ctx.body().isNotBlank()) {
            (JsonParser.parseString(ctx.body()) as JsonObject).entrySet().forEach { (k, v) -> p[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        } else if (ctx.contentType()?.startsWith("application/x-www-form-urlencoded") == true) {
            ctx.formParamMap().forEach { (k, v) -> v.firstOrNull()?.let { p[k] = it } }
        }
        run(ctx, false) { h(p) }
    }
}
