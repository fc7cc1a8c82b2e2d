package one.hns.browser.core.apps

/**
 * A small keyed token-bucket rate limiter: by default capacity 30, refilled
 * continuously at 30/min, with an injectable clock so it's deterministically
 * testable.
 */
class TokenBucket(
    private val capacity: Double = 30.0,
    refillPerMinute: Double = 30.0,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // At the default 30 per minute this is 0.0005 tokens per ms, one token every 2000 ms.
    private val refillPerMs = refillPerMinute / 60_000.0
    private val buckets = HashMap<String, Bucket>()

    private class Bucket(var tokens: Double, var ts: Long)

    /** Returns true if [key] may proceed, consuming one token; false if throttled. */
    @Synchronized
    fun take(key: String): Boolean {
        val t = now()
        // A new key starts with a full bucket.
        val b = buckets.getOrPut(key) { Bucket(capacity, t) }
        // Refill is capped at capacity. Example: 0 tokens after 10 s idle gives 0.0005 × 10000 = 5
        // tokens.
        b.tokens = minOf(capacity, b.tokens + (t - b.ts) * refillPerMs)
        b.ts = t
        if (b.tokens < 1.0) return false
        b.tokens -= 1.0
        return true
    }
}
