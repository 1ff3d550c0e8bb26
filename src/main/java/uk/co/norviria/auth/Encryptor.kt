package uk.co.norviria.auth

import org.jasypt.encryption.pbe.PBEStringEncryptor

/**
 * Encrypts the secrets the app keeps (tokens, workbook passwords, client secrets) with the
 * password-based encryptor it is given. Decrypting text that was not made with the same
 * password gives null.
 */
class Encryptor(private val encryptor: PBEStringEncryptor) {

    fun encrypt(text: String): String = encryptor.encrypt(text)

    fun decrypt(encrypted: String): String? =
        if (encrypted.isEmpty()) null else runCatching { encryptor.decrypt(encrypted) }.getOrNull()
}
