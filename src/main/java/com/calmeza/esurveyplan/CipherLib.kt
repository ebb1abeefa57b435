package com.calmeza.esurveyplan

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/// CipherLib is 3DES-CBC with a fixed key/IV over UTF-16LE text.
/// A key shorter than 8 chars, or any decryption failure, makes Decrypt return "".
object CipherLib {
    private const val KEY = "Dlsd2.2!Plan"
    private fun CreateCryptoProvider(key: String, mode: Int): Cipher {
        // a key shorter than 8 chars throws StringIndexOutOfBounds (caught in Decrypt)
        val sixteen = key.substring(0, 8).toByteArray(Charsets.UTF_16LE)
        val keyBytes = sixteen + sixteen.copyOfRange(0, 8)  // expand to 24 bytes for DESede
        val ivBytes = "4017".toByteArray(Charsets.UTF_16LE)
        val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(keyBytes, "DESede"), IvParameterSpec(ivBytes))
        return cipher
    }

    /// Encrypt cleartext to a Base64 string.
    fun Encrypt(rawText: String): String {
        val cipher = CreateCryptoProvider(KEY, Cipher.ENCRYPT_MODE)
        return Base64.getEncoder()
            .encodeToString(cipher.doFinal(rawText.toByteArray(Charsets.UTF_16LE)))
    }

    /// Decrypt a Base64 string to cleartext. Throws on bad padding / bad Base64,
    /// which Decrypt converts to "".
    fun Decryptv2(cipherText: String): String {
        val cipher = CreateCryptoProvider(KEY, Cipher.DECRYPT_MODE)
        val b64 = cipherText.trim().trim()   // leading + trailing spaces
        val b64Bytes = Base64.getMimeDecoder().decode(b64)
        val bytes = cipher.doFinal(b64Bytes)
        return String(bytes, Charsets.UTF_16LE)
    }

    /// exception-safe: any failure -> ""
    fun Decrypt(cipherText: String): String {
        return try { Decryptv2(cipherText) } catch (e: Exception) { "" }
    }
}
