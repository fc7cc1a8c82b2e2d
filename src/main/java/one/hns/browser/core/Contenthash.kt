/*
 * Turns EIP-1577 contenthash bytes into a Content result. decode reads the leading varint codec,
 * re-encodes the remaining bytes in the text form of that protocol, and accepts the result only if
 * the Pointers checks pass. CID bodies go through Cid, which picks base58 or base32. Any exception
 * thrown while parsing, such as a truncated varint or a CID with the wrong version or length, is
 * turned into Unusable("unreadable").
 */
package one.hns.browser.core

import java.math.BigInteger
import java.util.Base64

/**
 * EIP-1577 `contenthash` decoding.
 */
object Contenthash {

    /**
     * None means empty input, Found holds a checked pointer, and Unusable names the protocol that
     * was recognised or rejected.
     */
    sealed class Content {
        object None : Content()
        data class Found(val pointer: Pointers.Pointer) : Content()
        /** A contenthash whose protocol can't be used; [protocol] names it. */
        data class Unusable(val protocol: String) : Content()
    }

    // EIP-1577 multicodecs
    const val CODEC_IPFS = 0xE3L      // 227
    const val CODEC_SWARM = 0xE4L     // 228
    const val CODEC_IPNS = 0xE5L      // 229
    /**
     * Unlike the other three codecs, this value does not fit in two varint bytes, so its prefix is
     * longer.
     */
    const val CODEC_ARWEAVE = 0xB29910L

    /** Decode varint-prefixed contenthash bytes into a pointer. */
    fun decode(bytes: ByteArray): Content {
        if (bytes.isEmpty()) return Content.None
        try {
            // off is the length of the codec prefix. For example, bytes E3 01 give 0x63 + (1 shl
            // 7) = 227, which is CODEC_IPFS, with off = 2.
            val (codec, off) = readVarint(bytes, 0)
            val body = bytes.copyOfRange(off, bytes.size)
            return when (codec) {
                CODEC_IPFS -> {
                    // A malformed CID makes Cid.encode throw, so the result is
                    // Unusable("unreadable") rather than Unusable("ipfs").
                    val cid = Cid.encode(body)
                    if (Pointers.CID_RE.matches(cid)) Content.Found(Pointers.Pointer.Ipfs(cid))
                    else Content.Unusable("ipfs")
                }
                CODEC_IPNS -> {
                    val key = Cid.encode(body)
                    if (Pointers.IPNS_RE.matches(key)) Content.Found(Pointers.Pointer.Ipns(key))
                    else Content.Unusable("ipns")
                }
                CODEC_ARWEAVE -> {
                    // The raw transaction bytes are written as unpadded base64url before the
                    // canonical-form check.
                    val id = Base64.getUrlEncoder().withoutPadding().encodeToString(body)
                    if (Pointers.isCanonicalTxid(id))
                        Content.Found(Pointers.Pointer.Arweave(id))
                    else Content.Unusable("arweave")
                }
                // Swarm is recognised but never resolved.
                CODEC_SWARM -> Content.Unusable("swarm")
                else -> Content.Unusable("unknown")
            }
        } catch (e: Exception) {
            return Content.Unusable("unreadable")
        }
    }

    object Cid {
        /** Encode CID bytes: a raw CIDv0 multihash as base58, CIDv1 as multibase base32 'b'. */
        fun encode(bytes: ByteArray): String {
            // CIDv0: sha2-256 multihash, 34 bytes exactly.
            if (bytes.size == 34 && bytes[0].toInt() == 0x12 && bytes[1].toInt() == 0x20) {
                return Base58.encode(bytes)
            }
            val (version, versionLen) = readVarint(bytes, 0)
            require(version == 1L) { "cid: unsupported version $version" }
            // Only the length of the codec varint is needed to skip it; its value is ignored.
            val (_, codecLen) = readVarint(bytes, versionLen)      // codec
            var off = versionLen + codecLen
            off += readVarint(bytes, off).second             // multihash fn
            val (digestLen, digestLenSize) = readVarint(bytes, off)   // digest size
            off += digestLenSize
            // The digest must end exactly at the last byte, so trailing or missing bytes are
            // rejected.
            require(digestLen >= 0 && off + digestLen == bytes.size.toLong()) {
                "cid: incorrect length"
            }
            // The whole CID, including its version byte, is encoded behind the multibase prefix.
            return "b" + Base32.encodeLower(bytes)
        }
    }

    /** Reads an unsigned varint at [offset]; returns its value and the number of bytes it took. */
    fun readVarint(bytes: ByteArray, offset: Int): Pair<Long, Int> {
        // Groups of 7 bits are read least significant first. Once shift passes 35, a continuation
        // bit throws, so at most 6 bytes are read.
        var result = 0L; var shift = 0; var i = offset
        while (true) {
            require(i < bytes.size) { "contenthash: truncated varint" }
            val b = bytes[i].toLong() and 0xFF
            result = result or ((b and 0x7F) shl shift)
            i++
            if (b and 0x80L == 0L) return result to (i - offset)
            shift += 7
            require(shift <= 35) { "contenthash: varint too long" }
        }
    }

    /** RFC 4648 base32, lowercase, no padding — multibase `b` body. */
    object Base32 {
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"
        fun encodeLower(bytes: ByteArray): String {
            // The capacity is ceil(bits / 5).
            val sb = StringBuilder((bytes.size * 8 + 4) / 5)
            var buffer = 0; var bits = 0
            for (b in bytes) {
                // The inner loop always leaves fewer than 5 bits pending, so the bits pushed past
                // the top of the Int are never read again.
                buffer = (buffer shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    sb.append(ALPHABET[(buffer shr (bits - 5)) and 31])
                    bits -= 5
                }
            }
            // Leftover bits are padded with zeros on the right. For example, one byte gives 5
            // bits, then 3 bits shifted left by 2, for 2 characters.
            if (bits > 0) sb.append(ALPHABET[(buffer shl (5 - bits)) and 31])
            return sb.toString()
        }
    }

    object Base58 {
        private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

        fun encode(bytes: ByteArray): String {
            // Signum 1 makes the bytes read as an unsigned number.
            var value = BigInteger(1, bytes)
            val sb = StringBuilder()
            val base = BigInteger.valueOf(58)
            while (value.signum() > 0) {
                val dm = value.divideAndRemainder(base)
                // Digits come out least significant first, which is why the string is reversed at
                // the end.
                sb.append(ALPHABET[dm[1].toInt()])
                value = dm[0]
            }
            // Each leading zero byte becomes a leading '1'.
            for (b in bytes) {
                // BigInteger drops leading zero bytes, so they are restored here. An all-zero
                // input gives only '1' characters.
                if (b.toInt() != 0) break
                sb.append('1')
            }
            return sb.reverse().toString()
        }
    }
}
