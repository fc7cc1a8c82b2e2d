package one.hns.browser.core.apps

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The persisted set of installed apps. One file holds every installed app's
 * record and its granted permission-name set.
 *
 * JSON shape:
 * ```
 * { "version": 1, "apps": { "<id>": {
 *     "id": "<id>",
 *     "manifestText": "<raw manifest.json>",
 *     "hash": "<hash(manifestText)>",
 *     "entryOrigins": [...], "capabilities": [...],
 *     "installedAt": <ms>, "updatedAt": <ms>,
 *     "grants": ["read_tlds", ...],
 *     "grantedAt": { "account": 1, ... },      // monotonic grant seq
 *     "grantSeq": 7 } } }
 * ```
 * The manifest is re-validated from `manifestText` on load, so a tampered
 * manifest fails re-validation. Operations are synchronized on [lock].
 */
class AppStore(private val file: File) {
    /** One installed app. `manifest` is the validated parse of `manifestText`. */
    class Record(
        val id: String,
        val manifest: AppManifest,
        val manifestText: String,
        val hash: String,
        val entryOrigins: List<String>,
        val capabilities: List<String>,
        val installedAt: Long,
        var updatedAt: Long,
        /** Granted permission names, in the order granted. */
        val grants: MutableList<String>,
        /** name -> monotonic grant sequence; lets callers pick the most-recent. */
        val grantedAt: MutableMap<String, Long>,
        var grantSeq: Long,
    ) {
        val webViewOrigins: List<String> get() = manifest.webViewOrigins

        /** Most-recently granted name, or null if nothing is granted. */
        fun lastGranted(): String? {
            // An empty list returns null before the scan. The `grants.last()` fallback below
            // covers only names that have no `grantedAt` entry.
            if (grants.isEmpty()) return null
            var best: String? = null
            var bestSeq = Long.MIN_VALUE
            for (name in grants) {
                // Names without a sequence number are skipped rather than treated as oldest.
                val seq = grantedAt[name] ?: continue
                if (seq > bestSeq) {
                    bestSeq = seq
                    best = name
                }
            }
            // Used only when no granted name has a sequence number; falls back to the most
            // recently added name.
            return best ?: grants.last()
        }
    }

    private val lock = Any()
    /**
     * Null until the first `load()`. After that the in-memory map is the source of truth and the
     * file is never re-read.
     */
    private var apps: LinkedHashMap<String, Record>? = null

    private fun load(): LinkedHashMap<String, Record> = synchronized(lock) {
        apps?.let { return it }
        val map = LinkedHashMap<String, Record>()
        if (file.isFile) {
            // Malformed JSON throws here. Nothing is cached, so the next call retries the read.
            val disk = JSONObject(file.readText())
            val appsObj = disk.optJSONObject("apps") ?: JSONObject()
            // A single manifest that fails validation aborts the whole load, and `apps` stays
            // null.
            for (key in appsObj.keys()) {
                val item = appsObj.getJSONObject(key)
                val manifestText = item.getString("manifestText")
                // Re-validate from source so a tampered file can't smuggle anything in.
                val ok = (AppManifest.validate(manifestText) as? AppManifest.Companion.Validation.Ok)
                    ?: throw IllegalStateException("installed manifest for $key no longer validates")
                val grants = item.optJSONArray("grants")?.let { arr ->
                    MutableList(arr.length()) { arr.getString(it) }
                } ?: mutableListOf()
                val grantedAt = mutableMapOf<String, Long>()
                item.optJSONObject("grantedAt")?.let { g ->
                    for (n in g.keys()) grantedAt[n] = g.getLong(n)
                }

                // A missing array yields the fallback, not an empty list.
                fun stringListOr(name: String, fallback: () -> List<String>): List<String> {
                    val arr = item.optJSONArray(name) ?: return fallback()
                    return List(arr.length()) { arr.getString(it) }
                }

                // The JSON key becomes the id; the stored "id" field is not read back.
                map[key] = Record(
                    id = key,
                    manifest = ok.manifest,
                    manifestText = manifestText,
                    hash = item.optString("hash", AppManifest.hash(manifestText)),
                    entryOrigins = stringListOr("entryOrigins") { ok.manifest.entryOrigins },
                    capabilities = stringListOr("capabilities") { emptyList() },
                    installedAt = item.optLong("installedAt", 0L),
                    updatedAt = item.optLong("updatedAt", 0L),
                    grants = grants,
                    grantedAt = grantedAt,
                    grantSeq = item.optLong("grantSeq", 0L),
                )
            }
        }
        apps = map
        return map
    }

