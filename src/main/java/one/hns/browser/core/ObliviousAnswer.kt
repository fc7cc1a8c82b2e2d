package one.hns.browser.core

/**
 * A DNS answer obtained through an oblivious relay.
 *
 * @property viaRelay is the relay that carried the query.
 * @property target is the target that answered it.
 */
data class ObliviousAnswer(
    val answer: ByteArray,
    val viaRelay: String,
    val target: String
)
