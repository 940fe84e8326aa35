/*
 * Stores one JSON object per key as a file in the app's private files directory, encrypting
 * through CryptoManager on write and decrypting on read. putVal, getVal and deleteKey all build
 * the same file name from the key.
 */
package ru.telsadex.pravorostamobile.Global.model

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject

class Keychain (val context: Context) {
    val cryptoManager = CryptoManager(context)

    fun putVal(key: String, valueJSON: JSONObject) {
        val byteText = valueJSON.toString().encodeToByteArray()
        // For example, key "user" maps to "user_file.txt".
        val file = File(context.filesDir, "${key}_file.txt")
        if (!file.exists()) {
            file.createNewFile()
        }
        // Opening without append truncates the file, so a new value replaces the old one.
        val fos = FileOutputStream(file)
        cryptoManager.encrypt(bytes = byteText, outputStream = fos)
    }

    fun getVal(key: String): JSONObject? {
        val file = File(context.filesDir, "${key}_file.txt")
        // A missing or zero-length file gives null without calling decrypt.
        if (!file.exists() || file.length() <= 0) {return null}

        val fis = FileInputStream(file)
        val decryptedValue = cryptoManager.decrypt(inputStream = fis).decodeToString()

        if (decryptedValue.length <= 0) {return null}
        else {
            return JSONObject(decryptedValue)
        }
    }

    fun deleteKey(key: String) {
        val file = File(context.filesDir, "${key}_file.txt")
        if (file.exists()) {
            file.delete()
        }
    }
}