    /**
     * Callers hold `lock`. This is a no-op if nothing has been loaded, since there is nothing to
     * write.
     */
    private fun save() {
        val map = apps ?: return
        val disk = JSONObject()
        disk.put("version", 1)
        val appsObj = JSONObject()
        for ((key, r) in map) {
            val item = JSONObject()
            item.put("id", key)
            item.put("manifestText", r.manifestText)
            item.put("hash", r.hash)
            item.put("entryOrigins", JSONArray(r.entryOrigins))
            item.put("capabilities", JSONArray(r.capabilities))
            item.put("installedAt", r.installedAt)
            item.put("updatedAt", r.updatedAt)
            item.put("grants", JSONArray(r.grants))
            val g = JSONObject()
            for ((n, seq) in r.grantedAt) g.put(n, seq)
            item.put("grantedAt", g)
            item.put("grantSeq", r.grantSeq)
            appsObj.put(key, item)
        }
        disk.put("apps", appsObj)
        file.parentFile?.mkdirs()
        // Atomic-ish: write a sibling temp then rename, so a crash mid-write
        // can't truncate the file.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(disk.toString())
        // The rename can fail when the target already exists, so the old file is deleted and the
        // rename is retried once.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IOException("could not write the app store")
        }
    }

    fun list(): List<Record> = synchronized(lock) { load().values.toList() }

    /**
     * Ids are lowercased before lookup.
     */
    fun get(id: String): Record? = synchronized(lock) { load()[id.lowercase()] }

    /** The app that owns [origin], or null if none. */
    fun appForOrigin(origin: String?): Record? {
        // Normalizes through `originOf` before comparing. A null or unparseable origin matches no
        // app. When several apps match, the earliest inserted wins.
        val o = AppManifest.originOf(origin) ?: return null
        synchronized(lock) {
            return load().values.firstOrNull { o in it.entryOrigins || o in it.webViewOrigins }
        }
    }

    /** Install/upgrade from already-validated text. Preserves prior grants on upgrade. */
    fun install(
        manifest: AppManifest,
        manifestText: String,
        capabilities: List<String>,
        now: Long = System.currentTimeMillis(),
    ): Record = synchronized(lock) {
        val map = load()
        val prev = map[manifest.id]
        val record = Record(
            id = manifest.id,
            manifest = manifest,
            manifestText = manifestText,
            hash = AppManifest.hash(manifestText),
            entryOrigins = manifest.entryOrigins,
            capabilities = capabilities,
            installedAt = prev?.installedAt ?: now,
            updatedAt = now,
            grants = prev?.grants ?: mutableListOf(),
            grantedAt = prev?.grantedAt ?: mutableMapOf(),
            grantSeq = prev?.grantSeq ?: 0L,
        )
        // Replacing an existing key keeps its position in the `LinkedHashMap`.
        map[manifest.id] = record
        save()
        record
    }

    /** Record a grant, stamping it with the next grant sequence number. */
    fun grant(id: String, name: String) = synchronized(lock) {
        val map = load()
        val r = map[id.lowercase()] ?: error("cannot grant: $id is not installed")
        // Names are trimmed and lowercased so that grant and revoke match the same entry.
        val n = name.trim().lowercase()
        require(n.isNotEmpty()) { "cannot grant an empty name" }
        // A re-grant also bumps the sequence. Example: grants [a, b] at seq 2; granting a again
        // stamps it 3, so `lastGranted()` returns a while its list position is unchanged.
        r.grantSeq += 1
        r.grantedAt[n] = r.grantSeq
        if (n !in r.grants) r.grants.add(n)
        save()
    }

    /** Revoke a grant; does nothing if the app isn't installed. */
    fun revoke(id: String, name: String) = synchronized(lock) {
        val map = load()
        val r = map[id.lowercase()] ?: return@synchronized
        val n = name.trim().lowercase()
        r.grants.remove(n)
        r.grantedAt.remove(n)
        // Saves even when the name was not granted.
        save()
    }

    fun uninstall(id: String) = synchronized(lock) {
        val map = load()
        if (map.remove(id.lowercase()) != null) save()
    }

    /** All WebView-served origins across installed apps. */
    fun installedWebViewOrigins(): Set<String> = synchronized(lock) {
        val out = mutableSetOf<String>()
        for (r in load().values) out.addAll(r.webViewOrigins)
        out
    }
}
