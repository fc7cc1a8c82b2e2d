package one.hns.browser.core.storage

/**
 * A pinthis refusal, carrying the HTTP [status] it came with.
 */
sealed class PinthisException(
    val status: Int,
    message: String,
) : Exception(message) {
    /** The signature was rejected (401). */
    class Unauthorized(
        message: String,
    ) : PinthisException(401, message)

    /** Quota reached (402). */
    class Quota(
        message: String,
    ) : PinthisException(402, message)

    /** Too many requests (429). */
    class RateLimited(
        message: String,
    ) : PinthisException(429, message)

    /** The host is full (507). */
    class DiskPressure(
        message: String,
    ) : PinthisException(507, message)

    /** Everything else pinthis refused, kept with its body so nothing is lost. */
    class Http(status: Int, val body: String, message: String = body) : PinthisException(status, message)

    companion object {
        fun of(status: Int, body: String): PinthisException {
            // The reason comes from the body when ApiErrors finds a message there; otherwise it
            // falls back to the status, e.g. "pinthis answered 404".
            val reason = ApiErrors.message(body) ?: "pinthis answered $status"
            // Only Http keeps the raw body; the four named cases carry just the reason, so an
            // unlisted status keeps the most detail.
            return when (status) {
                401 -> Unauthorized(reason)
                402 -> Quota(reason)
                429 -> RateLimited(reason)
                507 -> DiskPressure(reason)
                else -> Http(status, body, reason)
            }
        }
    }
}
