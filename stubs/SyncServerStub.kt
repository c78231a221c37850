/*
 * Stand-in for the app's sync server, used by tests and the launcher. One HTTPS server on
 * localhost (JDK HttpsServer, key store stubs/localhost.p12) answers every op of the three sync
 * hosts on /easy-sync-test.php?op=...: user access and device control, profile and photo
 * proposals, task plans, evidence packets, the registry snapshot, task results and the asset
 * history. It stores what is uploaded, computes every hash, revision and receipt itself, and serves
 * the data given to it through the Kotlin API below.
 */
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SyncServerStub(port: Int = 0, keyStore: String = "stubs/localhost.p12") : AutoCloseable {
    data class Reply(val code: Int, val type: String?, val headers: Map<String, String>, val body: ByteArray)

    private class Fail(val code: Int) : Exception()
    private class User(var first: String, var last: String, var phone: String, var email: String, var active: Boolean, var mask: Int?) {
        var profileRev = 1L
        var permRev = 1L
        var photo: ByteArray? = null
        var revoked = false
    }
    private class Token(val operator: String, var revoked: Boolean = false)
    private class Plan(val id: String, val revision: Long, val operator: String, val bytes: ByteArray, val sha: String)
    private class PhotoReceipt(val operator: String, val status: String, val sha: String, val proposal: Map<String, Any?>)
    private class Upload(val manifest: ByteArray, val hash: String, val m: Map<String, Any?>) {
        val parts = HashMap<Int, ByteArray>()
        var payload: ByteArray? = null
        var device = ""
    }
    private class Registry(val revision: Long, val rows: List<List<String?>>, val zip: ByteArray)
    private class History(val revision: Long, val payload: ByteArray, val manifest: ByteArray, val parts: List<ByteArray>)

    private val activation = HashMap<String, String>()        // activation key -> operator
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, Token>()
    private val deactivate = HashMap<String, Boolean>()      // device -> acknowledged
    private val receipts = HashMap<String, PhotoReceipt>()   // proposal id -> receipt
    private val plans = LinkedHashMap<String, Plan>()
    private val acked = HashSet<String>()                    // "device:plan:revision"
    private val ackList = ArrayList<String>()
    private val packets = LinkedHashMap<String, ByteArray>()
    private val uploads = HashMap<String, Upload>()
    private var registry: Registry? = null
    private var history: History? = null
    private val tampers = HashMap<String, (Reply) -> Reply>()

    val evidence: Map<String, ByteArray> get() = synchronized(this) { LinkedHashMap(packets) }
    val results: Map<String, ByteArray> get() = synchronized(this) {
        uploads.mapNotNull { (id, u) -> u.payload?.let { id to it } }.toMap()
    }
    val taskAcks: List<String> get() = synchronized(this) { ArrayList(ackList) }
    val photos: Map<String, ByteArray?> get() = synchronized(this) { users.mapValues { it.value.photo } }

    private val executor = Executors.newFixedThreadPool(4)
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        val store = KeyStore.getInstance("PKCS12")
        File(keyStore).inputStream().use { store.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, "changeit".toCharArray())
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        createContext(PATH) { handle(it) }
        executor = this@SyncServerStub.executor
        start()
    }
    val base: String = "https://localhost:${server.address.port}"

    // ---- data given to the server ----

    @Synchronized
    fun addUser(activationKey: String, operatorId: String, firstName: String, lastName: String,
                phone: String = "", email: String = "", active: Boolean = true, permissionsMask: Int? = 511) {
        require(activationKey.matches(HEX64) && operatorId.matches(OWNER))
        activation[activationKey] = operatorId
        val user = users[operatorId]
        if (user == null) users[operatorId] = User(firstName, lastName, phone, email, active, permissionsMask)
        else change(user, firstName, lastName, phone, email, active, permissionsMask)
    }

    @Synchronized
    fun updateUser(operatorId: String, firstName: String? = null, lastName: String? = null, active: Boolean? = null,
                   permissionsMask: Int? = null) {
        val u = requireNotNull(users[operatorId]) { "unknown operator $operatorId" }
        change(u, firstName ?: u.first, lastName ?: u.last, u.phone, u.email, active ?: u.active, permissionsMask ?: u.mask)
    }

    private fun change(u: User, first: String, last: String, phone: String, email: String, active: Boolean, mask: Int?) {
        if (listOf(first, last, phone, email, active) != listOf(u.first, u.last, u.phone, u.email, u.active)) {
            u.first = first; u.last = last; u.phone = phone; u.email = email; u.active = active; u.profileRev++
        }
        if (mask != u.mask) { u.mask = mask; u.permRev++ }
    }

    @Synchronized
    fun addAccessKey(key: String, operatorId: String) { tokens[key] = Token(operatorId) }

    fun device(token: String): String = "android" + (Integer.parseInt(sha(token.toByteArray()).substring(0, 7), 16) + 1)

    @Synchronized
    fun addPlan(planJson: String) {
        val bytes = planJson.toByteArray()
        @Suppress("UNCHECKED_CAST")
        val p = parse(planJson.removePrefix("\uFEFF").toByteArray()) as Map<String, Any?>
        require(p["type"] == "HIAI_TASK" && p["version"] == 1L) { "not a task plan" }
        val id = p["plan_id"] as String
        val revision = p["revision"] as Long
        plans[id]?.let { old ->
            require(revision > old.revision || revision == old.revision && old.bytes.contentEquals(bytes)) {
                "plan $id: revision $revision after ${old.revision}"
            }
        }
        plans[id] = Plan(id, revision, p["operator_id"] as String, bytes, sha(bytes))
    }

    @Synchronized
    fun setRegistry(rows: List<List<String?>>, revision: Long) {
        require(revision in 1..999_999_999L && rows.isNotEmpty() && rows.all { it.size == 5 })
        registry?.let { old ->
            require(revision > old.revision || revision == old.revision && rows == old.rows) { "registry revision $revision" }
            if (revision == old.revision) return
        }
        fun field(v: String?) = if (v == null) "" else "\"" + v.replace("\"", "\"\"") + "\""
        val text = (listOf(COLUMNS) + rows).joinToString("") { row -> row.joinToString(";") { field(it) } + "\r\n" }
        val csv = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray()
        val now = System.currentTimeMillis()
        val manifest = js(linkedMapOf("contract_version" to "1.0", "registry_revision" to revision,
            "row_count" to rows.size, "csv_sha256" to sha(csv), "csv_bytes" to csv.size, "exported_at_ms" to now,
            "last_import_id" to UUID.randomUUID().toString(), "registry_imported_at_ms" to now, "test_only" to true,
            "columns" to COLUMNS))
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, data) in listOf("manifest.json" to manifest.toByteArray(), "master_registry.csv" to csv)) {
                zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry()
            }
        }
        require(out.size() <= LIMIT) { "registry ZIP over 1 MiB" }
        registry = Registry(revision, rows.map { it.toList() }, out.toByteArray())
    }

    @Synchronized
    fun setHistory(payloadJson: String, revision: Long) {
        val payload = payloadJson.toByteArray()
        require(revision in 1..999_999_999L && payload.size in 1..64 * LIMIT)
        require((parse(payload) as Map<*, *>)["revision"] == revision) { "payload revision differs" }
        history?.let { old ->
            require(revision > old.revision || revision == old.revision && payload.contentEquals(old.payload)) { "history revision $revision" }
            if (revision == old.revision) return
        }
        val parts = (payload.indices step LIMIT).map { payload.copyOfRange(it, minOf(it + LIMIT, payload.size)) }
        val manifest = js(linkedMapOf("type" to "HIAI_ASSET_HISTORY_MANIFEST", "version" to 1, "bytes" to payload.size,
            "sha256" to sha(payload),
            "parts" to parts.mapIndexed { i, b -> linkedMapOf("index" to i, "bytes" to b.size, "sha256" to sha(b)) },
            "revision" to revision))
        history = History(revision, payload, manifest.toByteArray(), parts)
    }

    @Synchronized
    fun command(device: String, command: String) {
        when (command) {
            "NONE" -> deactivate.remove(device)
            "DEACTIVATE" -> deactivate[device] = false
            else -> throw IllegalArgumentException("unknown command $command")
        }
    }

    // The operator loses the profile (401 on user_profile_get); the device control channel stays.
    @Synchronized
    fun revoke(operatorId: String) { users[operatorId]?.revoked = true }

    @Synchronized
    fun tamper(op: String, change: (Reply) -> Reply) { tampers[op] = change }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val op = query["op"].orEmpty()
        val body = ex.requestBody.use { it.readNBytes(LIMIT + 1) }
        val reply = synchronized(this) {
            val r = try {
                need(ex.requestURI.path == PATH, 404)
                need(body.size <= LIMIT, 413)
                dispatch(op, query, ex.requestMethod, ex.requestHeaders, body)
            } catch (f: Fail) {
                Reply(f.code, null, emptyMap(), ByteArray(0))
            } catch (e: Exception) {
                Reply(400, null, emptyMap(), ByteArray(0))
            }
            tampers[op]?.invoke(r) ?: r
        }
        reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun dispatch(op: String, q: Map<String, String>, method: String, h: Headers, body: ByteArray): Reply {
        val hash = h.getFirst("X-Evidence-SHA256")
        fun type(t: String) = need(h.getFirst("Content-Type")?.substringBefore(';')?.trim() == t, 415)
        need(method == if (op in POSTS) "POST" else "GET", 405)
        if (body.isNotEmpty()) need(hash == sha(body), 400)
        if (op == "user_activate") {
            type(JSON)
            val b = obj(body, "type", "version", "operator_id", "activation_key")
            need(b["type"] == "HIAI_USER_ACTIVATION" && b["version"] == 1L, 400)
            need(b["operator_id"] is String && activation[b["activation_key"]] == b["operator_id"], 403)
            val token = hex(ByteArray(32).also { SecureRandom().nextBytes(it) })
            tokens[token] = Token(b["operator_id"] as String)
            return ok("token" to token, "device" to device(token))
        }
        val key = h.getFirst("X-Evidence-Token").orEmpty()
        val token = tokens[key] ?: throw Fail(401)
        val dev = device(key)
        val owner = token.operator
        // A finished deactivation may be acknowledged again with its (now revoked) token.
        need(!token.revoked || op == "control_ack" && deactivate[dev] == true, 401)
        return when (op) {
            "user_resume" -> ok("token" to key, "device" to dev)
            "control_get" -> {
                need(q["device"] == dev, 403)
                val set = deactivate[dev]
                ok("contract" to CONTROL, "version" to 1, "command" to if (set == null) "NONE" else "DEACTIVATE",
                    "id" to set?.let { dev }, "acknowledged" to (set ?: false))
            }
            "control_ack" -> {
                type(JSON)
                need(q["device"] == dev, 403)
                need(obj(body, "contract", "version", "command", "id") ==
                    mapOf("contract" to CONTROL, "version" to 1L, "command" to "DEACTIVATE", "id" to dev), 400)
                need(dev in deactivate, 409)
                deactivate[dev] = true
                tokens.forEach { (k, t) -> if (device(k) == dev) t.revoked = true }
                ok("status" to "ACKNOWLEDGED", "id" to dev)
            }
            "user_profile_get" -> {
                val u = users[owner] ?: throw Fail(404)
                need(!u.revoked, 401)
                val photo = u.photo
                ok("type" to "HIAI_USER_PROFILE", "version" to 1, "operator_id" to owner, "first_name" to u.first,
                    "last_name" to u.last, "phone" to u.phone, "email" to u.email, "active" to u.active,
                    "permissions_mask" to u.mask, "profile_revision" to u.profileRev, "permissions_revision" to u.permRev,
                    "photo_base64" to photo?.let { Base64.getEncoder().encodeToString(it) }, "photo_sha256" to photo?.let { sha(it) })
            }
            "user_photo_put" -> photoPut(owner, dev, body, ::type)
            "user_photo_ack_get" -> {
                val r = receipts[q["proposal_id"]]?.takeIf { it.operator == owner } ?: throw Fail(404)
                ok("proposal_id" to q["proposal_id"], "operator_id" to owner, "status" to r.status, "sha256" to r.sha)
            }
            "task_pending" -> ok("pending" to plans.values.filter { it.operator == owner && "$dev:${it.id}:${it.revision}" !in acked }
                .map { linkedMapOf("plan_id" to it.id, "revision" to it.revision, "operator_id" to it.operator, "sha256" to it.sha) })
            "task_get", "task_ack" -> {
                val p = plans[q["plan_id"]]?.takeIf { it.operator == owner && q["revision"] == it.revision.toString() } ?: throw Fail(404)
                if (op == "task_get") return reply(200, JSON, p.bytes, "X-Evidence-Revision" to p.revision.toString())
                need(hash == p.sha, 409)
                if (acked.add("$dev:${p.id}:${p.revision}")) ackList += "${p.id}:${p.revision}"
                ok("status" to "ACK-A", "device" to dev, "plan_id" to p.id, "revision" to p.revision, "operator_id" to owner, "sha256" to p.sha)
            }
            "evidence_put" -> {
                type("application/zip")
                val id = q["id"].orEmpty()
                need(id.matches(Regex("[0-9a-f]{32}")), 400)
                val names = ZipInputStream(body.inputStream()).use { z -> generateSequence { z.nextEntry }.map { it.name }.toList() }
                need(names == listOf("evidence_records.csv", "inventory_sessions.csv"), 400)
                val old = packets[id]
                if (old != null) { need(old.contentEquals(body), 409); return ok("status" to "ALREADY_STORED", "sha256" to sha(body)) }
                packets[id] = body
                reply(201, JSON, js(linkedMapOf("status" to "STORED", "sha256" to sha(body))).toByteArray())
            }
            "ack_get" -> ok("status" to "ACK-W", "sha256" to sha(packets[q["id"]] ?: throw Fail(404)))
            "registry_latest" -> registry?.let { reply(200, "application/zip", it.zip, "X-Evidence-Revision" to it.revision.toString()) } ?: throw Fail(404)
            "result_capabilities", "history_capabilities" -> ok("contract" to if (op == "result_capabilities") "HIAI_TASK_RESULT" else "HIAI_ASSET_HISTORY",
                "version" to 1, "multipart" to true, "part_limit" to LIMIT, "max_parts" to 64)
            "result_put" -> resultPut(q, owner, dev, hash, body, ::type)
            "result_ack_get" -> {
                val u = uploads[q["result_id"]]?.takeIf { it.payload != null && it.m["operator_id"] == owner } ?: throw Fail(404)
                ok(*receipt(u, "ACK-W"))
            }
            "history_latest" -> history?.let { reply(200, JSON, it.manifest) } ?: throw Fail(404)
            "history_get" -> {
                val hi = history ?: throw Fail(404)
                need(q["phase"] == "part" && q["revision"] == hi.revision.toString() && q["manifest_sha256"] == sha(hi.manifest), 404)
                reply(200, "application/octet-stream", hi.parts.getOrNull(q["part"]?.toIntOrNull() ?: -1) ?: throw Fail(404))
            }
            else -> throw Fail(400)
        }
    }

    private fun photoPut(owner: String, dev: String, body: ByteArray, type: (String) -> Unit): Reply {
        type(JSON)
        val p = obj(body, "type", "version", "proposal_id", "operator_id", "base_profile_revision", "base_photo_sha256", "photo_base64", "photo_sha256")
        val id = p["proposal_id"] as? String ?: throw Fail(400)
        need(p["type"] == "HIAI_USER_PHOTO" && p["version"] == 1L && id.matches(UUID_RE) && p["base_profile_revision"] is Long, 400)
        need(p["operator_id"] == owner, 403)
        val text = p["photo_base64"] as String?
        val photo = text?.let { Base64.getDecoder().decode(it) }
        need((photo == null) == (p["photo_sha256"] == null), 400)
        if (photo != null) need(Base64.getEncoder().encodeToString(photo) == text && sha(photo) == p["photo_sha256"] &&
            photo.size in 8..131_072 && photo[0] == 0xFF.toByte() && photo[1] == 0xD8.toByte() &&
            photo[photo.size - 2] == 0xFF.toByte() && photo.last() == 0xD9.toByte(), 400)
        receipts[id]?.let { need(it.proposal == p, 409); return ok("status" to "UNCHANGED", "proposal_id" to id) }
        val u = users[owner] ?: throw Fail(404)
        val applies = p["base_profile_revision"] == u.profileRev && p["base_photo_sha256"] == u.photo?.let { sha(it) }
        if (applies && !photo.contentEquals(u.photo)) { u.photo = photo; u.profileRev++ }
        // The receipt hash covers {"device":..,"proposal":{sorted keys}} in compact JSON.
        val sum = sha(js(linkedMapOf("device" to dev, "proposal" to p.toSortedMap())).toByteArray())
        receipts[id] = PhotoReceipt(owner, if (applies) "APPLIED" else "CONFLICT", sum, p)
        return ok("status" to "STORED", "proposal_id" to id)
    }

    private fun resultPut(q: Map<String, String>, owner: String, dev: String, hash: String?, body: ByteArray, type: (String) -> Unit): Reply {
        val id = q["result_id"].orEmpty()
        need(id.matches(UUID_RE), 400)
        when (q["phase"]) {
            "manifest" -> {
                type(JSON)
                val m = obj(body, "type", "version", "bytes", "sha256", "parts", *IDENTITY)
                need(m["type"] == "HIAI_TASK_RESULT_MANIFEST" && m["version"] == 1L && m["result_id"] == id, 400)
                need(m["operator_id"] == owner, 403)
                val parts = m["parts"] as? List<*> ?: throw Fail(400)
                need(parts.size in 1..64 && parts.withIndex().all { (i, x) ->
                    x is Map<*, *> && x.keys == setOf("index", "bytes", "sha256") && x["index"] == i.toLong() &&
                        (x["bytes"] as? Long ?: 0L) in 1..LIMIT.toLong() && x["sha256"].toString().matches(HEX64)
                } && parts.sumOf { (it as Map<*, *>)["bytes"] as Long } == m["bytes"], 400)
                val u = uploads[id]
                if (u?.payload != null) need(u.hash == sha(body), 409)
                else if (u?.hash != sha(body)) uploads[id] = Upload(body, sha(body), m)
                return ok("status" to "MANIFEST_STORED", "manifest_sha256" to sha(body))
            }
            "part" -> {
                type("application/octet-stream")
                val u = uploads[id]?.takeIf { it.m["operator_id"] == owner } ?: throw Fail(404)
                need(q["manifest_sha256"] == u.hash, 409)
                val index = q["part"]?.toIntOrNull() ?: throw Fail(400)
                val spec = (u.m["parts"] as List<*>).getOrNull(index) as? Map<*, *> ?: throw Fail(400)
                need(body.size.toLong() == spec["bytes"] && sha(body) == spec["sha256"], 400)
                if (u.payload == null) u.parts[index] = body
                return ok("status" to "PART_STORED", "manifest_sha256" to u.hash, "index" to index, "sha256" to sha(body))
            }
            "commit" -> {
                type(JSON)
                val u = uploads[id]?.takeIf { it.m["operator_id"] == owner } ?: throw Fail(404)
                need(body.isEmpty() && hash == u.hash, 409)
                if (u.payload == null) {
                    val count = (u.m["parts"] as List<*>).size
                    need((0 until count).all { it in u.parts }, 409)
                    val payload = (0 until count).fold(ByteArray(0)) { acc, i -> acc + u.parts.getValue(i) }
                    need(payload.size.toLong() == u.m["bytes"] && sha(payload) == u.m["sha256"], 409)
                    val doc = parse(payload) as? Map<*, *> ?: throw Fail(400)
                    need(doc["type"] == "HIAI_TASK_RESULT" && IDENTITY.all { doc[it] == u.m[it] }, 400)
                    u.payload = payload
                    u.device = dev
                    u.parts.clear()
                }
                return ok(*receipt(u, "ACK-S"))
            }
        }
        throw Fail(400)
    }

    private fun receipt(u: Upload, status: String): Array<Pair<String, Any?>> =
        arrayOf("status" to status, "manifest_sha256" to u.hash, "sha256" to u.m["sha256"], "device" to u.device) +
            IDENTITY.map { it to u.m[it] }

    // ---- helpers ----

    private fun need(ok: Boolean, code: Int) { if (!ok) throw Fail(code) }

    private fun reply(code: Int, type: String, body: ByteArray, vararg extra: Pair<String, String>) =
        Reply(code, type, mapOf("X-Evidence-SHA256" to sha(body)) + extra, body)

    private fun ok(vararg fields: Pair<String, Any?>) = reply(200, JSON, js(linkedMapOf(*fields)).toByteArray())

    @Suppress("UNCHECKED_CAST")
    private fun obj(body: ByteArray, vararg keys: String): Map<String, Any?> =
        (parse(body) as? Map<String, Any?>)?.takeIf { it.keys == keys.toSet() } ?: throw Fail(400)

    private companion object {
        const val PATH = "/easy-sync-test.php"
        const val JSON = "application/json"
        const val CONTROL = "HIAI_MOBILE_CONTROL"
        const val LIMIT = 1_048_576
        val POSTS = setOf("user_activate", "control_ack", "user_photo_put", "task_ack", "evidence_put", "result_put")
        val IDENTITY = arrayOf("result_id", "plan_id", "plan_revision", "operator_id", "app_instance_id", "kind")
        val COLUMNS = listOf("gtin", "serial_number", "production_date", "asset_id", "product_name")
        val HEX64 = Regex("[0-9a-f]{64}")
        val OWNER = Regex("[0-9]{1,32}")
        val UUID_RE = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 255) }
        fun sha(b: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(b))

        /** Compact JSON; '/' is not escaped, control characters as Android's JSONObject writes them. */
        fun js(v: Any?): String = when (v) {
            null -> "null"
            is String -> buildString {
                append('"')
                for (c in v) when (c) {
                    '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> append("\\r")
                    '\t' -> append("\\t"); '\b' -> append("\\b"); '\u000c' -> append("\\f")
                    else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
                }
                append('"')
            }
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { js(it.key as String) + ":" + js(it.value) }
            is List<*> -> v.joinToString(",", "[", "]") { js(it) }
            else -> v.toString()
        }

        /** Strict JSON: UTF-8, integers only (as Long), no duplicate keys, nothing after the value. */
        fun parse(bytes: ByteArray): Any? {
            val s = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            var i = 0
            fun ws() { while (i < s.length && s[i] in " \t\r\n") i++ }
            fun expect(c: Char) { ws(); require(s[i++] == c) }
            fun value(depth: Int): Any? {
                require(depth < 64); ws()
                return when (s[i]) {
                    '{' -> LinkedHashMap<String, Any?>().also { m ->
                        i++; ws()
                        var more = s[i] != '}'
                        if (!more) i++
                        while (more) {
                            ws(); require(s[i] == '"'); val k = value(depth + 1) as String
                            expect(':'); require(k !in m); m[k] = value(depth + 1); ws()
                            more = s[i] == ','; require(more || s[i] == '}'); i++
                        }
                    }
                    '[' -> ArrayList<Any?>().also { l ->
                        i++; ws()
                        var more = s[i] != ']'
                        if (!more) i++
                        while (more) { l += value(depth + 1); ws(); more = s[i] == ','; require(more || s[i] == ']'); i++ }
                    }
                    '"' -> buildString {
                        i++
                        while (true) {
                            val c = s[i++]
                            if (c == '"') break
                            require(c >= ' ')
                            if (c != '\\') { append(c); continue }
                            when (val e = s[i++]) {
                                'n' -> append('\n'); 't' -> append('\t'); 'r' -> append('\r'); 'b' -> append('\b'); 'f' -> append('\u000c')
                                'u' -> { append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                                '"', '\\', '/' -> append(e)
                                else -> throw IllegalArgumentException("bad escape")
                            }
                        }
                    }
                    else -> when {
                        s.startsWith("true", i) -> true.also { i += 4 }
                        s.startsWith("false", i) -> false.also { i += 5 }
                        s.startsWith("null", i) -> null.also { i += 4 }
                        else -> Regex("-?(0|[1-9][0-9]*)(?![0-9.eE])").matchAt(s, i)!!.value.also { i += it.length }.toLong()
                    }
                }
            }
            val v = value(0)
            ws(); require(i == s.length)
            return v
        }
    }
}
