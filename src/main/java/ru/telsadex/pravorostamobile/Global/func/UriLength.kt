/*
 * Finds the byte size behind a Uri and returns -1 when it cannot. The scheme picks the strategy:
 * file URIs stat a file descriptor, content URIs read the provider's size column and fall back to
 * the descriptor, and resource URIs use an asset descriptor's length. Each helper logs and
 * swallows exceptions and closes what it opened.
 */
package ru.telsadex.pravorostamobile.Global.func

import android.content.ContentResolver
import android.content.ContentValues.TAG
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.util.Log

fun Uri.length(context: Context): Long {
    // size reported by the file descriptor
    fun fromFileDescriptor(): Long {
        var fd: ParcelFileDescriptor? = null
        try {
            // A null descriptor is turned into an exception so that it reaches the same logged -1
            // path; statSize can itself be -1 when the size is unknown.
            fd = context.contentResolver.openFileDescriptor(this@length, "r") ?: throw Exception("Content provider recently crashed")
            return fd.statSize
        } catch (e: Exception) {
            Log.d(TAG, e.message ?: e::class.java.simpleName)
        } finally {
            fd?.close()
        }
        return -1
    }

    fun fromContentProviderColumn(): Long {
        // try content provider column OpenableColumns#SIZE
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(this@length, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?: throw Exception("Content provider returned null or crashed")
            val columnIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Only the first row is read; a missing column or an empty cursor leaves -1, so the
            // caller falls back.
            if (columnIndex != -1 && cursor.count > 0) {
                cursor.moveToFirst()
                return cursor.getLong(columnIndex)
            }
        } catch (e: Exception) {
            Log.d(TAG, e.message ?: e::class.java.simpleName)
        } finally {
            cursor?.close()
        }
        return -1
    }

    fun fromAssetFileDescriptor(): Long {
        // try assetFD
        var fd: AssetFileDescriptor? = null
        try {
            fd = context.contentResolver.openAssetFileDescriptor(this@length, "r") ?: throw Exception("Content provider recently crashed")
            // This can be AssetFileDescriptor.UNKNOWN_LENGTH, which is -1, when the extent is
            // unknown.
            return fd.length
        } catch (e: Exception) {
            Log.d(TAG, e.message ?: e::class.java.simpleName)
        } finally {
            fd?.close()
        }
        return -1
    }

    when (scheme) {
        ContentResolver.SCHEME_FILE -> return fromFileDescriptor()
        ContentResolver.SCHEME_CONTENT -> {
            val size = fromContentProviderColumn()
            // A size of zero counts as found; only a negative result falls back.
            if (size >= 0) {
                return size
            }
            // fallback to a heavier method.
            return fromFileDescriptor()
        }

        ContentResolver.SCHEME_ANDROID_RESOURCE -> return fromAssetFileDescriptor()
    }

    // Any other scheme, such as http, or a null scheme ends here.
    return -1
}
