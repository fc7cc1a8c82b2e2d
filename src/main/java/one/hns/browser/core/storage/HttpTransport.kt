package one.hns.browser.core.storage

import java.io.IOException

/** I/O seam through which storage requests are sent. */
fun interface HttpTransport {
    @Throws(IOException::class)
    fun send(request: HttpRequest): HttpResponse
}
