/*
 * Pairs a trust level with optional detail text, defaulting to the empty NONE state.
 */
package one.hns.browser

data class TrustState(
    val level: TrustLevel,
    val detail: String = "",
) {
    companion object {
        val NONE = TrustState(TrustLevel.NONE)
    }
}
