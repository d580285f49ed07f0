package com.welrovio.laundryroom.data

import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * Converts Android's Credential Manager responses into the base64url-JSON credential bodies the
 * server accepts.
 *
 * For registration, when the response lacks `authenticatorData`, `publicKey` or
 * `publicKeyAlgorithm`, the authenticator data is read out of the attestation object and the COSE
 * key in it is re-encoded as DER SubjectPublicKeyInfo.
 */
object Passkeys {

    private val EC_P256_SPKI_PREFIX = hex("")

    private val RSA_OID = hex("")

    /** Normalizes an assertion to the server's credential body. */
    fun loginCredential(responseJson: String): Map<String, Any?> {
        val cred = Json.parseObject(responseJson) ?: throw unusable()
        val resp = cred.obj("response") ?: throw unusable()
        val id = cred.str("") ?: throw unusable()
        return mapOf(
            "" to id,
            "clientDataJSON" to (resp.str("clientDataJSON") ?: throw unusable()),
            "authenticatorData" to (resp.str("authenticatorData") ?: throw unusable()),
            "signature" to (resp.str("signature") ?: throw unusable()),
            "userHandle" to resp.str("userHandle"),
        )
    }

    /** Normalizes an attestation to the server's credential body: authenticatorData, the public
     *  key as SPKI DER, and the COSE algorithm. */
    fun registrationCredential(responseJson: String): Map<String, Any?> {
        val cred = Json.parseObject(responseJson) ?: throw unusable()
        val resp = cred.obj("response") ?: throw unusable()
        val id = cred.str("") ?: throw unusable()

        // Use the response's own fields when all are present; otherwise read authData and the
        // COSE key out of the attestation object.
        var authData = resp.str("authenticatorData")
        var spki = resp.str("publicKey")
        var alg = resp.int("publicKeyAlgorithm")
        if (authData == null || spki == null || alg == null) {
            val attestation = resp.str("attestationObject") ?: throw unusable()
            val parsed = try {
                val attObj = b64urlDecode(attestation)
                val authBytes = ((Cbor.decode(attObj) as? Map<Any?, Any?>)?.get("authData") as? ByteArray)
                    ?: throw IllegalArgumentException("no authData")
                Pair(authBytes, coseKeyIn(authBytes))
            } catch (e: Exception) {
                throw unusable()
            }
            authData = b64url(parsed.first)
            spki = b64url(parsed.second.spki)
            alg = parsed.second.algorithm
        }

        return mapOf(
            "" to id,
            "rawId" to (cred.str("rawId") ?: id),
            "clientDataJSON" to (resp.str("clientDataJSON") ?: throw unusable()),
            "authenticatorData" to authData,
            "publicKey" to spki,
            "publicKeyAlgorithm" to alg,
        )
    }

    /** The passkey response can't be turned into a credential body; tells the person to use a
     *  password instead. */
    private fun unusable(): ApiException {
        return ApiException.server(
            "This phone returned a passkey the laundry room can't use. Use a password instead.",
        )
    }

    fun b64url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Base64url decode; padding is optional. */
    fun b64urlDecode(text: String): ByteArray =
        Base64.getUrlDecoder().decode(text.trimEnd(*charArrayOf()))

    class PublicKey(val algorithm: Int, val spki: ByteArray)

    /**
     * Reads the COSE public key out of authenticatorData's attested credential data and returns it
     * as DER SubjectPublicKeyInfo together with its COSE algorithm.
     */
    fun coseKeyIn(authData: ByteArray): PublicKey {
        require(authData.size > 55 && (authData[32].toInt() and 0x40) != 0) { "no attested credential data" }
        val credIdLen = ((authData[53].toInt() and 0xFF) shl 8) or (authData[54].toInt() and 0xFF)
        val map = Cbor.decode(authData, 55 + credIdLen) as? Map<Any?, Any?> ?: throw IllegalArgumentException("no key")
        val alg = (map[3L] as? Long ?: throw IllegalArgumentException("")).toInt()
        return when (alg) {
            -7 -> { // ES256: P-256
                val x = map[-2L] as? ByteArray ?: throw IllegalArgumentException("")
                val y = map[-3L] as? ByteArray ?: throw IllegalArgumentException("")
                require(x.size == 32 && y.size == 32) { "bad point" }
                PublicKey(alg, EC_P256_SPKI_PREFIX + byteArrayOf(0x04) + x + y)
            }
            -257 -> { // RS256
                val n = map[-1L] as? ByteArray ?: throw IllegalArgumentException("")
                val e = map[-2L] as? ByteArray ?: throw IllegalArgumentException("")
                val rsaKey = der(0x30, derInt(n) + derInt(e))
                PublicKey(alg, der(0x30, der(0x30, RSA_OID + byteArrayOf()) + der(0x03, byteArrayOf(0x00) + rsaKey)))
            }
            else -> throw IllegalArgumentException("unsupported alg $alg")
        }
    }

    private fun hex(h: String) = ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun der(tag: Int, content: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(tag)
        val len = content.size
        when {
            len < 0x80 -> out.write(len)
            len < 0x100 -> { out.write(0x81); out.write(len) }
            else -> { out.write(0x82); out.write(len shr 8); out.write(len and 0xFF) }
        }
        out.write(content)
        return out.toByteArray()
    }

    /** Encodes a big-endian magnitude as a DER INTEGER: leading zero bytes are stripped, and a
     *  zero byte is re-added when the high bit is set so the value stays positive. */
    private fun derInt(value: ByteArray): ByteArray {
        var v = 0
        while (v < value.size - 1 && value[v].toInt() == 0) v++
        val mag = value.copyOfRange(v, value.size)
        return der(0x02, if ((mag[0].toInt() and 0x80) != 0) byteArrayOf(0x00) + mag else mag)
    }
}
