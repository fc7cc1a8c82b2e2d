/*
 * Exercises NostrSigner with fixed keys: NIP-44 and NIP-04 round trips and exact outputs, then
 * NIP-01 signing, id and verification. Each identity holds its Nostr key pair under the nostr
 * entry. FixedRandom makes nonces, IVs and aux bytes repeatable, so whole outputs can be compared.
 */
package one.hns.browser.core.social

import java.security.MessageDigest
import java.security.SecureRandom
import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.crypto.Schnorr
import one.hns.browser.core.identity.IdentityStore.Identity
import one.hns.browser.core.identity.IdentityStore.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** NostrSigner as SocialCore's NIP-07 bridge calls it. */
class NostrSignerTest {
    /**
     * Each request is filled from the front of the fixed bytes, and a request longer than them
     * would throw.
     */
    private class FixedRandom(private val bytes: ByteArray) : SecureRandom() {
        override fun nextBytes(out: ByteArray) { bytes.copyInto(out, 0, 0, out.size) }
    }

    // Secrets 1, 2 and 3 and their x-only public keys.
    private val pub1 = "79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"
    private val pub2 = "c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5"
    private val pub3 = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9"
    private fun sec(n: Int) = "%064x".format(n)
    /**
     * The identity's own secret 9 differs from its nostr pair, and carol's events carry pub3, so
     * signing uses the nostr pair.
     */
    private fun id(name: String, n: Int, pub: String) =
        Identity(name, sec(9), "00", keys = mapOf("nostr" to KeyPair(sec(n), pub)))
    private val alice = id("alice.example", 1, pub1)
    private val bob = id("bob.example", 2, pub2)
    private val carol = id("carol.example", 3, pub3)
    private val nonce1 = Hex.decode(sec(1))

    @Test
    fun encryptedMessagesRoundTripAndMatchTheSpecs() {
        // NIP-44 v2 vector: sec1 = 1, sec2 = 2, nonce = 1, plaintext "a".
        val vector = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb"
        // Alice encrypting to pub2 and bob decrypting from pub1 reach the same conversation key.
        assertEquals(vector, NostrSigner.nip44Encrypt(alice, pub2, "a", FixedRandom(nonce1)))
        assertEquals("a", NostrSigner.nip44Decrypt(bob, pub1, vector))
        val long = "gm \u2603 ".repeat(40)
        val sealed = NostrSigner.nip44Encrypt(bob, pub1.uppercase(), long)
        assertEquals(long, NostrSigner.nip44Decrypt(alice, pub2, sealed))
        // Flipping the base64 character at index 60 must fail with IllegalArgumentException
        // instead of yielding text.
        val bad = sealed.substring(0, 60) + (if (sealed[60] == 'A') 'B' else 'A') + sealed.substring(61)
        try {
            NostrSigner.nip44Decrypt(alice, pub2, bad)
            fail("a tampered NIP-44 payload decrypted")
        } catch (_: IllegalArgumentException) {}

        // NIP-04: AES-256-CBC keyed by the bare shared x, here with a zero IV.
        val nip04 = NostrSigner.nip04Encrypt(alice, pub2, "hello bob", FixedRandom(nonce1))
        assertEquals("HoDW0OYUVeNExbq/oP369Q==?iv=AAAAAAAAAAAAAAAAAAAAAA==", nip04)
        assertEquals("hello bob", NostrSigner.nip04Decrypt(bob, pub1, nip04))
        assertEquals(long, NostrSigner.nip04Decrypt(alice, pub2, NostrSigner.nip04Encrypt(bob, pub1, long)))
    }

    @Test
    fun signedEventIsAValidNip01Event() {
        val template = JSONObject().put("kind", 1).put("created_at", 1700000000L)
            .put("tags", JSONArray("""[["t","hns"],["n",5]]""")).put("content", "hi \"there\"\n")
        val ev = NostrSigner.signEvent(carol, template, random = FixedRandom(ByteArray(32)))
        // This is the serialization the id hashes: the numeric tag value 5 becomes the string "5",
        // and the quotes and newline in content are escaped.
        val serialized = """[0,"$pub3",1700000000,1,[["t","hns"],["n","5"]],"hi \"there\"\n"]"""
        val id = Hex.encode(MessageDigest.getInstance("SHA-256").digest(serialized.toByteArray()))
        assertEquals(id, ev.getString("id"))
        assertEquals(pub3, ev.getString("pubkey"))
        assertEquals("5", ev.getJSONArray("tags").getJSONArray(1).getString(1))
        assertTrue(Schnorr.verify(Hex.decode(id), Hex.decode(pub3), Hex.decode(ev.getString("sig"))))
        // BIP-340 with zero aux bytes gives this exact signature.
        assertEquals("f2fb868781b3de352017ebfc0c7a8764af6c3d8ef4be8dcbb4c7ff120245a014203d8e4baacea8077b5eb907ffeb74a25c94b1bb59537dc6ffa140350b9cc07d",
            ev.getString("sig"))
        assertTrue(NostrSigner.verify(ev))
        // Editing content after signing makes verification fail.
        assertFalse(NostrSigner.verify(JSONObject(ev.toString()).put("content", "hi")))

        // No created_at: stamped by the clock. Another pubkey: refused.
        assertEquals(42L, NostrSigner.signEvent(carol, JSONObject().put("kind", 7), clock = { 42L }).getLong("created_at"))
        try {
            NostrSigner.signEvent(carol, JSONObject(template.toString()).put("pubkey", pub1))
            fail("signed an event naming another pubkey")
        } catch (_: IllegalArgumentException) {}
    }
}
