package one.hns.browser.core

/**
 * Hand-rolled DNS wire codec (RFC 1035) with:
 *   - name compression, and
 *   - skipping of record types we don't interpret, so a sibling record can't
 *     throw off the offsets of the ones we want.
 *
 * Decodes A / AAAA / TXT / TLSA records and the targets of CNAME / NS records.
 * Anything else is kept as hex-encoded rdata; OPT records are dropped.
 */
object DnsCodec {

    const val TYPE_A = 1
    const val TYPE_NS = 2
    const val TYPE_CNAME = 5
    const val TYPE_AAAA = 28
    const val TYPE_OPT = 41
    const val TYPE_TXT = 16
    const val TYPE_TLSA = 52

    val TYPE_NAMES: Map<Int, String> = mapOf(
        TYPE_A to "A", TYPE_NS to "NS", TYPE_CNAME to "CNAME",
        TYPE_AAAA to "AAAA", TYPE_TXT to "TXT", TYPE_TLSA to "TLSA",
    )

    data class Question(val name: String, val type: Int, val klass: Int)
    data class DnsMessage(
        val id: Int,
        val rcode: Int,
        val truncated: Boolean,
        val answers: List<DnsRecord>,
        val authority: List<DnsRecord>,
        val additional: List<DnsRecord>,
        // Parsed from the question section, so a reply can be checked against
        // what was asked. Empty when the server omitted it.
        val questions: List<Question> = emptyList(),
    )
    data class DnsRecord(
        val name: String,
        val type: Int,
        val ttl: Long,
        val address: String? = null,
        val txt: List<String>? = null,
        val usage: Int = -1,
        val selector: Int = -1,
        val matchingType: Int = -1,
        val certData: ByteArray? = null,
        val target: String? = null,
        val rdataHex: String? = null,
    )

    class DnsError(message: String) : Exception(message)

    /**
     * Reject a reply that does not answer the question actually asked.
     *
     * DNS echoes the question back; the first question must match the asked
     * name (case-insensitively, ignoring a trailing dot), type and class.
     */
    fun assertAnswersTo(
        msg: DnsMessage, name: String, type: Int, klass: Int = 1,
    ): DnsMessage {
        val asked = name.lowercase().removeSuffix(".")
        val q = msg.questions.firstOrNull()
        // Only the first question is checked; a reply without a question section is always
        // rejected.
        if (q == null || q.name != asked || q.type != type || q.klass != klass) {
            val gotQ = q?.let { "${it.name}/${it.type}" } ?: "no question section"
            throw DnsError("DNS reply answers a different question: asked $asked/$type, got $gotQ")
        }
        return msg
    }

    /** Decode length-prefixed TXT character-strings out of raw TXT rdata. */
    fun txtStrings(rdata: ByteArray): List<String> {
        val out = mutableListOf<String>()
        var p = 0
        while (p < rdata.size) {
            val len = rdata[p].toInt() and 0xff
            // A length byte that runs past the end is clamped: rdata [5,'a','b'] yields "ab", then
            // the loop ends.
            val end = minOf(p + 1 + len, rdata.size)
            out.add(String(rdata, p + 1, end - (p + 1), Charsets.UTF_8))
            p += 1 + len
        }
        return out
    }

    /** Encode a dotted name as length-prefixed labels + terminating zero. */
    private fun encodeName(name: String): ByteArray {
        val trimmed = name.removeSuffix(".")
        val labels = trimmed.split('.')
        val bytes = ArrayList<Byte>(name.length + 2)
        for (label in labels) {
            val b = label.toByteArray(Charsets.US_ASCII)
            // Empty labels are rejected, so "" and "a..b" throw; a single trailing dot was removed
            // above.
            if (b.isEmpty() || b.size > 63) throw DnsError("bad DNS label in $name")
            bytes.add(b.size.toByte())
            for (x in b) bytes.add(x)
        }
        bytes.add(0)
        return bytes.toByteArray()
    }

    /** Build a one-question recursive query message. */
    fun buildQuery(name: String, type: Int, id: Int): ByteArray {
        val q = encodeName(name)
        // Header (12) + encoded name + type (2) + class (2); "a.b" encodes to 5 bytes, giving 21.
        val buf = ByteArray(12 + q.size + 4)
        putU16(buf, 0, id)
        putU16(buf, 2, 0x0100) // RD = recursion desired
        putU16(buf, 4, 1)      // QDCOUNT
        // ANCOUNT/NSCOUNT/ARCOUNT are 0 (already zeroed).
        q.copyInto(buf, 12)
        putU16(buf, 12 + q.size, type)
        putU16(buf, 12 + q.size + 2, 1) // class IN
        return buf
    }

    private fun putU16(buf: ByteArray, at: Int, v: Int) {
        buf[at] = ((v ushr 8) and 0xff).toByte()
        buf[at + 1] = (v and 0xff).toByte()
    }

    private fun u8(buf: ByteArray, at: Int): Int {
        if (at >= buf.size) throw DnsError("truncated message")
        return buf[at].toInt() and 0xff
    }

    private fun u16(buf: ByteArray, at: Int): Int = (u8(buf, at) shl 8) or u8(buf, at + 1)

    private fun u32(buf: ByteArray, at: Int): Long =
        ((u16(buf, at).toLong() shl 16) or u16(buf, at + 2).toLong())

    private data class NameAt(val name: String, val next: Int)

