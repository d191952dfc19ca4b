package tech.pririnor.common.util

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

/**
 * RSA encryption of request data.
 *
 * Scheme (the server must mirror it to decrypt):
 * - key: 1024-bit RSA, the public key below is Base64 of its X.509 (SubjectPublicKeyInfo) DER;
 * - cipher: "RSA/ECB/PKCS1Padding";
 * - the plaintext's UTF-8 bytes are split into chunks of at most 117 bytes (128-byte key minus 11
 *   bytes of PKCS#1 v1.5 padding), each chunk is encrypted on its own into a 128-byte block;
 * - the blocks are concatenated in order and the whole is encoded with android.util.Base64 NO_WRAP
 *   (standard alphabet, with padding, no line breaks).
 * To decrypt: Base64-decode, split into 128-byte blocks, decrypt each with the private key, join the
 * plaintext chunks and read them as UTF-8. An empty plaintext gives an empty string.
 */
object RSAUtils {

    private const val TRANSFORMATION = "RSA/ECB/PKCS1Padding"

    /**
     * Largest plaintext chunk for a 1024-bit key with PKCS#1 v1.5 padding.
     */
    private const val MAX_ENCRYPT_BLOCK = 117

    private const val PUBLIC_KEY =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDiUtqznlxqlNRRfUJgfA/KJgQFm1J3ki9YYw+ChpYT+56okHXP9SMgfBdoDFvDAdDiJ4SbuaN/DToUiKe89YKYDejQMT7ZuU1yA6J8/REY1XcJgtsOJAE0IMgmRIbXLBonq5SxlLo/aobE/kLR8EjuRcgkivwiOXb5ErJDw3GiwQIDAQAB"

    private val publicKey: PublicKey by lazy {
        val keyBytes = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
    }

    /**
     * Encrypts data with the public key as described above; null gives null.
     */
    fun encryptByPublicKey(data: String?): String? {
        data ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val plain = data.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        var offset = 0
        while (offset < plain.size) {
            val length = minOf(MAX_ENCRYPT_BLOCK, plain.size - offset)
            out.write(cipher.doFinal(plain, offset, length))
            offset += length
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
