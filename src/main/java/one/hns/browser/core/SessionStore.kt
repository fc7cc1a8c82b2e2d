package one.hns.browser.core

import java.io.File
import java.io.IOException
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session store: the open tab snapshots (url, title, pinned, scroll offset,
 * saved engine state and a pending search query) plus the active-tab index,
 * kept as one JSON file written atomically via temp-file rename.
 *
 *   - state blobs larger than [maxStateBytes] are not persisted; the tab keeps
 *     its scroll offset only;
 *   - a corrupt/invalid file is copied aside (.bad) and deleted, so it can
 *     never block future loads.
 */
class SessionStore(
    private val file: File,
    private val maxStateBytes: Int = 256 * 1024,
) {
    data class Session(val activeIndex: Int, val tabs: List<TabSnapshot>)
    data class TabSnapshot(
        val url: String, val displayUrl: String, val title: String,
        val pinned: Boolean, val scrollY: Int, val stateBytes: ByteArray?,
        val searchQuery: String? = null, val searchCat: String = "all",
    )

    /** Atomic save: temp file + rename. Throws on IO failure. */
    fun save(session: Session) {
        /**
         * The temp file sits next to the target so the rename stays within one directory.
         */
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(toJson(session, maxStateBytes))
        // If the rename fails, fall back to delete-then-rename.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IOException("cannot replace $file")
        }
    }

    /** Null = no session (no file, unreadable, or invalid). */
    fun load(): Session? {
        if (!file.isFile) return null
        val text = try {
            file.readText()
        } catch (_: Exception) {
            return null
        }
        val session = fromJson(text, maxStateBytes)
        if (session == null) {
            // Rename-aside: keep the corrupt bytes, free the slot.
            try {
                // Copy before delete so the bytes survive; both steps swallow errors, so load
                // still returns null.
                file.copyTo(File(file.parentFile, "${file.name}.bad"), overwrite = true)
            } catch (_: Exception) { /* best-effort aside */ }
            try {
                file.delete()
            } catch (_: Exception) { /* best-effort delete */ }
        }
        return session
    }

    companion object {
        const val VERSION = 1

        fun toJson(session: Session, maxStateBytes: Int = 256 * 1024): String {
            val root = JSONObject()
            root.put("version", VERSION)
            // saveTime is written but fromJson never reads it.
            root.put("saveTime", System.currentTimeMillis())
            root.put("activeIndex", session.activeIndex)
            val arr = JSONArray()
            for (t in session.tabs) {
                val o = JSONObject()
                o.put("url", t.url)
                o.put("displayUrl", t.displayUrl)
                o.put("title", t.title)
                o.put("pinned", t.pinned)
                o.put("scrollY", t.scrollY)
                // Oversized state is dropped; only the scroll offset persists.
                t.stateBytes?.takeIf { it.size <= maxStateBytes }?.let {
                    o.put("state", Base64.getEncoder().encodeToString(it))
                }
                // searchCat is stored only alongside a query; when absent it reads back as "all".
                t.searchQuery?.let {
                    o.put("searchQuery", it)
                    o.put("searchCat", t.searchCat)
                }
                arr.put(o)
            }
            root.put("tabs", arr)
            return root.toString()
        }

        /** Version-gated parse; null on ANY invalidity. The active index is
         *  clamped to -1..tabs.size-1. */
        fun fromJson(json: String, maxStateBytes: Int = 256 * 1024): Session? {
            return try {
                val root = JSONObject(json)
                // A missing version reads as -1, so it is rejected like any mismatch.
                if (root.optInt("version", -1) != VERSION) return null
                val arr = root.getJSONArray("tabs")
                val tabs = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    val b64 = o.optString("state", "")
                    // Base64 encodes 3 bytes -> 4 chars; bound the string BEFORE
                    // decode so a crafted file can't force a huge allocation.
                    val state = when {
                        b64.isEmpty() -> null
                        // With the default 262144 bytes the cap is (87381 + 2) * 4 = 349532 chars,
                        // slightly above the exact encoded size.
                        b64.length > (maxStateBytes / 3 + 2) * 4 -> null
                        else -> try {
                            // Re-check after decoding because the length cap allows a few bytes
                            // over the limit.
                            Base64.getDecoder().decode(b64).takeIf { it.size <= maxStateBytes }
                        } catch (_: Exception) { null }
                    }
                    TabSnapshot(
                        url = o.optString("url"),
                        displayUrl = o.optString("displayUrl"),
                        title = o.optString("title"),
                        pinned = o.optBoolean("pinned", false),
                        scrollY = o.optInt("scrollY", 0),
                        stateBytes = state,
                        searchQuery = if (o.has("searchQuery")) o.getString("searchQuery") else null,
                        searchCat = o.optString("searchCat", "all"),
                    )
                }
                // With no tabs the range is -1..-1, so the active index becomes -1.
                val active = root.optInt("activeIndex", 0).coerceIn(-1, tabs.size - 1)
                Session(active, tabs)
            } catch (_: Exception) {
                null
            }
        }
    }
}
