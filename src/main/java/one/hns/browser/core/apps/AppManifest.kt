package one.hns.browser.core.apps

import one.hns.browser.core.identity.NameRules
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * The Handshake Application Manifest.
 *
 * validate() checks the manifest version, the id grammar and the binding of
 * every declared entry origin to the id, then collects capabilities, tlds,
 * the identity permission and the display metadata.
 *
 * IDs use the Handshake name grammar (lowercase ASCII labels). Entry hosts
 * must equal the id or one of its mirrors exactly.
 */
class AppManifest private constructor(
    val json: JSONObject,
    val id: String,
    val appName: String,
    val version: String,
    val entryOrigins: List<String>,
    val capabilities: List<String>,
    val tlds: List<String>,
    val identityRead: Boolean,
) {
    /** Entry origins in the shape a WebView sees a live page in. */
    val webViewOrigins: List<String>
        get() = entryOrigins.map { toWebViewOrigin(it) }.distinct()

    /** True when any declared capability is an auth capability. */
    val grantsAuth: Boolean
        get() = capabilities.any { it in AUTH_CAP_IDS }

    /**
     * A claim grant needs the capability and at least one declared tld.
     */
    val grantsClaim: Boolean
        get() = CAP_NAMES_CLAIM in capabilities && tlds.isNotEmpty()

    /** Is [url] a page of this app (entry origin or its WebView form)? */
    fun originAllowedForAuth(url: String): Boolean {
        val o = originOf(url) ?: return false
        return o in entryOrigins || o in webViewOrigins
    }

    /** The Standard ids this browser actually honors. */
    fun honoredCapabilities(): MutableList<String> {
        // These three are listed whatever the manifest declares.
        val out = mutableListOf("names.list", "names.request", "names.primary")
        if (identityRead) out += "identity"
        if (grantsAuth) out += "identity.authenticate"
        return out
    }

    companion object {
        const val STANDARD = "0.1"
        const val CAP_NAMES_CLAIM = "names.claim"

        /** Capability ids that grant authentication. */
        val AUTH_CAP_IDS = setOf("identity.authenticate", "one.hns.auth.nip98")

        /**
         * A label is 1 to 63 characters of lowercase letters, digits or hyphens, and cannot start
         * or end with a hyphen.
         */
        private val LABEL_RE = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

        sealed class Validation {
            data class Ok(val manifest: AppManifest) : Validation()
            data class Refused(val reason: String) : Validation()
        }

        fun validate(text: String): Validation {
            val j = try { JSONObject(text) } catch (e: Exception) {
                return Validation.Refused("manifest is not JSON")
            }
            if (j.optInt("manifest_version", -1) != 1) {
                return Validation.Refused("unsupported manifest_version ${j.opt("manifest_version")}")
            }
            val id = j.optString("id", "").trim().lowercase()
            if (id.isEmpty()) return Validation.Refused("missing id")
            // Empty labels such as those in "a..b" or "a." fail, because the pattern needs at
            // least one character.
            if (id.split('.').any { !LABEL_RE.matches(it) }) {
                return Validation.Refused("id '$id' is not a Handshake name")
            }
            val ui = j.optJSONObject("ui")
            val entryRaw = ui?.opt("entry")
            val entries: List<String> = when (entryRaw) {
                is String -> listOf(entryRaw)
                is JSONArray -> (0 until entryRaw.length()).mapNotNull { entryRaw.optString(it, null) }
                else -> emptyList()
            }.mapNotNull { originOf(it) }.distinct()
            if (entries.isEmpty()) return Validation.Refused("ui.entry declares no usable origin")
            for (o in entries) {
                // One unowned entry refuses the whole manifest, not just that entry.
                if (!hostOwnedBy(hostOf(o), id)) {
                    return Validation.Refused("entry origin $o is not owned by $id")
                }
            }
            val caps = ArrayList<String>()
            j.optJSONArray("capabilities")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val c = arr.optJSONObject(i)?.optString("cap", "")?.trim()
                    if (!c.isNullOrEmpty()) caps += c
                }
            }
            val tlds = j.optJSONArray("tlds")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it, "").lowercase() }
                    .filter { it.isNotEmpty() }
            } ?: emptyList()
            val permissions = j.optJSONObject("permissions")
            val identityRead = permissions?.optString("identity", "") == "read"
            val app = j.optJSONObject("app")
            val appName = app?.optString("name", "")?.takeIf { it.isNotBlank() }
                ?: j.optString("name", "").takeIf { it.isNotBlank() } ?: id
            val version = app?.optString("version", "") ?: ""
            return Validation.Ok(AppManifest(j, id, appName, version, entries, caps, tlds, identityRead))
        }

        /**
         * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
         */
        fun hash(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /**
         * Canonical origin: scheme://host[:port], lowercased, default ports
         * elided. Userinfo is refused.
         */
        fun originOf(url: String?): String? {
            if (url.isNullOrBlank()) return null
            val m = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*)://([^/?#]+)").find(url.trim()) ?: return null
            val scheme = m.groupValues[1].lowercase()
            var authority = m.groupValues[2].lowercase()
            // Any userinfo part makes the whole URL unusable as an origin.
            if ('@' in authority) return null
            if (scheme == "https" && authority.endsWith(":443")) authority = authority.substringBeforeLast(':')
            if (scheme == "http" && authority.endsWith(":80")) authority = authority.substringBeforeLast(':')
            if (authority.isEmpty()) return null
            return "$scheme://$authority"
        }

        /**
         * Drops scheme and port. An unparseable origin gives "", which hostOwnedBy always rejects.
         */
        fun hostOf(origin: String?): String =
            originOf(origin)?.substringAfter("://")?.substringBefore(':') ?: ""

        /** True when [host] is the id itself or one of its mirrors. */
        fun hostOwnedBy(host: String, id: String): Boolean {
            val h = host.trim().lowercase()
            val i = id.trim().lowercase()
            if (h.isEmpty() || i.isEmpty()) return false
            if (h == i) return true
            return h in mirrorsOf(i)
        }

        /** The public host of [name], plus <name>.hns.one for .wildroot names. */
        fun mirrorsOf(name: String): Set<String> {
            val out = linkedSetOf<String>()
            out += NameRules.publicHost(name)
            if (name.endsWith(".wildroot")) out += "$name.hns.one"
            return out
        }

        fun toWebViewOrigin(origin: String): String =
            if (origin.startsWith("hns://")) "https://" + origin.removePrefix("hns://") else origin

        /**
         * ICANN hosts are fetched as-is; a bare Handshake label is fetched
         * through https://<label>.hns.one; dotted non-ICANN names and other
         * schemes yield no URLs.
         */
        fun discoveryUrls(origin: String, isIcannHost: (String) -> Boolean): List<String> {
            val o = originOf(origin) ?: return emptyList()
            val host = hostOf(o)
            val https = when {
                o.startsWith("hns://") ->
                    if ('.' in host) return emptyList() else "https://$host.hns.one"
                o.startsWith("https://") || o.startsWith("http://") ->
                    if (isIcannHost(host)) o
                    else if ('.' in host) return emptyList() else "https://$host.hns.one"
                else -> return emptyList()
            }
            return listOf(
                "$https/.well-known/hnsapp.json",
                "$https/manifest/${hostOf(https).substringBefore('.')}.app.json",
            )
        }
    }
}
