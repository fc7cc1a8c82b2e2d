// Stands in for the pinthis storage service (pinthis.cloud): NIP-98 accounts with a plan, pins by content id, quota, folder uploads, and its gateway.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.bouncycastle.util.encoders.Base32
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.URLConnection
import java.net.URLDecoder
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Pinthis {
    const val HOST = "pinthis.cloud"
    const val ORIGIN = "https://$HOST"

    class Plan(val id: String, val title: String, val priceCents: Long, val storageBytes: Long, val devices: Int,
        val publicPins: Boolean, val publicBytesPerMonth: Long, val freeName: Boolean)

    /** The plans on offer; a new account is on the first. */
    val PLANS = listOf(
        Plan("free", "Free", 0, 2L shl 20, 1, false, 0, true),
        Plan("personal", "Personal", 500, 10L shl 30, 3, true, 100L shl 30, true),
    )

    /** JVM-wide, as JDK types (every Robolectric sandbox loads its own copy of these classes). */
    @Suppress("UNCHECKED_CAST")
    private val state = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.pinthis") { ConcurrentHashMap<String, Any>() } }
    } as MutableMap<String, Any>
    @Suppress("UNCHECKED_CAST")
    private fun <T> slot(key: String) = state.getOrPut(key) { ConcurrentHashMap<String, T>() } as MutableMap<String, T>
    /** account key -> plan id */
    private val plans get() = slot<String>("plans")
    /** account key -> cid -> pin (the API's pin fields, plus "public" once published) */
    private val pins get() = slot<MutableMap<String, MutableMap<String, Any?>>>("pins")
    /** upload id -> owner, name, files */
    private val sessions get() = slot<MutableMap<String, Any?>>("sessions")

    fun start() = WebHost.route(HOST, HttpHandler(::handle))

    /** Puts the account of [key] (x-only public key, hex) on [plan], one of [PLANS]. */
    fun setPlan(key: String, plan: String) { plans[key] = PLANS.first { it.id == plan }.id }

    fun plan(key: String) = PLANS.first { it.id == (plans[key] ?: PLANS[0].id) }
    fun pinsOf(key: String): MutableMap<String, MutableMap<String, Any?>> = pins.getOrPut(key) { ConcurrentHashMap() }
    private fun used(key: String) = pinsOf(key).values.sumOf { it["size"] as Long }

    /** CIDv1, sha2-256 multihash, base32 with the 'b' prefix; codec 0x55 raw or 0x70 dag-pb. */
    fun cid(codec: Int, data: ByteArray) =
        "b" + Base32.toBase32String(byteArrayOf(1, codec.toByte(), 0x12, 32) + Nip98Auth.sha256(data)).lowercase().trimEnd('=')

    /** A folder's id: dag-pb-like, over its listing (each path, "\n", the file's SHA-256 in hex, "\n", paths sorted), as stubs/content.txt's. */
    private fun folderCid(files: Map<String, ByteArray>) =
        cid(0x70, files.toSortedMap().entries.joinToString("") { "${it.key}\n${Nip98Auth.hex(Nip98Auth.sha256(it.value))}\n" }.toByteArray())

    @Suppress("UNCHECKED_CAST")
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val m = ex.requestMethod
        if (path.startsWith("/ipfs/")) return gateway(ex, path)
        if (m == "GET" && path == "/api/plans") return json(ex, 200, JSONObject().put("plans", JSONArray(PLANS.map(::planJson)))
            .put("tld", Registry.TLDS[0]).put("cards", false).put("mail", false))
        val body = ex.requestBody.readBytes()
        val who = Nip98Auth.account(ex, body, payloadRequired = m == "POST" && path == "/api/uploads")
            ?: return fail(ex, 401, "unauthorized", "The request's NIP-98 authorization does not hold.")
        val seg = path.removePrefix("/api/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        val session = if (seg[0] == "uploads" && seg.size > 1) sessions[seg[1]]?.takeIf { it["owner"] == who }
            ?: return fail(ex, 404, "not found", "No upload ${seg[1]} on this account.") else null
        val files = session?.get("files") as MutableMap<String, ByteArray>?
        when {
            m == "GET" && path == "/api/me" -> json(ex, 200, me(who))
            m == "PUT" && path == "/api/upload" -> {
                val q = (ex.requestURI.rawQuery ?: "").split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
                val name = q["filename"]?.takeIf { it.isNotBlank() } ?: return fail(ex, 400, "bad request", "A file needs a name.")
                // The id is a raw-codec hash of the whole body, whatever its size; IPFS with CIDv1
                // defaults splits a file over 256 KiB into chunks under a dag-pb root, so a large
                // file gets a different id than a real node would give it.
                pin(ex, who, q["name"] ?: name, mapOf("" to body), cid(0x55, body))
            }
            m == "POST" && path == "/api/uploads" -> {
                val id = UUID.randomUUID().toString()
                sessions[id] = mutableMapOf("owner" to who, "name" to JSONObject(String(body)).optString("name", "folder"), "files" to ConcurrentHashMap<String, ByteArray>())
                json(ex, 201, JSONObject().put("id", id))
            }
            m == "PUT" && files != null && seg.size > 3 && seg[2] == "files" -> {
                val rel = seg.drop(3)
                if (rel.any { it.isEmpty() || it == "." || it == ".." }) return fail(ex, 400, "bad request", "Not a valid path.")
                if (used(who) + files.values.sumOf { it.size.toLong() } + body.size > plan(who).storageBytes) return quota(ex, who, body.size.toLong())
                files["/" + rel.joinToString("/")] = body
                json(ex, 200, JSONObject().put("path", rel.joinToString("/")).put("bytes", body.size).put("cid", cid(0x55, body)))
            }
            m == "POST" && files != null && seg.size == 3 && seg[2] == "finish" -> {
                if (files.isEmpty()) return fail(ex, 400, "bad request", "The upload holds no files.")
                sessions.remove(seg[1])
                // folderCid hashes a text listing, so a folder's id does not match the UnixFS
                // directory id an IPFS node builds from dag-pb links.
                pin(ex, who, session["name"] as String, files.toMap(), folderCid(files))
            }
            m == "DELETE" && session != null && seg.size == 2 -> { sessions.remove(seg[1]); json(ex, 200, JSONObject()) }
            m == "DELETE" && seg.size == 2 && seg[0] == "pins" -> {
                pinsOf(who).remove(seg[1]) ?: return fail(ex, 404, "not found", "No pin ${seg[1]} on this account.")
                if (pins.values.none { seg[1] in it }) Content.roots.remove("ipfs/${seg[1]}")
                json(ex, 200, JSONObject())
            }
            m == "GET" && seg.size == 5 && seg[0] == "account" && seg[1] == "pins" && seg[4] == "media" -> {
                if (seg[2] !in pinsOf(who)) return fail(ex, 404, "not found", "No pin ${seg[2]} on this account.")
                val media = Content.roots["ipfs/${seg[2]}"].orEmpty().keys.mapNotNull { p ->
                    val kind = URLConnection.guessContentTypeFromName(p)?.substringBefore('/')?.takeIf { it in setOf("image", "video", "audio") }
                    kind?.let { JSONObject().put("kind", it).put("path", p).put("name", p.substringAfterLast('/')).put("file", "$ORIGIN/ipfs/${seg[2]}$p")
                        .put("watch", "$ORIGIN/watch/${seg[2]}$p").put("embed", "$ORIGIN/embed/${seg[2]}$p") }
                }
                json(ex, 200, JSONObject().put("media", JSONArray(media)))
            }
            else -> fail(ex, 404, "not found", "No such call: $m $path")
        }
    }

    /** Pins [files] as [cid] for [who] within the plan's quota, and answers with the receipt. */
    private fun pin(ex: HttpExchange, who: String, name: String, files: Map<String, ByteArray>, cid: String) {
        val size = files.values.sumOf { it.size.toLong() }
        val mine = pinsOf(who)
        synchronized(mine) {
            if (cid !in mine) {
                if (used(who) + size > plan(who).storageBytes) return quota(ex, who, size)
                Content.roots["ipfs/$cid"] = files
                mine[cid] = mutableMapOf("cid" to cid, "size" to size, "indexed" to false, "name" to name,
                    "since" to STAMP.format(Instant.now()), "readFromStorageThisMonth" to 0L)
            }
        }
        json(ex, 202, JSONObject().put("cid", cid).put("url", "$ORIGIN/ipfs/$cid/").put("bytes", size).put("request",
            JSONObject().put("requestid", UUID.randomUUID().toString()).put("status", "pinned").put("created", mine[cid]?.get("since"))))
    }

    private fun quota(ex: HttpExchange, who: String, size: Long) = plan(who).let {
        fail(ex, 402, "quota", "The ${it.title} plan holds ${mb(it.storageBytes)}, ${mb(used(who))} is in use, and this upload needs ${mb(size)}.")
    }

    private fun me(who: String): JSONObject {
        val plan = plan(who)
        val list = pinsOf(who).values.toList()
        val public = list.filter { it["public"] == true }
        val served = list.sumOf { it["readFromStorageThisMonth"] as Long }
        val month = YearMonth.now(ZoneOffset.UTC)
        return JSONObject().put("account", JSONObject().put("id", "acct_" + who.take(16)).put("plan", planJson(plan))
            .put("periodStart", month.atDay(1).toString()).put("periodEnd", month.plusMonths(1).atDay(1).toString())
            .put("storage", JSONObject().put("usedBytes", used(who)).put("devicesLeft", plan.devices - 1))
            .put("public", JSONObject().put("pins", public.size).put("bytes", public.sumOf { it["size"] as Long })
                .put("servedThisMonth", served).put("readFromStorageThisMonth", served))
            .put("status", "active"))
            .put("names", JSONArray()).put("pins", JSONArray(list.map { JSONObject(it) })).put("nameCredits", 0)
            .put("gateway", ORIGIN).put("hasToken", false).put("hasCard", false)
    }

    private fun planJson(p: Plan) = JSONObject().put("id", p.id).put("title", p.title).put("priceCents", p.priceCents)
        .put("storageBytes", p.storageBytes).put("devices", p.devices).put("publicPins", p.publicPins)
        .put("publicBytesPerMonth", p.publicBytesPerMonth).put("freeName", p.freeName)

    /** The gateway: `/ipfs/<cid>/<path>` from the content store (a file's root is the file, under ""), counting what it serves against the pins holding it. */
    private fun gateway(ex: HttpExchange, path: String) {
        val cid = path.removePrefix("/ipfs/").substringBefore('/')
        val rel = URLDecoder.decode(path.removePrefix("/ipfs/$cid"), "UTF-8")
        val files = if (cid == "bafkqaaa") mapOf("" to ByteArray(0)) else Content.roots["ipfs/$cid"].orEmpty()
        val bytes = files[rel] ?: files[rel.trimEnd('/')] ?: files[rel + "index.html"] ?: return WebHost.send(ex, 404, "text/plain", "not found: $path")
        for (mine in pins.values) mine[cid]?.let { synchronized(it) { it["readFromStorageThisMonth"] = it["readFromStorageThisMonth"] as Long + bytes.size } }
        val type = URLConnection.guessContentTypeFromName(rel.substringAfterLast('/')) ?: URLConnection.guessContentTypeFromStream(ByteArrayInputStream(bytes))
            ?: if (bytes.none { it == 0.toByte() }) "text/plain; charset=utf-8" else "application/octet-stream"
        ex.responseHeaders.add("Content-Type", type)
        // The answer is always a full 200, with any Range header ignored, where IPFS gateways
        // answer a byte range with 206.
        ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.use { it.write(bytes) }
    }

    fun json(ex: HttpExchange, code: Int, o: JSONObject) = WebHost.send(ex, code, "application/json", o.toString())

    private fun fail(ex: HttpExchange, code: Int, reason: String, details: String) =
        json(ex, code, JSONObject().put("error", JSONObject().put("reason", reason).put("details", details)))

    private fun mb(n: Long) = "%.1f MB".format(n / 1048576.0)

    /** Fixed width, so the pins sort by it as text. */
    private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
}
