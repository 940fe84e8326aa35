/*
 * Decodes the Data02Coder frame format one byte at a time and keeps its state across calls. decode
 * returns the data length when a frame's CRC matches and 0 for every other byte, and it leaves the
 * frame in the decode buffer until the next 0x01.
 */
package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

internal class Data02Decoder(var size : Int) {
    var decode = ByteArray(size); init {for (i in 0 until size) decode[i]=0}
    var crc = CRC_t()
    var checkCRC: UInt = 0U
    var checkStep = 0
    var len = 0
    var f03 = false
    var overflow = false
    fun reset() {
        crc.reset()
        checkCRC = 0U
        checkStep = 0
        len = 0
        f03 = false
        overflow = false
    }
    fun decode (indata: UByte) : Int {
        if (!f03) { // decode...
            if (indata == 0x03u.toUByte()) {
                // After an overflow the end marker is ignored, so the frame is dropped until the
                // next 0x01.
                if (!overflow) {
                    checkCRC = 0U
                    checkStep = 0
                    f03 = true        // ... (end data)
                }
            } else if (indata == 0x01u.toUByte()) {
                len = 0 // start data
                crc.reset()
                f03 = false
                overflow = false
                crc.set(indata)
            } else if (!overflow) {
                crc.set(indata)
                // A low nibble of 0 starts a byte: its high nibble becomes the low nibble. The
                // next byte ORs in its own high nibble and advances len, so 0x70 followed by 0xA2
                // gives 0xA7.
                if((indata.toInt() and 0x0F) == 0) {
                    decode[len] = ((indata.toInt() and 0xFF) shr 4 and 0xF).toByte()
                } else {
                    decode[len] = (decode[len].toInt() or (indata.toInt() and 0xF0)).toByte()
                    len++
                    if (len >= size) {
                        overflow = true // overflow...
                        return 0
                    }
                }
            }
        } else if (checkStep == 0) {
            checkCRC = indata.toUInt()
            checkStep++
        } else if (checkStep == 1) {
            checkCRC = (indata.toUInt() shl 8) or checkCRC
            f03 = false
            // A frame with no data bytes returns 0 even when its CRC matches.
            if (checkCRC == crc.get()) {
                return len
            }
            checkStep++
        } else {
            checkStep++
        }
        return 0
    }
}
