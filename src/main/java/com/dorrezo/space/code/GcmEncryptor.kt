/*
 * Encrypts request bodies for the backend with AES/GCM/NoPadding and a 128-bit tag. The key is the
 * SHA-256 of the app key; a fresh 16-byte IV goes after the ciphertext and tag, which is where
 * InitManager.fetchConfig reads it back from a reply.
 */
package com.dorrezo.space.code

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object GcmEncryptor {
    private val random = SecureRandom()

    fun buildKey(): SecretKey {
        val appKey = IdStorage.appKey.orEmpty()
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(appKey.toByteArray(Charsets.UTF_8)), "AES")
    }

    @JvmStatic
    fun encrypt(data: ByteArray): ByteArray {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, buildKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(data) + iv
    }
}
