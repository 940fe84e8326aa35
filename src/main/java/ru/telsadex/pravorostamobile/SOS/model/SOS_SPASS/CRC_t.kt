package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

/**
 * 16-bit CRC of the Data02 frames (CRC-16/MODBUS: polynomial 0x8005 reflected, initial 0xFFFF),
 * fed one byte at a time.
 */
internal class CRC_t {
    private var crc: Int = 0xFFFF

    val lo: UByte
        get() = (crc and 0xFF).toUByte()
    val hi: UByte
        get() = (crc shr 8 and 0xFF).toUByte()

    fun reset() {
        crc = 0xFFFF
    }

    fun set(b: UByte) {
        crc = crc xor b.toInt()
        for (i in 0 until 8) {
            crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1
        }
    }

    fun get(): UInt = crc.toUInt()
}
