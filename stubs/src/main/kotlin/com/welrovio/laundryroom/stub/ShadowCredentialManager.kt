/*
 * Stand-in for the phone's passkey manager, used under Robolectric, where no passkey provider
 * answers: a shadow of the framework's `android.credentials.CredentialManager`, which
 * androidx.credentials calls on API 34 and up. Behind it is a small software authenticator that
 * keeps its ES256 (P-256) keys in memory, makes a key with "none" attestation for a create request,
 * and signs authenticatorData ‖ SHA-256(clientDataJSON) with the key of the request's rpId for a
 * get request. The answers are the standard WebAuthn response JSON, handed back in the bundle keys
 * androidx reads. Tests use it with `@Config(shadows = [ShadowCredentialManager::class])`.
 */
package com.welrovio.laundryroom.stub

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.gson.Gson
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor

/** A passkey the phone holds: its credential id, the site it is for, the account's user handle and its key pair. */
class PhonePasskey(val id: ByteArray, val rpId: String, val userHandle: ByteArray, val keys: KeyPair) {
    var signCount = 0
}

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.first { it.type == TYPE_PUBLIC_KEY }
        val options = parse(option.credentialRetrievalData.getString(KEY_REQUEST_JSON)!!)
        val rpId = options["rpId"] as String
        val allowed = (options["allowCredentials"] as? List<*>).orEmpty().map { (it as Map<*, *>)["id"] }
        val key = passkeys.lastOrNull { it.rpId == rpId && (allowed.isEmpty() || b64(it.id) in allowed) }
        if (key == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey for $rpId on this phone.")) }
            return
        }
        val clientData = clientData("webauthn.get", options["challenge"] as String, request.origin, context)
        val authData = sha256(rpId.toByteArray()) + byteArrayOf(FLAGS_UP_UV) + int32(++key.signCount)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key.keys.private)
            update(authData + sha256(clientData))
            sign()
        }
        val json = gson.toJson(
            mapOf(
                "id" to b64(key.id), "rawId" to b64(key.id), "type" to "public-key", "authenticatorAttachment" to "platform",
                "response" to mapOf(
                    "clientDataJSON" to b64(clientData), "authenticatorData" to b64(authData),
                    "signature" to b64(signature), "userHandle" to b64(key.userHandle),
                ),
                "clientExtensionResults" to emptyMap<String, Any>(),
            ),
        )
        val data = Bundle().apply { putString(KEY_AUTHENTICATION_JSON, json) }
        executor.execute { callback.onResult(GetCredentialResponse(Credential(TYPE_PUBLIC_KEY, data))) }
    }

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = parse(request.credentialData.getString(KEY_REQUEST_JSON)!!)
        val rpId = (options["rp"] as Map<*, *>)["id"] as String
        val key = make(rpId, unb64((options["user"] as Map<*, *>)["id"] as String))
        val clientData = clientData("webauthn.create", options["challenge"] as String, request.origin, context)
        val point = key.keys.public as ECPublicKey
        // COSE_Key {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}
        val coseKey = byteArrayOf(0xA5.toByte(), 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21) + bytes(coordinate(point.w.affineX)) +
            byteArrayOf(0x22) + bytes(coordinate(point.w.affineY))
        val authData = sha256(rpId.toByteArray()) + byteArrayOf((FLAGS_UP_UV.toInt() or 0x40).toByte()) + int32(key.signCount) +
            ByteArray(16) + byteArrayOf((key.id.size shr 8).toByte(), key.id.size.toByte()) + key.id + coseKey
        // {"fmt": "none", "attStmt": {}, "authData": authData}
        val attestation = byteArrayOf(0xA3.toByte()) + text("fmt") + text("none") + text("attStmt") + byteArrayOf(0xA0.toByte()) +
            text("authData") + bytes(authData)
        val json = gson.toJson(
            mapOf(
                "id" to b64(key.id), "rawId" to b64(key.id), "type" to "public-key", "authenticatorAttachment" to "platform",
                "response" to mapOf(
                    "clientDataJSON" to b64(clientData), "attestationObject" to b64(attestation), "authenticatorData" to b64(authData),
                    "publicKey" to b64(point.encoded), "publicKeyAlgorithm" to -7, "transports" to listOf("internal", "hybrid"),
                ),
                "clientExtensionResults" to emptyMap<String, Any>(),
            ),
        )
        val data = Bundle().apply { putString(KEY_REGISTRATION_JSON, json) }
        executor.execute { callback.onResult(CreateCredentialResponse(data)) }
    }

    companion object {
        const val TYPE_PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        const val KEY_REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        const val KEY_REGISTRATION_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
        const val KEY_AUTHENTICATION_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
        /** User present and user verified. */
        private const val FLAGS_UP_UV: Byte = 0x05

        /** The passkeys on the phone, oldest first. Robolectric keeps statics between tests: a test clears it. */
        val passkeys = mutableListOf<PhonePasskey>()

        private val gson = Gson()
        private val random = SecureRandom()

        /** A new passkey for [rpId] and the account [userHandle], kept on the phone. */
        fun make(rpId: String, userHandle: ByteArray): PhonePasskey {
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            return PhonePasskey(ByteArray(16).also(random::nextBytes), rpId, userHandle, keys).also { passkeys += it }
        }

        /** The client data the phone signs: the ceremony's type, the server's challenge and the calling app as origin. */
        private fun clientData(type: String, challenge: String, origin: String?, context: Context) = gson.toJson(
            mapOf(
                "type" to type, "challenge" to challenge,
                // An app's origin is the hash of its signing certificate; the package name's hash stands in for it.
                "origin" to (origin ?: "android:apk-key-hash:" + b64(sha256(context.packageName.toByteArray()))),
            ),
        ).toByteArray()

        private fun parse(json: String) = gson.fromJson(json, Map::class.java) as Map<*, *>

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        private fun int32(n: Int) = byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        private fun coordinate(n: java.math.BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun unb64(text: String) = Base64.getUrlDecoder().decode(text.trimEnd('='))

        /** CBOR: a byte string and a text string, each with its length in the head. */
        private fun bytes(b: ByteArray) = head(0x40, b.size) + b
        private fun text(s: String) = s.toByteArray().let { head(0x60, it.size) + it }
        private fun head(major: Int, n: Int) = ByteArrayOutputStream().apply {
            when {
                n < 24 -> write(major or n)
                n < 0x100 -> { write(major or 24); write(n) }
                else -> { write(major or 25); write(n shr 8); write(n and 0xFF) }
            }
        }.toByteArray()
    }
}