    /** Decode a (possibly compressed) name; `next` is the offset after it in-line. */
    private fun readName(buf: ByteArray, startOffset: Int): NameAt {
        val labels = mutableListOf<String>()
        var offset = startOffset
        var next = -1
        var jumps = 0
        while (true) {
            // The counter also counts plain labels, so a name needing more than 128 labels and
            // pointers in total is rejected along with pointer loops.
            if (jumps++ >= 128) throw DnsError("name compression loop")
            // u8 throws on any offset past the end, so a pointer aimed outside the message fails
            // here.
            val len = u8(buf, offset)
            if (len and 0xc0 == 0xc0) {
                // Pointer: low 6 bits of this byte + next byte form the target.
                if (next < 0) next = offset + 2
                offset = ((len and 0x3f) shl 8) or u8(buf, offset + 1)
                continue
            }
            if (len == 0) {
                if (next < 0) next = offset + 1
                break
            }
            offset += 1
            if (offset + len > buf.size) throw DnsError("truncated name")
            labels.add(String(buf, offset, len, Charsets.US_ASCII))
            offset += len
        }
        return NameAt(labels.joinToString("."), next)
    }

    /** Parse a full DNS message (question section + answer/authority/additional). */
    fun parse(buf: ByteArray): DnsMessage {
        if (buf.size < 12) throw DnsError("short message")
        val id = u16(buf, 0)
        val flags = u16(buf, 2)
        // RCODE is the low 4 bits of the flags word.
        val rcode = flags and 0xf
        val truncated = flags and 0x200 != 0 // TC
        val qd = u16(buf, 4)
        val an = u16(buf, 6)
        val ns = u16(buf, 8)
        val ar = u16(buf, 10)
        // One-element array so parseRecord can advance a shared offset; sections must be read in
        // wire order.
        var cursor = intArrayOf(12)

        // Question section, captured so the reply can be checked against the
        // question asked (see assertAnswersTo).
        val questions = ArrayList<Question>(qd)
        repeat(qd) {
            val nm = readName(buf, cursor[0])
            // Normalised the same way as the asked name in assertAnswersTo so the two compare
            // directly.
            val qname = nm.name.lowercase().removeSuffix(".")
            val qtype = u16(buf, nm.next)
            val qclass = u16(buf, nm.next + 2)
            questions.add(Question(qname, qtype, qclass))
            // Records start right after the question's type and class.
            cursor[0] = nm.next + 4 // type(2) + class(2)
        }

        val answers = readSection(buf, cursor, an)
        val authority = readSection(buf, cursor, ns)
        val additional = readSection(buf, cursor, ar)
        return DnsMessage(id, rcode, truncated, answers, authority, additional, questions)
    }

    private fun parseRecord(buf: ByteArray, cursor: IntArray): DnsRecord {
        val nm = readName(buf, cursor[0])
        cursor[0] = nm.next
        val type = u16(buf, cursor[0])
        // cursor[0]+2 is the class; the TTL is read as unsigned 32-bit.
        val ttl = u32(buf, cursor[0] + 4)
        val rdLength = u16(buf, cursor[0] + 8)
        val rdStart = cursor[0] + 10
        if (rdStart + rdLength > buf.size) throw DnsError("truncated rdata")
        val rdata = buf.copyOfRange(rdStart, rdStart + rdLength)
        cursor[0] += 10 + rdLength

        // An A record whose rdata is not exactly 4 bytes falls through to hex.
        if (type == TYPE_A && rdata.size == 4) {
            val ip = rdata.joinToString(".") { (it.toInt() and 0xff).toString() }
            return DnsRecord(nm.name, type, ttl, address = ip)
        }
        if (type == TYPE_AAAA && rdata.size == 16) {
            // Groups are hex with no leading zeros and no :: shortening, e.g.
            // 2001:db8:0:0:0:0:0:1.
            val parts = (0 until 16 step 2).map {
                ((rdata[it].toInt() and 0xff) shl 8 or (rdata[it + 1].toInt() and 0xff))
                    .toString(16)
            }.joinToString(":")
            return DnsRecord(nm.name, type, ttl, address = parts)
        }
        if (type == TYPE_TXT) {
            return DnsRecord(nm.name, type, ttl, txt = txtStrings(rdata))
        }
        // Needs at least one byte of certificate data; a shorter TLSA falls through to hex.
        if (type == TYPE_TLSA && rdata.size > 3) {
            return DnsRecord(
                nm.name, type, ttl,
                usage = rdata[0].toInt() and 0xff,
                selector = rdata[1].toInt() and 0xff,
                matchingType = rdata[2].toInt() and 0xff,
                certData = rdata.copyOfRange(3, rdata.size),
            )
        }
        if (type == TYPE_CNAME || type == TYPE_NS) {
            // The target is read from the whole message, not the rdata copy, because compression
            // pointers are offsets into the full message; the cursor has already moved past
            // rdLength.
            return DnsRecord(nm.name, type, ttl, target = readName(buf, rdStart).name)
        }
        return DnsRecord(
            nm.name, type, ttl,
            rdataHex = rdata.joinToString("") { "%02x".format(it) },
        )
    }

    private fun readSection(buf: ByteArray, cursor: IntArray, count: Int): List<DnsRecord> {
        val out = ArrayList<DnsRecord>(count)
        repeat(count) {
            val r = parseRecord(buf, cursor)
            // OPT (EDNS pseudo-record) isn't a real record -- leave it out.
            if (r.type != TYPE_OPT) out.add(r)
        }
        return out
    }
}
