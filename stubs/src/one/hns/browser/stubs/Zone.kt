// Stands in for the Handshake names' records that the DoH resolvers answer from: one "name TYPE rdata" line each, starting from stubs/zone.txt.
package one.hns.browser.stubs

import org.xbill.DNS.DClass
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Type
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object Zone {
    /** JVM-wide, as text (every Robolectric sandbox loads its own copy of these classes). */
    @Suppress("UNCHECKED_CAST")
    private val lines = System.getProperties().let { p ->
        synchronized(p) {
            p.getOrPut("stubs.zone") {
                CopyOnWriteArrayList(File("stubs/zone.txt").readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") })
            } as MutableList<String>
        }
    }

    /** Adds a record, for example `add("site.hns", "TXT", "\"ipfs=bafy…\"")`. */
    fun add(name: String, type: String, rdata: String) { lines += "${name.lowercase().trimEnd('.')} ${type.uppercase()} $rdata" }

    /** Removes [name]'s records of [type], or all of its records when [type] is null. */
    fun remove(name: String, type: String? = null) {
        val n = name.lowercase().trimEnd('.')
        lines.removeIf { l -> l.split(' ').let { it[0] == n && (type == null || it[1] == type.uppercase()) } }
    }

    /** The records of [name] and [type]; [type] Type.ANY gives all of the name's records. */
    fun find(name: Name, type: Int): List<Record> = lines.mapNotNull { l ->
        val (n, t, rdata) = l.split(' ', limit = 3)
        val owner = Name.fromString("$n.")
        if (owner != name || (type != Type.ANY && Type.value(t) != type)) null
        else Record.fromString(owner, Type.value(t), DClass.IN, 300, rdata, Name.root)
    }

    /** Every owner name that holds a record. */
    fun names(): Set<Name> = lines.map { Name.fromString(it.substringBefore(' ') + ".") }.toSet()

    /** Whether [name] holds any record, or has names below it. */
    fun exists(name: Name): Boolean = lines.any { Name.fromString(it.substringBefore(' ') + ".").subdomain(name) }
}
