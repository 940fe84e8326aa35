package ru.telsadex.pravorostamobile.PDFv1

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class FileDownloader {
    /**
     * Blocking: call it off the main thread. onLoad runs before download returns, with the file in
     * the cache, or null when the server did not answer 200.
     */
    fun download(url: String, context: Context, onLoad: (File?) -> Unit) {
        val file = File(context.cacheDir, "pdf_" + Integer.toHexString(url.hashCode()) + ".pdf")
        val result = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 60000
            connection.readTimeout = 60000
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                    file
                } else null
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.d("Error", "FileDownloader: " + e.message)
            file.delete()
            null
        }
        onLoad(result)
    }
}
