/*
 * Turns a password into a self-describing string "iterations:salt:hash" with PBKDF2-HMAC-SHA256,
 * and checks a password against such a string. create draws a fresh 16-byte random salt on each
 * call, so the same password gives different strings. verify reads the iteration count and salt
 * back from the stored string, so strings made with another count still verify.
 */
package fr.alvoro.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Empreinte irréversible d'un mot de passe, pour reconnaître un retour
 * sans pouvoir le retrouver.
 */
object PasswordVerifier {

    private const val ITERATIONS = 120_000
    /**
     * 256 bits gives a 32-byte hash.
     */
    private const val KEY_BITS = 256

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS))
            .encoded

    /** `itérations:sel:empreinte`, le sel et l'empreinte en base64. */
    fun create(password: String, iterations: Int = ITERATIONS): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val encoder = Base64.getEncoder()
        return "$iterations:${encoder.encodeToString(salt)}:" +
            encoder.encodeToString(derive(password, salt, iterations))
    }

    fun verify(password: String, stored: String): Boolean {
        // Base64 never contains ':', so a well-formed string splits into exactly three parts.
        val parts = stored.split(':')
        if (parts.size != 3) return false
        val iterations = parts[0].toIntOrNull() ?: return false
        // Invalid base64 or a failing derivation makes the check false instead of throwing.
        return runCatching {
            val decoder = Base64.getDecoder()
            val salt = decoder.decode(parts[1])
            // Arrays of different lengths compare as unequal.
            MessageDigest.isEqual(derive(password, salt, iterations), decoder.decode(parts[2]))
        }.getOrDefault(false)
    }
}
