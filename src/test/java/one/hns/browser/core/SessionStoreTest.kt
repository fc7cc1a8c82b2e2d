package one.hns.browser.core

import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class SessionStoreTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun aSaveThatCannotPutTheFileInPlaceThrows() {
        // A folder holding a file stands where the session goes: neither rename can replace it.
        val file = dir.newFolder("session.json").also { File(it, "other").writeText("x") }
        assertThrows(IOException::class.java) { SessionStore(file).save(SessionStore.Session(0, emptyList())) }
    }
}
