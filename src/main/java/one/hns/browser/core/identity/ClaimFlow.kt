package one.hns.browser.core.identity

import java.security.SecureRandom
import one.hns.browser.core.crypto.Secp256k1

/**
 * Claims a name:
 *
 *   1. generate the signing key on-device
 *   2. sign the ownership receipt with it
 *   3. submit the receipt to the registry
 *
 * The key (and the signed receipt) are written to the store *before* step 3, so an
 * interrupted submission can only leave a name half-claimed, never unrecoverable: the
 * next [healInterrupted] either adopts what the registry recorded or submits
 * the receipt already in hand.
 */
class ClaimFlow(
    private val store: IdentityStore,
    private val registry: RegistryClient,
    private val random: SecureRandom = SecureRandom(),
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {

    sealed class Outcome {
        data class Claimed(val identity: IdentityStore.Identity, val info: RegistryClient.NameInfo) : Outcome()

        // The registry gave a definitive refusal; the saved key has been dropped.
        data class Refused(val code: String?, val message: String) : Outcome()

        // The registry gave no verdict; [healInterrupted] will retry.
        data class Unreachable(val identity: IdentityStore.Identity, val message: String) : Outcome()
    }

    fun claim(label: String, tld: String, voucher: String? = null): Outcome {
        val name = NameRules.normalize("${label.trim()}.${tld.trim()}")

        // One claim per name per device.
        val existing = store.get(name)
        // Passes when no row exists, when the row is unclaimed, or when its submission never
        // settled. A claimed row that has a registry state blocks a second claim.
        check(existing == null || !existing.claimed || existing.state == null) {
            "$name is already held on this device"
        }
        // A receipt already in hand goes again with its own key, which may hold the name already.
        if (existing?.receipt != null && existing.state == null) return submit(existing, voucher)

        // Key first. If the app dies one line later the claim is still there.
        val keys = newKeyPair()
        // Each purpose in PURPOSES gets its own keypair, separate from the name key. The epoch
        // starts at 1, matching the receipt signed below.
        val identity = IdentityStore.Identity(
            name = name,
            secretKey = keys.secretKey,
            publicKey = keys.publicKey,
            epoch = 1,
            keys = IdentityStore.PURPOSES.associateWith { newKeyPair() },
            claimedAt = null,
        )
        store.put(identity)

        // The stored secret is hex, so it is decoded back to bytes for signing. createdAt is fixed
        // once here and kept with the signature.
        val (createdAt, sig) = ClaimReceipt.sign(name, epoch = 1, secret = hex(keys.secretKey), createdAt = clock())
        val signed = identity.copy(receipt = IdentityStore.Receipt(createdAt, sig))
        store.put(signed) // receipt-in-hand, before the network

        return submit(signed, voucher)
    }

    private fun submit(row: IdentityStore.Identity, voucher: String?): Outcome = try {
        val info = registry.claim(row, voucher)
        val adopted = adopt(row, info)
        store.put(adopted)
        // The first name to land becomes main. Later claims leave an existing main alone.
        if (store.main() == null) store.setMain(adopted.name)
        Outcome.Claimed(adopted, info)
    } catch (e: RegistryClient.RegistryException) {
        // A definitive refusal means the name is not ours and never will be on
        // this receipt, so the saved key is dead weight. A failure without a
        // verdict leaves it standing - the receipt may yet land.
        if (e.definitive) {
            store.remove(row.name)
            Outcome.Refused(e.code, e.message ?: "refused")
        } else {
            Outcome.Unreachable(row, e.message ?: "registry unavailable")
        }
    } catch (e: Exception) {
        Outcome.Unreachable(row, e.message ?: e.toString())
    }

    // Registry values win where present, and absent fields keep the local ones. state never stays
    // null, so an adopted row drops out of healInterrupted's filter. claimedAt keeps its first
    // value.
    private fun adopt(row: IdentityStore.Identity, info: RegistryClient.NameInfo) = row.copy(
        epoch = info.epoch,
        receipt = info.receipt ?: row.receipt,
        state = info.state ?: "unsigned",
        expiresAt = info.expiresAt ?: row.expiresAt,
        addresses = info.addresses ?: row.addresses,
        mailAddress = info.mailAddress ?: row.mailAddress,
        claimedAt = row.claimedAt ?: clock(),
    )

    /**
     * Finish receipts whose submission never got an answer, and learn which
     * ones the registry did land.
     */
    fun healInterrupted(): List<IdentityStore.Identity> {
        val settled = mutableListOf<IdentityStore.Identity>()
        // A null state marks a row that has not yet been adopted from a registry answer.
        for (row in store.identities().filter { it.state == null }) {
            try {
                val listed = registry.names(hex(row.secretKey)).firstOrNull { it.name == row.name }
                when {
                    listed != null -> {
                        val adopted = adopt(row, listed)
                        store.put(adopted)
                        settled += adopted
                    }
                    // If the name is not listed but a receipt is signed, the same receipt is
                    // resubmitted without the voucher. A definitive refusal here removes the row.
                    row.receipt != null -> when (val out = submit(row, null)) {
                        is Outcome.Claimed -> settled += out.identity
                        else -> Unit // not claimed this time
                    }
                    else -> Unit // keypair saved, receipt not signed yet
                }
            } catch (_: Exception) {
                // Leave the row for the next pass.
            }
        }
        return settled
    }

    /** Refresh what the registry now says about every name that is ours. */
    fun refresh(): List<IdentityStore.Identity> {
        val out = mutableListOf<IdentityStore.Identity>()
        for (row in store.identities().filter { it.claimed }) {
            try {
                val info = registry.names(hex(row.secretKey)).firstOrNull { it.name == row.name } ?: continue
                val adopted = adopt(row, info)
                // Data-class equality skips the write when nothing changed.
                if (adopted != row) store.put(adopted)
                out += adopted
            } catch (_: Exception) {
                // Keep what we last knew.
            }
        }
        return out
    }

    // Only zero and values at or above the curve order fail, so a redraw is rare.
    private fun newSecret(): ByteArray {
        // Redraw until the bytes form a valid secp256k1 secret.
        var secret: ByteArray
        do {
            secret = ByteArray(32)
            random.nextBytes(secret)
        } while (!Secp256k1.isValidSecret(secret))
        return secret
    }

    private fun newKeyPair(): IdentityStore.KeyPair {
        val secret = newSecret()
        return IdentityStore.KeyPair(hex(secret), hex(Secp256k1.pubkeyXOnly(secret)))
    }

    companion object {
        /**
         * A Byte formats as two unsigned hex digits, for example -1 -> "ff" and 10 -> "0a".
         */
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
        fun hex(s: String): ByteArray {
            require(s.length % 2 == 0) { "odd hex" }
            // "0aff" -> [10, -1]. A non-hex pair throws NumberFormatException.
            return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
    }
}
