/*
 * Writes a Double's raw IEEE 754 bits as eight big-endian bytes.
 */
package ru.telsadex.pravorostamobile.Global.func

import java.nio.ByteBuffer

fun doubleToByteArr(value: Double): ByteArray {
    val bits = java.lang.Double.doubleToRawLongBits(value)
    return ByteBuffer.allocate(8).putLong(bits).array()
}
