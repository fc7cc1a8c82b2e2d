package one.hns.browser.core.storage

/** Why the name service refused, kept as data so a view can choose its words. */
sealed class PublishException(val status: Int, message: String) : Exception(message) {
    /** A 409 whose body asks for confirmation. */
    class NeedsConfirm(message: String) : PublishException(409, message)
    class NotControlled(message: String) : PublishException(404, message)
    class Unauthorized(message: String) : PublishException(401, message)
    /** Any other refusal, with the raw body. */
    class Http(status: Int, val body: String, message: String = body) :
        PublishException(status, message)

    companion object {
        fun of(status: Int, body: String): PublishException {
            val msg = ApiErrors.message(body) ?: "the name service answered $status"
            return when (status) {
                401  -> Unauthorized(msg)
                404  -> NotControlled(msg)
                409  -> if (ApiErrors.needsConfirm(body)) NeedsConfirm(msg)
                        else Http(status, body, msg)
                else -> Http(status, body, msg)
            }
        }
    }
}
