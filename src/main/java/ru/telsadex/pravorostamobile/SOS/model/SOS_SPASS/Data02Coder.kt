/*
 * Encodes a buffer as 0x01, then two bytes per input byte, then 0x03, then the CRC low and high
 * bytes; the CRC covers everything before 0x03.
 */
package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

internal class Data02Coder(var size : Int = 1024) {
    var data02 = UByteArray(size)
    var len = 0
    fun code (InData: UByteArray, inSize: Int) {
        len = 0
        val crc = CRC_t()
        // code : |1|byte1_nlo|byte1_nhi|byte2_nlo|byte2_nhi|...|3|crc_lo|crc_hi|
        crc.reset()
        crc.set(0x01u)
        data02[len++] = 0x01u
        for (i in 0 until inSize) {
            crc.set(((InData[i].toInt() and 0xFF) shl 4 and 0xF0).toUByte())
            // Input 0xA7 gives 0x70 and then 0xA2; because their low nibbles are 0 and 2, these
            // bytes never match the 0x01 or 0x03 markers.
            data02[len++] = ((InData[i].toInt() and 0xFF) shl 4 and 0xF0).toUByte()
            crc.set(((InData[i].toInt() and 0xF0) or 0x02).toUByte())
            data02[len++] = ((InData[i].toInt() and 0xF0) or 0x02).toUByte()
        }
        data02[len++] = 0x03u
        data02[len++] = crc.lo
        data02[len++] = crc.hi
    }

}
