package one.hns.browser.core

import java.net.InetAddress

/**
 * Classifies addresses as public (globally routable) or not, for IPv4
 * and IPv6, from text or from an [InetAddress].
 */
object AddressGuard {

  private val OCTET_RE = Regex("^\\d{1,3}$")
  private val DOTTED_QUAD_RE = Regex("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
  private val HEX_GROUP_RE = Regex("^[0-9a-f]{1,4}$")

  /** A public-IPv4 denial block: `net` under `mask`. */
  private class Block(val net: Long, val mask: Long)

  // Special-purpose blocks; the public verdict REQUIRES clearing every
  // block.
  private val V4_BLOCKS: List<Block> = listOf(
    "0.0.0.0" to 8,      // "this" network
    "10.0.0.0" to 8,     // RFC1918
    "100.64.0.0" to 10,  // CGNAT
    "127.0.0.0" to 8,    // loopback
    "169.254.0.0" to 16, // link-local
    "172.16.0.0" to 12,  // RFC1918
    "192.0.0.0" to 24,   // IETF protocol assignments
    "192.168.0.0" to 16, // RFC1918
    "198.18.0.0" to 15,  // benchmarking
    "224.0.0.0" to 4,    // multicast
    "240.0.0.0" to 4,    // reserved + broadcast
  ).map { (ip, bits) ->
    val net = ip.ipv4ToLong()!!
    // For bits = 10: 0xFFFFFFFF shl 22, masked to 32 bits, gives 0xFFC00000.
    val mask = (0xFFFF_FFFFL shl (32 - bits)) and 0xFFFF_FFFFL
    Block(net and mask, mask)
  }

  /** Dotted-quad integer for a STRICT literal (4 decimal octets 0-255);
   * `null` otherwise. */
  private fun String.ipv4ToLong(): Long? {
    val parts = split(".")
    if (parts.size != 4) return null
    var n = 0L
    for (p in parts) {
      // Requires one to three digits, so signs, spaces and empty octets fail. Leading zeros pass:
      // "010" reads as 10.
      if (!p.matches(OCTET_RE)) return null
      val v = p.toInt()
      if (v > 255) return null
      n = (n shl 8) + v
    }
    return n
  }

  private fun isPublicV4(n: Long): Boolean = V4_BLOCKS.none { (n and it.mask) == it.net }

  /**
   * Expand a textual IPv6 address into 8 big-endian 16-bit groups.
   * Accepts compression, an embedded dotted quad, and a `%zone` (stripped).
   * `null` for anything malformed.
   */
  private fun expandV6(raw: String): IntArray? {
    // A zone such as "%wlan0" is ignored for classification.
    val noZone = raw.lowercase().substringBefore('%')
    val double = noZone.split("::")
    if (double.size > 2) return null // at most one `::`

    fun side(s: String): List<String> =
      if (s.isEmpty()) emptyList() else s.split(":").filter { it.isNotEmpty() }

    // An embedded dotted-quad counts as two 16-bit groups.
    fun embed(tokens: List<String>): List<Int>? {
      val groups = ArrayList<Int>(8)
      for (t in tokens) {
        if (t.matches(DOTTED_QUAD_RE)) {
          val v = t.ipv4ToLong() ?: return null
          groups.add(((v shr 16) and 0xFFFF).toInt())
          groups.add((v and 0xFFFF).toInt())
        } else if (HEX_GROUP_RE.matches(t)) {
          groups.add(t.toInt(16))
        } else {
          return null
        }
      }
      return groups
    }
    val left = embed(side(double[0])) ?: return null
    return if (double.size == 2) {
      val right = embed(side(double[1])) ?: return null
      // "fe80::1" has one group on each side, so 6 zero groups fill the gap.
      val zeros = 8 - left.size - right.size
      if (zeros < 0) return null
      (left + List(zeros) { 0 } + right).toIntArray()
    } else {
      // Without "::" all 8 groups must be spelled out.
      if (left.size != 8) return null
      left.toIntArray()
    }
  }

  private fun embeddedV4(g: IntArray): Long = (g[6].toLong() shl 16) or g[7].toLong()

  private fun isPublicV6(g: IntArray): Boolean {
    // Loopback ::1 and unspecified ::.
    if (g.copyOfRange(0, 7).all { it == 0 } && (g[7] == 0 || g[7] == 1)) return false
    if ((g[0] and 0xFFC0) == 0xFE80) return false // link-local
    if ((g[0] and 0xFE00) == 0xFC00) return false // unique-local
    if ((g[0] and 0xFF00) == 0xFF00) return false // multicast
    // IPv4-mapped ::ffff:a.b.c.d and IPv4-compatible ::a.b.c.d — same
    // verdict as the embedded IPv4.
    if (g.copyOfRange(0, 5).all { it == 0 } && (g[5] == 0xFFFF || g[5] == 0)) {
      return isPublicV4(embeddedV4(g))
    }
    // NAT64 well-known prefix 64:ff9b::/96.
    if (g[0] == 0x0064 && g[1] == 0xFF9B) {
      // NAT64 addresses with nonzero groups 2–5 are public. Those with groups 2–5 all zero take
      // the verdict of the embedded IPv4.
      return if (g.copyOfRange(2, 6).any { it != 0 }) true else isPublicV4(embeddedV4(g))
    }
    return true
  }

  /**
   * PUBLIC means globally routable. Never throws; null, empty and
   * malformed input is non-public.
   */
  fun isPublicAddress(addr: String?): Boolean {
    if (addr.isNullOrEmpty()) return false
    return if (addr.contains(':')) {
      val g = expandV6(addr) ?: return false
      isPublicV6(g)
    } else {
      addr.ipv4ToLong()?.let(::isPublicV4) ?: false
    }
  }

  /**
   * Byte-level counterpart of [isPublicAddress]: true for any address
   * that is not public, or whose length is neither 4 nor 16 bytes.
   */
  fun isForbiddenAddress(addr: InetAddress): Boolean {
    val o = addr.address ?: return true
    return when (o.size) {
      4 -> {
        val n = (
          (o[0].toLong() and 0xFF shl 24) or (o[1].toLong() and 0xFF shl 16) or
            (o[2].toLong() and 0xFF shl 8) or (o[3].toLong() and 0xFF)
          )
        !isPublicV4(n)
      }

      16 -> {
        // Masking each byte with 0xFF stops sign extension; bytes 0x12, 0x34 form group 0x1234.
        val g = IntArray(8) { ((o[it * 2].toInt() and 0xFF) shl 8) or (o[it * 2 + 1].toInt() and 0xFF) }
        !isPublicV6(g)
      }

      else -> true
    }
  }
}
