package one.hns.browser.core.storage

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * The pinthis API. [signer] produces the `Authorization` header for every signed call, over the
 * URL, the method and, for the small JSON calls, the body bytes sent; a streamed upload body is
 * signed without its bytes.
 *
 * [plans] is the one call that goes out unsigned.
 */
class PinthisClient(
    val origin: String = DEFAULT_ORIGIN,
    private val transport: HttpTransport,
    private val signer: Signer,
) {
    /** The same client over the identity transport, adapted to the storage one. */
    constructor(
        origin: String = DEFAULT_ORIGIN,
        transport: one.hns.browser.core.identity.HttpTransport,
        signer: Signer,
    ) : this(origin, transport.asStorageTransport(), signer)

    /** Produces the `Authorization` header value for one request. */
    fun interface Signer {
        @Throws(NoSuchAlgorithmException::class)
        fun header(
            url: String,
            method: String,
            body: ByteArray?,
        ): String
    }

    /** The gateway URL for a pin at this client's origin; see [Companion.gatewayUrl]. */
    fun gatewayUrl(cid: String, path: String = "/"): String =
        gatewayUrl(cid, path, origin)

    /** The watch page for a pin at this client's origin. [path] is the pin-relative path of one
     * file inside a multi-file pin. */
    fun watchUrl(cid: String, path: String = ""): String =
        watchUrl(cid, path, origin)

    // == account =================================================================

    /** Whoami, for the key [signer] signs with. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun me(): AccountView = AccountView.from(signedJson("GET", "/api/me", null, expect = 200))

    /** The price list. Runs with no key: the request is not signed. */
    @Throws(IOException::class, PinthisException::class, JSONException::class)
    fun plans(): PlansView {
        val response =
            transport.send(
                HttpRequest(
                    method = "GET",
                    url = "$origin/api/plans",
                    headers = mapOf("Accept" to JSON),
                ),
            )
        // Unsigned: this request carries no Authorization header, and only an exact 200 is
        // accepted.
        if (response.status != 200) throw PinthisException.of(response.status, response.text)
        return PlansView.from(JSONObject(response.text))
    }

    // == uploads =================================================================

    /**
     * One-shot: the file's bytes ARE the request body, streamed from [bytes].
     *
     * The response is `202`, read as an [UploadReceipt].
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun uploadFile(
        filename: String,
        pinName: String?,
        bytes: ByteProvider,
    ): UploadReceipt {
        val query =
            buildString {
                // The filename always comes first, so the query always starts with "?" and the
                // optional name follows with "&".
                append("?filename=").append(Pct.encode(filename))
                if (pinName != null) append("&name=").append(Pct.encode(pinName))
            }
        val response = streamed("PUT", "/api/upload$query", bytes)
        // Only an exact 202 is a success; any other status, even another 2xx, throws.
        if (response.status != 202) throw PinthisException.of(response.status, response.text)
        return UploadReceipt.from(JSONObject(response.text))
    }

    /** One-shot, for callers that already hold the bytes. [length] defaults to the array's and
     * must equal it. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun uploadFile(
        filename: String,
        pinName: String?,
        bytes: ByteArray,
        length: Long = bytes.size.toLong(),
    ): UploadReceipt {
        // A mismatched length throws IllegalArgumentException before anything is sent.
        require(length == bytes.size.toLong()) { "length does not match the bytes" }
        return uploadFile(filename, pinName, ByteProvider.of(bytes))
    }

    /** Open a multi-file upload session. Signed; carries [name] when one is given. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun createUpload(
        name: String?,
        folder: Boolean = true,
    ): UploadSession {
        // folder is always sent; name is added only when non-null, never as JSON null.
        val body = JSONObject().put("folder", folder)
        if (name != null) body.put("name", name)
        return UploadSession.from(signedJson("POST", "/api/uploads", body, expect = 201))
    }

    /**
     * Stream one file into a session. [relPath] is cleaned by [UploadPaths.safePath] and bound into
     * the signed URL, so the bytes cannot be rebound to a different name.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun putUploadFile(
        id: String,
        relPath: String,
        bytes: ByteProvider,
    ): UploadedFile {
        // Cleaning happens before encoding, and the cleaned path is the one signed into the URL.
        val cleaned = UploadPaths.safePath(relPath)
        @Suppress("MaxLineLength") // one single URL -- there is no clean way to break it
        val response =
            streamed(
                "PUT",
                "/api/uploads/${Pct.encode(id)}/files/${UploadPaths.encode(cleaned)}",
                bytes,
            )
        if (response.status != 200) throw PinthisException.of(response.status, response.text)
        return UploadedFile.from(JSONObject(response.text))
    }

    /** [putUploadFile] for bytes already in hand: the same signed `PUT`, the same path binding. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun putUploadFile(
        id: String,
        relPath: String,
        bytes: ByteArray,
    ): UploadedFile = putUploadFile(id, relPath, ByteProvider.of(bytes))

    // == finish ================================================================

    /** Finish the session, returning the same `202` receipt as a one-shot upload. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun finishUpload(id: String): UploadReceipt =
        UploadReceipt.from(
            signedJson("POST", "/api/uploads/${Pct.encode(id)}/finish", null, expect = 202),
        )

    /** Discard a session. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun deleteUpload(id: String) {
        signedJson("DELETE", "/api/uploads/${Pct.encode(id)}", null, expect = 200)
    }

    /**
     * Upload a whole tree as ONE pin: session -> put each file -> finish, reporting progress by
     * files and bytes. [files] is `relPath -> ByteProvider`; every path is cleaned first, and a
     * path that appears twice is refused before anything is sent.
     *
     * If any file fails, the session is deleted before the error propagates.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun uploadFolder(
        name: String?,
        files: List<Pair<String, ByteProvider>>,
        onProgress: Progress? = null,
    ): UploadReceipt {
        // An empty list is refused before any request, so no session is ever opened for nothing.
        if (files.isEmpty()) throw UploadPaths.InvalidPath("nothing to upload")

        // Paths are cleaned before the duplicate check, so two different raw paths that clean to
        // the same name are refused as one name appearing twice.
        val list = files.map { (path, provider) -> UploadPaths.safePath(path) to provider }
        list.groupBy { it.first }.filterValues { it.size > 1 }.keys.firstOrNull()?.let { dup ->
            throw UploadPaths.InvalidPath("\"$dup\" appears twice")
        }

        // The byte total is fixed up front from each provider's length; files of 10, 20 and 30
        // bytes report 60 as bytesTotal on every call.
        val totalBytes = list.sumOf { it.second.length }
        // The first report, (0, n, 0, total), fires before the session is opened, so a caller sees
        // the totals even if the session is then refused.
        onProgress?.update(0, list.size, 0L, totalBytes)

        // The session is opened outside the try: if creating it fails there is nothing to delete,
        // and the error propagates as is.
        val session = createUpload(name, folder = true)
        var done = 0L
        try {
            list.forEachIndexed { i, (path, provider) ->
                putUploadFile(session.id, path, provider)
                // Progress advances only after a file is stored; a file that fails is never
                // counted in bytesDone.
                done += provider.length
                onProgress?.update(i + 1, list.size, done, totalBytes)
            }
            // A failing finish also lands in the catch below, so the session is discarded then
            // too.
            return finishUpload(session.id)
        } catch (e: Exception) {
            // A failure while discarding is swallowed so that the error which caused it is the one
            // rethrown.
            try {
                deleteUpload(session.id)
            } catch (_: Exception) {
            }
            throw e
        }
    }

    /**
     * Progress callback: (filesDone, filesTotal, bytesDone, bytesTotal). [bytesTotal] is the SUM
     * over all files.
     */
    fun interface Progress {
        /**
         * Called once with zeros before the session opens, then once after each stored file, with
         * filesDone counting from 1.
         */
        fun update(
            filesDone: Int,
            filesTotal: Int,
            bytesDone: Long,
            bytesTotal: Long,
        )
    }

    // == pins ==================================================================

    /** Unpin by CID. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun deletePin(cid: String) {
        signedJson("DELETE", "/api/pins/${Pct.encode(cid)}", null, expect = 200)
    }

    /** The variant list for one pin, from `GET /api/account/pins/{cid}/media`. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    fun media(cid: String): List<MediaLink> =
        signedJson("GET", "/api/account/pins/${Pct.encode(cid)}/media", null, expect = 200)
            .optJSONArray("media")
            .objects()
            .map(MediaLink::from)

    // == wire ==================================================================

    /** A JSON call: the body the credential covers is the JSON SENT, so [json] is serialized once. */
    @Throws(IOException::class, NoSuchAlgorithmException::class, PinthisException::class, JSONException::class)
    private fun signedJson(
        method: String,
        pathAndQuery: String,
        json: JSONObject?,
        expect: Int,
    ): JSONObject {
        // One URL string, query included, is both signed and sent to; building it twice risks
        // signing a different string.
        val url = "$origin$pathAndQuery"
        // Serialized exactly once: these same bytes are passed to the signer and sent as the body,
        // so the signature covers what goes on the wire.
        val body = json?.toString()?.toByteArray()
        val response =
            transport.send(
                HttpRequest(
                    method = method,
                    url = url,
                    headers =
                        mapOf(
                            "Authorization" to signer.header(url, method, body),
                            "Accept" to JSON,
                        ),
                    body = body?.let { HttpBody.bytes(JSON, it) },
                ),
            )
        if (response.status != expect) throw PinthisException.of(response.status, response.text)
        // An empty success body reads as an empty object, so the calls that ignore the result,
        // such as the DELETEs, do not fail to parse it.
        return if (response.body.isEmpty()) JSONObject() else JSONObject(response.text)
    }

    /** A streamed body: the credential is signed without the body bytes, so nothing is buffered
     * to sign. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun streamed(
        method: String,
        pathAndQuery: String,
        bytes: ByteProvider,
    ): HttpResponse {
        // The signer sees the same full URL as the request, and a null body, so the stream is read
        // only once, by the transport.
        val url = "$origin$pathAndQuery"
        return transport.send(
            HttpRequest(
                method = method,
                url = url,
                headers =
                    mapOf(
                        "Authorization" to signer.header(url, method, body = null),
                        "Accept" to JSON,
                    ),
                body = HttpBody(OCTETS, bytes),
            ),
        )
    }

    companion object {
        const val DEFAULT_ORIGIN = "https://pinthis.cloud"

        const val JSON = "application/json"

        const val OCTETS = "application/octet-stream"

        /** A gateway URL for a CID; [path] is a file inside the pin. */
        fun gatewayUrl(
            cid: String,
            path: String = "/",
            origin: String = DEFAULT_ORIGIN,
        ): String = "$origin/ipfs/$cid${tail(path)}"

        /** The watch page for a pin -- the other face of [gatewayUrl]; see [PinthisClient.watchUrl]. */
        fun watchUrl(
            cid: String,
            path: String = "",
            origin: String = DEFAULT_ORIGIN,
        ): String = "$origin/watch/$cid${tail(path)}"

        /** The bare embed page for a CID. */
        fun embedUrl(
            cid: String,
            path: String = "",
            origin: String = DEFAULT_ORIGIN,
        ): String = "$origin/embed/$cid${tail(path)}"

        private fun tail(path: String): String {
            val cleaned = path.trim('/')
            // A path of only slashes keeps one slash when it began with one: "/" and "//" give
            // "/", "" gives "". So gatewayUrl("x") ends in "/ipfs/x/" while watchUrl("x") ends in
            // "/watch/x".
            if (cleaned.isEmpty()) return if (path.startsWith("/")) "/" else ""
            // Outer slashes are trimmed first: "a/b/" and "/a/b" both become "/a/b", encoded.
            return "/${UploadPaths.encode(cleaned)}"
        }
    }
}
