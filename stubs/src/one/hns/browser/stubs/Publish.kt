// Stands in for the publish service (app.example): points a name at a pin and edits the name's records, in the zone the DoH stand-in answers from.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import org.json.JSONArray
import org.json.JSONObject
import org.xbill.DNS.Name
import org.xbill.DNS.TXTRecord
import org.xbill.DNS.Type
import java.net.URLDecoder

object Publish {
    const val HOST = "app.example"
    private val TYPES = listOf("A", "AAAA", "CNAME", "TXT", "TLSA")

    fun start() = WebHost.route(HOST, HttpHandler(::handle))

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val path = ex.requestURI.rawPath
        val who = Nip98Auth.account(ex, body, payloadRequired = path == "/api/dns/mutate")
            ?: return fail(ex, 401, "The request's NIP-98 authorization does not hold.")
        val form = when (path) {
            "/api/publish" -> fields(ex.requestHeaders.getFirst("Content-Type").orEmpty(), String(body, Charsets.UTF_8))
            "/api/dns/records" -> mapOf("name" to URLDecoder.decode((ex.requestURI.rawQuery ?: "").substringAfter("name=", "").substringBefore('&'), "UTF-8"))
            else -> JSONObject(String(body, Charsets.UTF_8)).let { o -> o.keys().asSequence().associateWith { o.get(it).toString() } }
        }
        val name = form["name"].orEmpty().lowercase().trimEnd('.')
        if (name.isEmpty()) return fail(ex, 400, "A name is needed.")
        // The name is the account's when the registry issued it to the same key.
        if (Registry.names[name]?.let { JSONObject(it).optString("pubkey") } != who) return fail(ex, 404, "This account does not control $name.")
        when ("${ex.requestMethod} $path") {
            "POST /api/publish" -> {
                val cid = form["cid"].orEmpty()
                val pin = Pinthis.pinsOf(who)[cid] ?: return fail(ex, 400, "$cid is not pinned on this account.")
                if (!Pinthis.plan(who).publicPins) return fail(ex, 403, "The ${Pinthis.plan(who).title} plan has no public pins.")
                edit(name, "TXT", { it.startsWith("ipfs=") }, "ipfs=$cid")
                pin["public"] = true
                Pinthis.json(ex, 200, JSONObject().put("fqdn", name).put("native_url", "hns://$name/").put("gateway_url", "${Pinthis.ORIGIN}/ipfs/$cid/")
                    .put("ipfs_cid", cid).put("size_bytes", pin["size"]).put("server_pinned", false).put("auth", "nip98"))
            }
            "GET /api/dns/records" -> Pinthis.json(ex, 200, zone(name))
            "POST /api/dns/mutate" -> {
                val r = JSONObject(form["record"]!!)
                val type = r.getString("type").uppercase()
                if (type !in TYPES) return fail(ex, 400, "Records of type $type cannot be set here.")
                val owner = r.getString("owner").let { if (it == "@" || it.isEmpty()) name else "$it.$name" }
                val value = r.getString("value")
                val old = form["old_value"]
                val have = values(owner, type)
                when (form["action"]) {
                    "add" -> edit(owner, type, { it == value }, value)
                    "update" -> if (old != null && old !in have) return fail(ex, 400, "No $type record \"$old\" at $owner.")
                        else edit(owner, type, { old == null || it == old }, value)
                    "delete" -> if (value !in have) return fail(ex, 400, "No $type record \"$value\" at $owner.") else edit(owner, type, { it == value }, null)
                    else -> return fail(ex, 400, "Unknown action.")
                }
                Pinthis.json(ex, 200, zone(name).put("record", r.put("type", type)).put("warnings", JSONArray()).put("sign_state", "unsigned"))
            }
            else -> fail(ex, 404, "No such call.")
        }
    }

    /** multipart/form-data text fields. */
    private fun fields(type: String, body: String): Map<String, String> {
        val boundary = type.substringAfter("boundary=", "").trim().ifEmpty { return emptyMap() }
        return body.split("--$boundary").mapNotNull { part ->
            val head = part.removePrefix("\r\n").substringBefore("\r\n\r\n", "")
            Regex("name=\"([^\"]*)\"").find(head)?.let { it.groupValues[1] to part.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        }.toMap()
    }

    /** The values of [owner]'s records of [type] in the zone. */
    fun values(owner: String, type: String) =
        Zone.find(Name.fromString("$owner."), Type.value(type)).map { if (it is TXTRecord) it.strings.joinToString("") else it.rdataToString() }

    /** Drops [owner]'s [type] records that match [drop], then adds [add]. */
    private fun edit(owner: String, type: String, drop: (String) -> Boolean, add: String?) {
        val keep = values(owner, type).filterNot(drop) + listOfNotNull(add)
        Zone.remove(owner, type)
        for (v in keep) Zone.add(owner, type, if (type == "TXT") "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" else v)
    }

    /** The name's records, owners relative to its zone (the TLD), as the records call answers. */
    private fun zone(name: String): JSONObject {
        val tld = name.substringAfterLast('.')
        val base = if (name == tld) "@" else name.removeSuffix(".$tld")
        val records = listOf(name, "_dnslink.$name").flatMap { o ->
            Zone.find(Name.fromString("$o."), Type.ANY).map {
                JSONObject().put("owner", if (o == tld) "@" else o.removeSuffix(".$tld")).put("type", Type.string(it.type))
                    .put("value", if (it is TXTRecord) it.strings.joinToString("") else it.rdataToString()).put("ttl", it.ttl)
            }
        }
        val ipfs = records.firstOrNull { it.getString("owner") == base && it.getString("value").startsWith("ipfs=") }
        return JSONObject().put("name", name).put("zone", tld).put("base_owner", base).put("is_tld", name == tld)
            .put("records", JSONArray(records)).put("pointer", JSONObject().put("ipfs", ipfs?.getString("value")?.substring(5)))
            .put("types", JSONArray(TYPES))
    }

    private fun fail(ex: HttpExchange, code: Int, message: String) = Pinthis.json(ex, code, JSONObject().put("error", message))
}
