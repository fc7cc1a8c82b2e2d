package one.hns.browser.core.storage

import java.util.UUID
import org.json.JSONObject

/**
 * Client for the publish and DNS-record endpoints:
 *
 *  - `POST /api/publish`   (multipart) → point a name at a CID.
 *  - `GET  /api/dns/records` → the zone snapshot (records[], plus
 *     `pointer`/`types`/`limits`/`dnssec`/`base_owner`).
 *  - `POST /api/dns/mutate` → a DNS mutation (add / update / delete).
 *
 * Every request carries an `Authorization` header from [signer], computed over
 * the full request URL, the method and (for mutate) the JSON body.
 */
class PublishClient(
    val base: String = DEFAULT_BASE,
    private val transport: HttpTransport,
    private val signer: PinthisClient.Signer,
    private val pinthisOrigin: String = "https://pins.example",
) {
    /** Bridge from one.hns identity HttpTransport to our storage HttpTransport. */
    constructor(
        base: String = DEFAULT_BASE,
        transport: one.hns.browser.core.identity.HttpTransport,
        signer: PinthisClient.Signer,
        pinthisOrigin: String = "https://pins.example",
    ) : this(base, transport.asStorageTransport(), signer, pinthisOrigin)

    // ---- response types -------------------------------------------------

    /** `POST /api/publish` result. */
    data class PointReceipt(
        val fqdn: String,
        val nativeUrl: String?,
        val gatewayUrl: String?,
        val ipfsCid: String?,
        val sizeBytes: Long,
        val serverPinned: Boolean,
        val auth: String?,
    ) {
        companion object {
            fun from(o: JSONObject) = PointReceipt(
                fqdn = o.optString("fqdn", ""),
                nativeUrl = o.optStringOrNull("native_url"),
                gatewayUrl = o.optStringOrNull("gateway_url"),
                ipfsCid = o.optStringOrNull("ipfs_cid"),
                sizeBytes = o.optLong("size_bytes", 0),
                serverPinned = o.optBoolean("server_pinned", false),
                auth = o.optStringOrNull("auth"),
            )
        }
    }

    /** A DNS record as returned by `GET /api/dns/records` / `POST /api/dns/mutate`. */
    data class DnsRecord(val owner: String, val type: String, val value: String, val ttl: Long?) {
        companion object {
            /**
             * owner falls back to the name key. ttl is null when the key is absent or JSON null.
             */
            fun from(o: JSONObject) = DnsRecord(
                owner = o.optStringOrNull("owner") ?: o.optString("name", ""),
                type = o.optString("type", ""),
                value = o.optString("value", ""),
                ttl = if (o.has("ttl") && !o.isNull("ttl")) o.optLong("ttl") else null,
            )
        }
    }

    /**
     * `GET /api/dns/records?name=` result. Keeps the full [raw] payload so a
     * caller can reach `pointer`, `types`, `limits` and `dnssec` without
     * re-fetching.
     */
    data class ZoneSummary(
        val name: String,
        val zone: String?,
        val baseOwner: String,
        val isTld: Boolean,
        val records: List<DnsRecord>,
        val raw: JSONObject,
    ) {
        val pointer: JSONObject? get() = raw.optJSONObject("pointer")
        val types: List<String> get() = raw.optJSONArray("types").strings()
        val limits: JSONObject? get() = raw.optJSONObject("limits")
        val dnssec: JSONObject? get() = raw.optJSONObject("dnssec")

        /** First `ipfs=` TXT at [baseOwner], if any. */
        fun ipfsPointer(): String? =
            txtAt(baseOwner, "ipfs=")?.let { it.value.substring(5).trim().ifEmpty { null } }

        /** First TXT at [owner] whose value starts with [prefix] (raw value, caller strips the key). */
        fun txtAt(owner: String, prefix: String): DnsRecord? =
            records.firstOrNull {
                // Type matches case-insensitively, but owner and prefix must match exactly. With
                // several matches, the first in server order wins.
                it.type.equals("TXT", ignoreCase = true) && it.owner == owner && it.value.startsWith(prefix)
            }

        companion object {
            /**
             * A missing or empty base_owner becomes "@", so callers always get a usable owner.
             */
            fun from(o: JSONObject) = ZoneSummary(
                name = o.optString("name", ""),
                zone = o.optStringOrNull("zone"),
                baseOwner = o.optStringOrNull("base_owner").orEmpty().ifEmpty { "@" },
                isTld = o.optBoolean("is_tld", false),
                records = o.optJSONArray("records").objects().map { DnsRecord.from(it) },
                raw = o,
            )
        }
    }

    /** `POST /api/dns/mutate` result. */
    data class MutationResult(
        val record: DnsRecord?,
        val warnings: List<String>,
        val signState: String?,
        val summary: ZoneSummary,
    ) {
        companion object {
            /**
             * The zone fields are read from the same top-level object. The mutate response
             * therefore doubles as a fresh zone snapshot.
             */
            fun from(o: JSONObject) = MutationResult(
                record = o.optJSONObject("record")?.let { DnsRecord.from(it) },
                warnings = o.optJSONArray("warnings").strings(),
                signState = o.optStringOrNull("sign_state"),
                summary = ZoneSummary.from(o),
            )
        }
    }

    /**
     * Outcome of a DNS-record write attempt for one record type. [ok] = false
     * when the write failed — [error] carries the failure message so the UI
     * can surface it.
     */
    data class RecordWrite(
        val target: String,
        val ok: Boolean,
        val action: WriteAction?,   // null on failure
        val value: String?,         // the record content we wanted to write
        val previous: String? = null,
        val error: String? = null,
    )

    /** Per-record result of the post-publish DNS sync (best-effort). */
    data class SyncReport(
        val baseOwner: String?,
        val results: List<RecordWrite>,
    ) { val allOk: Boolean get() = results.all { it.ok } }

    /** POST /api/publish succeeded; DNS sync is reported separately and may have failed. */
    data class PublishResult(val pointer: PointReceipt, val records: SyncReport)

    enum class WriteAction { ADDED, UPDATED, UNCHANGED }

    // ---- the three endpoint calls --------------------------------------

    /**
     * Point [fqdn] at [cid] via `POST /api/publish` (multipart form, with
     * `server_pin=0`).
     *
     * @throws PublishException on a non-200 status or an `error` field in the response.
     */
    fun pointName(
        fqdn: String,
        cid: String,
        sizeBytes: Long,
    ): PointReceipt {
        // Negative sizes are sent as 0. For example, -5 becomes "0".
        val multipart = Multipart(listOf(
            "name" to fqdn,
            "cid" to cid,
            "server_pin" to "0",
            "size_bytes" to sizeBytes.coerceAtLeast(0).toString(),
        ))
        // The signature covers the URL and method only, with a null body. The multipart bytes,
        // including their random boundary, are not part of what is signed.
        val resp = transport.send(
            HttpRequest(
                method = "POST",
                url = base + PUBLISH_PATH,
                headers = mapOf(
                    "Authorization" to signer.header(base + PUBLISH_PATH, "POST", null),
                    "Accept" to "application/json",
                ),
                body = HttpBody.bytes(multipart.contentType, multipart.bytes),
            ),
        )
        // Status is checked before parsing. A non-JSON 200 body makes JSONObject throw its own
        // exception, not a PublishException.
        if (resp.status != 200) throw PublishException.of(resp.status, resp.text)
        val o = JSONObject(resp.text)
        // A 200 response can still carry an error field, and that is treated as a failure too.
        if (o.has("error") && !o.isNull("error")) {
            throw PublishException.Http(resp.status, resp.text, o.optString("error"))
        }
        return PointReceipt.from(o)
    }

    /** `GET /api/dns/records?name=` → the live zone snapshot. @throws PublishException on a non-200. */
    fun records(fqdn: String): ZoneSummary {
        // The query is built before signing because the signer hashes the full URL. The encoded
        // form sent must match the signed form exactly.
        val q = "name=" + Pct.encode(fqdn)
        val path = "$RECORDS_PATH?$q"
        val resp = transport.send(
            HttpRequest(
                method = "GET",
                url = base + path,
                headers = mapOf(
                    "Authorization" to signer.header(base + path, "GET", null),
                    "Accept" to "application/json",
                ),
            ),
        )
        if (resp.status != 200) throw PublishException.of(resp.status, resp.text)
        val o = JSONObject(resp.text)
        if (o.has("error") && !o.isNull("error")) {
            throw PublishException.Http(resp.status, resp.text, o.optString("error"))
        }
        return ZoneSummary.from(o)
    }

    /**
     * A DNS mutation (add / update / delete) via `POST /api/dns/mutate`.
     *
     * @param action required; one of "add" / "update" / "delete".
     * @param owner the owner label of the record.
     * @param ttl optional — omitted from the request when null.
     * @param oldValue sent as `old_value` when given (the old record value for
     *   update/delete).
     * @param confirm sends `confirm: true` when set.
     * @return the backend's [MutationResult]. @throws PublishException on a
     *   status other than 200/201 or an `error` field in the response.
     */
    fun mutate(
        fqdn: String,
        action: String,
        owner: String,
        type: String,
        value: String,
        oldValue: String? = null,
        ttl: Long? = null,
        confirm: Boolean = false,
    ): MutationResult {
        // The action is checked before any network call, so a bad action never reaches the server.
        require(action == "add" || action == "update" || action == "delete") {
            "action must be add, update or delete"
        }
        val record = JSONObject().put("owner", owner).put("type", type).put("value", value)
        if (ttl != null) record.put("ttl", ttl)
        val body = JSONObject().put("name", fqdn).put("action", action).put("record", record)
        if (oldValue != null) body.put("old_value", oldValue)
        if (confirm) body.put("confirm", true)
        // The body is serialised once so that the signed bytes and the sent bytes are identical.
        // Re-serialising the JSONObject for the request could break the signature.
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val resp = transport.send(
            HttpRequest(
                method = "POST",
                url = base + MUTATE_PATH,
                headers = mapOf(
                    "Authorization" to signer.header(base + MUTATE_PATH, "POST", bytes),
                    "Accept" to "application/json",
                ),
                body = HttpBody.bytes("application/json", bytes),
            ),
        )
        // Both 200 and 201 count as success.
        if (resp.status != 200 && resp.status != 201) throw PublishException.of(resp.status, resp.text)
        val o = JSONObject(resp.text)
        if (o.has("error") && !o.isNull("error")) {
            throw PublishException.Http(resp.status, resp.text, o.optString("error"))
        }
        return MutationResult.from(o)
    }

    // ---- DNS sync via the mutate endpoint -------------------------------

    /**
     * Write the two TXT records a publish implies — `dnslink=/ipfs/<cid>` and
     * the origin `car=<gateway url>` — via `POST /api/dns/mutate`. Best-effort
     * and idempotent: only records that are missing or stale are written.
     */
    fun syncPublishRecords(
        fqdn: String,
        cid: String,
    ): SyncReport {
        val wantDnslink = dnslinkValue(cid)
        val wantOrigin = originValue(PinthisClient.gatewayUrl(cid, "/", pinthisOrigin))

        // One records GET covers both records (and supplies base_owner). If it
        // fails, every record reports the same error.
        val summary = try {
            // A single fetch serves both records. If it fails, no mutation is sent and both
            // entries carry the same message.
            records(fqdn)
        } catch (e: Exception) {
            val msg = e.message ?: e.toString()
            return SyncReport(
                baseOwner = null,
                results = listOf(
                    RecordWrite("dnslink", false, null, wantDnslink, error = msg),
                    RecordWrite("origin", false, null, wantOrigin, error = msg),
                ),
            )
        }
        val baseOwner = summary.baseOwner

        val results = ArrayList<RecordWrite>(2)
        results += putTxt(
            fqdn = fqdn,
            target = "dnslink",
            owner = DNSLINK_PREFIX,
            value = wantDnslink,
            existing = summary.txtAt(dnslinkOwner(baseOwner), "dnslink="),
        )
        // The existing origin is looked up at baseOwner by its car= prefix. Only the first match
        // counts.
        results += putTxt(
            fqdn = fqdn,
            target = "origin",
            owner = "@",
            value = wantOrigin,
            existing = summary.txtAt(baseOwner, "$ORIGIN_TAG="),
        )
        return SyncReport(baseOwner, results)
    }

    /**
     * One-call deploy + sync: [pointName] first (its failure propagates), then
     * [syncPublishRecords] best-effort. A sync failure is reported on
     * [PublishResult.records], never rethrown.
     */
    fun publish(
        fqdn: String,
        cid: String,
        sizeBytes: Long,
    ): PublishResult {
        val pointer = pointName(fqdn, cid, sizeBytes)
        // syncPublishRecords can still throw outside its own catch. For example, originValue
        // rejects a non-https gateway url before any request is made. Catching here keeps the
        // receipt from pointName, so the name stays pointed even when no DNS record is attempted.
        val sync = try {
            syncPublishRecords(fqdn, cid)
        } catch (e: Exception) {
            val msg = e.message ?: e.toString()
            // The origin value is reported as null because computing it may be exactly what
            // failed.
            SyncReport(
                baseOwner = null,
                results = listOf(
                    RecordWrite("dnslink", false, null, dnslinkValue(cid), error = msg),
                    RecordWrite("origin", false, null, null, error = msg),
                ),
            )
        }
        return PublishResult(pointer, sync)
    }

    private fun putTxt(
        fqdn: String,
        target: String,
        owner: String,
        value: String,
        existing: DnsRecord?,
    ): RecordWrite {
        return try {
            when {
                // An exact value match skips the request entirely. This is what makes repeated
                // syncs of the same CID send no mutations.
                existing != null && existing.value == value -> RecordWrite(target, true, WriteAction.UNCHANGED, value)
                existing != null -> {
                    // old_value tells the backend which existing TXT to replace. Without it, an
                    // update is ambiguous when an owner holds several TXT records.
                    mutate(fqdn, "update", owner, "TXT", value, oldValue = existing.value)
                    RecordWrite(target, true, WriteAction.UPDATED, value, previous = existing.value)
                }
                else -> {
                    mutate(fqdn, "add", owner, "TXT", value)
                    RecordWrite(target, true, WriteAction.ADDED, value)
                }
            }
        } catch (e: Exception) {
            // A failure keeps the value it tried to write and the prior value, so the UI can show
            // both. It never throws to the caller.
            RecordWrite(target, false, null, value, existing?.value, e.message ?: e.toString())
        }
    }

    companion object {
        const val DEFAULT_BASE = "https://app.example"
        const val PUBLISH_PATH = "/api/publish"
        const val RECORDS_PATH = "/api/dns/records"
        const val MUTATE_PATH = "/api/dns/mutate"
        const val DNSLINK_PREFIX = "_dnslink"
        /** The `<tag>=` prefix an origin URL is stamped under. */
        const val ORIGIN_TAG = "car"

        fun dnslinkValue(cid: String) = "dnslink=/ipfs/$cid"

        /** `car=<origin url>`; the url must be https. */
        fun originValue(url: String): String {
            val u = url.trim()
            require(u.startsWith("https://") && u.length > 8) { "not a usable origin url: ${u.take(80)}" }
            return "$ORIGIN_TAG=$u"
        }

        /** `_dnslink` for the apex (baseOwner "@"), `_dnslink.<base_owner>` for everything else. */
        fun dnslinkOwner(baseOwner: String): String {
            val base = baseOwner.trim().ifEmpty { "@" }
            return if (base == "@") DNSLINK_PREFIX else "$DNSLINK_PREFIX.$base"
        }
    }

    // ---- multipart/form-data (tiny client-side builder with plain text parts)

    class Multipart(fields: List<Pair<String, String>>, val boundary: String = "----hnsone" + UUID.randomUUID().toString().replace("-", "")) {
        val contentType = "multipart/form-data; boundary=$boundary"
        val bytes: ByteArray

        init {
            val sb = StringBuilder()
            for ((k, v) in fields) {
                sb.append("--").append(boundary).append("\r\n")
                // A quote inside a field name is replaced with %22 so it cannot close the name
                // attribute early. Values are written as-is.
                sb.append("Content-Disposition: form-data; name=\"").append(k.replace("\"", "%22")).append("\"\r\n")
                sb.append("\r\n")
                sb.append(v).append("\r\n")
            }
            // The closing delimiter ends with "--". fields() recognises it by that prefix and
            // skips it.
            sb.append("--").append(boundary).append("--\r\n")
            bytes = sb.toString().toByteArray(Charsets.UTF_8)
        }

        /** Parse a multipart body back into its form fields. */
        companion object {
            fun fields(contentType: String, body: ByteArray): Map<String, String> {
                val boundary = contentType.substringAfter("boundary=", "").trim()
                // Without a boundary parameter, nothing can be split, so the result is an empty
                // map.
                if (boundary.isEmpty()) return emptyMap()
                val text = String(body, Charsets.UTF_8)
                val out = LinkedHashMap<String, String>()
                for (part in text.split("--$boundary")) {
                    val trimmed = part.removePrefix("\r\n")
                    if (trimmed.isEmpty() || trimmed.startsWith("--")) continue
                    val headEnd = trimmed.indexOf("\r\n\r\n")
                    if (headEnd < 0) continue
                    val header = trimmed.substring(0, headEnd)
                    val name = Regex("name=\"([^\"]*)\"").find(header)?.groupValues?.get(1) ?: continue
                    // The +4 skips the blank line after the headers. The trailing CRLF belongs to
                    // the next delimiter, not to the value.
                    val value = trimmed.substring(headEnd + 4).removeSuffix("\r\n")
                    // With duplicate field names, the last value wins. Insertion order of first
                    // appearance is kept.
                    out[name] = value
                }
                return out
            }
        }
    }
}
