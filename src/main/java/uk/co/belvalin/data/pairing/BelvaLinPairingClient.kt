/*
 * Runs the device side of a phone-to-device pairing exchange against an HTTP JSON pairing service.
 * createSession makes an ephemeral P-256 key pair, registers its public key, and returns a session
 * whose QR URL carries the session id and that key. poll is then called repeatedly with the
 * session until the phone's submission arrives; it is decrypted with ECDH and AES-GCM and checked
 * against the expected target, after which acknowledge reports the outcome. All three calls send
 * the session id and claim token, run on Dispatchers.IO and go through executeJson, and their
 * failures come back as failed Results rather than thrown exceptions.
 */
package uk.co.belvalin.data.pairing

import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object BelvaLinPairingClient {
    // The belvalin.pairing.url system property points the client at another pairing server (a
    // stand-in on this machine); it is read on each use.
    private val BASE_URL: String
        get() = System.getProperty("belvalin.pairing.url")?.trimEnd('/') ?: "https://pairing.example"
    private val API_BASE: String get() = "$BASE_URL/connect/api"
    /**
     * Public because callers may show it for manual entry; createSession also builds the QR URL
     * from it.
     */
    val CONNECT_URL: String get() = "$BASE_URL/connect/"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every request, so these timeouts apply to create, poll and ack
     * alike.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Each session gets a fresh key pair held only in memory, so a session cannot be resumed once
     * its BelvaLinPairingSession is lost.
     */
    suspend fun createSession(target: BelvaLinPairingTarget): Result<BelvaLinPairingSession> = withContext(Dispatchers.IO) {
        // runCatching turns network, JSON and crypto exceptions from any step below into a failed
        // Result.
        runCatching {
            val keyPair = createEphemeralKeyPair()
            // The encoded EC public key is X.509 SubjectPublicKeyInfo, sent as standard Base64
            // without line breaks.
            val devicePublicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
            val body = JSONObject()
                .put("target", target.apiValue)
                .put("devicePublicKey", devicePublicKey)
            val response = executeJson(
                Request.Builder()
                    .url("$API_BASE/create.php")
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .build()
            )
            // optString yields an empty string for a missing key, so absent fields fail the blank
            // check below instead of throwing.
            val sessionId = response.optString("session").trim()
            val claimToken = response.optString("claimToken").trim()
            val code = response.optString("code").trim().uppercase()
            // A missing expiresAt defaults to 0 and is rejected, as is any epoch-millisecond time
            // not later than now.
            val expiresAt = response.optLong("expiresAt", 0L)
            if (sessionId.isBlank() || claimToken.isBlank() || code.isBlank() || expiresAt <= System.currentTimeMillis()) {
                throw IOException("The BelvaLin pairing service returned an incomplete session.")
            }
            BelvaLinPairingSession(
                id = sessionId,
                claimToken = claimToken,
                code = code,
                expiresAtMs = expiresAt,
                keyPair = keyPair,
                qrUrl = "$CONNECT_URL?session=$sessionId#key=${base64Url(keyPair.public.encoded)}"
            )
        }
    }

    suspend fun poll(
        session: BelvaLinPairingSession,
        expectedTarget: BelvaLinPairingTarget
    ): Result<BelvaLinPairingPollResult> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("session", session.id)
                .put("claimToken", session.claimToken)
            val response = executeJson(
                Request.Builder()
                    .url("$API_BASE/poll.php")
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .build()
            )
            // Status is trimmed and lowercased first, so " Waiting " maps to Waiting; any other
            // value throws.
            when (response.optString("status").trim().lowercase()) {
                "waiting" -> BelvaLinPairingPollResult.Waiting
                "submitted" -> {
                    val clientPublicKey = response.optString("clientPublicKey").trim()
                    val iv = response.optString("iv").trim()
                    val ciphertext = response.optString("ciphertext").trim()
                    if (clientPublicKey.isBlank() || iv.isBlank() || ciphertext.isBlank()) {
                        throw IOException("The encrypted pairing payload was incomplete.")
                    }
                    // A wrong key, IV or session id makes GCM tag verification throw, which ends
                    // up as a failed Result.
                    val payload = decryptPayload(
                        session = session,
                        clientPublicKeyBase64 = clientPublicKey,
                        ivBase64 = iv,
                        ciphertextBase64 = ciphertext
                    )
                    // Throws if the decrypted text is not a JSON object.
                    val payloadJson = JSONObject(payload)
                    val typeValue = payloadJson.optString("type").trim().lowercase()
                    val payloadType = when (typeValue) {
                        "iptv" -> BelvaLinPairingTarget.IPTV
                        "media_server" -> BelvaLinPairingTarget.MEDIA_SERVER
                        else -> throw IOException("The phone submitted an unsupported account type.")
                    }
                    // A well-formed payload for the other target is rejected rather than returned.
                    if (payloadType != expectedTarget) {
                        throw IOException("The phone submitted details for the wrong account type.")
                    }
                    val serverUrl = payloadJson.optString("serverUrl").trim()
                    val username = payloadJson.optString("username").trim()
                    // The password is kept untrimmed and may be empty; only serverUrl and username
                    // are required.
                    val password = payloadJson.optString("password")
                    if (serverUrl.isBlank() || username.isBlank()) {
                        throw IOException("Server URL and username are required.")
                    }
                    BelvaLinPairingPollResult.Payload(
                        BelvaLinPairingPayload(
                            type = payloadType,
                            displayName = payloadJson.optString("displayName").trim().takeIf { it.isNotBlank() },
                            serverUrl = serverUrl,
                            username = username,
                            password = password,
                            mediaServerProvider = payloadJson.optString("provider").trim().lowercase().takeIf { it.isNotBlank() }
                        )
                    )
                }
                "connected" -> BelvaLinPairingPollResult.Connected
                "expired" -> BelvaLinPairingPollResult.Expired(
                    response.optString("message").ifBlank { "The pairing code expired. Generate a new code and try again." }
                )
                "error" -> BelvaLinPairingPollResult.RemoteError(
                    response.optString("message").ifBlank { "Check the details on your phone and try again." }
                )
                else -> throw IOException("The BelvaLin pairing service returned an unknown state.")
            }
        }
    }

    /**
     * Reports whether the device applied the payload; only the service's ok flag is checked and
     * the response body is discarded.
     */
    suspend fun acknowledge(
        session: BelvaLinPairingSession,
        success: Boolean,
        message: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("session", session.id)
                .put("claimToken", session.claimToken)
                .put("success", success)
                .put("message", message.take(240))
            executeJson(
                Request.Builder()
                    .url("$API_BASE/ack.php")
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .build()
            )
            // Needed so the block's value is Unit rather than the JSONObject from executeJson.
            Unit
        }
    }

    /**
     * secp256r1 is NIST P-256; a new pair is made for every session and never stored.
     */
    private fun createEphemeralKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        return generator.generateKeyPair()
    }

    private fun decryptPayload(
        session: BelvaLinPairingSession,
        clientPublicKeyBase64: String,
        ivBase64: String,
        ciphertextBase64: String
    ): String {
        // The phone's key must be X.509-encoded EC public key bytes in Base64.
        val clientPublicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(clientPublicKeyBase64, Base64.DEFAULT)))
        // The AES key is the SHA-256 digest of the ECDH shared secret; the session id is bound as AAD.
        val sharedSecret = deriveSharedSecret(session.keyPair.private, clientPublicKey)
        // Hashing the 32-byte ECDH secret yields a 32-byte key, so AES-256 is used.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(sharedSecret)
        val key = SecretKeySpec(keyBytes, "AES")
        val iv = Base64.decode(ivBase64, Base64.DEFAULT)
        val ciphertext = Base64.decode(ciphertextBase64, Base64.DEFAULT)
        // GCM here uses a 12-byte nonce and appends a 16-byte tag, so a 16-byte ciphertext holds
        // an empty plaintext and anything shorter cannot be valid.
        if (iv.size != 12 || ciphertext.size < 16) {
            throw IOException("The encrypted pairing payload was invalid.")
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The AAD must be added before doFinal; a ciphertext sealed under a different session id
        // fails the tag check.
        cipher.updateAAD(session.id.toByteArray(Charsets.UTF_8))
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    /**
     * Returns the raw ECDH shared secret, which for P-256 is 32 bytes; decryptPayload hashes it
     * before use.
     */
    private fun deriveSharedSecret(privateKey: PrivateKey, peerPublicKey: PublicKey): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(peerPublicKey, true)
        return agreement.generateSecret()
    }

    /**
     * Blocks on the network, so it is only called inside withContext(Dispatchers.IO); use closes
     * the response on every path.
     */
    private fun executeJson(request: Request): JSONObject {
        httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A message from a JSON error body is preferred; a non-JSON or message-less body
                // falls back to the status, e.g. "returned HTTP 502."
                val message = runCatching { JSONObject(raw).optString("message") }.getOrNull()
                throw IOException(message?.takeIf { it.isNotBlank() } ?: "BelvaLin pairing service returned HTTP ${response.code}.")
            }
            val json = runCatching { JSONObject(raw) }.getOrElse {
                throw IOException("BelvaLin pairing service returned an invalid response.")
            }
            // Even an HTTP 200 counts as failure unless the body has "ok": true; a missing flag is
            // read as false.
            if (!json.optBoolean("ok", false)) {
                val message = json.optString("message").ifBlank { "BelvaLin pairing request failed." }
                throw IOException(message)
            }
            return json
        }
    }

    /**
     * URL-safe, unpadded and unwrapped, so the key can sit in the QR URL fragment without
     * escaping.
     */
    private fun base64Url(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
