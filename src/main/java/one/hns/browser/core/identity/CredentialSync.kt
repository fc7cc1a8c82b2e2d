package one.hns.browser.core.identity

/**
 * Fetches a credential deposit from the registry, decrypts it with the control
 * secret, and files the result on the identity.
 *
 * Decryption happens **here**, on-device — the registry returns only the
 * sealed blob.
 *
 * One kind failing never masks another ([syncAll]); an error leaves a credential
 * we already had as "ready" exactly as it was.
 */
class CredentialSync(
    private val store: IdentityStore,
    private val registry: RegistryClient,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {

    /** Fetch one kind. Returns the resulting state; also persists it. */
    fun fetch(identity: IdentityStore.Identity, kind: String): ServiceCredential {
        // The same v signs the registry request and opens the blob.
        val v = ClaimFlow.hex(identity.secretKey)
        val reply = try {
            when (kind) {
                "mail" -> registry.mailCredential(v)
                else -> registry.credential(v, kind)
            }
        } catch (e: Exception) {
            // Transport trouble is not evidence the credential is gone.
            return record(identity, ServiceCredential(kind, "error",
                error = e.message ?: e.toString(), updatedAt = clock()))
        }
        val cred = when {
            // 409 means the deposit is not there yet, and 404 means there is none.
            reply.status == 409 -> ServiceCredential(kind, "pending",
                error = reply.body.optString("error").ifEmpty { null }, updatedAt = clock())
            reply.status == 404 -> ServiceCredential(kind, "none",
                error = reply.body.optString("error").ifEmpty { null }, updatedAt = clock())
            // A 200 with no "blob" falls through to the error branch.
            reply.status == 200 && reply.body.has("blob") -> {
                // Refuse rather than guess if the registry names a key we are not holding.
                val depositKey = reply.body.optString("credential_pubkey", "")
                // An empty credential_pubkey skips the check. Hex case may differ, so case is
                // ignored.
                if (depositKey.isNotEmpty() && !depositKey.equals(identity.publicKey, ignoreCase = true)) {
                    ServiceCredential(kind, "error",
                        error = "deposited to a different key than this phone holds", updatedAt = clock())
                } else {
                    // Decrypt or parse failures stay with this kind as an error state.
                    try {
                        val opened = CredentialCrypto.open(v, reply.body.getString("blob"))
                        // Any kind not named here, "mail" included, is built as mail.
                        when (kind) {
                            "bluesky" -> ServiceCredential.bluesky(opened, reply.body.optJSONObject("meta"), clock())
                            "fediverse" -> ServiceCredential.fediverse(opened, clock())
                            else -> ServiceCredential.mail(opened, reply.body, clock())
                        }
                    } catch (e: Exception) {
                        ServiceCredential(kind, "error",
                            error = e.message ?: e.toString(), updatedAt = clock())
                    }
                }
            }
            else -> ServiceCredential(kind, "error",
                error = reply.body.optString("error").ifEmpty { "registry answered ${reply.status}" },
                updatedAt = clock())
        }
        // Every outcome goes through record, so a ready credential is never replaced by an error.
        return record(identity, cred)
    }

    /** Every kind, one after another. A failure in one never stops the next. */
    fun syncAll(identity: IdentityStore.Identity): IdentityStore.Identity {
        // Starts from the stored copy, so kinds filed earlier count as ready.
        var current = store.get(identity.name) ?: identity
        for (kind in ServiceCredential.KINDS) {
            // Skip kinds already ready.
            if (current.credentials[kind]?.status == "ready") continue
            fetch(current, kind)
            // Re-read so the next kind builds on what record just wrote.
            current = store.get(identity.name) ?: current
        }
        return current
    }

    // Returns the kept ready credential, not the error, when the error is dropped.
    private fun record(identity: IdentityStore.Identity, cred: ServiceCredential): ServiceCredential {
        // Re-read the stored identity before writing; a name removed meanwhile stays removed.
        val current = store.get(identity.name) ?: return cred
        // A new map, so the identity read from the store is not changed in place.
        val next = LinkedHashMap(current.credentials)
        // An error must not overwrite a credential we already showed the user.
        if (cred.status == "error" &&
            next[cred.kind]?.status == "ready") return next[cred.kind]!!
        next[cred.kind] = cred
        store.put(current.copy(credentials = next))
        return cred
    }
}
