// Stand-in for the pairing server (create, poll and ack under /connect/api) that hands an account typed on a
// phone to the TV, encrypted for the TV's session key. It also plays the phone: submitAccount encrypts an account
// the way a phone page does (ECDH P-256, SHA-256 of the shared secret as the AES-256-GCM key, session id as AAD).
package uk.co.belvalin.stubs

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Sessions live in a concurrent map keyed by id and are never removed. create() fills one in.
 * submitAccount(), called directly or through submit.php, stores the phone's public key, IV and
 * ciphertext and sets the status to submitted. poll() and ack() reach a session only through
 * claimed(), which needs the matching claim token. poll() copies the stored fields into its answer
 * while the status is submitted, and reports expired once the lifetime passes unless the status is
 * connected. ack() then clears the stored account and moves the session to connected or to error;
 * a new submission can move an errored session back to submitted.
 */
class PairingStandIn(port: Int = 0, private val sessionLifetimeMs: Long = 10 * 60_000L) : StandInServer(port) {

    private class Session(
        val id: String,
        val claimToken: String,
        val code: String,
        val target: String,
        val devicePublicKey: String,
        val expiresAt: Long,
    ) {
        @Volatile var submitted: JSONObject? = null
        @Volatile var status = "waiting"
        @Volatile var message = ""
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    override fun handle(request: Request) {
        if (request.method != "POST") return request.respond(405, error("POST only."))
        val body = runCatching { JSONObject(request.body) }.getOrNull()
            ?: return request.respond(400, error("The request body must be a JSON object."))
        when (request.path) {
            "/connect/api/create.php" -> create(request, body)
            "/connect/api/poll.php" -> claimed(request, body)?.let { poll(request, it) }
            "/connect/api/ack.php" -> claimed(request, body)?.let { ack(request, it, body) }
            // What a phone page posts: {"session": id, "account": {type, serverUrl, username, ...}}
            "/connect/api/submit.php" -> {
                val account = body.optJSONObject("account")
                    ?: return request.respond(400, error("An account object is required."))
                val ok = submitAccount(body.optString("session"), account)
                if (ok) request.respond(200, JSONObject().put("ok", true).toString())
                else request.respond(404, error("No open pairing session has that id."))
            }
            else -> request.respond(404, error("Unknown pairing request."))
        }
    }

    /**
     * Plays the phone: encrypts [account] for the session's device key and leaves it for the next
     * poll. False when the session is unknown or expired.
     */
    fun submitAccount(sessionId: String, account: JSONObject): Boolean {
        val session = sessions[sessionId]?.takeIf { System.currentTimeMillis() < it.expiresAt } ?: return false
        val deviceKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(session.devicePublicKey)))
        val phoneKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val secret = KeyAgreement.getInstance("ECDH").run {
            init(phoneKeys.private)
            doPhase(deviceKey, true)
            generateSecret()
        }
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES")
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        cipher.updateAAD(session.id.toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(account.toString().toByteArray(Charsets.UTF_8))
        val encoder = Base64.getEncoder()
        session.submitted = JSONObject()
            .put("clientPublicKey", encoder.encodeToString(phoneKeys.public.encoded))
            .put("iv", encoder.encodeToString(iv))
            .put("ciphertext", encoder.encodeToString(ciphertext))
        session.status = "submitted"
        return true
    }

    private fun create(request: Request, body: JSONObject) {
        val target = body.optString("target")
        val devicePublicKey = body.optString("devicePublicKey").trim()
        if (target !in setOf("iptv", "media_server") || devicePublicKey.isBlank()) {
            return request.respond(400, error("A target and a device public key are required."))
        }
        val session = Session(
            id = token(16),
            claimToken = token(24),
            code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString(""),
            target = target,
            devicePublicKey = devicePublicKey,
            expiresAt = System.currentTimeMillis() + sessionLifetimeMs,
        )
        sessions[session.id] = session
        request.respond(
            200,
            JSONObject()
                .put("ok", true)
                .put("session", session.id)
                .put("claimToken", session.claimToken)
                .put("code", session.code)
                .put("expiresAt", session.expiresAt)
                .toString(),
        )
    }

    /** The session named in the body, or null after answering 403 when the claim token does not match it. */
    private fun claimed(request: Request, body: JSONObject): Session? {
        val session = sessions[body.optString("session")]
        if (session == null || session.claimToken != body.optString("claimToken")) {
            request.respond(403, error("This pairing session is not yours."))
            return null
        }
        return session
    }

    private fun poll(request: Request, session: Session) {
        val answer = JSONObject().put("ok", true)
        if (System.currentTimeMillis() >= session.expiresAt && session.status != "connected") {
            return request.respond(200, answer.put("status", "expired").toString())
        }
        answer.put("status", session.status)
        when (session.status) {
            "submitted" -> session.submitted?.let { sent -> sent.keys().forEach { answer.put(it, sent.get(it)) } }
            "error" -> answer.put("message", session.message)
        }
        request.respond(200, answer.toString())
    }

    /** A failed ack drops the submitted account, so the phone can send corrected details. */
    private fun ack(request: Request, session: Session, body: JSONObject) {
        if (session.status != "submitted") {
            return request.respond(409, error("Nothing has been submitted for this session."))
        }
        session.submitted = null
        session.message = body.optString("message")
        session.status = if (body.optBoolean("success", false)) "connected" else "error"
        request.respond(200, JSONObject().put("ok", true).toString())
    }

    private fun token(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun error(message: String): String = JSONObject().put("ok", false).put("message", message).toString()

    private companion object {
        const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
