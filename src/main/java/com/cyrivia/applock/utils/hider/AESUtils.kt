/*
 * Encrypts and decrypts strings with AES in CBC mode, using Base64 text on the outside, and hashes
 * strings to MD5 hex. BaseWorker passes the vault index through encrypt and decrypt.
 */
package com.cyrivia.applock.utils.hider

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AESUtils {
    private const val KEY = "cyrivia.applock!"

    /**
     * A new Cipher is built per call, so calls share no state. KEY's bytes are both the key and
     * the IV, and the IV must be 16 bytes.
     */
    private fun cipher(mode: Int): Cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(KEY.toByteArray(), "AES"), IvParameterSpec(KEY.toByteArray()))
    }

    fun encrypt(text: String): String =
        Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray()), Base64.NO_WRAP)

    /**
     * Input not made by encrypt fails in Base64 decode or in doFinal with an exception.
     */
    fun decrypt(text: String): String =
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)))

    /**
     * Lowercase hex with two digits per byte, so the result is 32 characters for any input.
     */
    fun getMd5Hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
