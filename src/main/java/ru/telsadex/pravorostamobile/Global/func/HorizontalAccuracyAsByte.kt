/*
 * Packs an Int into four bytes, most significant byte first.
 */
package ru.telsadex.pravorostamobile.Global.func

import java.nio.ByteBuffer

fun horizontalAccuracyAsByte(value: Int): ByteArray {
    return ByteBuffer.allocate(4)
        .putInt(value)
        .array()
}
