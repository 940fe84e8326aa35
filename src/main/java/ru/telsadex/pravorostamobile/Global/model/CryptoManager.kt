package ru.telsadex.pravorostamobile.Global.model

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM for Keychain's files. The key lives in the app's private storage (noBackupFilesDir), which
 * every host has; the stream holds the IV's length, the IV, then the cipher text. Both calls close
 * the stream they are given.
 */
class CryptoManager(context: Context) {
    private val keyFile = File(context.noBackupFilesDir, "keychain.key")

    private fun getKey(): SecretKey {
        if (keyFile.exists() && keyFile.length() > 0) {
            return SecretKeySpec(keyFile.readBytes(), ALGORITHM)
        }
        val key = KeyGenerator.getInstance(ALGORITHM).apply { init(256) }.generateKey()
        keyFile.writeBytes(key.encoded)
        return key
    }

    fun encrypt(bytes: ByteArray, outputStream: OutputStream): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getKey())
        val encrypted = cipher.doFinal(bytes)
        outputStream.use {
            it.write(cipher.iv.size)
            it.write(cipher.iv)
            it.write(encrypted)
        }
        return encrypted
    }

    fun decrypt(inputStream: InputStream): ByteArray = inputStream.use {
        val iv = ByteArray(it.read())
        it.read(iv)
        val encrypted = it.readBytes()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getKey(), GCMParameterSpec(128, iv))
        cipher.doFinal(encrypted)
    }

    companion object {
        private const val ALGORITHM = "AES"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
