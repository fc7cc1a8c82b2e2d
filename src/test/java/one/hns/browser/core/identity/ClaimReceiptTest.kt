/*
 * Checks that a ClaimReceipt signature verifies only for the exact name, epoch, public key and
 * timestamp it covers, both for a signature made elsewhere and for one made here.
 */
package one.hns.browser.core.identity

import one.hns.browser.core.crypto.Hex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ClaimReceiptTest {
    /**
     * This is secret 3 as 64 hex digits, and pub is the x-only key the Nostr signer test lists for
     * secret 3.
     */
    private val secret = Hex.decode("%064x".format(3))
    private val pub = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9"

    @Test
    fun receiptVerifiesOnlyForItsNameEpochKeyAndTime() {
        // Signed elsewhere over kind 30078 with tags v=hns1, d=hns:alice.example, epoch=1.
        val foreign = "27964990e14e814001dd7de81897662e08647c3afb1ce47c0e6deb148b62ced13a1f9f0d9a7464d8dcbac79bc0260c554194c61b848b447951b592ee1012e11e"
        assertTrue(ClaimReceipt.verify("alice.example", 1, pub, 1700000000, foreign))

        // The name is normalized on signing, so Alice.Example. verifies as alice.example. The
        // key's hex case does not matter either.
        val (at, sig) = ClaimReceipt.sign("Alice.Example.", 1, secret, 1700000000)
        assertEquals(1700000000L, at)
        assertTrue(ClaimReceipt.verify("alice.example", 1, pub.uppercase(), at, sig))
        assertFalse(ClaimReceipt.verify("bob.example", 1, pub, at, sig))
        assertFalse(ClaimReceipt.verify("alice.example", 2, pub, at, sig))
        assertFalse(ClaimReceipt.verify("alice.example", 1, pub, at + 1, sig))
        assertFalse(ClaimReceipt.verify("alice.example", 1, "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798", at, sig))
        // A changed last byte and a non-hex signature both give false rather than throwing.
        assertFalse(ClaimReceipt.verify("alice.example", 1, pub, at, sig.dropLast(2) + (if (sig.endsWith("00")) "01" else "00")))
        assertFalse(ClaimReceipt.verify("alice.example", 1, pub, at, "zz" + sig.drop(2)))
    }
}
