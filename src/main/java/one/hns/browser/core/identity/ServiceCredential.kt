package one.hns.browser.core.identity

import org.json.JSONArray
import org.json.JSONObject

/**
 * A service credential opened on this device: [fields] carry the actual values
 * (rendered as labelled rows), [status] is "ready" / "stale" / "none", and [kind]
 * is "mail" / "bluesky" / "fediverse".
 */
data class ServiceCredential(
    val kind: String,
    /** "ready" | "stale" | "none". */
    val status: String,
    val fields: Map<String, String> = emptyMap(),
    val note: String? = null,
    /** When the artifact was opened here. */
    val updatedAt: Long = 0L,
) {
    constructor(kind: String, status: String, error: String?, updatedAt: Long) : this(kind, status, note = error, updatedAt = updatedAt)
    constructor(kind: String, status: String, fields: Map<String, String> = emptyMap(), createdAt: Long) : this(kind, status, fields, null, createdAt)
    /** Serialises the credential, its fields included. */
    fun toJson(): JSONObject {
        // updatedAt is always written, 0 included, so fromJson reads it back without relying on
        // its own default.
        val o = JSONObject().put("kind", kind).put("status", status).put("updatedAt", updatedAt)
        val f = JSONObject()
        for ((k, v) in fields) f.put(k, v)
        o.put("fields", f)
        // A null note is left out. fromJson also turns an empty note into null, so "" does not
        // survive a round trip.
        if (note != null) o.put("note", note)
        return o
    }

    companion object {
        const val MAIL = "mail"
        const val BLUESKY = "bluesky"
        const val FEDIVERSE = "fediverse"
        /** All credential kinds. */
        val KINDS = listOf(MAIL, BLUESKY, FEDIVERSE)

        const val MAIL_HOST = "mail.service.example"
        const val MAIL_IMAP_PORT = 993
        const val MAIL_SMTP_PORT = 465
        const val MAIL_JMAP_URL = "https://mail.service.example"
        const val BLUESKY_PDS = "https://pds.service.example"

        /** Parse the string-map form written by [toJson]. */
        fun fromJson(o: JSONObject): ServiceCredential {
            // Keeps fields in the order they are read, since they are shown as labelled rows.
            val fields = linkedMapOf<String, String>()
            o.optJSONObject("fields")?.let { f ->
                for (k in f.keys()) fields[k] = f.optString(k, "")
            }
            // A missing "kind" makes getString throw JSONException. A missing status reads as
            // "none".
            return ServiceCredential(
                kind = o.getString("kind"),
                status = o.optString("status", "none"),
                fields = fields,
                note = o.optString("note", "").ifEmpty { null },
                updatedAt = o.optLong("updatedAt", 0L),
            )
        }

        /**
         * Open a Bluesky deposit. Handle, did and PDS come from [meta] when present;
         * otherwise the handle falls back to the opened address and the PDS to the default.
         */
        fun bluesky(opened: CredentialCrypto.Opened, meta: JSONObject?, now: Long): ServiceCredential {
            val pds = meta?.optString("pds", "").orEmpty().ifEmpty { null } ?: "pds.service.example"
            return ServiceCredential(BLUESKY, "ready", linkedMapOf(
                "handle" to (meta?.optString("handle", "").orEmpty().ifEmpty { null } ?: opened.address),
                "did" to (meta?.optString("did", "") ?: ""),
                "pds" to (if (pds.startsWith("http")) pds else "https://$pds"),
                "password" to opened.plaintext,
            ), updatedAt = now)
        }

        /**
         * Open a Fediverse deposit. Only the structured JSON form (with token and instance)
         * is usable; anything else shows stale rather than a token with no identity.
         */
        fun fediverse(opened: CredentialCrypto.Opened, now: Long): ServiceCredential {
            val raw = opened.plaintext.trim()
            // Only text starting with "{" is parsed. Malformed JSON becomes null and so ends up
            // stale.
            val json = if (raw.startsWith("{")) runCatching { JSONObject(raw) }.getOrNull() else null
            val token = json?.optString("token", "") ?: ""
            val instance = json?.optString("instance", "") ?: ""
            if (json == null || token.isEmpty() || instance.isEmpty()) {
                // A stale credential carries no fields, so the token is never shown without its
                // instance.
                return ServiceCredential(FEDIVERSE, "stale", note = "an older deposit; the operator re-mints it", updatedAt = now)
            }
            val handle = json.optString("handle", "")
            val host = json.optString("host", "").ifEmpty {
                instance.removePrefix("https://").removePrefix("http://").trimEnd('/')
            }
            return ServiceCredential(FEDIVERSE, "ready", linkedMapOf(
                "handle" to handle,
                "username" to json.optString("username", ""),
                "instance" to instance,
                "host" to host,
                "token" to token,
                "clientId" to json.optString("clientId", ""),
                "clientSecret" to json.optString("clientSecret", ""),
            ), updatedAt = now)
        }

        fun mail(opened: CredentialCrypto.Opened, body: JSONObject, now: Long): ServiceCredential {
            val address = body.optString("address", "").ifEmpty { opened.address }
            // Fallback order is username, then account, then the resolved address.
            val username = body.optString("username", "").ifEmpty { body.optString("account", "").ifEmpty { address } }
            // Null entries are dropped. A missing array gives an empty "addresses" row.
            val addrs = body.optJSONArray("addresses")?.let { a ->
                (0 until a.length()).map { a.optString(it, null) }.filterNotNull()
            }.orEmpty()
            return ServiceCredential(MAIL, "ready", linkedMapOf(
                "address" to address,
                "username" to username,
                "addresses" to addrs.joinToString(", "),
                "password" to opened.plaintext,
                "imap" to "$MAIL_HOST:$MAIL_IMAP_PORT (SSL)",
                "smtp" to "$MAIL_HOST:$MAIL_SMTP_PORT (SSL)",
                "jmap" to MAIL_JMAP_URL,
            ), updatedAt = now)
        }
    }
}
